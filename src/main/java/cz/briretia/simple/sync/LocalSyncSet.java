/*
 * Lists the item synchronizers for one account; here only categories, built with the inherited
 * stationId.
 */
package cz.briretia.simple.sync;

import android.content.Context;

/** Entry point for object synchronization action */
public final class LocalSyncSet extends DirEntrySource
{
  public LocalSyncSet(Context context, long accountId)
  {
    super(context, accountId);
  }

  @Override
  final ItemSync[] getEntries()
  {
    return new ItemSync[] {
        new CategorySync(context, stationId)
    };
  }
}
