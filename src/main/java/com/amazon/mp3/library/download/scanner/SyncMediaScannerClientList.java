package com.amazon.mp3.library.download.scanner;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.amazon.mp3.AmazonApplication;

import java.util.List;

/**
 * Synchronous media scanner client that accepts multiple file paths.
 */
final class SyncMediaScannerClientList implements IMediaScannerClient {
    private TrackScanCompletedListener mCallback;
    private MediaScannerConnection mConnection;
    private Object mLockObject;
    private List<String> mFilepathList;
    private String mMimeType;
    private boolean mCompleted;
    private int mRemaining;

    /**
     * Creates an instance with a List<String> of files or single file and a MIME type.
     * 
     * @param filepathList One or more files to scan
     * @param mimeType Type of files to scan for.
     * @param callback When the scan completes, this interface is called.
     */
    public SyncMediaScannerClientList(List<String> filepathList, String mimeType, TrackScanCompletedListener callback) {
        this.mFilepathList = filepathList;
        this.mMimeType = mimeType;
        this.mCallback = callback;
        this.mConnection = null;
        this.mCompleted = false;
        
        if (filepathList == null) {
            throw new IllegalArgumentException(
                    "SyncMediaScannerClientList - filepathList == null.");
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
        MediaScannerConnection connection = this.mConnection;
        synchronized (this) {
            this.mRemaining = count;
        }
        // An empty list requests no scan, so it is completed here.
        if (count == 0) {
            this.mCompleted = true;
            if (this.mLockObject != null) {
                synchronized(this.mLockObject) {
                    this.mLockObject.notifyAll();
                }
            }
        }
        for (int i = 0; i < count; i++) {
            connection.scanFile(this.mFilepathList.get(i), this.mMimeType);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void onScanCompleted(String path, Uri uri) {
        // Every completed file reaches the listener; it is cleared once the whole list is done.
        if (null != this.mCallback) {
            this.mCallback.onScanCompleted(path, uri);
        }
        boolean done;
        synchronized (this) {
            done = --this.mRemaining <= 0;
        }

        // Set once every file's result has arrived, which ends the synchronous wait.
        if (done) {
            this.mCompleted = true;
            if (this.mLockObject != null) {
                synchronized(this.mLockObject) {
                    this.mLockObject.notifyAll();
                }
            }

            // mFilepathList is kept.
            this.mCallback = null;
            this.mLockObject = null;
            if (this.mConnection != null) {
                this.mConnection.disconnect();
            }
            this.mConnection = null;
        }
        
        Context context = AmazonApplication.getContext();
        Intent intent = new Intent(MediaScanner.ACTION_MEDIA_SCANNER_SCANNED_FILE, Uri.parse("file://" + path));
        context.sendBroadcast(intent);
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
        mLockObject = lock;
    }
}
