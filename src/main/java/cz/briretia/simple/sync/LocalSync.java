/*
 * Synchronizes files under the local storage base directory with a remote peer through a
 * LocalSyncClient. uploadChanges first sends the configured sync directories to the client, then
 * walks the base directory depth-first and streams one FileEntry per file or folder to the server
 * through a SyncBuffer in batches. doChanges asks the server to compute a change list, waits for
 * it, and pages through the records. For each record it deletes, creates, downloads or confirms
 * the path through a chain of LocalFileSync transfers and passes changed files to the media
 * scanner. The writability flag set in the constructor is passed into every FileEntry built during
 * the upload walk.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cz.briretia.simple.R;
import cz.briretia.simple.localsync.ChangeRecord;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteKey;
import cz.briretia.simple.localsync.Relay;
import cz.briretia.simple.util.Interruption;
import cz.briretia.simple.util.LocalStorage;
import cz.briretia.simple.util.SyncInterruptedException;
import cz.briretia.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Class to synchronize local and remote files on SD card
 */
public final class LocalSync extends ItemSync {

    /**
     * Set once in the constructor, which throws when it is false, so a constructed instance always
     * has it true.
     */
    private boolean storageAvailable;
    /**
     * Passed into every FileEntry; it stays at the default false unless one of the checks below
     * sets it.
     */
    private boolean baseDirWritable;

    public LocalSync(Context context, long accountId) {
        super(context, accountId);

        storageAvailable = LocalStorage.isStorageAvailable(context);

        final String prefsBaseDir = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PREF_SYNC_BASE_DIR", "").trim();

        // With no base directory preference, writability follows the external storage state:
        // mounted gives true, read-only gives false, and any other state leaves false.
        if (TextUtils.isEmpty(prefsBaseDir)) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
                baseDirWritable = true;
            else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                baseDirWritable = false;
        } else {
            // With a configured directory, only an existing, non-empty directory is tested with
            // canWrite; a missing directory, an empty one or a null listing keeps false.
            final File baseDir = new File(prefsBaseDir);
            if (baseDir.exists()) {
                String[] entries = baseDir.list();
                if (entries != null && entries.length > 0)
                    baseDirWritable = baseDir.canWrite();
            }
        }

        // Thrown after the writability checks, so a missing storage aborts construction with the
        // localized message.
        if (!storageAvailable)
            throw new RuntimeException(this.context.getString(R.string.storage_navailable));

        // Both calls are made only for their effects; the returned instance is discarded.
        TempFileManager.getInstance(context);
        PairForce.loadSettings(context);
    }

