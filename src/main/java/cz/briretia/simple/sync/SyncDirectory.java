package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import cz.briretia.simple.util.LocalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Adresar synchronizace
 * 
 */
public final class SyncDirectory
{
    /**
     * Projekce adresaru.
     * 
     */
    public static final String[] DIRECTORY_PROJECTION = new String[] { BaseColumns._ID, "dir",
        "typ", "staid" };

    /**
     * Id ve sql.
     */
    public long id;

    /**
     * Jmeno adresare. Relativni ke zdrojovemu adresari.
     */
    public String dirName;

    /**
     * Typ adresare.
     */
    public int type;

    /**
     * Id zdrojoveho adresare.
     */
    public long staId;

    /**
     * Privatni konstruktor
     * 
     * @param c
     */
    private SyncDirectory(Cursor c)
    {
        id = c.getLong(0);
        dirName = c.getString(1);
        type = c.getInt(2);
        staId = c.getLong(3);
    }

    /**
     * Aktualizuje adresare. Vymaze adresare, ktere neexistuji ve struktuture
     * adresaru a vlozi do databaze adresare, ktere v ni nejsou ale existuji ve
     * stuktuture adresare; Typ adresare vzdy inicializuje na nula. Metoda
     * pouzije aktualnni vypis adresaru z databaze a porovna se se
     * skenovanim. Prizpusobi tedy jen zmeny.
     * 
     * Ke promena "type", ktera urcuje, jake typy souboru je mozne ulozit do adresare to toto
     * nema vztah.
     * 
     * @param context
     * @param staId
     *            odkaz na cil.
     */
    public static void updateDirectories(Context context, long staId)
    {
        // If storage is unavailable the database is left unchanged, so directories are not deleted
        // only because the card is missing.
        if (!LocalStorage.isStorageAvailable(context)) {
            return;
        }
        // ziskame vycteni skutecneho adresare
        final String[] fDirs;
        ArrayList<String> dirs = new ArrayList<String>();
        if (!LocalStorage.isStorageAvailable(context)) {
            fDirs = new String[0];
        } else {
            // vsechny podadresare zakladniho adresare
            for (File f : LocalStorage.getBaseDirectory(context).listFiles()) {
                // Skrytý adresář se nezahrnuje.
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    dirs.add(f.getName());
                }
            }
            fDirs = dirs.toArray(new String[0]);
        }

        // z databaze smazat adresare, ktere uz neexistuji
        HashSet<String> existing = new HashSet<String>();
        for (SyncDirectory dir : loadDirectories(context, staId)) {
            boolean contains = false;
            // Names are compared without regard to case, so a folder renamed only in letter case
            // is neither deleted nor added again.
            existing.add(dir.dirName.toLowerCase());
            for (String actual : fDirs) {
                if (actual.toLowerCase().equalsIgnoreCase(dir.dirName)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // The row is removed as soon as no folder on disk matches it.
                SyncDb.deleteDir(context, dir.id);
            }
        }

        // a chybejici do databaze
        for (String dir : fDirs) {
            if (existing.contains(dir.toLowerCase())) {
                continue;
            }

            // doplnit do db
            ContentValues cv = new ContentValues();
            cv.put("dir", dir);
            // A new directory always starts with type 0; an existing row keeps its type.
            cv.put("typ", 0);
            cv.put("staid", staId);
            SyncDb.insertDir(context, cv);
        }
    }

    /**
     * Vypise adresare pro stadir. Vysledek muze byt i prdzny.
     * 
     * @param context
     * @param staId
     * @return
     */
    public static SyncDirectory[] loadDirectories(Context context, long staId)
    {
        ArrayList<SyncDirectory> result = new ArrayList<SyncDirectory>();
        Cursor c = null;
        try {
            c = SyncDb.queryDirs(context, DIRECTORY_PROJECTION, "staid=?",
                new String[] { String.valueOf(staId) }, null);
            // An empty result gives an empty array, never null.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                SyncDirectory edir = new SyncDirectory(c);
                result.add(edir);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result.toArray(new SyncDirectory[0]);
    }
}
