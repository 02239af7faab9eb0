/*
 * Scans one file through a MediaScannerConnection and wakes a thread blocked on a shared lock once
 * the scan reports back. The lock and connection must be set before connect() is called.
 * onMediaScannerConnected then requests the scan, and onScanCompleted runs the listener, sets the
 * completed flag, notifies the lock, disconnects and broadcasts the scanned path.
 */
package com.amazon.mp3.library.download.scanner;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.util.Log;

/**
 * Synchronous media scanner client that accepts a single file path.
 */
final class SyncMediaScannerClient implements IMediaScannerClient {
    private static final String TAG = "MediaScannerClient";

    private TrackScanCompletedListener mCallback;
    private MediaScannerConnection mConnection;
    private Object mLockObject;
    private String mFilepath;
    private String mMimeType;
    private boolean mCompleted;

    /**
     * Creates an instance with a filepath and mimeType.
     * 
     * @param filepath Path to file that will be scanned.
     * @param mimeType Type of files to scan for.  Must not be null.
     * @param callback When the scan completes, this interface is called.
     */
    public SyncMediaScannerClient(String filepath, String mimeType, TrackScanCompletedListener callback) {
        this.mFilepath = filepath;
        this.mMimeType = mimeType;
        this.mCallback = callback;
        this.mConnection = null;
        this.mCompleted = false;
        
        Log.verbose(SyncMediaScannerClient.TAG, "Creating media scanner client for path %s and type %s", this.mFilepath, this.mMimeType);
        
        // The check runs after the fields are set and logged, so the log line is written even when
        // this throws.
        if (this.mFilepath == null || this.mMimeType == null) {
            throw new IllegalArgumentException("SyncMediaScannerClient - filepath or mimeType == null.");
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
        Log.verbose(SyncMediaScannerClient.TAG, "Media scanner connected for %s and %s", this.mFilepath, this.mMimeType);
        // If setConnection was not called before connect(), this throws NullPointerException,
        // because there is no null check here.
        this.mConnection.scanFile(this.mFilepath, this.mMimeType);
    }

    /**
     * {@inheritDoc}
     */
    public void onScanCompleted(String path, Uri uri) {
        Log.verbose(SyncMediaScannerClient.TAG, "Media scan completed for %s with uri %s", path, String.valueOf(uri));
        
    	if (null != this.mCallback) {
    	    this.mCallback.onScanCompleted(path, uri);
    	}

        // This is set before notifying, so the waiter's isCompleted() check, run again after wait
        // returns, sees true and leaves its loop.
        this.mCompleted = true;
        
    	if (this.mLockObject != null) {
    	    // notifyAll must hold the lock's monitor or it throws IllegalMonitorStateException;
    	    // the waiter wakes only once it can take that monitor back.
    	    synchronized(this.mLockObject) {
    	        this.mLockObject.notifyAll();
    	    }
    	}

    	// With these fields cleared, a repeated callback neither runs the listener nor notifies
    	// again.
    	this.mCallback = null;
    	this.mLockObject = null;
    	if (this.mConnection != null) {
    	    this.mConnection.disconnect();
    	}
    	this.mConnection = null;
    	this.mFilepath = null;
    	this.mMimeType = null;
    	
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
