/*
 * Part of the PC station stand-in: the file sync calls (type 5). The station keeps its own folder
 * (--files DIR, default a folder in java.io.tmpdir) and, per phone, the state both sides held after
 * the last sync. From the phone's list (SetDirEntries, InsertFileList) it works out what differs and
 * answers it as the change list (GetFileChangeList: 1/3 phone sends, 2 phone receives, 4 phone
 * deletes, 7 phone replaces); what the phone deleted or made as folders it does itself. Transfers run
 * on the session's port (GetPort, FileTransferServer).
 */
package station;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class FileHandler implements ItemSyncHandler.ChangeListMaker {

	/** A file or folder: the phone's (size -1 unless a pair-force type), the station's or the synced one. */
	static final class Entry {
		final boolean dir;
		final long time;
		final long size;

		Entry(boolean dir, long time, long size) {
			this.dir = dir;
			this.time = time;
			this.size = size;
		}

		static Entry of(File f) {
			return new Entry(f.isDirectory(), f.lastModified(), f.isDirectory() ? -1 : f.length());
		}
	}

	/** One phone's file sync session. */
	final class FileSession {
		final String phoneUid;
		final Map<String, Integer> dirTypes = new HashMap<String, Integer>();
		final Map<String, Entry> phone = new TreeMap<String, Entry>();
		FileTransferServer server;

		FileSession(String phoneUid) {
			this.phoneUid = phoneUid;
		}

		Map<String, Entry> synced() {
			return FileHandler.this.synced(phoneUid);
		}
	}

	final Station station;
	final File root;
	final Set<String> corruptOnce = new HashSet<String>();
	private final Map<String, Map<String, Entry>> synced = new HashMap<String, Map<String, Entry>>();
	private final Map<String, FileTransferServer> servers = new HashMap<String, FileTransferServer>();

	public FileHandler(Station station) {
		this.station = station;
		root = new File(station.option("files", new File(System.getProperty("java.io.tmpdir"), "station-" + station.uid).getPath()));
		root.mkdirs();
		// a path whose first transfer gets one byte changed on the way (a faulty line)
		if (station.option("corrupt", null) != null)
			corruptOnce.add(station.option("corrupt", null));
	}

	synchronized Map<String, Entry> synced(String phoneUid) {
		Map<String, Entry> m = synced.get(phoneUid);
		if (m == null)
			synced.put(phoneUid, m = new ConcurrentHashMap<String, Entry>());
		return m;
	}

	FileSession fileSession(Number rid) {
		final Station.Session s = station.session(rid.longValue());
		if (s == null)
			throw new IllegalArgumentException("no sync request " + rid);
		synchronized (s) {
			FileSession fs = (FileSession) s.attrs.get("files");
			if (fs == null) {
				fs = new FileSession(s.phoneUid);
				s.attrs.put("files", fs);
			}
			return fs;
		}
	}

	public boolean makesChangeList(int type) {
		return type == 5;
	}

	/** Called by ItemSyncHandler.CalculateChangeList for a file sync session. */
	public int makeChangeList(Number rid) {
		Station.Session s = station.session(rid.longValue());
		try {
			List<Object> changes = calculate(fileSession(s.id));
			s.attrs.put("fileChanges", changes);
			return changes.size();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public Integer SetDirEntries(Number rid, Object[] dirs) {
		FileSession fs = fileSession(rid);
		for (Object o : dirs) {
			Map<?, ?> m = (Map<?, ?>) o;
			fs.dirTypes.put((String) m.get("dir"), ((Number) m.get("type")).intValue());
		}
		return 0;
	}

	public Integer InsertFileList(Number rid, Object[] entries) throws Exception {
		FileSession fs = fileSession(rid);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		for (Object o : entries) {
			Map<?, ?> m = (Map<?, ?>) o;
			fs.phone.put((String) m.get("path"), new Entry(((Number) m.get("directory")).intValue() != 0,
					f.parse((String) m.get("time")).getTime(), ((Number) m.get("sizepc")).longValue()));
		}
		return 0;
	}

	/** Starts (once per session) the transfer server and answers its port. */
	public Integer GetPort(Number rid) throws Exception {
		FileSession fs = fileSession(rid);
		synchronized (this) {
			if (fs.server == null) {
				FileTransferServer old = servers.remove(fs.phoneUid);
				if (old != null)
					old.stop();
				fs.server = new FileTransferServer(this, fs).start();
				servers.put(fs.phoneUid, fs.server);
			}
		}
		return fs.server.getPort();
	}

	/** Transfers stay plain on this station. */
	public Integer useSSL(Number rid, Number on) {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public Object[] GetFileChangeList(Number rid, Number from, Number to) {
		Station.Session s = station.session(rid.longValue());
		List<Object> changes = s == null ? null : (List<Object>) s.attrs.get("fileChanges");
		if (changes == null)
			return new Object[0];
		int a = Math.max(0, from.intValue()), b = Math.min(changes.size() - 1, to.intValue());
		return a > b ? new Object[0] : changes.subList(a, b + 1).toArray();
	}

	/** Whether the station syncs this path: files at the top, and the folders typed on the phone. */
	boolean inScope(FileSession fs, String path) {
		int slash = path.indexOf('/');
		if (slash < 0 && !new File(root, path).isDirectory() && (!fs.phone.containsKey(path) || !fs.phone.get(path).dir))
			return true;
		Integer type = fs.dirTypes.get(slash < 0 ? path : path.substring(0, slash));
		return type != null && type > 0;
	}

	/** The station's own entries in scope. */
	Map<String, Entry> scan(FileSession fs) {
		Map<String, Entry> result = new TreeMap<String, Entry>();
		ArrayList<File> stack = new ArrayList<File>();
		File[] top = root.listFiles();
		if (top != null)
			for (File f : top)
				stack.add(f);
		while (!stack.isEmpty()) {
			File f = stack.remove(stack.size() - 1);
			String path = relative(f);
			if (!inScope(fs, path))
				continue;
			result.put(path, Entry.of(f));
			File[] sub = f.listFiles();
			if (sub != null)
				for (File c : sub)
					stack.add(c);
		}
		return result;
	}

	String relative(File f) {
		return root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
	}

	/** The file of a path from the phone, or null when it leaves the folder. */
	File file(String path) {
		try {
			File f = new File(root, path).getCanonicalFile();
			return f.getPath().startsWith(root.getCanonicalPath() + File.separator) ? f : null;
		} catch (Exception e) {
			return null;
		}
	}

	static boolean sameTime(long a, long b) {
		return a / 1000 == b / 1000;
	}

	/** Changed since the last sync: pair-force files (size known) by size, other files by time. */
	static boolean changed(Entry e, Entry last) {
		if (last == null || e.dir != last.dir)
			return true;
		if (e.dir)
			return false;
		return e.size >= 0 ? e.size != last.size : !sameTime(e.time, last.time);
	}

	/** The station's own entries: by size and time. */
	static boolean stationChanged(Entry e, Entry last) {
		return last == null || e.dir != last.dir || !e.dir && (e.size != last.size || !sameTime(e.time, last.time));
	}

	/** Whether a folder holds entries that are new or changed since the last sync. */
	static boolean changedUnder(Map<String, Entry> side, Map<String, Entry> last, String dir, boolean station) {
		for (Map.Entry<String, Entry> e : side.entrySet())
			if (e.getKey().startsWith(dir + "/")
					&& (station ? stationChanged(e.getValue(), last.get(e.getKey())) : changed(e.getValue(), last.get(e.getKey()))))
				return true;
		return false;
	}

	/** Compares the phone's list with the station's folder; returns the phone's part as records. */
	List<Object> calculate(FileSession fs) throws Exception {
		Map<String, Entry> station = scan(fs);
		Map<String, Entry> last = fs.synced();
		List<Object> records = new ArrayList<Object>();
		TreeSet<String> paths = new TreeSet<String>(station.keySet());
		paths.addAll(fs.phone.keySet());
		for (String p : new ArrayList<String>(last.keySet()))
			if (!paths.contains(p) && inScope(fs, p))
				last.remove(p);
		for (String path : paths) {
			Entry ph = fs.phone.get(path), st = station.get(path), k = last.get(path);
			File f = file(path);
			if (f == null)
				continue;
			if (st == null && !inScope(fs, path))
				continue;
			if (st == null) {
				if (k != null && !changed(ph, k) && !(ph.dir && changedUnder(fs.phone, last, path, false))) {
					records.add(record(path, 4, ph.dir, null));
				} else if (ph.dir) {
					f.mkdirs();
					last.put(path, Entry.of(f));
				} else {
					records.add(record(path, 1, false, null));
				}
			} else if (ph == null) {
				if (k != null && !stationChanged(st, k) && !(st.dir && changedUnder(station, last, path, true))) {
					deleteRecursively(f);
					last.remove(path);
				} else {
					records.add(record(path, 2, st.dir, f));
				}
			} else if (ph.dir != st.dir) {
				records.add(record(path, 7, st.dir, f));
			} else if (st.dir) {
				last.put(path, st);
			} else {
				boolean phoneChanged = changed(ph, k);
				boolean stChanged = ph.size >= 0 ? changed(st, k) : stationChanged(st, k);
				boolean same = ph.size >= 0 ? ph.size == st.size : (k != null ? !phoneChanged && !stChanged : sameTime(ph.time, st.time));
				if (same)
					last.put(path, st);
				else if (stChanged && (!phoneChanged || st.time > ph.time))
					records.add(record(path, 2, false, f));
				else
					records.add(record(path, 3, false, f));
			}
		}
		System.out.println("file sync with " + fs.phoneUid + ": " + records.size() + " changes");
		return records;
	}

	/** One change list record; the station's side of it comes from its file f, when it has one. */
	HashMap<String, Object> record(String path, int action, boolean dir, File f) throws Exception {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("path", path);
		m.put("action", action);
		m.put("md5", f != null && f.isFile() ? md5(f) : "");
		m.put("directorypc", dir ? 1 : 0);
		// the phone reads the clock fields as UTC and keeps them as its local time
		long time = f != null && f.exists() ? f.lastModified() : System.currentTimeMillis();
		m.put("timepc", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(time)) + "+0000");
		m.put("sizepc", f != null && f.isFile() ? f.length() : -1L);
		return m;
	}

	static String md5(File f) throws Exception {
		MessageDigest d = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[32768];
			int rb;
			while ((rb = in.read(buf)) > 0)
				d.update(buf, 0, rb);
		} finally {
			in.close();
		}
		return Base64.getEncoder().encodeToString(d.digest());
	}

	static void deleteRecursively(File f) {
		File[] sub = f.listFiles();
		if (sub != null)
			for (File c : sub)
				deleteRecursively(c);
		f.delete();
	}

	/** Whether this transfer of the path is the one to damage (once). */
	synchronized boolean corrupt(String path) {
		return corruptOnce.remove(path);
	}
}
