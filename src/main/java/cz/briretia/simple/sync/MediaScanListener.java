package cz.briretia.simple.sync;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Po dokonceni skenovani nastavi procento na -1.
 */
final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener
{
    final cz.briretia.simple.sync.LocalSync owner;
   

    /**
     * Konstruktor
     * 
     * @param owner
     *            nadrazena trida
     */
    MediaScanListener(LocalSync owner)
    {
        this.owner = owner;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaScannerConnection.OnScanCompletedListener#onScanCompleted
     * (java.lang.String, android.net.Uri)
     */
    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // The path and uri are ignored; any finished scan resets the progress to -1.
        TransferProgress.getInstance().reportPercent(-1);
    }
}
