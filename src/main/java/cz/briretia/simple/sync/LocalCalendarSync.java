/*
 * Synchronizes the events of one device calendar, selected by the account's email, through a
 * LocalSyncClient and a SyncDb sync log whose rows are keyed by type 6, account id and that email.
 * endSync sets the email and calendar id that the other methods read, creating the calendar when
 * it is absent. reconcile copies dirty events into the log and marks vanished ones as deleted, and
 * uploadChanges then sends the logged changes, batching event details through CalendarEventBatch.
 * The pairing, removal, update and create methods keep log rows and calendar dirty flags
 * consistent with what the remote side answers.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cz.briretia.simple.R;
import cz.briretia.simple.calendar.CalendarAdapter;
import cz.briretia.simple.calendar.CalendarEvent;
import cz.briretia.simple.calendar.CalendarInfo;
import cz.briretia.simple.categories.CategoryColors;
import cz.briretia.simple.localsync.CalEventItem;
import cz.briretia.simple.localsync.ChangeItem;
import cz.briretia.simple.localsync.Command;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteKey;

import org.xmlrpc.client.XmlRpcException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class LocalCalendarSync extends ItemSync
{
  /**
   * Lower-cased account email. It names the calendar and fills the fldr column of every log row
   * used here.
   */
  String accountEmail;
  long calendarId;
  CalendarAdapter calendar;
  /**
   * Holds queued event details. It is replaced by each beginSync call, so earlier unsent items are
   * dropped from it.
   */
  CalendarEventBatch batch;

  public LocalCalendarSync(Context context, long accountId, CalendarAdapter calendar)
  {
    super(context, accountId);
    this.calendar = calendar;
  }

  @Override
  public final int getType()
  {
    // Type code 6 marks calendar rows in the shared sync log, matching the literal 6 in the
    // queries below.
    return 6;
  }

  @Override
  final public boolean beginSync(LocalSyncClient sink, long syncId)
  {
    // The batch keeps the sync id as its own calendar id field and passes it to insertCalEvents.
    batch = new CalendarEventBatch(this, sink, syncId);
    return true;
  }

  @Override
  final public long getModifiedDate(long id)
  {
    // calendar entries always report the same modification date
    return 1;
  }

  @Override
  final public void endSync(LocalSyncClient sink, long syncId)
      throws XmlRpcException
  {
    // An address without an @ stops the sync with an error before any calendar is created.
    accountEmail = sink.getOutlookUserAddress(syncId).toLowerCase();
    if (!accountEmail.contains("@"))
      throw new XmlRpcException(context.getString(R.string.invalid_email_account));

    boolean createCalendar = calendar.findCalendarId(accountEmail) == -1;
    if (createCalendar)
    {
      int calendarCount = calendar.getCalendarCount();
      if (calendarCount < 0)
        calendarCount = 0;
      // The color index wraps at 26. With 3 existing calendars the new one gets index 4, and with
      // 25 it gets 0. A negative count is treated as 0, giving index 1.
      int colorIndex = (calendarCount + 1) % 26;
      calendar.createCalendar(accountEmail, "UTC", CategoryColors
          .colorFor(colorIndex));
      // drop stale sync entries of the recreated calendar
      SyncDb.deleteLogs(context, "type=? AND fldr=?", new String[]
        {Integer.toString(6), accountEmail});
    }

    // The id is looked up again so a newly created calendar is found as well.
    calendarId = calendar.findCalendarId(accountEmail);
    if (calendarId <= 0)
      throw new XmlRpcException("init error");

    // set extra data for calendar
    CalendarInfo info = null;
    Cursor cursor = null;
    int lastId;
    try
    {
      cursor = SyncDb.queryLogs(context, localColumns, "type=? AND fldr=? AND accid=?",
        new String[]{"6", accountEmail,
          String.valueOf(accountId)});
      // lastId is the number of log rows for this calendar and account, sent to the remote side as
      // a calendar extra.
      lastId = cursor.getCount();
    }
    finally
    {
      if (cursor != null) cursor.close();
    }

    // The calendar's own record is needed only for its color index.
    for (CalendarInfo inf : calendar.getCalendars())
    {
      if (inf.id == calendarId)
      {
        info = inf;
        break;
      }
    }
    sink.setCalendarExtras(syncId, lastId, info.colorIndex);
  }

  @Override
  public final Cursor queryLocal()
  {
    return calendar.getDirtyEvents(calendarId);
  }

  @Override
  public final void reconcile()
  {
    long iid;

    // Events flagged deleted are purged first, so the query below counts them as locally deleted.
    calendar.purgeDeletedEvents();

    // queryLocal returns only dirty events. Column 0 is the event id and column 1 a date.
    Cursor c = queryLocal();
    Cursor r = null;
    c.moveToFirst();

    HashMap<Long, SyncItem> ldetails = new HashMap<Long, SyncItem>();
    try
    {
      r = SyncDb.queryLogs(context, fullColumns, "type=? AND accid=? AND fldr=?",
        new String[]{"6", String.valueOf(accountId),
          accountEmail});
      r.moveToFirst();
      while (!r.isAfterLast())
      {
        // Log rows are indexed by local event id (column 2). Each keeps its log row id, column 3,
        // and whether column 4 holds a remote id.
        ldetails.put(r.getLong(2), new SyncItem(r.getLong(0), r.getLong(3), !r.isNull(4)));
        r.moveToNext();
      }
    }
    finally
    {
      if (r != null) r.close();
    }

    while (!c.isAfterLast())
    {
      int actionItem = 0;
      iid = c.getLong(0);
      long date = c.getLong(1);

      // An event missing from the log gets a new row (action 1). A logged event with a non-zero
      // date gets its row updated (action 2). Logged events with date 0 are left alone.
      final boolean hasID = ldetails.containsKey(iid);
      if (!hasID)
        actionItem = 1;
      else if (date != 0)
        actionItem = 2;

      if (actionItem > 0)
      {
        ContentValues cv = new ContentValues();
        // act 1 and a non-zero mdate are the values uploadChanges selects, so the event is sent on
        // the next upload.
        cv.put("mdate", 1);
        cv.put("act", 1);

        if (actionItem == 1)
        {
          cv.put("type", 6L);
          cv.put("iid", iid);
          cv.put("accid", accountId);
          cv.put("fldr", accountEmail);
          SyncDb.insertLogEntry(context, cv);
        }
        else
        {
          // The change is now in the sync log, so the event's dirty flag is cleared in the calendar.
          SyncDb.updateLogs(context, cv, "type=? AND iid=?",
            new String[]{"6", String.valueOf(iid)});
          calendar.markEventClean(iid);
        }
      }

      c.moveToNext();
    }
    c.close();

    try
    {
      // second phase - synchronize deleted
      Set<Long> lids = getLocalIds();
      // An entry counts as locally deleted when its event id is not among the ids getLocalIds
      // returns.
      for (long lid : ldetails.keySet())
      {
        final SyncItem lsi = ldetails.get(lid);
        long syncID = lsi.syncId;
        if (!lids.contains(lid)) // item is locally deleted
        {
          // A never-paired entry has nothing to delete remotely, so its log row is simply dropped.
          if (!lsi.hasRemoteId)
            SyncDb.deleteLog(context, syncID);
          else
          {
            ContentValues md = new ContentValues();
            // act 2 marks the row for remote deletion; uploadChanges skips fetching event details
            // for it.
            md.put("act", 2);
            SyncDb.updateLog(context, md, null, null, syncID);
          }
        }
      }
    }
    finally
    {
      c.close();
    }
  }

  @Override
  public final Set<Long> getLocalIds()
  {
    Set<Long> ids = new HashSet<Long>();
    Cursor c = null;
    try
    {
      c = calendar.getDirtyEvents(calendarId);
      c.moveToFirst();
      while (!c.isAfterLast())
      {
        ids.add(c.getLong(0));
        c.moveToNext();
      }
    }
    finally
    {
      if (c != null) c.close();
    }
    return ids;
  }

  @Override
  final public int queueChange(LocalSyncClient sink, long syncId, long id)
  {
    CalendarEvent entry = calendar.getEvent(id);

    if (entry == null) return -1; // show stopper, we lost event details

    batch.changes.add(new CalEventItem(id, entry));
    // Events are sent in groups of 20. Items 1 to 19 are only queued, and the 20th triggers a
    // flush. A failed flush returns -1 and leaves the items queued.
    if (batch.changes.size() < 20 || batch.flush())
      return 0;
    return -1;
  }

  @Override
  final public int flushPending()
  {
    // Sends whatever remains after the last full group of 20.
    return batch.flush() ? 0 : -1;
  }

  @Override
  final public void deleteLocal(NoteKey item)
  {
    calendar.deleteEvent(item.id);
  }

  @Override
  final public boolean pushItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    return sink.deleteEvent(syncId, item);
  }

  @Override
  final public long saveItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    CalendarEvent entry = sink.getCalEvent(syncId, item.remoteId);
    if (entry == null) return -1;
    entry.eventId = item.id;
    calendar.saveEvent(calendarId, accountEmail, entry);
    return entry.eventId;
  }

  @Override
  final public String getRemoteId(LocalSyncClient sink, long syncId, NoteKey item)
  {
    CalendarEvent entry = calendar.getEvent(item.id);
    if (entry == null) return null;
    return sink.setEvent(syncId, item, entry);
  }

  @Override
  final boolean uploadChanges(LocalSyncClient sink, long syncId)
  {
    // A fresh batch is created for this upload.
    beginSync(sink, syncId);
    Cursor r = null;
    ChangeBatch changes = new ChangeBatch(this, sink, syncId);
    boolean ok = false;

    try
    {
      // Only log rows with a change pending (mdate and act non-zero) for this account and calendar
      // are selected. Column 5 is the action.
      r = SyncDb.queryLogs(context, fullColumns, "type=6 AND accid=" + String
        .valueOf(accountId) + " AND mdate<>0 AND act<>0 AND fldr=?", new String[]{accountEmail});

      r.moveToFirst();
      while (!r.isAfterLast())
      {
        long localId = r.getLong(2);
        int action = r.getInt(5);
        changes.addChange(new ChangeItem(localId, action));
        // Every row is recorded as a change, but event details are only queued for non-deletions.
        if ((action != 2) && queueChange(sink, syncId, localId) < 0)
          return false; // fatal error
        r.moveToNext();
      }
    }
    catch (XmlRpcException e)
    {
      return false;
    }
    finally
    {
      if (r != null) r.close();
      // The finally block runs after the early returns as well, so pending changes and events are
      // flushed on every path. Its return false replaces the method's result only when the
      // ChangeBatch flush fails.
      if (!changes.flush())
        return false; // it all will be done during the next sync
      // pending events are always sent, a negative result is a fatal error
      ok = flushPending() >= 0;
    }

    return ok;
  }

  @Override
  final boolean removeRemoteItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    if (item.id <= 0)
      return false; // show stopper

    Command cmd;
    try
    {
      // Pairing with an empty remote id asks the remote side to drop the item. A thrown error
      // becomes a command with id -1.
      cmd = sink.pairItem(syncId, new NoteKey(item.id, "", item.action)); // remove remote item
    }
    catch (XmlRpcException ex)
    {
      cmd = new Command(-1, ex.getMessage());
    }

    // Only an id of 0 counts as success, and only then are the item's log rows removed.
    if (cmd.id == 0)
    {
      SyncDb.deleteLogs(context, "iid=" + item.id + " AND accid=" + accountId +
        " AND type=6 AND fldr=?", new String[]{accountEmail});
      return true;
    }
    return false;
  }

  @Override
  final boolean pairItem(LocalSyncClient sink, long syncId, NoteKey item, boolean start, boolean pairRequst)
  {
    // Pairing needs both a local id and a remote id.
    if (item.id <= 0 ||
      TextUtils.isEmpty(item.remoteId)) return false;

    ContentValues cv = new ContentValues();

    // A new pairing inserts a log row. Otherwise the existing rows for this event are updated.
    // Either way act 0 means nothing is pending.
    if (start) // start pairing, write in sync database update flag
    {
      cv.put("act", 0);
      cv.put("accid", accountId);
      cv.put("fid", item.remoteId);
      cv.put("iid", item.id);
      cv.put("type", 6);
      cv.put("mdate", 1L);
      cv.put("fldr", accountEmail);

      SyncDb.insertLogEntry(context, cv);
    }
    else
    {
      cv.put("fid", item.remoteId);
      cv.put("act", 0);
      cv.put("mdate", 1L);

      SyncDb.updateLogs(context, cv, "iid=" + item.id + " AND type=6" +
          " AND accid=" + String.valueOf(accountId) + " AND fldr=?",
        new String[]{accountEmail});
    }

    // The event is marked clean before the remote call, so a failure must be undone through the
    // log below.
    calendar.markEventClean(item.id);
    Command cmd;
    try
    {
      // When no pair request is wanted, local id 0 is sent in the key.
      cmd = sink.pairItem(syncId, new NoteKey(!pairRequst ? 0: item.id, item.remoteId, item.action));
    }
    catch (XmlRpcException ex)
    {
      cmd = new Command(-1, ex.getMessage());
    }
    // On failure the remote id is cleared and act set back to 1, so the next upload sends the
    // event again.
    if (cmd.id < 0) // issues, we need to resync item
    {
      cv.clear();
      cv.putNull("fid");
      cv.put("act", 1);

      SyncDb.updateLogs(context, cv, "iid=" + item.id + " AND type=6" +
        " AND accid=" + String.valueOf(accountId) + " AND fldr=?",
        new String[]{accountEmail});
      return false;
    }
    return true;
  }

  @Override
  final boolean removeItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    // The remote delete comes first. If it fails, the local event and its log rows are kept.
    if (!TextUtils.isEmpty(item.remoteId)) // delete item from remote destination
    {
      if (!sink.deleteEvent(syncId, item))
        return false;
    }

    if (item.id > 0) // delete event
    {
      deleteLocal(item);
      SyncDb.deleteLogs(context, "iid=" + item.id + " AND accid=" + accountId +
        " AND type=6 AND fldr=?", new String[]{accountEmail});
    }
    return true;
  }

  @Override
  final boolean updateItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    String remoteId = getRemoteId(sink, syncId, item);
    if (remoteId == null) return false; // fatal error

    // The remote side answered with a deletion. The key passed on has an empty remote id, so
    // removeItem skips the remote call and only deletes the local event and its log rows.
    if (remoteId.equals(";del;"))
    {
      // correct sync database to be consistent with local database
      removeItem(sink, syncId, new NoteKey(item.id, "", 2));
      return true;
    }

    if (TextUtils.isEmpty(remoteId) && TextUtils.isEmpty(item.remoteId))
      return false;

    // A pair request is sent only when the remote id changed.
    boolean differ = !item.remoteId.equals(remoteId);
    boolean ok = pairItem(sink, syncId,
      new NoteKey(item.id, remoteId, 1), false, differ);
    // The calendar's synced flag is set only after pairing succeeds.
    if (ok) calendar.markEventSynced(item.id);
    return ok;
  }

  @Override
  final boolean createRemoteItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    // create item in local accessible store
    long id = saveItem(sink, syncId, item);
    // When the event cannot be stored, the local copy and the remote pairing are both removed.
    // true is still returned.
    if (id <= 0) // handle error
    {
      deleteLocal(item);
      removeRemoteItem(sink, syncId, item);
    }
    else
    {
      ContentValues cv = new ContentValues();
      cv.put("mdate", 1);
      cv.put("act", 1);

      // mark the entries of all other accounts as modified
      SyncDb.updateLogs(context, cv, "type=? AND iid=? AND accid<>?",
        new String[]{"6", String.valueOf(item.id),
          String.valueOf(accountId)});

      // For a new event, the id from saveItem is used and a fresh log row plus a pair request are
      // made. An existing event updates its row without a pair request.
      pairItem(sink, syncId, new NoteKey(item.id > 0 ? item.id : id, item.remoteId, 1),
        item.id <= 0, item.id <= 0);
    }
    return true;
  }
}
