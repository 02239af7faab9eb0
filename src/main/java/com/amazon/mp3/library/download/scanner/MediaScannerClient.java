package com.amazon.mp3.library.download.scanner;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.util.Log;

/**
 * Asynchronous media scanner client that accepts a single file path.
 */
final class MediaScannerClient implements IMediaScannerClient {
    private static final String TAG = "MediaScannerClient";
    
    private MediaScannerConnection mConnection;
    private TrackScanCompletedListener mCallback;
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
    public MediaScannerClient(String filepath, String mimeType, TrackScanCompletedListener callback) {
        this.mFilepath = filepath;
        this.mMimeType = mimeType;
        this.mCallback = callback;
        
        Log.verbose(MediaScannerClient.TAG, "Creating media scanner client for path %s and type %s", this.mFilepath, this.mMimeType);
        
        // The checks run after the fields are assigned and logged, so a rejected argument still
        // shows in the verbose log.
        if (this.mFilepath == null || this.mMimeType == null) {
            throw new IllegalArgumentException("MediaScannerClient - filepath or mimeType == null.");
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
        Log.verbose(MediaScannerClient.TAG, "Media scanner connected for %s and %s", this.mFilepath, this.mMimeType);
        
        // mConnection is null once the scan has completed, so a second connect callback requests
        // no new scan.
        if (this.mConnection == null) {
            Log.verbose(MediaScannerClient.TAG, "Media scanner reconnected?? bailing...");
            return;
        }
        
        this.mConnection.scanFile(this.mFilepath, this.mMimeType);
    }

    /**
     * {@inheritDoc}
     */
    public void onScanCompleted(String path, Uri uri) {
        Log.verbose(MediaScannerClient.TAG, "Media scan completed for %s with uri %s", path, uri);
        
        // Set before the listener runs, so isCompleted already reads true inside it.
        this.mCompleted = true;
    	if (null != this.mCallback) {
    	    this.mCallback.onScanCompleted(path, uri);
    	}

    	// Releases the connection and listener once the single file is done.
    	this.mCallback = null;
    	if (this.mConnection != null) {
    	    this.mConnection.disconnect();
    	}
    	this.mConnection = null;
    	this.mFilepath = null;
    	this.mMimeType = null;
    	
    	Context context = AmazonApplication.getContext();
    	// Uses the path argument because mFilepath was just cleared. It is sent even when no
    	// listener was given.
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
        // Intentionally blank.  Don't need this for async.
    }
}
