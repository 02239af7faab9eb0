package com.amazon.mp3.library.download.scanner;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.amazon.mp3.AmazonApplication;

import java.util.List;

/**
 * Asynchronous media scanner client that accepts multiple file paths.
 */
final class MediaScannerClientList implements IMediaScannerClient {
    private MediaScannerConnection mConnection;
    private TrackScanCompletedListener mCallback;
    private List<String> mFilepathList;
    private String mMimeType;
    private boolean mCompleted;
    private int mPendingScans;

    /**
     * Creates an instance with a List<String> of files or single file and a MIME type.
     * 
     * @param filepathList One or more files to scan
     * @param mimeType Type of files to scan for.
     * @param callback When the scan completes, this interface is called.
     */
    public MediaScannerClientList(List<String> filepathList, String mimeType, TrackScanCompletedListener callback) {
        // Keeps the caller's list itself, so changes made before the connection comes up change
        // which files get scanned.
        this.mFilepathList = filepathList;
        this.mMimeType = mimeType;
        this.mCallback = callback;
        this.mConnection = null;
        
        // Only the list is checked; mimeType and callback may be null.
        if (filepathList == null) {
            throw new IllegalArgumentException(
                    "MediaScannerClientList - filepathList == null or sizes do not match.");
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    public boolean isCompleted() {
        return this.mCompleted;
    }
        
    /**
     * {@inheritDoc}
     */
    public void onMediaScannerConnected() {
        // Request a scan for every file; each result arrives through onScanCompleted.
        int count = this.mFilepathList.size();
        synchronized (this) {
            this.mPendingScans = count;
        }
        if (count == 0) {
            this.mConnection.disconnect();
        }
        // An empty list requests nothing, so onScanCompleted never runs and isCompleted stays
        // false.
        for (int i = 0; i < count; i++) {
            this.mConnection.scanFile(this.mFilepathList.get(i), this.mMimeType);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void onScanCompleted(String path, Uri uri) {
        // Runs once per scanned file. isCompleted turns true after the first result, not after the
        // whole list.
        this.mCompleted = true;
        boolean allScanned;
        synchronized (this) {
            allScanned = --this.mPendingScans == 0;
        }

        // Nothing is cleared here, so every file reaches the listener and gets its own broadcast.
        if (null != this.mCallback) {
            this.mCallback.onScanCompleted(path, uri);
        }
        
        Context context = AmazonApplication.getContext();
        Intent intent = new Intent(MediaScanner.ACTION_MEDIA_SCANNER_SCANNED_FILE, Uri.parse("file://" + path));
        context.sendBroadcast(intent);

        if (allScanned) {
            this.mConnection.disconnect();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void setConnection(MediaScannerConnection connection) {
        this.mConnection = connection;
    }

    /**
     * {@inheritDoc}
     */
    public void setLockObject(Object lock) {
        // Intentionally not implemented.  Do not need this for async.
    }
}
