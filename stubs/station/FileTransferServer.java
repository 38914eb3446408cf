/*
 * Part of the PC station stand-in: the file transfer port of one file sync session (GetPort). Each
 * connection carries transfers one after another; frames are strings with a 3-byte little-endian
 * length. Phone sends (modes 1, 3): header "path|mode|length|mtime", the station answers the offset
 * it holds, takes the bytes, the Base64 MD5 (offset > 0 or under 5 MiB) and the date, answers "0" or
 * "-1" (the phone sends again). Date only (31), folder made (21), deleted (4): "Cenok". Phone
 * receives (2, 7): header "path|mode|offset|mtime", the station answers the length and the bytes,
 * then the checks that the phone makes, and takes the phone's date of the file.
 */
package station;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Map;

public class FileTransferServer implements Runnable {

	static final long LARGE = 5242880L;

	final FileHandler files;
	final FileHandler.FileSession session;
	ServerSocket server;

	FileTransferServer(FileHandler files, FileHandler.FileSession session) {
		this.files = files;
		this.session = session;
	}

	FileTransferServer start() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getByName(files.station.host));
		Thread t = new Thread(this, "station-files");
		t.setDaemon(true);
		t.start();
		return this;
	}

	int getPort() {
		return server.getLocalPort();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket s) {
		try {
			s.setSoTimeout(600000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				String header;
				try {
					header = read(in);
				} catch (EOFException e) {
					break;
				}
				// the path may hold '|': the three numbers are taken from the end
				int c3 = header.lastIndexOf('|'), c2 = header.lastIndexOf('|', c3 - 1), c1 = header.lastIndexOf('|', c2 - 1);
				String path = header.substring(0, c1);
				int mode = Integer.parseInt(header.substring(c1 + 1, c2));
				long number = Long.parseLong(header.substring(c2 + 1, c3));
				File f = files.file(path);
				if (f == null) {
					write(out, "-1");
					break;
				}
				if (mode == 2 || mode == 7)
					send(in, out, path, f, number);
				else if (mode == 1 || mode == 3)
					receive(in, out, path, f, number);
				else
					confirm(in, out, path, f, mode);
			}
		} catch (Exception e) {
			System.out.println("file transfer ended: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Date only (31), folder made (21), deleted (4). */
	void confirm(InputStream in, OutputStream out, String path, File f, int mode) throws Exception {
		Map<String, FileHandler.Entry> last = session.synced();
		if (mode == 31) {
			f.setLastModified(parseDate(read(in)));
			last.put(path, FileHandler.Entry.of(f));
		} else if (mode == 21) {
			f.mkdirs();
			last.put(path, FileHandler.Entry.of(f));
		} else if (mode == 4) {
			for (String p : last.keySet().toArray(new String[0]))
				if (p.equals(path) || p.startsWith(path + "/"))
					last.remove(p);
		}
		write(out, "Cenok");
	}

	/** The phone sends the file. */
	void receive(InputStream in, OutputStream out, String path, File f, long length) throws Exception {
		File partial = new File(new File(files.root, ".stationtmp"), path.replace('/', '_'));
		partial.getParentFile().mkdirs();
		// a partial file from a broken transfer of the same length is resumed
		long offset = partial.exists() && partial.length() < length ? partial.length() : 0;
		write(out, String.valueOf(offset));
		boolean damage = files.corrupt(path);
		RandomAccessFile raf = new RandomAccessFile(partial, "rw");
		try {
			raf.setLength(offset);
			raf.seek(offset);
			byte[] buf = new byte[32768];
			long left = length - offset;
			while (left > 0) {
				int rb = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (rb < 0)
					throw new EOFException("transfer broken");
				if (damage) {
					buf[0] ^= 0x55;
					damage = false;
				}
				raf.write(buf, 0, rb);
				left -= rb;
			}
		} finally {
			raf.close();
		}
		String hash = offset > 0 || length < LARGE ? read(in) : null;
		long date = parseDate(read(in));
		boolean ok = hash != null ? hash.equals(FileHandler.md5(partial)) : partial.length() == length;
		if (ok) {
			f.getParentFile().mkdirs();
			if (f.isDirectory())
				FileHandler.deleteRecursively(f);
			ok = (!f.exists() || f.delete()) && partial.renameTo(f);
		}
		if (!ok) {
			partial.delete();
			System.out.println("received " + path + " damaged, asking again");
			write(out, "-1");
			return;
		}
		f.setLastModified(date);
		session.synced().put(path, FileHandler.Entry.of(f));
		write(out, "0");
	}

	/** The phone receives the file. */
	void send(InputStream in, OutputStream out, String path, File f, long offset) throws Exception {
		if (!f.isFile()) {
			write(out, "-1");
			return;
		}
		long length = f.length();
		write(out, String.valueOf(length));
		boolean damage = files.corrupt(path);
		FileInputStream fis = new FileInputStream(f);
		try {
			fis.skip(Math.max(0, offset));
			byte[] buf = new byte[32768];
			long left = length - Math.max(0, offset);
			while (left > 0) {
				int rb = fis.read(buf, 0, (int) Math.min(buf.length, left));
				if (rb < 0)
					break;
				if (damage) {
					buf[0] ^= 0x55;
					damage = false;
				}
				out.write(buf, 0, rb);
				left -= rb;
			}
		} finally {
			fis.close();
		}
		if (offset <= 0 && length >= LARGE) {
			write(out, "Cenok");
		} else {
			// "0" when the phone could checksum its copy, then our status and our checksum
			if (!"0".equals(read(in)))
				return;
			write(out, "0");
			write(out, FileHandler.md5(f));
		}
		// "0" when the phone's copy matched and is in place
		if (!"0".equals(read(in))) {
			System.out.println("sent " + path + " did not arrive whole");
			return;
		}
		f.setLastModified(parseDate(read(in)));
		session.synced().put(path, FileHandler.Entry.of(f));
		write(out, "Cenok");
	}

	static long parseDate(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(s).getTime();
	}

	static String read(InputStream in) throws IOException {
		byte[] len = readFully(in, 3);
		return new String(readFully(in, (len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16), "UTF-8");
	}

	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int rb = in.read(b, off, n - off);
			if (rb < 0)
				throw new EOFException();
			off += rb;
		}
		return b;
	}

	static void write(OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		byte[] frame = new byte[b.length + 3];
		frame[0] = (byte) b.length;
		frame[1] = (byte) (b.length >> 8);
		frame[2] = (byte) (b.length >> 16);
		System.arraycopy(b, 0, frame, 3, b.length);
		out.write(frame);
		out.flush();
	}
}
