/*
 * Moves one stored file between this device and a peer over a socket that is taken from another
 * instance, reached through a relay port, opened as a tunnel by the client, or connected directly.
 * Upload and download follow the same framed exchange through FrameIo: a
 * "name|mode|size-or-offset|lastModified" header, an offset reply, raw file bytes, an optional
 * checksum exchange, and a final date frame answered by an acknowledgement string. The socket and
 * its streams live in fields, so a failed attempt can close and null the socket and the next
 * attempt reconnects. Each method makes at most three attempts, 4 seconds apart; interruption ends
 * the loop instead of retrying.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cz.briretia.util.DateUtils;
import cz.briretia.simple.localsync.FrameIo;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.util.Interruption;
import cz.briretia.simple.util.LocalStorage;
import cz.briretia.simple.util.SyncException;
import cz.briretia.simple.util.SyncInterruptedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * Transfers a single file to or from a peer over a direct, relayed or
 * tunneled socket.
 */
public final class LocalFileSync {

    /**
     * Chooses the protocol branch in upload; upload may rewrite it to 31 so that only the date is
     * sent.
     */
    public int mode;
    public String fileName;
    /**
     * Set to null by the constructor, but download dereferences it when stamping the stored file,
     * so it must be assigned before download is called.
     */
    public Date modifiedDate;
    /**
     * May come from another instance, so consecutive transfers can share one connection; it is
     * nulled after a failed attempt to force a reconnect.
     */
    public Socket socket = null;
    String host;
    int port;
    LocalSyncClient connector;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Upload compares the local checksum against it to detect unchanged content; download
     * overwrites it with the checksum of the received file.
     */
    String hash;
    /**
     * Read only when pair forcing applies, where equal local and expected sizes count as unchanged
     * content.
     */
    long fileSize;
    File cachedFile;
    /**
     * A positive value makes both methods connect to this port and forward the real target port in
     * a request frame.
     */
    int relayPort;
    boolean tunneled;

    public LocalFileSync(int relayPort, String host, int port, String fileName, int mode,
                        String hash, long fileSize, LocalFileSync socketHolder,
                         boolean tunneled, LocalSyncClient parent) {
        this.host = host;
        this.port = port;
        this.fileName = fileName;
        this.mode = mode;
        this.hash = hash;
        this.fileSize = fileSize;

        this.cachedFile = null;
        this.modifiedDate = null;
        this.relayPort = relayPort;

        this.tunneled = tunneled;

        this.connector = parent;

        // Only the socket is shared; streams are fetched from it again at the start of every
        // attempt.
        if (socketHolder != null) {
            this.socket = socketHolder.socket;
        }
    }


