package com.amazon.mp3.library.download.scanner;

import android.media.MediaScannerConnection;

/**
 * Interface that supports accepting file paths for scan and provides a callback interface
 * for the media scan to complete.
 */
interface IMediaScannerClient extends MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * @return Completed flag value of this media scanner client.
     */
    boolean isCompleted();

    /**
     * @param connection MediaScannerConnection thread to send client notifications.
     */
    void setConnection(MediaScannerConnection connection);

    /**
     * @param lock Set the lock object that the client will notify when done.
     */
    void setLockObject(Object lock);
}
