/*
 * Part of the PC station stand-in: the sync sessions of notes (type 1), categories (2), tasks (3),
 * contacts (4) and calendar events (6). The station keeps each type's items by its own ids (fid),
 * pairs them with each phone's ids, remembers per phone what changed on the station since that
 * phone last synced, and answers the change list from that and from what the phone uploaded:
 * action 1 pair (the station took the phone's version), 2 create/overwrite on the phone, 3 the
 * phone sends its version, 4 delete on the phone. When both sides changed an item the session's
 * conflict winner decides (0 the phone, 1 the station).
 * CalculateChangeList and GetChangeListSize also serve type 5 (files): a handler in HANDLERS that
 * implements ChangeListMaker builds that list.
 * Station-side edits (tests, or code driving a running station): ItemSyncHandler.of(station).putItem /
 * removeItem / items.
 */
package station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemSyncHandler {

	/** A handler that builds the change list of another sync type (files). */
	public interface ChangeListMaker {
		/** Types it serves. */
		boolean makesChangeList(int type);

		/** Computes the change list of the session rid; returns its size. */
		int makeChangeList(Number rid);
	}

	/** Per phone and type: fid to phone id pairs, station changes not yet sent, station deletions. */
	static final class PhoneState {
		final Map<String, Long> pairs = new HashMap<String, Long>();
		final Set<String> dirty = new HashSet<String>();
		final Map<String, Long> deleted = new HashMap<String, Long>();

		String fidOf(long phoneId) {
			for (Map.Entry<String, Long> e : pairs.entrySet())
				if (e.getValue() == phoneId)
					return e.getKey();
			return null;
		}
	}

	private final Station station;
	private final Map<Integer, Map<String, Map<String, Object>>> items = new HashMap<Integer, Map<String, Map<String, Object>>>();
	private final Map<String, PhoneState> phones = new HashMap<String, PhoneState>();
	private long lastFid;
	public final Map<String, int[]> calendarExtras = new HashMap<String, int[]>();

	public ItemSyncHandler(Station station) {
		this.station = station;
	}

	public static ItemSyncHandler of(Station station) {
		try {
			return (ItemSyncHandler) station.handler(ItemSyncHandler.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Map<String, Map<String, Object>> store(int type) {
		Map<String, Map<String, Object>> m = items.get(type);
		if (m == null)
			items.put(type, m = new LinkedHashMap<String, Map<String, Object>>());
		return m;
	}

	private PhoneState phone(String phoneUid, int type) {
		PhoneState p = phones.get(phoneUid + ":" + type);
		if (p == null)
			phones.put(phoneUid + ":" + type, p = new PhoneState());
		return p;
	}

	private Station.Session session(Number rid) {
		Station.Session s = station.session(rid.longValue());
		if (s == null)
			throw new IllegalArgumentException("no sync session " + rid);
		return s;
	}

	/** Stores an item under fid (null: a new fid) and marks it changed for every phone but one. */
	private String write(int type, String fid, Map<String, Object> data, String exceptPhone) {
		if (fid == null || fid.length() == 0)
			fid = "F" + (++lastFid);
		store(type).put(fid, new HashMap<String, Object>(data));
		for (Map.Entry<String, PhoneState> e : phones.entrySet())
			if (e.getKey().endsWith(":" + type) && !e.getKey().equals(exceptPhone + ":" + type)
					&& e.getValue().pairs.containsKey(fid))
				e.getValue().dirty.add(fid);
		return fid;
	}

	/** Removes an item; phones that hold it (but one) are told to delete it. */
	private void erase(int type, String fid, String exceptPhone) {
		store(type).remove(fid);
		for (Map.Entry<String, PhoneState> e : phones.entrySet()) {
			if (!e.getKey().endsWith(":" + type))
				continue;
			PhoneState p = e.getValue();
			Long phoneId = p.pairs.remove(fid);
			p.dirty.remove(fid);
			if (phoneId != null && !e.getKey().equals(exceptPhone + ":" + type))
				p.deleted.put(fid, phoneId);
		}
	}

	// ---- station-side edits -------------------------------------------------------------------

	public synchronized String putItem(int type, String fid, Map<String, Object> data) {
		return write(type, fid, data, null);
	}

	public synchronized void removeItem(int type, String fid) {
		erase(type, fid, null);
	}

	/** A copy of the type's items by fid. */
	public synchronized Map<String, Map<String, Object>> items(int type) {
		return new LinkedHashMap<String, Map<String, Object>>(store(type));
	}

	// ---- upload of the phone's changes ----------------------------------------------------------

	@SuppressWarnings("unchecked")
	private Map<Long, Integer> changes(Station.Session s) {
		Map<Long, Integer> c = (Map<Long, Integer>) s.attrs.get("changes");
		if (c == null)
			s.attrs.put("changes", c = new LinkedHashMap<Long, Integer>());
		return c;
	}

	@SuppressWarnings("unchecked")
	private Map<Long, Map<String, Object>> uploads(Station.Session s) {
		Map<Long, Map<String, Object>> c = (Map<Long, Map<String, Object>>) s.attrs.get("uploads");
		if (c == null)
			s.attrs.put("uploads", c = new HashMap<Long, Map<String, Object>>());
		return c;
	}

	public synchronized Integer InsertChangeItem(Number rid, Number id, Number action) {
		changes(session(rid)).put(id.longValue(), action.intValue());
		return 0;
	}

	@SuppressWarnings("unchecked")
	public synchronized Integer InsertChangeItems(Number rid, Object[] list) {
		Map<Long, Integer> c = changes(session(rid));
		for (Object o : list) {
			Map<String, Object> m = (Map<String, Object>) o;
			c.put(((Number) m.get("id")).longValue(), ((Number) m.get("action")).intValue());
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	private Integer insert(Number rid, Object[] list, String key) {
		Map<Long, Map<String, Object>> u = uploads(session(rid));
		for (Object o : list) {
			Map<String, Object> m = (Map<String, Object>) o;
			u.put(((Number) m.get("id")).longValue(), (Map<String, Object>) m.get(key));
		}
		return 0;
	}

	public synchronized Integer InsertNotes(Number rid, Object[] list) {
		return insert(rid, list, "note");
	}

	public synchronized Integer InsertTasks(Number rid, Object[] list) {
		return insert(rid, list, "task");
	}

	public synchronized Integer InsertContacts(Number rid, Object[] list) {
		return insert(rid, list, "contact");
	}

	public synchronized Integer InsertCalEvents(Number rid, Object[] list) {
		return insert(rid, list, "calevent");
	}

	public synchronized Integer InsertCategory(Number rid, Number id, Map<String, Object> category) {
		uploads(session(rid)).put(id.longValue(), category);
		return 0;
	}

	// ---- the change list ------------------------------------------------------------------------

	private static HashMap<String, Object> entry(long id, String fid, int action) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("fid", fid);
		m.put("action", action);
		return m;
	}

	public synchronized Integer CalculateChangeList(Number rid) {
		Station.Session s = session(rid);
		int size = -1;
		if (s.type == 5) {
			for (Class<?> c : Station.HANDLERS)
				if (ChangeListMaker.class.isAssignableFrom(c)) {
					try {
						ChangeListMaker m = (ChangeListMaker) station.handler(c);
						if (m.makesChangeList(s.type))
							size = m.makeChangeList(s.id);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
		} else {
			List<HashMap<String, Object>> list = calculate(s);
			s.attrs.put("changeList", list);
			size = list.size();
		}
		s.attrs.put("changeListSize", size);
		station.setRequestStatus(s.id, size < 0 ? -1 : 1);
		return 0;
	}

	private List<HashMap<String, Object>> calculate(Station.Session s) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Map<String, Map<String, Object>> store = store(s.type);
		PhoneState p = phone(s.phoneUid, s.type);
		Map<Long, Map<String, Object>> uploads = uploads(s);
		Set<String> handled = new HashSet<String>();
		boolean stationWins = s.conflictWinner == 1;
		for (Map.Entry<Long, Integer> c : changes(s).entrySet()) {
			long id = c.getKey();
			String fid = p.fidOf(id);
			if (fid == null)
				for (Map.Entry<String, Long> d : p.deleted.entrySet())
					if (d.getValue() == id)
						fid = d.getKey();
			if (fid != null)
				handled.add(fid);
			boolean stationChanged = fid != null && (p.dirty.contains(fid) || p.deleted.containsKey(fid));
			if (c.getValue() == 2) {
				// deleted on the phone
				if (fid != null && stationWins && store.containsKey(fid) && p.dirty.contains(fid)) {
					p.pairs.remove(fid);
					list.add(entry(id, "", 4));
					list.add(entry(0, fid, 2));
				} else if (fid != null && store.containsKey(fid)) {
					list.add(entry(id, fid, 4));
				} else {
					p.deleted.remove(fid);
					list.add(entry(id, "", 4));
				}
			} else if (stationChanged && stationWins) {
				// both changed, the station's version stays
				if (store.containsKey(fid))
					list.add(entry(id, fid, 2));
				else
					list.add(entry(id, "", 4));
				p.deleted.remove(fid);
			} else if (!uploads.containsKey(id)) {
				list.add(entry(id, fid != null && store.containsKey(fid) ? fid : "", 3));
			} else {
				p.deleted.remove(fid);
				if (fid != null && !store.containsKey(fid))
					fid = null;
				fid = write(s.type, fid, uploads.get(id), s.phoneUid);
				p.pairs.put(fid, id);
				p.dirty.remove(fid);
				handled.add(fid);
				list.add(entry(id, fid, 1));
			}
		}
		for (Map.Entry<String, Long> d : new ArrayList<Map.Entry<String, Long>>(p.deleted.entrySet()))
			if (!handled.contains(d.getKey())) {
				list.add(entry(d.getValue(), "", 4));
				p.deleted.remove(d.getKey());
			}
		for (String fid : store.keySet()) {
			if (handled.contains(fid))
				continue;
			Long id = p.pairs.get(fid);
			if (id == null)
				list.add(entry(0, fid, 2));
			else if (p.dirty.contains(fid))
				list.add(entry(id, fid, 2));
		}
		return list;
	}

	public synchronized Integer GetChangeListSize(Number rid) {
		Object size = session(rid).attrs.get("changeListSize");
		return size == null ? -1 : (Integer) size;
	}

	/** Entries from..to, both inclusive. */
	@SuppressWarnings("unchecked")
	public synchronized Object[] GetChangeList(Number rid, Number from, Number to) {
		List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) session(rid).attrs.get("changeList");
		if (list == null)
			return new Object[0];
		int a = Math.max(0, from.intValue()), b = Math.min(list.size() - 1, to.intValue());
		return a > b ? new Object[0] : list.subList(a, b + 1).toArray();
	}

	/** Records a pairing; an empty fid unpairs the phone's id, an id of 0 confirms the fid is in step. */
	public synchronized Map<String, Object> PairItem(Number rid, Map<String, Object> key) {
		Station.Session s = session(rid);
		PhoneState p = phone(s.phoneUid, s.type);
		long id = ((Number) key.get("id")).longValue();
		String fid = (String) key.get("fid");
		HashMap<String, Object> m = new HashMap<String, Object>();
		if (fid == null || fid.length() == 0) {
			String old = p.fidOf(id);
			if (old != null)
				p.pairs.remove(old);
			m.put("rid", 0L);
		} else if (!store(s.type).containsKey(fid)) {
			m.put("rid", -1L);
		} else {
			if (id > 0) {
				String old = p.fidOf(id);
				if (old != null)
					p.pairs.remove(old);
				p.pairs.put(fid, id);
			}
			p.dirty.remove(fid);
			m.put("rid", 0L);
		}
		m.put("text", "");
		return m;
	}

	// ---- Get / Set / Delete -------------------------------------------------------------------

	private HashMap<String, Object> get(Number rid, String fid, int type) {
		Station.Session s = session(rid);
		Map<String, Object> data = s.type == type ? store(type).get(fid) : null;
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("opresult", data == null ? -1L : 0L);
		if (data != null) {
			if (type == 1) {
				m.put("text", data.get("text"));
				m.put("categories", data.get("categories"));
			} else if (type == 2) {
				m.put("text", data.get("text"));
				m.put("colorid", data.get("colorid"));
			} else {
				m.put(type == 3 ? "task" : type == 4 ? "contact" : "calevent", new HashMap<String, Object>(data));
			}
		}
		return m;
	}

	public synchronized Map<String, Object> GetNote(Number rid, String fid) {
		return get(rid, fid, 1);
	}

	public synchronized Map<String, Object> GetCategory(Number rid, String fid) {
		return get(rid, fid, 2);
	}

	public synchronized Map<String, Object> GetTask(Number rid, String fid) {
		return get(rid, fid, 3);
	}

	public synchronized Map<String, Object> GetContact(Number rid, String fid) {
		return get(rid, fid, 4);
	}

	public synchronized Map<String, Object> GetCalEvent(Number rid, String fid) {
		return get(rid, fid, 6);
	}

	/** Stores the phone's version; answers the item's fid (a new one when the station had none). */
	private String set(Number rid, Map<String, Object> key, Map<String, Object> data) {
		Station.Session s = session(rid);
		String fid = (String) key.get("fid");
		if (fid != null && !store(s.type).containsKey(fid))
			fid = null;
		fid = write(s.type, fid, data, s.phoneUid);
		return fid;
	}

	public synchronized String SetNote(Number rid, Map<String, Object> key, Map<String, Object> note) {
		return set(rid, key, note);
	}

	public synchronized String SetCategory(Number rid, Map<String, Object> key, Map<String, Object> category) {
		return set(rid, key, category);
	}

	public synchronized String SetTask(Number rid, Map<String, Object> key, Map<String, Object> task) {
		return set(rid, key, task);
	}

	public synchronized String SetContact(Number rid, Map<String, Object> key, Map<String, Object> contact) {
		return set(rid, key, contact);
	}

	public synchronized String SetEvent(Number rid, Map<String, Object> key, Map<String, Object> event) {
		return set(rid, key, event);
	}

	private Integer delete(Number rid, Map<String, Object> key) {
		Station.Session s = session(rid);
		String fid = (String) key.get("fid");
		if (fid != null)
			erase(s.type, fid, s.phoneUid);
		return 0;
	}

	public synchronized Integer DeleteNote(Number rid, Map<String, Object> key) {
		return delete(rid, key);
	}

	public synchronized Integer DeleteCategory(Number rid, Map<String, Object> key) {
		return delete(rid, key);
	}

	public synchronized Integer DeleteTask(Number rid, Map<String, Object> key) {
		return delete(rid, key);
	}

	public synchronized Integer DeleteContact(Number rid, Map<String, Object> key) {
		return delete(rid, key);
	}

	public synchronized Integer DeleteEvent(Number rid, Map<String, Object> key) {
		return delete(rid, key);
	}

	// ---- calendar -------------------------------------------------------------------------------

	public Map<String, Object> GetOutlookUserAddress(Number rid) {
		session(rid);
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("rid", 0L);
		m.put("text", station.option("email", "owner@" + station.name.toLowerCase().replace(' ', '-') + ".local"));
		return m;
	}

	public synchronized Integer SetCalendarExtras(Number rid, Number syncedCount, Number colorIndex) {
		Station.Session s = session(rid);
		calendarExtras.put(s.phoneUid, new int[] { syncedCount.intValue(), colorIndex.intValue() });
		return 0;
	}
}
