package com.amazon.mp3.library.download.scanner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.util.Log;

/**
 * Listens for a track that has been scanned.  The track given in the
 * constructor is updated with the scanned uri when the scan has completed.
 */
public class TrackScanCompletedListener {
    private DownloadLibraryType.Tracks mTrack;
    
    public TrackScanCompletedListener(DownloadLibraryType.Tracks track) {
        mTrack = track;
    }
    
    public void onScanCompleted(String path, Uri uri) {
        Log.verbose("TRACKSCAN", "Scan completed for %s (%s)", path, String.valueOf(uri));
        
        // Only the first call updates the track. mTrack is cleared below, so later calls do
        // nothing.
        if (null != mTrack && null != uri) {
            mTrack.setLocalUri(uri);
            mTrack.setLUID(uri.getLastPathSegment());
            mTrack = null;
            
            // This broadcast comes on top of the one each scanner client sends, so a scanned track
            // produces two.
            Context context = AmazonApplication.getContext();
            Intent intent = new Intent(MediaScanner.ACTION_MEDIA_SCANNER_SCANNED_FILE, Uri.parse("file://" + path));
            context.sendBroadcast(intent);
        }
    }
}
