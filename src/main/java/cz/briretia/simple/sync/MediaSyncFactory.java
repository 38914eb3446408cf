package cz.briretia.simple.sync;

import android.content.Context;

/**
 * Zdroj pro "media" adresare.
 */
public final class MediaSyncFactory extends DirEntrySource
{
    /**
     * Konstruktor
     * 
     * @param context
     * @param stationId
     */
    public MediaSyncFactory(Context context, long stationId)
    {
        super(context, stationId);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.DirEntrySource#getEntries()
     */
    @Override
    final ItemSync[] getEntries()
    {
        // A media directory always produces a single LocalSync entry for its directory.
        return new ItemSync[] { new LocalSync(context, stationId) };
    }
}
