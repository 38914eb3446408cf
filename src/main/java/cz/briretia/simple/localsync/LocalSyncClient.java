/*
 * Wraps an XML-RPC client and turns each simplesync remote method into a typed Java call. The
 * constructors fix the host and port, and the loopback constructor also sets isLocal, which makes
 * getServerInfo skip adopting the server's SSL port and ccer flag. Local items (ChangeItem,
 * NoteItem, TaskItem, ContactItem, CalEventItem, FileEntry, SyncDirectory) are flattened into
 * lists of string-keyed maps and sent in one call per batch. Change lists come back as pages of
 * NoteKey or ChangeRecord. The single-item get, set and delete methods turn an XmlRpcException
 * into null or false, while the other methods let RPC failures reach the caller.
 */
package cz.briretia.simple.localsync;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cz.briretia.util.Note;
import cz.briretia.simple.calendar.CalendarEvent;
import cz.briretia.simple.categories.CategoryData;
import cz.briretia.simple.notes.NoteData;
import cz.briretia.simple.sync.FileEntry;
import cz.briretia.simple.sync.RawContact;
import cz.briretia.simple.sync.SyncDb;
import cz.briretia.simple.sync.SyncDirectory;
import cz.briretia.simple.tasks.Task;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlrpc.client.XmlRpcClient;
import org.xmlrpc.client.XmlRpcException;

/**
 * Implements simplesync client protocol.
 */
public final class LocalSyncClient {

    // The RPC core, all client calls should use it
	XmlRpcClient rpc;

    // A reference to application context
	Context context;

    // PC IP address
	public String host;

    // True when talking to the local mirror on the loopback address
	public boolean isLocal = false;

	public LocalSyncClient(Context context, String port) {
		isLocal = true;
		this.rpc = new XmlRpcClient("127.0.0.1", Integer.parseInt(port));
		this.context = context;
        host = "127.0.0.1";
	}
	
	/**
	 * Remote variant: isLocal keeps its default of false, so getServerInfo will apply the server's
	 * sslPort and ccer values to the RPC core.
	 */
	public LocalSyncClient(Context context, String host, String port) {
		this.rpc = new XmlRpcClient(context, host, Integer.parseInt(port));
		this.context = context;
        this.host = host;
	}
	
	/**
	 * Same as the host constructor, but passes a timeout in milliseconds through to the RPC core.
	 */
	public LocalSyncClient(Context context, String host, String port, int timeout) {
		// Like the host constructor, this leaves isLocal false.
		this.rpc = new XmlRpcClient(context, host, Integer.parseInt(port), timeout);
		this.context = context;
        this.host = host;
	}
	
	/**
	 * Sends a pairing request for this device to the server
	 * 
	 * @return the value returned by the server for the pairing request
	 */
	public final long pairDevice() {
		// The request map carries the stored uid and the phone's Build brand, device and model.
		HashMap<String, Object> ar = new HashMap<String, Object>();

        // Set uid
		ar.put("uid", SyncDb.getUid(context));

        // Set the device information of the smartphone
        ar.put("brand", nullToEmpty(Build.BRAND));
        // nullToEmpty keeps every device field a string, so an absent Build value is sent as ""
        // rather than null.
        ar.put("device", nullToEmpty(Build.DEVICE));
        ar.put("model", nullToEmpty(Build.MODEL));

		// The reply must be a Long; any other reply type makes the cast throw ClassCastException.
		return (long) rpc.call("simplesync.PairRequest", ar);
	}
	
	/**
	 * The (int) cast requires the server's status reply for requestId to be an Integer.
	 */
	public final int getRequestStatus(long requestId) {
		return (int) rpc.call("simplesync.GetRequestStatus", requestId);
	}
	
	public final void abortRequest(long requestId, String uuid) {
		// A plain abort reports serverFail as false.
		abortRequestFlagged(requestId, false, uuid);
	}
	
	public final void abortRequestFlagged(long requestId, boolean serverFail, String uuid) {
		// requestId, serverFail and uuid are sent as positional parameters, in that order.
		rpc.call("simplesync.AbortRequest", requestId, serverFail, uuid);
	}
	
