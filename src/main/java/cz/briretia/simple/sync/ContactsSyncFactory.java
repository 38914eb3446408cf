package cz.briretia.simple.sync;

import android.content.Context;

/**
 * Tovarna na zdroj "kontakty" ve specifickem adresari.
 * 
 */
public final class ContactsSyncFactory extends DirEntrySource
{
    /**
     * Konstruktor
     * 
     * @param context
     * @param stationId
     */
    public ContactsSyncFactory(Context context, long stationId)
    {
        super(context, stationId);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.DirEntrySource#getEntries()
     */
    @Override
    final ItemSync[] getEntries()
    {
        // A contacts directory always produces exactly one entry, the contact adapter, for this
        // directory.
        return new ItemSync[] { new ContactSyncAdapter(context, stationId) };
    }

}
