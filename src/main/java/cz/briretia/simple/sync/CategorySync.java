/*
 * Keeps categories from the categories content provider in step with the remote side through a
 * LocalSyncClient. Local rows are read in two shapes: id and modification date to detect changes,
 * and the text and color index columns to send them. An incoming category is inserted when its key
 * has no local id and updated otherwise. The local id that results is returned so the caller can
 * record the pairing.
 */
package cz.briretia.simple.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cz.briretia.simple.categories.CategoryData;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteKey;

import java.util.HashSet;
import java.util.Set;

public final class CategorySync extends ItemSync
{
  /**
   * The order matters: index 0 is the text and index 1 the color index, and queueChange and
   * getRemoteId read them by position.
   */
  private static final String[] columns = new String[] {
      "ctext",
      "colid"};

  public CategorySync(Context context, long accountId)
  {
    super(context, accountId);
  }

  @Override
  final public Cursor queryLocal()
  {
    return context.getContentResolver().query(
        CategoriesProvider.CONTENT_URI, idMdateColumns, null, null, null);
  }

  @Override
  final public Set<Long> getLocalIds()
  {
    Set<Long> ids = new HashSet<Long>();
    Cursor c = null;
    try
    {
      c = context.getContentResolver().query(CategoriesProvider.CONTENT_URI,
          idMdateColumns, null, null, null);
      // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
      // skipped and an empty set is returned.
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
  final public long getModifiedDate(long id)
  {
    Uri ur = ContentUris.withAppendedId(
        CategoriesProvider.CONTENT_URI, id);
    Cursor c = context.getContentResolver().query(ur,
        idMdateColumns, null, null, null);
    long date;
    // A missing row gives date 0 instead of an error, so callers get a plain number for deleted
    // ids too.
    if (c.getCount() > 0)
    {
      c.moveToFirst();
      date = c.getLong(1);
    }
    else
      date = 0;
    c.close();
    return date;
  }

  @Override
  final public int queueChange(LocalSyncClient sink, long syncId, long id)
  {
    Uri ur = ContentUris.withAppendedId(
        CategoriesProvider.CONTENT_URI, id);
    Cursor c = null;
    try
    {
      c = context.getContentResolver().query(ur, columns, null, null, null);
      // -1 tells the caller the category no longer exists; the finally block still closes the
      // cursor.
      if (c.getCount() == 0)
        return -1;
      c.moveToFirst();
      return sink.insertCategory(syncId, id,
        c.getString(0), c.getInt(1));
    }
    finally
    {
      if (c != null) c.close();
    }
  }

  @Override
  public final int getType()
  {
    // Type code 2 identifies categories among the synced item kinds.
    return 2;
  }

  @Override
  final public long saveItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    CategoryData entry = sink.getCategory(syncId, item.remoteId);
    // -1 when the remote side has no category for this remote id, and nothing is written locally.
    if (entry == null)
      return -1;
    ContentValues values = new ContentValues();
    values.put("ctext", entry.label);
    values.put("colid", entry.colorIndex);
    // A key without a positive local id is a category not yet stored here, so it is inserted
    // instead of updated.
    if (item.id <= 0) // we have a new category
    {
      Uri ur = context.getContentResolver().insert(CategoriesProvider.CONTENT_URI,
        values);
      // The new row id is parsed from the second path segment of the URI the provider returns, so
      // a path whose second segment is 17 yields id 17.
      return Long.valueOf(ur.getPathSegments().get(1));
    }

    Uri ur = ContentUris.withAppendedId(
        CategoriesProvider.CONTENT_URI, item.id);
    context.getContentResolver().update(ur, values, null, null);

    return item.id;
  }

  @Override
  final public String getRemoteId(LocalSyncClient sink, long syncId,
                                  NoteKey item)
  {
    // Without a local id there is nothing to upload, so null is returned as a failure.
    if (item.id <= 0)
      return null;

    Cursor c = null;
    try
    {
      Uri ur = ContentUris.withAppendedId(
          CategoriesProvider.CONTENT_URI, item.id);
      c = context.getContentResolver().query(ur, columns, null, null, null);
      if (c.getCount() == 0)
        return null;
      c.moveToFirst();
      // The remote id comes back from setCategory, built from the category's current text and
      // color.
      return sink.setCategory(syncId, item, c.getString(0), c.getInt(1));
    }
    finally
    {
      if (c != null) c.close();
    }
  }

  @Override
  final public void deleteLocal(NoteKey item)
  {
    Uri ur = ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI,
      item.id);
    context.getContentResolver().delete(ur, null, null);
  }

  @Override
  final public boolean pushItem(LocalSyncClient sink, long syncId, NoteKey item)
  {
    // Pushing an item here means deleting it on the remote side.
    return sink.deleteCategory(syncId, item);
  }
}
