package cz.briretia.simple.sync;

import android.util.Log;

import cz.briretia.simple.localsync.CalEventItem;
import cz.briretia.simple.localsync.LocalSyncClient;

import java.util.ArrayList;

// collects calendar change events and sends them to the remote side in batches
final class CalendarEventBatch
{
  final LocalCalendarSync owner;
  LocalSyncClient sink; // output destination
  long calendarId;
  ArrayList<CalEventItem> changes;

  public CalendarEventBatch(LocalCalendarSync owner, LocalSyncClient sink, long calendarId)
  {
    this.owner = owner;
    this.sink = sink;
    this.calendarId = calendarId;
    changes = new ArrayList<CalEventItem>();
  }

  /**
   * Returns true on success or when nothing is queued; on failure the queued changes are kept so a
   * later flush retries them.
   */
  public final boolean flush()
  {
    if (changes.size() == 0)
      return true;

    try
    {
      sink.insertCalEvents(calendarId, changes);
    }
    catch (Exception ex)
    {
      // swallow exception, the pending changes stay queued
      Log.e("LocalSync", "cannot send calendar change events", ex);
      return false;
    }
    // Cleared only after a successful send, so no change is lost when insertCalEvents throws.
    changes.clear();
    return true;
  }
}