	/**
     * Some information about the server
     *
     * @return the server's request id, protocol version, uid and machine name
     */
    @SuppressWarnings("unchecked")
    public final DeviceInfo getServerInfo() {

        // Use rpc to get the server information
        HashMap<String, Object> server_info = (HashMap<String, Object>) rpc.call("simplesync.ServerInfo", null);

        // Take over the SSL port announced by the server
        if (!isLocal) { // When in mirroring mode, we do not obtain this info
            // A missing or null sslPort leaves the RPC core's SSL port as it was.
            if (server_info.containsKey("sslPort") && server_info.get("sslPort") != null) {
                int sslPort = (int) server_info.get("sslPort");
                rpc.setSslPort(sslPort);
            }

            // Take over the ccer flag announced by the server
            if (server_info.containsKey("ccer") && server_info.get("ccer") != null) {
                // ccer arrives as an int: 0 disables it and any other value, such as 1 or 5,
                // enables it.
                boolean ccer = (((int) server_info.get("ccer")) != 0);
                rpc.setCcerEnabled(ccer);
            }
        }

        // The casts require rid and protoVersion to be Long values, and uid and machinename to be
        // String values.
        return new DeviceInfo((Long) server_info.get("rid"), (Long) server_info.get("protoVersion"), (String) server_info.get("uid"), (String) server_info.get("machinename"));
    }
	
	/**
	 * The reply's rid and text are wrapped in a Note; rid must be a Long and text a String.
	 */
	@SuppressWarnings("unchecked")
	public final Note commitRequest(long requestId) {
		HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.CommitRequest", requestId);
		return new Note((Long) res.get("rid"), (String) res.get("text"));
	}
	
	/// Synchronization method
	@SuppressWarnings("unchecked")
	public final Command initiateSync(String uid, int type, int conflict) {
		HashMap<String, Object> ar = new HashMap<String, Object>();
		// A null uid is sent as ""; the conflict argument travels under the key conflwin.
		ar.put("uid", nullToEmpty(uid));
		ar.put("type", type);
		ar.put("conflwin", conflict);
		HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.InitiateSyncRequest", ar);
		// The reply's rid and text become the returned Command.
		return new Command((Long) res.get("rid"), (String) res.get("text"));
	}
	
	public final int insertChangeItem(long requestId, long id, int action) {
		// Sends one change as three positional values; the reply must be an Integer.
		return (Integer) rpc.call("simplesync.InsertChangeItem", requestId, id, action);
	}
	
