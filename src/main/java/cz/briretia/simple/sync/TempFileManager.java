/*
 * Provides a scratch directory named .localsynctmp from LocalStorage for sync temp files. Each
 * getInstance call builds a new manager, which checks storage, gets or creates the directory and
 * purges stale entries before any file is handed out. createTempFile places a file named after the
 * last segment of a given path there. deleteTempDirectory removes such a directory under another
 * base path and only logs failures.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import cz.briretia.simple.util.Interruption;
import cz.briretia.simple.util.LocalStorage;
import cz.briretia.simple.util.SyncException;

import java.io.File;
import java.io.IOException;

public final class TempFileManager
{
    Context context;
    File storageDir = null;

    private TempFileManager(Context context)
    {
        this.context = context;

        if (!LocalStorage.isStorageAvailable(context))
            throw new RuntimeException("Storage is not available");

        storageDir = LocalStorage.getOrCreateDirectory(".localsynctmp", this.context);
        Interruption.checkInterrupted();
        if (storageDir == null)
            throw new SyncException();

        removeStaleFiles();
    }

    public static TempFileManager getInstance(Context context)
    {
        return new TempFileManager(context);
    }

    private void removeStaleFiles()
    {
        File[] files = storageDir.listFiles();
        for (File f : files)
        {
            // Subdirectories are always removed; files go once their modification time is more
            // than two hours old, e.g. one touched three hours ago.
            if (f.isDirectory() || System.currentTimeMillis() - f.lastModified() > DateUtils.HOUR_IN_MILLIS * 2)
                LocalStorage.deleteRecursively(f.getAbsolutePath(), true, context);
        }
    }

    public final File createTempFile(String path) throws IOException
    {
        // Only the name is kept, so two paths with the same file name map to one temp file;
        // createNewFile leaves an existing file in place.
        String name = new File(path).getName();
        File f = new File(storageDir, name);
        f.createNewFile();
        return f;
    }

    public static void deleteTempDirectory(String targetpath)
    {
        try
        {
            File temp = new File(new File(targetpath), ".localsynctmp");
            LocalStorage.deleteRecursively(temp.getAbsolutePath(), true, null);
        }
        catch (Exception ex)
        {
            Log.e("LocalSync", "could not delete temp directory", ex);
        }
    }
}
