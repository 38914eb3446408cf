/*
 * Picks the calendar implementation for the running Android release, either as the single ItemSync
 * entry of this source or as a bare CalendarAdapter. Both methods make the same three-way split on
 * Build.VERSION.SDK_INT, so any change to the ranges has to be made in both.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.os.Build;

import cz.briretia.simple.calendar.CalendarAdapter;
import cz.briretia.simple.calendar.CalendarAdapter22;
import cz.briretia.simple.calendar.CalendarAdapterModern;

/**
 * Tovarna na zdroj "kalendare" ve specifickem adresari.
 * 
 */
public final class CalendarSyncFactory extends DirEntrySource
{
    /**
     * Konstruktor
     * 
     * @param context
     * @param stationId
     */
    public CalendarSyncFactory(Context context, long stationId)
    {
        super(context, stationId);
    }

    /* (non-Javadoc)
     * @see cz.briretia.simple.sync.DirEntrySource#getEntries()
     */
    @Override
    final ItemSync[] getEntries()
    {
        // API levels 8 to 13 get no calendar sync, 14 to 19 get CalendarAdapter22 wrapped in
        // LocalCalendarSync, and every level not listed goes to the default. For example, SDK 21
        // yields CalendarAdapterModern.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.FROYO:
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                // synchronizace neni podporovana, vratime prazdny seznam
                return new ItemSync[0];
            // Each call builds new LocalCalendarSync and adapter objects from the inherited
            // context and stationId; nothing is cached between calls.
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
            case Build.VERSION_CODES.KITKAT:
                // vratime si implementaci pro starsi telefony
                return new ItemSync[] { new LocalCalendarSync(context, stationId,
                    new CalendarAdapter22(context)) };
            default:
                // implementace pro novejsi verze
                return new ItemSync[] { new LocalCalendarSync(context, stationId, new CalendarAdapterModern(
                    context)) };
        }
    }

    /**
     * Ziska kalendar adapter pro tento system.
     * 
     * @param context
     * @return
     */
    public static CalendarAdapter getCalendarAdapter(Context context)
    {
        // Callers must handle a null result, which comes back on API levels 8 to 13, where
        // getEntries returns an empty array instead.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.FROYO:
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                // synchronizace neni podporovana, vratime null
                return null;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
            case Build.VERSION_CODES.KITKAT:
                // vratime si implementaci pro starsi telefony
                return new CalendarAdapter22(context);
            // Also reached for any level below FROYO, since those levels are not listed.
            default:
                // implementace pro novejsi verze
                return new CalendarAdapterModern(context);
        }
    }
}