	public final int insertChangeItems(long requestId, ArrayList<ChangeItem> changes) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		// Each ChangeItem becomes an {id, action} map, and the whole list goes out in one call. An
		// empty list still makes the call, with an empty array.
		for (ChangeItem item : changes) {
			HashMap<String, Object> xnote = new HashMap<String, Object>();
			xnote.put("id", item.id);
			xnote.put("action", item.action);
			arParam.add(xnote);
		}
		return (Integer) rpc.call("simplesync.InsertChangeItems", requestId, arParam);
	}
	
	public final int setDirEntries(long rid, SyncDirectory[] dirs) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		// dirs must be non-null, because the loop reads it directly; each directory is sent as a
		// {dir, type} map.
		for (SyncDirectory dir : dirs) {
			HashMap<String, Object> entry = new HashMap<String, Object>();
			entry.put("dir", dir.dirName);
			entry.put("type", dir.type);
			arParam.add(entry);
		}
		return (int) rpc.call("simplesync.SetDirEntries", rid, arParam);
	}

	public final void enableSsl(long rid) {
		// Sends rid together with the fixed second argument 1.
		rpc.call("simplesync.useSSL", rid, 1);
	}
	
	public final int insertNotes(long requestId, ArrayList<NoteItem> snotes) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		// Each note becomes {id, note: {text, categories}}, with null text or categories sent as
		// "".
		for (NoteItem note : snotes) {
			HashMap<String, Object> xnote = new HashMap<String, Object>();
			xnote.put("id", note.id);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("text", nullToEmpty(note.text));
			data.put("categories", nullToEmpty(note.categories));
			xnote.put("note", data);
			arParam.add(xnote);
		}
		return (int) rpc.call("simplesync.InsertNotes", requestId, arParam);
	}
	
	public final int insertCategory(long requestId, long id, String text, int colorId) {
		// The category fields go in their own map, and the id is passed as a separate positional
		// argument.
		HashMap<String, Object> ar = new HashMap<String, Object>();
		ar.put("text", nullToEmpty(text));
		ar.put("colorid", colorId);
		return (int) rpc.call("simplesync.InsertCategory", requestId, id, ar);
	}
	
	public final int insertTasks(long requestId, ArrayList<TaskItem> stasks) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		for (TaskItem item : stasks) {
			HashMap<String, Object> xnote = new HashMap<String, Object>();
			xnote.put("id", item.id);
			HashMap<String, Object> data = item.task.toMap();
            // This overwrites whatever toMap put under conversationIndex, so it is always sent as
            // ""; setTask does the same.
            data.put("conversationIndex", "");
			xnote.put("task", data);
			arParam.add(xnote);
		}
		return (int) rpc.call("simplesync.InsertTasks", requestId, arParam);
	}
	
	public final int insertContacts(long requestId, ArrayList<ContactItem> scontacts) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		// Each item needs a non-null contact, whose toMap() result is sent under the key contact.
		for (ContactItem item : scontacts) {
			HashMap<String, Object> xnote = new HashMap<String, Object>();
			xnote.put("id", item.id);
			xnote.put("contact", item.contact.toMap());
			arParam.add(xnote);
		}
		return (int) rpc.call("simplesync.InsertContacts", requestId, arParam);
	}
	
	public final int insertCalEvents(long requestId, ArrayList<CalEventItem> sCalEvents) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		for (CalEventItem item : sCalEvents) {
			HashMap<String, Object> xnote = new HashMap<String, Object>();
			xnote.put("id", item.id);
			// Events are serialized with toValues() rather than toMap(); setEvent uses the same
			// form.
			xnote.put("calevent", item.calEvent.toValues());
			arParam.add(xnote);
		}
		return (int) rpc.call("simplesync.InsertCalEvents", requestId, arParam);
	}
	
	public final int calculateChangeList(long requestId) {
		// Each of these three calls sends only requestId and casts the reply to int.
		return (int) rpc.call("simplesync.CalculateChangeList", requestId);
	}
	
	public final int getChangeListSize(long requestId) {
		return (int) rpc.call("simplesync.GetChangeListSize", requestId);
	}

	public final int getPort(long requestId) {
		return (int) rpc.call("simplesync.GetPort", requestId);
	}
	
	@SuppressWarnings("unchecked")
	public final ArrayList<NoteKey> getChangeList(long requestId, int offset, int count) throws XmlRpcException {
		ArrayList<NoteKey> changes = new ArrayList<NoteKey>();
		// Fetches the page that offset and count select; the reply must be an Object[] whose
		// elements are maps.
		Object[] all = (Object[]) rpc.call("simplesync.GetChangeList", requestId, offset, count);
		for (Object o : all) {
			HashMap<String, Object> s = (HashMap<String, Object>) o;
			NoteKey i = new NoteKey(((Long) s.get("id")), ((String) s.get("fid")), ((Integer) s.get("action")));
			// An action of -1 aborts the whole page and discards the entries already parsed. For
			// example, if the third entry has -1, the first two are not returned either.
			if (i.action == -1) throw new XmlRpcException("Invalid operation");
			changes.add(i);
		}
		return changes;
	}
	
	@SuppressWarnings("unchecked")
	public final ArrayList<ChangeRecord> getFileChangeList(long requestId, int offset, int count) throws XmlRpcException {
		ArrayList<ChangeRecord> changes = new ArrayList<ChangeRecord>();
		Object[] all = (Object[]) rpc.call("simplesync.GetFileChangeList", requestId, offset, count);
		for (Object o : all) {
			HashMap<String, Object> s = (HashMap<String, Object>) o;
			// Maps path, action, md5, directorypc, timepc and sizepc into a ChangeRecord; sizepc
			// must be a Long and both ints must be Integers.
			ChangeRecord i = new ChangeRecord(((String) s.get("path")), ((Integer) s.get("action")), ((String) s.get("md5")), ((Integer) s.get("directorypc")), ((String) s.get("timepc")), ((Long) s.get("sizepc")));
			// Follows the same -1 rule as getChangeList: one bad entry fails the whole page.
			if (i.action == -1) throw new XmlRpcException("Invalid operation");
			changes.add(i);
		}
		return changes;
	}
	
	public final void insertFileList(long requestId, ArrayList<FileEntry> entries) {
		ArrayList<HashMap<String, Object>> arParam = new ArrayList<HashMap<String, Object>>();
		for (FileEntry fe : entries) {
			HashMap<String, Object> xnote = new HashMap<String, Object>();
			xnote.put("path", fe.path);
			// Booleans travel as 0 or 1. A writable plain file sends iswritable 1 and directory 0,
			// with its length under sizepc and its time as a string.
			xnote.put("iswritable", fe.writable ? 1 : 0);
			xnote.put("time", fe.getTimeString());
			xnote.put("directory", fe.directory ? 1 : 0);
			xnote.put("sizepc", fe.length);
			arParam.add(xnote);
		}
		// The server's reply is ignored, so this method gives the caller no status.
		rpc.call("simplesync.InsertFileList", requestId, arParam);
	}
	
	@SuppressWarnings("unchecked")
	public final Command pairItem(long requestId, NoteKey sn) {
		// Sends the NoteKey's id, its remoteId under the key fid, and its action; the reply's rid
		// and text come back as a Command.
		HashMap<String, Object> arParam = new HashMap<String, Object>();
		arParam.put("id", sn.id);
		arParam.put("fid", sn.remoteId);
		arParam.put("action", sn.action);
		HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.PairItem", requestId, arParam);
		return new Command((Long) res.get("rid"), (String) res.get("text"));
	}
	
	@SuppressWarnings("unchecked")
	public final NoteData getNote(long requestId, String fid) {
		try {
			HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.GetNote", requestId, fid);
			// A negative opresult, or an XmlRpcException, yields null. For example, opresult -1
			// gives null and opresult 0 gives NoteData; opresult must be a Long.
			if ((Long) res.get("opresult") >= 0) return new NoteData((String) res.get("text"), (String) res.get("categories"));
		} catch (XmlRpcException e) {
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public final CategoryData getCategory(long requestId, String fid) {
		try {
			HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.GetCategory", requestId, fid);
			// Uses the same opresult rule as getNote; colorid must be an Integer.
			if ((Long) res.get("opresult") >= 0) return new CategoryData((String) res.get("text"), (Integer) res.get("colorid"));
		} catch (XmlRpcException e) {
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public final Task getTask(long requestId, String fid) {
		try {
			HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.GetTask", requestId, fid);
			// There are two null paths: a Task constructor failure is logged as "getTask", and an
			// RPC failure is logged as "getTask failed".
			if ((Long) res.get("opresult") >= 0) {
				try {
					return new Task((HashMap<String, Object>) res.get("task"));
				} catch (Exception e) {
					Log.e("LocalSync", "getTask", e);
					return null;
				}
			}
		} catch (XmlRpcException e) {
			Log.e("LocalSync", "getTask failed", e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public final RawContact getContact(long requestId, String fid) {
		try {
			HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.GetContact", requestId, fid);
			// Both failure paths return null without logging anything.
			if ((Long) res.get("opresult") >= 0) {
				try {
					return new RawContact((HashMap<String, Object>) res.get("contact"));
				} catch (Exception e) {
					return null;
				}
			}
		} catch (XmlRpcException e) {
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public final CalendarEvent getCalEvent(long requestId, String fid) {
		try {
			HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.GetCalEvent", requestId, fid);
			// A failure while building the CalendarEvent returns null silently; only RPC failures
			// are logged.
			if ((Long) res.get("opresult") >= 0) {
				try {
					return new CalendarEvent((HashMap<String, Object>) res.get("calevent"));
				} catch (Exception e) {
					return null;
				}
			}	
		} catch (XmlRpcException e) {
			Log.e("LocalSync", "getCalEvent", e);
		}
		return null;
	}
	
	public final String setNote(long requestId, NoteKey nk, String text, String categories) {
		try {
			// Every setter sends the NoteKey as {id, fid, action} plus a second map with the item
			// data. It returns the server's string, or null on XmlRpcException; a null nk is not
			// caught.
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			HashMap<String, Object> ns = new HashMap<String, Object>();
			ns.put("text", nullToEmpty(text));
			ns.put("categories", nullToEmpty(categories));
			return (String) rpc.call("simplesync.SetNote", requestId, ar, ns);
		} catch (XmlRpcException e) {
		}
		return null;
	}

	public final String setCategory(long requestId, NoteKey nk, String text, int colorId) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			HashMap<String, Object> ns = new HashMap<String, Object>();
			// colorId is sent as given; only the text is null-guarded.
			ns.put("text", nullToEmpty(text));
			ns.put("colorid", colorId);
			return (String) rpc.call("simplesync.SetCategory", requestId, ar, ns);
		} catch (XmlRpcException e) {
		}
		return null;
	}
	
	public final String setTask(long requestId, NoteKey nk, Task task) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			HashMap<String, Object> ts = task.toMap();
			// conversationIndex is forced to "" here, just as in insertTasks.
			ts.put("conversationIndex", "");
			return (String) rpc.call("simplesync.SetTask", requestId, ar, ts);
		} catch (XmlRpcException e) {
			Log.e("LocalSync", "could not setTask", e);
		}
		return null;
	}
	
	public final String setContact(long requestId, NoteKey nk, RawContact contact) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			// contact must be non-null, since toMap() is called on it directly.
			HashMap<String, Object> cs = contact.toMap();
			return (String) rpc.call("simplesync.SetContact", requestId, ar, cs);
		} catch (XmlRpcException e) {
		}
		return null;
	}
	
	public final String setEvent(long requestId, NoteKey nk, CalendarEvent event) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			// Uses toValues() for the event data, matching insertCalEvents.
			HashMap<String, Object> cs = event.toValues();
			return (String) rpc.call("simplesync.SetEvent", requestId, ar, cs);
		} catch (XmlRpcException e) {
		}
		return null;
	}
	
	public final boolean deleteNote(long requestId, NoteKey nk) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			// Returns true only for a status of zero or more. For example, status 0 gives true and
			// -2 gives false, and so does an XmlRpcException.
			int status = (Integer) rpc.call("simplesync.DeleteNote", requestId, ar);
			return status >= 0;
		} catch (XmlRpcException e) {
		}
		return false;
	}
	
	public final boolean deleteTask(long requestId, NoteKey nk) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			// Same status rule as deleteNote, except that an RPC failure is also logged.
			int status = (Integer) rpc.call("simplesync.DeleteTask", requestId, ar);
			return status >= 0;
		} catch (XmlRpcException e) {
			Log.e("LocalSync", "could not deleteTask", e);
		}
		return false;
	}

	public final boolean deleteContact(long requestId, NoteKey nk) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			// Same status rule as deleteNote; failures are not logged.
			int status = (Integer) rpc.call("simplesync.DeleteContact", requestId, ar);
			return status >= 0;
		} catch (XmlRpcException e) {
		}
		return false;
	}
	
	public final boolean deleteEvent(long requestId, NoteKey nk) {
		try {
			HashMap<String, Object> ar = new HashMap<String, Object>();
			ar.put("id", nk.id);
			ar.put("fid", nk.remoteId);
			ar.put("action", nk.action);
			// Same status rule as deleteNote; failures are not logged.
			int status = (Integer) rpc.call("simplesync.DeleteEvent", requestId, ar);
			return status >= 0;
		} catch (XmlRpcException e) {
		}
		return false;
	}
	
	public final boolean deleteCategory(long requestId, NoteKey nk) {
	    try {
	        HashMap<String, Object> ar = new HashMap<String, Object>();
            ar.put("id", nk.id);
            ar.put("fid", nk.remoteId);
            ar.put("action", nk.action);
	        // Same status rule as deleteNote; failures are not logged.
	        int status = (Integer) rpc.call("simplesync.DeleteCategory", requestId, ar);
	        return status >= 0;
	    } catch (XmlRpcException e) {
	    }
	    return false;
	}
	
	@SuppressWarnings("unchecked")
	public final String getOutlookUserAddress(long id) throws XmlRpcException {
		HashMap<String, Object> res = (HashMap<String, Object>) rpc.call("simplesync.GetOutlookUserAddress", id);
		// Here rid acts as an error code: any nonzero rid throws XmlRpcException with text as its
		// message. A rid of 0 returns text, so {rid: 0, text: "x"} returns "x".
		Command command = new Command((Long) res.get("rid"), (String) res.get("text"));
		if (command.id != 0) throw new XmlRpcException(command.command);
		return command.command;
	}
	
	public final void setCalendarExtras(long requestId, int dtcIsAllDayEvent, int dtcAllDayEvent) {
		// The two int values are sent positionally after requestId, in the order given.
		rpc.call("simplesync.SetCalendarExtras", requestId, dtcIsAllDayEvent, dtcAllDayEvent);
	}
	
	public final boolean isConnected() {
		// A null rpc counts as not connected instead of throwing.
		if (rpc != null) return rpc.isConnected();
		return false;
	}

	public final Socket openSocket(int port) throws XmlRpcException {
		// Returns null when rpc is null; otherwise the socket comes from the RPC core for the
		// given port.
		if (rpc != null) return rpc.openSocket(port);
		return null;
	}
	
	public final Context getContext() {
		return context;
	}
	
	public final void disconnect() {
		// Does nothing when rpc is null.
		if (rpc != null) rpc.disconnect();
	}
	
	private static String nullToEmpty(String s) {
		// Applied to uid, the Build fields, note text and categories, and category text before
		// they are put into request maps.
		return s == null ? "" : s; 
	}
	
}
