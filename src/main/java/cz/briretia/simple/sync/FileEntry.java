package cz.briretia.simple.sync;

import java.io.File;
import java.sql.Date;

import cz.briretia.util.DateUtils;

/**
 * Definuje jeden zaznam. Adresar nebo soubor.
 */
public final class FileEntry
{
    /**
     * Relativni cesta, kterou pouzivat pro ukladani, kdyz se oddeli zdrojovy
     * adresar.
     */
    public String path;

    /**
     * Jestli je zaznam zapisovatelny.
     */
    public boolean writable;

    /**
     * Cas posledni modifikace
     */
    public long time;
    /**
     * Jestli jde o adresar.
     */
    public boolean directory;

    /**
     * Delka souboru.
     */
    public long length;

    /**
     * Konstruktor.
     * 
     * @param f
     *            informace z tohoto souboru
     * @param basePath
     *            relativni cesta ke zdroji. Vsechno, co je v n predchozim
     *            adresari se orizne. Z "/storage/extSdCard/enext/rozkazy.txt" a
     *            zakladni cesty "/storage/extSdCard/enext" se udela
     *            "rozkazy.txt".
     * @param forceWritable
     *            pokud neni nastaveno, writable je vzdy false.
     * @param length
     *            delka souboru
     */
    public FileEntry(File f, String basePath, boolean forceWritable, long length)
    {
        path = f.getAbsolutePath();
        // basePath must be a prefix of the absolute path with no trailing separator. For example,
        // "/a/b/c.txt" with base "/a" gives "b/c.txt".
        path = path.substring(basePath.length() + 1);

        // Writable only when both the file allows writing and the caller allowed it.
        writable = f.canWrite() && forceWritable;
        time = f.lastModified();
        directory = f.isDirectory();
        this.length = length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return path + " writable:" + writable + " time:" + time + " timestring: " + getTimeString()
            + " directory:" + directory + " len:" + length;
    }

    public String getTimeString()
    {
        return DateUtils.formatIsoDate(new Date(time));
    }
}