// Client synchronization part -------------------------------------------------------------------------------------------------------------

    /**
     * Reports that the file synchronization has started
     */
    @Override
    public final void reconcile() {
        TransferProgress progress = TransferProgress.getInstance();
        String title = context.getString(R.string.simple_sync);
        String text = context.getString(R.string.file_sync_started);
        // The text listener is optional; without one, reconcile has no visible effect.
        if (progress.textListener != null)
            progress.textListener.onMessage(title, text);
    }


    /**
     * Method, which queue client-side changes and send them to the server
     *
     * @param client    client created for the account
     * @param syncId    id of the sync request
     * @return true on success, otherwise false
     */
    @Override
    boolean uploadChanges(LocalSyncClient client, long syncId) {
        // updateDirectories runs before loadDirectories, so the array reflects it; a nonzero
        // result or an exception from setDirEntries aborts before any file is scanned.
        SyncDirectory.updateDirectories(context, this.accountId);
        SyncDirectory[] directories = SyncDirectory.loadDirectories(context, this.accountId);

        try {
            if (client.setDirEntries(syncId, directories) != 0)
                return false;
        } catch (org.xmlrpc.client.XmlRpcException e) {
            Log.e("LocalSync", "could not set dir entries", e);
            return false;
        }

        Stack<File> stack = new Stack<>();
        stack.add(LocalStorage.getBaseDirectory(context));
        String basePath = LocalStorage.getBaseDirectory(context).getAbsolutePath();

        SyncBuffer sb = new SyncBuffer(this, client, syncId);

        //create a set of allowable paths
        Set<String> allowedPaths = new HashSet<>();
        // Holds the base directory plus each top-level folder whose type is positive; folders with
        // type zero or below are left out of the walk.
        allowedPaths.add(basePath);
        for (SyncDirectory dir : directories) {
            if (dir.type > 0)
                allowedPaths.add(new File(basePath, dir.dirName).getAbsolutePath());
        }

        // Explicit stack instead of recursion, so deep trees don't grow the call stack.
        while (!stack.empty()) {
            File file = stack.pop();

            if (!file.exists())
                continue;

            // Only direct children of the base directory are filtered; a rejected top-level folder
            // hits continue, so neither it nor anything inside it becomes an entry, while folders
            // deeper inside an allowed one are always listed.
            if (file.isDirectory()) {
                //don't list subfolders of base dir if they are not marked for sync
                if (file.getParentFile() != null
                        && file.getParentFile().getAbsolutePath().equals(basePath)
                        && !allowedPaths.contains(file.getAbsolutePath()))
                    continue;

                File[] filesFromStack = file.listFiles();
                if (filesFromStack != null) {
                    // Reversing before pushing makes the pops come out in listFiles order: for [a,
                    // b, c] the pushes are c, b, a and a is popped first.
                    Collections.reverse(Arrays.asList(filesFromStack));

                    for (File f : filesFromStack) {
                        //skip thumbnail folders
                        if (f.isDirectory() && f.getName().contains(".thumbnails"))
                            continue;

                        // Unreadable entries are never pushed, so they are never reported to the
                        // server.
                        if (!f.canRead())
                            continue;

                        stack.add(f);
                    }
                }
            }

            // A directory is still reported after its children are pushed; only the base directory
            // itself is skipped as the root of the walk.
            if (file.getAbsolutePath().equals(basePath))
                continue;

            //check original file size (if it is a pair force)
            long originalFileSize = -1;
            // The size is captured only for regular files that PairForce flags; every other entry
            // gets -1.
            if (file.isFile() && PairForce.needsPairForce(file))
                originalFileSize = file.length();

            FileEntry fe = new FileEntry(file, basePath, baseDirWritable, originalFileSize);
            sb.pending.add(fe);

            long now = System.currentTimeMillis();
            // lastId serves as the time of the last flush and is seeded from the first entry.
            if (sb.lastId == -1)
                sb.lastId = now;

            // A batch goes out at 500 pending entries or after more than 3000 ms: with lastId
            // 10000 and now 13001, even a single pending entry is flushed.
            boolean flush = now - sb.lastId > 3 * 1000 || sb.pending.size() >= 500;
            if (flush) {
                sb.lastId = now;
                if (!sb.flush())
                    return false;
            }
        }

        // Sends whatever stayed below both thresholds; a failed flush here or in the loop makes
        // the upload return false.
        if (!sb.flush())
            return false;

        return true;
    }

    @Override
    public int queueChange(LocalSyncClient client, long syncId, long localId) {
        // Nothing is queued per item; the file tree is reported in uploadChanges instead.
        return 0;
    }

    @Override
    public boolean doChanges(LocalSyncClient client, long syncId) {
        // Each new LocalFileSync is given the previous one, and the finally block closes only the
        // socket of the last transfer created.
        LocalFileSync prevTransfer = null;

        try {
            int version;
            try {
                version = client.calculateChangeList(syncId);
            } catch (org.xmlrpc.client.XmlRpcException e) {
                Log.e("LocalSync", "could not calculate change list", e);
                return false;
            }

            //poll the status until it differs from the requested version
            int status = -1;
            // This polls at most 1000 times, one second apart, about 16.7 minutes. If the status
            // never changes, the loop ends with status equal to version and the sync goes on.
            for (int i = 0; i < 1000; i++) {
                try {
                    status = client.getRequestStatus(syncId);
                    if (status != version)
                        break;
                    Thread.sleep(1000);
                } catch (org.xmlrpc.client.XmlRpcException e) {
                    Log.e("LocalSync", "could not get client status", e);
                    return false;
                } catch (InterruptedException e) {
                    throw new SyncInterruptedException();
                }
            }

            // The loop runs at least once, so status is set here. A negative status means
            // the request failed.
            if (status < 0) {
                Log.d("LocalSync", "status < 0");
                return false;
            }

            // An empty change list ends the sync successfully without opening any transfer.
            int size = client.getChangeListSize(syncId);
            if (size == 0)
                return true;

            // Pages hold 300 records and the end index is inclusive, so the first request covers
            // records 0 through 299.
            int fi = 0; //from index
            int ti = 299; //to index

            int port = client.getPort(syncId);
            // The relay file port is used only for local clients; others pass 0.
            int relayPort = client.isLocal ? Relay.FILE_PORT : 0;

            // SSL is turned on only for non-local, connected clients with the preference set, and
            // the flag is passed to every transfer.
            boolean enableSsl = false;

            //don't send local files with ssl
            if (!client.isLocal && client.isConnected()
                    && PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("PREF_SYNC_SSL_FILES", false)) {
                client.enableSsl(syncId);
                enableSsl = true;
            }

            if (port < 0) {
                Log.e("LocalSync", "port is < 0");
                return false;
            }

            while (true) {
                Log.d("LocalSync", "reading change list fi " + fi + " ti " + ti);

                ArrayList<ChangeRecord> list = client.getFileChangeList(syncId, fi, ti);

                // The client is disconnected after each page is fetched and before that page's
                // transfers; the next iteration requests the following page again.
                client.disconnect();
                for (ChangeRecord cr : list) {
                    // One path outside the base directory fails the whole sync before that record
                    // is touched; records handled earlier on the page keep their effects.
                    if (!isInsideBaseDirectory(cr.path)) {
                        Log.e("LocalSync", "path outside of base directory: " + cr.path);
                        return false;
                    }

                    //file to be rescanned by the media scanner
                    File scannedFile = null;

                    //delete the local path first
                    if (cr.action == 4 || cr.action == 7) {
                        // The local delete is attempted only when getStorageFile returns a file; a
                        // failed delete throws, and the generic catch below turns that into false.
                        // Action 7 then falls through to the create or download branches, so its
                        // path is cleared and rebuilt.
                        File f = LocalStorage.getStorageFile(cr.path, true, client.getContext());
                        if (f != null) {
                            if (!LocalStorage.deleteRecursively(cr.path, false, context)) {
                                throw new RuntimeException(context.getString(R.string.cannot_delete) + " " + cr.path);
                            }
                        }

                        // Action 4 is answered with an upload carrying an empty md5; for kind 0
                        // records the path is also queued for the media scanner.
                        if (cr.action == 4) {
                            prevTransfer = new LocalFileSync(relayPort, client.host, port, cr.path, cr.action, "", cr.size, prevTransfer, enableSsl, client);
                            scannedFile = cr.kind == 0 ? LocalStorage.getStorageFile(cr.path, false, client.getContext()) : null;
                            if (!prevTransfer.upload()) {
                                Log.e("LocalSync", "could not send file");
                                return false;
                            }
                        }
                    }

                    //create the directory locally and confirm it to the server
                    if ((cr.action == 2 || cr.action == 7) && cr.kind == 1) {
                        // A failed ensureDirectory returns false; otherwise an upload with action
                        // 21 follows for the created directory.
                        if (!LocalStorage.ensureDirectory(cr.path, true, context))
                            return false;

                        prevTransfer = new LocalFileSync(relayPort, client.host, port, cr.path, 21, "", cr.size, prevTransfer, enableSsl, client);
                        if (!prevTransfer.upload()) {
                            Log.e("LocalSync", "could not send file 21");
                            return false;
                        }
                    }

                    //receive the file and set its modified date
                    if ((cr.action == 2 || cr.action == 7) && cr.kind == 0) {
                        // The download uses the record's md5 and size, with the modified date
                        // converted from cr.modifiedMillis before the transfer starts.
                        prevTransfer = new LocalFileSync(relayPort, client.host, port, cr.path, cr.action, cr.md5, cr.size, prevTransfer, enableSsl, client);
                        prevTransfer.modifiedDate = DateUtils.dateOrNullFromMillis(cr.modifiedMillis);
                        if (!prevTransfer.download()) {
                            Log.e("LocalSync", "could not receive file");
                            return false;
                        }
                        scannedFile = LocalStorage.getStorageFile(cr.path, true, client.getContext());
                    }

                    // Actions 1 and 3 only upload; no local file is changed for them.
                    if (cr.action == 1 || cr.action == 3) {
                        prevTransfer = new LocalFileSync(relayPort, client.host, port, cr.path, cr.action, cr.md5, cr.size, prevTransfer, enableSsl, client);
                        if (!prevTransfer.upload()) {
                            Log.e("LocalSync", "could not send file 13");
                            return false;
                        }
                    }

                    // The scan runs asynchronously with a MediaScanListener; progress is reported
                    // before it starts.
                    if (scannedFile != null) {
                        TransferProgress.getInstance().reportPercent(1);
                        MediaScannerConnection.scanFile(context, new String[]{scannedFile.getAbsolutePath()}, null, new MediaScanListener(this));
                    }
                }

                // The start index advances by the number of records actually returned, so a short
                // page is followed by a request that starts at the next unread record; an empty
                // page ends the list.
                fi += list.size();
                // With size 650 the pages start at 0, 300 and 600; after the third, fi is 650 and
                // the loop stops.
                ti = fi + 300 - 1;

                if (fi >= size || list.isEmpty())
                    break;
            }
        } catch (SyncInterruptedException e) {
            // Rethrown so the generic catch below does not turn an interruption into a plain
            // false.
            throw e;
        } catch (Exception ex) {
            Log.e("LocalSync", "error while sending data", ex);
            return false;
        } finally {
            // Runs on every exit from the try, including the early returns; errors while closing
            // the last socket are ignored.
            Interruption.checkInterrupted();

            if (prevTransfer != null && prevTransfer.socket != null) {
                try {
                    prevTransfer.socket.close();
                } catch (Exception ex2) {
                    ;
                }
            }
        }

        //send this any time to refresh file lists
        try {
            // The broadcast is sent only below KitKat; failures are logged and do not change the
            // result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Uri uri = Uri.parse("file://" + LocalStorage.getBaseDirectory(client.getContext()));
                Intent i;
                i = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
                context.sendBroadcast(i);
            }
        } catch (Exception ex) {
            Log.e("LocalSync", "could not refresh files", ex);
        }

        return true;

    }

    /**
     * Checks that a path from the change list resolves to a location inside the sync base directory
     */
    private boolean isInsideBaseDirectory(String path) {
        // A null path counts as outside.
        if (path == null)
            return false;
        try {
            File base = LocalStorage.getBaseDirectory(context);
            String basePath = base.getCanonicalPath();
            String target = new File(base, path).getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links, and the separator is appended so
            // "/x/base2" does not match base "/x/base".
            return target.equals(basePath) || target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**************************************************************************************************************************************
     *
     * The rest are dummy methods
     *
     **************************************************************************************************************************************/

    @Override
    public boolean pushItem(LocalSyncClient client, long syncId, NoteKey key) {
        // The per-item methods return constants or do nothing; all file work happens in
        // uploadChanges and doChanges.
        return false;
    }

    @Override
    public void deleteLocal(NoteKey key) {
    }

    @Override
    public long saveItem(LocalSyncClient client, long syncId, NoteKey key) {
        return 0;
    }

    @Override
    public String getRemoteId(LocalSyncClient client, long syncId, NoteKey key) {
        return null;
    }

    @Override
    public int getType() {
        // Returns the constant 5 as this class's ItemSync type.
        return 5;
    }

    @Override
    public Cursor queryLocal() {
        return null;
    }

    @Override
    public Set<Long> getLocalIds() {
        return null;
    }

    @Override
    public long getModifiedDate(long localId) {
        return 0;
    }

}