    /**
     * Sends the file, retrying up to two more times on transfer errors.
     * @return whether the transfer succeeded
     */
    public final boolean upload() throws SyncInterruptedException {
        byte[] buffer = new byte[8192];
        boolean error = false;

        int attempts = 0;
        FileInputStream fis = null;
        boolean tryAgain = true;
        String tempHash = null;
        boolean sizeUnknown = false;

        // With a missing file, needsPairForce stays false, and modes 1 and 3 then fail before any
        // connection is made.
        File f = LocalStorage.getStorageFile(fileName,true,connector.getContext());
        boolean needsPairForce = (f == null)?false: PairForce.needsPairForce(f);
        // For modes 1 and 3, when a peer hash is known or pair forcing applies, the transfer can
        // be reduced to date-only mode 31; otherwise the full content is sent.
        if ((mode == 1 || mode == 3) && (!TextUtils.isEmpty(hash) || needsPairForce)) {
            if (f == null) {
                Log.e("LocalSync", "file does not exist(1) " + fileName);
                return false;
            }
            if (!needsPairForce) {
                tempHash = LocalStorage.computeChecksum(f.getAbsolutePath());
                if (tempHash == null || tempHash.equals("")) {
                    return false;
                }
                // Example: the local checksum equals the hash from the peer, so mode becomes 31
                // and no bytes are sent.
                if (tempHash.equals(hash)) {
                    // Same content, only the date is sent
                    mode = 31;
                }
            } else {
                // Pair forcing compares sizes only, so equal sizes also switch to mode 31, and the
                // header then carries -1 in place of the length.
                if (f.length() == fileSize) {
                    mode = 31;
                    sizeUnknown = true;
                }
            }

        }
        while (tryAgain) {
            if (attempts > 0) {
                try {
                    // The pause runs only before the second and third attempts.
                    Thread.sleep(4000);
                } catch (InterruptedException e1) {
                    Log.e("LocalSync", "interrupted attempt sleep");
                    throw new SyncInterruptedException();
                }
            }
            try {
                // A null socket means either the first attempt without a shared socket or a
                // previous attempt that failed and closed it.
                if (socket == null) {
                    if (relayPort > 0) {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(host, relayPort), 10000);
                    } else if (tunneled) {
                        socket = connector.openSocket(port);
                    } else {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(host, port), 10000);
                    }
                    socket.setSoLinger(true, 100);
                    socket.setSoTimeout(10000);

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    if (relayPort > 0) {
                        // The relay receives the target port first; its status reply is read and
                        // discarded before the sync header is written.
                        FrameIo.writeString(outputStream, "R:" + String.valueOf(port));
                        outputStream.flush();
                        //read connection status thru relay
                        FrameIo.readString(inputStream);
                    }
                } else {
                    socket.setSoLinger(true, 100);
                    socket.setSoTimeout(10000);

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                }

                // Build the header for the synchronization request
                StringBuffer buff = new StringBuffer();

                // Any mode other than 1, 3 and 31 sends zeros for length and date, transfers
                // nothing, and succeeds only when the acknowledgement string comes back.
                if (mode != 1 && mode != 31 && mode != 3) {
                    buff.append(fileName).append("|").append(String.valueOf(mode)).append("|")
                            .append("0").append("|").append("0");
                    FrameIo.writeString(outputStream, buff.toString());
                    return FrameIo.readString(inputStream).equals("Cenok");
                }

                // Send the file name, the mode, the length and the modified date
                File file = LocalStorage.getStorageFile(fileName,true,connector.getContext());

                if (file == null) {
                    Log.e("LocalSync", "file does not exist(2) "
                            + fileName);
                    return false;
                }
                long fileLength = file.length();
                String baseName = file.getName();
                buff.append(fileName);
                buff.append("|");
                buff.append(String.valueOf(mode));
                buff.append("|");
                // The -1 tells the peer the length was not taken from this file, matching the
                // size-only check above.
                if (sizeUnknown) {
                    buff.append(String.valueOf(-1));
                } else {
                    buff.append(String.valueOf(fileLength));
                }
                buff.append("|");
                buff.append(String.valueOf(file.lastModified()));

                FrameIo.writeString(outputStream, buff.toString());

                // Date-only mode: after the header, one ISO-formatted date frame is sent, and the
                // acknowledgement decides the result without entering the retry logic.
                if (mode == 31) {
                    File current = LocalStorage.getStorageFile(fileName,true,connector.getContext());
                    if (current == null) {
                        Log.e("LocalSync", "file does not exist(3) " + fileName);
                        return false;
                    }
                    FrameIo.writeString(outputStream, DateUtils.formatIsoDate(new
                            Date(current.lastModified())));
                    outputStream.flush();
                    return FrameIo.readString(inputStream).equals(
                            "Cenok");
                }
                // The peer replies with how many bytes it already holds, so a partial earlier
                // transfer resumes there instead of restarting.
                long offset = Long.parseLong(FrameIo.readString(inputStream));
                fis = new FileInputStream(file);

                // If requested, skip the part of the already transferred file.

                if (offset > 0) {
                    // Bytes before the offset are not resent; progress below still counts them
                    // through offset plus totalLength.
                    fis.skip(offset);
                }

                int rb;
                // Transfer the requested bytes of the file
                int transferCount = -1;
                // A zero-length file sends no raw bytes and goes straight to the checksum and date
                // frames.
                if (fileLength > 0) {
                    long totalLength = 0;
                    while ((rb = fis.read(buffer)) >= 0) {
                        if (rb > 0) {
                            outputStream.write(buffer, 0, rb);
                            totalLength += rb;
                        }
                        Interruption.checkInterrupted();
                        // Progress is reported for the first chunk and then every 31st chunk,
                        // since the counter must climb from 0 past 30; with the 8192-byte buffer
                        // that is about every 254 KB.
                        if (transferCount == -1 || ++transferCount > 30) {
                            TransferProgress.getInstance().reportProgress(baseName, "S", fileLength, offset + totalLength);
                            transferCount = 0;
                        }
                    }
                }

                // The hash is only sent for resumed transfers and for files under 5 MB
                if (tempHash == null && (offset > 0 || fileLength < 5242880L)) {
                    File current = LocalStorage.getStorageFile(fileName,true,connector.getContext());
                    if (current == null) {
                        Log.e("LocalSync",
                                "file does not exist(4) "
                                        + fileName);
                        return false;
                    }
                    // Reuses the checksum already computed for the hash comparison when there was
                    // one, so a large file is not hashed twice.
                    tempHash = LocalStorage.computeChecksum(current.getAbsolutePath());
                }
                // 5242880 is 5 MB; a fresh 10 MB upload sends no checksum frame, but the same file
                // resumed at offset 1000 does, and download applies the same rule.
                if (offset > 0 || fileLength < 5242880L) {
                    FrameIo.writeString(outputStream, tempHash);
                }
                FrameIo.writeString(outputStream, DateUtils.formatIsoDate(new
                        Date(file.lastModified())));
                // Receive the transfer result
                socket.setSoTimeout(600000); // 10 minutes
                // The peer answers 0 for success; the 10-minute timeout leaves it time to verify
                // the file before replying.
                int result = Integer.parseInt(FrameIo.readString(inputStream));
                socket.setSoTimeout(10000);
                error = result != 0;
                tryAgain = error;
                // Attempts are counted after a completed exchange too, so a third nonzero result
                // stops the loop and the method returns false.
                if (++attempts > 2) {
                    tryAgain = false;
                }

            } catch (SyncInterruptedException e) {
                // Interruption is rethrown at once, skipping the retry count.
                throw e;
            } catch (Exception e) {
                // Any other failure closes the socket so the next attempt reconnects from scratch
                // through relay, tunnel or direct connection.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        // nothing
                    }
                    socket = null;
                }
                // With attempts going 1, 2, 3, only the third failure ends the loop.
                tryAgain = ++attempts <= 2;
                error = true;
            } finally {
                if (fis != null) {
                    try {
                        // The input file is closed after every attempt, whether it succeeded or
                        // not.
                        fis.close();
                    } catch (IOException e1) {
                        // nothing
                    }
                }
            }
        }
        // Any attempt that ends through a return inside the loop bypasses this result.
        return !error;
    }


    /**
     * Receives the file into a temporary file and moves it to its place,
     * retrying up to two more times on transfer errors.
     * @return whether the transfer succeeded
     */
    public final boolean download() throws SyncInterruptedException, SyncException {

        // Receive the file and store it in the temporary directory
        byte[] buffer = new byte[32768];
        // Set by exceptions and cleared by nothing, so a failed attempt followed by a successful
        // one ends through the return inside the loop, not here.
        boolean failed = false;

        int attempt = 0;
        boolean tryAgain = true;
        FileOutputStream fos = null;
        while (tryAgain) {
            if (attempt > 0) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e1) {
                    Log.e("LocalSync", "interrupted receive attempt sleep");
                    throw new SyncInterruptedException();
                }
            }

            try {
                // Connects exactly as upload does, including the relay request frame and its
                // discarded status reply.
                if (socket == null) {
                    if (relayPort > 0) {
                        // its a socket over relay
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(host, relayPort), 10000);
                    } else if (tunneled) {
                        socket = connector.openSocket(port);
                    } else {
                        // its direct socket
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(host, port), 10000);
                    }
                    socket.setSoLinger(true, 100);
                    socket.setSoTimeout(10000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    if (relayPort > 0) {
                        // send request to relay
                        FrameIo.writeString(outputStream, "R:" + String.valueOf(port));
                        outputStream.flush();
                        //read connection status thru relay
                        FrameIo.readString(inputStream);
                    }
                } else {
                    socket.setSoTimeout(10000);
                    socket.setSoLinger(true, 100);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                }

                // Send the file name, mode, current length and modified date of the file
                StringBuffer buff = new StringBuffer();
                File file;
                try {
                    // A temp file that cannot be registered ends the call without retrying.
                    file = TempFileManager.getInstance(connector.getContext()).createTempFile(fileName);
                } catch (IOException e) {
                    Log.e("LocalSync", "could not register temp file", e);
                    return false;
                }

                // The length of an existing temp file is the candidate resume point.
                long offset = file.length();

                // Partial data under 180000000 bytes is deleted and a new temp file is registered,
                // so only larger partial files are resumed; the offset is then re-read from the
                // new file.
                if (offset < 180000000L) {
                    if (!LocalStorage.deleteRecursively(file.getAbsolutePath(),true,connector.getContext())) {
                        Log.e("LocalSync",
                                "could not delete file");
                        Interruption.checkInterrupted();
                        return false;
                    }
                    file = TempFileManager.getInstance(connector.getContext()).createTempFile(fileName);

                    offset = file.length();
                }
                String baseName = file.getName();
                buff.append(fileName);
                buff.append("|");
                buff.append(String.valueOf(mode));
                buff.append("|");
                // In this direction the header carries the local offset, where upload sends the
                // file length.
                buff.append(String.valueOf(offset));
                buff.append("|");
                buff.append(String.valueOf(file.lastModified()));
                FrameIo.writeString(outputStream, buff.toString());

                // Create the file output stream. If file exists, start in append
                // mode for resume.

                fos = new FileOutputStream(file, true);
                // The peer's offset says how much of the file it will send; a negative value is a
                // refusal and ends the call without retrying.
                long newOffset = Long.parseLong(FrameIo.readString(inputStream));
                if (newOffset < 0) {
                    return false;
                }

                // If the local offset is larger than the offset specified by the other side,
                // the file is deleted
                if (offset > newOffset) {
                    // Local data beyond the peer's offset cannot be kept, so the temp file is
                    // deleted.
                    LocalStorage.deleteRecursively(file.getAbsolutePath(),true,connector.getContext());
                }
                // Example: local offset 0 and peer offset 1000 give 1000 bytes to receive.
                long skip = newOffset - offset;

                int rb;
                // Receive the bytes of the file and store them
                int transferCount = -1;
                while (skip > 0) {
                    // Reads are capped at the remaining count so that no bytes of the frames that
                    // follow are consumed.
                    rb = inputStream.read(buffer, 0, (int) Math.min(skip, 32768));
                    if (rb < 0) {
                        // An early end of stream becomes an IOException and so leads to a retry.
                        throw new IOException("Socket closed");
                    }
                    skip -= rb;
                    if (rb > 0) {
                        fos.write(buffer, 0, rb);
                    }
                    Interruption.checkInterrupted();
                    if (transferCount == -1 || ++transferCount > 30) {
                        // Progress uses the peer offset as the total, on the same every-31st-chunk
                        // cadence as upload.
                        TransferProgress.getInstance().reportProgress(baseName, "R", newOffset, newOffset-skip);
                        transferCount = 0;
                    }
                }
                // Closing before hashing makes sure every received byte is on disk when the
                // checksum is computed.
                fos.close();
                // A fresh download of 5 MB or more gets only an acknowledgement, matching upload,
                // which sends no checksum frame for such files.
                if (offset <= 0 && newOffset >= 5242880L) {
                    // Large files fully received at once are confirmed without a hash
                    if (!FrameIo.readString(inputStream).equals("Cenok")) {
                        throw new IOException();
                    }
                } else {
                    try {
                        hash = LocalStorage.computeChecksum(file.getAbsolutePath());
                    } catch (Exception e2) {
                        hash = null;
                    }

                    if (hash == null) {
                        // "-1" tells the peer that the local checksum could not be computed.
                        FrameIo.writeString(outputStream, "-1");
                        return false;
                    }
                    // "0" tells the peer to continue; it answers with a status and then its own
                    // checksum of the whole file.
                    FrameIo.writeString(outputStream, "0");
                    // Receive the hash from the other side for the whole file and compare
                    // it with the local one
                    socket.setSoTimeout(600000); // 10 minutes
                    boolean fail = Integer.parseInt(FrameIo.readString(inputStream)) == -1;
                    socket.setSoTimeout(10000);
                    if (fail) {
                        throw new IOException();
                    }
                    String remote = FrameIo.readString(inputStream);
                    // On a mismatch the temp file is deleted and the peer is told "-1"; the
                    // IOException starts a fresh attempt.
                    if (!hash.equals(remote)) {
                        LocalStorage.deleteRecursively(file.getAbsolutePath(),true,connector.getContext());
                        FrameIo.writeString(outputStream, "-1");
                        throw new IOException();
                    }
                }

                // Move the temporary file to its place
                File target = LocalStorage.getStorageFile(fileName,false,connector.getContext());
                Context context = connector.getContext();
                boolean renamed;
                // An existing target is deleted first; if that deletion fails, the rename is
                // skipped and treated as a failure.
                if (target.exists() && !target.delete()) {
                    renamed = false;
                } else {
                    // The parent directory of the target is created before the rename, since the
                    // file may be new there.
                    LocalStorage.ensureDirectory(target.getParentFile().getAbsolutePath(),false,context);
                    renamed = file.renameTo(target);
                }
                if (!renamed) {
                    // The peer hears "-1" before the IOException triggers a retry.
                    FrameIo.writeString(outputStream, "-1");
                    throw new IOException();
                }
                // "0" confirms that the file is in place under its final name.
                FrameIo.writeString(outputStream, "0");

                File stored = LocalStorage.getStorageFile(fileName,true,connector.getContext());
                if (stored == null) {
                    Log.e("LocalSync",
                            "file does not exist(6) " + fileName);
                    return false;
                }
                // Stamps the peer's modification date; the file is then resolved again so the date
                // reported back is the one actually stored.
                stored.setLastModified(modifiedDate.getTime());
                stored = LocalStorage.getStorageFile(fileName,true,connector.getContext());
                if (stored == null) {
                    Log.e("LocalSync",
                            "file does not exist(7) " + fileName);
                    return false;
                }
                FrameIo.writeString(outputStream, DateUtils.formatIsoDate(new Date(
                        stored.lastModified())));
                // The peer's acknowledgement of the reported date decides the final result.
                return FrameIo.readString(inputStream).equals(
                        "Cenok");
            } catch (SyncInterruptedException e) {
                // On interruption the socket is closed and nulled before rethrowing, so nothing
                // keeps the connection open.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        // nothing
                    }
                    socket = null;
                }
                throw e;
            } catch (SyncException e) {
                // SyncException propagates without retrying and without closing the socket.
                throw e;
            } catch (Exception e) {
                Log.e("LocalSync", "exeption while receiving file", e);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        // nothing
                    }
                    socket = null;
                }
                // As in upload, the third failure ends the loop.
                tryAgain = ++attempt <= 2;
                failed = true;
            } finally {
                if (fos != null) {
                    try {
                        // The output stream is closed after every attempt; the extra close after a
                        // successful close above does no harm.
                        fos.close();
                    } catch (IOException e1) {
                        // nothing
                    }
                }
            }
        }
        return !failed;
    }
}
