package com.amazon.mp3.library.download.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.amazon.mp3.util.Log;

import java.util.Calendar;
import java.util.List;

/**
 * Accepts a file path or many file paths, and scans the media for each file path.
 * The underlying class MediaScannerConnection requires a connect() before scanFile().
 * The scan variants provide asynchronous scanning.  The scanSync
 * variants provide a blocking scan.
 */
public class MediaScanner {
    /**
     * Broadcast action indicating the file that was scanned.
     */
    public static final String ACTION_MEDIA_SCANNER_SCANNED_FILE = "com.amazon.mp3.ACTION_MEDIA_SCANNER_SCANNED_FILE";
    /**
     * Default MediaScanner file type.
     */
    public static final String sDEFAULT_MIME_TYPE = "audio/mpeg";
    /**
     * Logging tag string for this class.
     */
    public static final String sTAG = "MediaScanner";
    
    /**
     * Number of milliseconds to wait for a synchronous call to timeout.
     */
    private static final long sDEFAULT_SYNC_WAIT = 30000;
    
    /**
     * Scans the given file path for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepath Path to file that will be scanned.
     */
    public static void scan(Context context, String filepath) {
        // A null listener means completion only sends the scanned-file broadcast and updates no
        // track.
        MediaScanner.scan(context, filepath, sDEFAULT_MIME_TYPE, null);
    }

    /**
     * Scans the given file path for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepath Path to file that will be scanned.
     * @param callback When the scan completes, this interface is called.
     */
    public static void scan(Context context, String filepath, TrackScanCompletedListener callback) {
        MediaScanner.scan(context, filepath, sDEFAULT_MIME_TYPE, callback);
    }

    /**
     * Scans the given file path for songs.
     * 
     * @param context Application context needed to scan.
     * @param filepath Path to file that will be scanned.
     * @param mimeType Type of files to scan for.
     */
    public static void scan(Context context, String filepath, String mimeType, TrackScanCompletedListener callback) {
        // The client constructor throws IllegalArgumentException for a null path or MIME type,
        // before any connection is made.
        IMediaScannerClient client = new MediaScannerClient(filepath, mimeType, callback);
        MediaScanner.scanFile(context, client);
    }

    /**
     * Scans the given file paths for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepathList File paths that will be scanned for songs.
     */
    public static void scan(Context context, List<String> filepathList) {
        MediaScanner.scan(context, filepathList, sDEFAULT_MIME_TYPE, null);
    }

    /**
     * Scans the given file paths for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepathList File paths that will be scanned for songs.
     * @param callback When the scan completes, this interface is called.
     */
    public static void scan(Context context, List<String> filepathList, TrackScanCompletedListener callback) {
        MediaScanner.scan(context, filepathList, sDEFAULT_MIME_TYPE, callback);
    }

    /**
     * Scans the given file paths for songs.
     * 
     * @param context Application context needed to scan.
     * @param filepathList File paths that will be scanned for songs.
     * @param mimeType Type of files to scan for.
     */
    public static void scan(Context context, List<String> filepathList, String mimeType, TrackScanCompletedListener callback) {
        // A null list throws IllegalArgumentException. An empty list connects but requests no
        // scan, so no completion broadcast is ever sent.
        IMediaScannerClient client = new MediaScannerClientList(filepathList, mimeType, callback);
        MediaScanner.scanFile(context, client);
    }
          
    /**
     * Scans the given {@link IMediaScannerClient}.
     * 
     * @param contxt {@link Context} to create the MediaScannerConnection.
     * @param client {@link IMediaScannerClient} instance to scan.
     */
    private static void scanFile(Context contxt, IMediaScannerClient client) {
        // Returns right after connect(); the scan request and its result arrive later through the
        // client's callbacks.
        MediaScannerConnection connection = new MediaScannerConnection(contxt, client);
        // The client needs the connection before connect(), because onMediaScannerConnected scans
        // through that reference.
        client.setConnection(connection);
        connection.connect();
    }
    
    /**
     * Scans the given {@link IMediaScannerClient} and blocks until it completes or times out.
     * 
     * @param context {@link Context} to create the MediaScannerConnection.
     * @param client {@link IMediaScannerClient} instance to scan.
     */
    private static void scanFileSync(Context context, IMediaScannerClient client) {
        // A new lock for each call keeps concurrent synchronous scans from waking one another.
        Object lock = new Object();
        client.setLockObject(lock);
        
        // Holding the lock across connect() means an early completion cannot notify before this
        // thread waits. The notifying side blocks until wait releases the lock.
        synchronized(lock) {
            MediaScannerConnection connection = new MediaScannerConnection(context, client);
            client.setConnection(connection);
            connection.connect();
            
            // Permit the sync object to wait for a max of sDEFAULT_SYNC_WAIT before error.
            long now = Calendar.getInstance().getTimeInMillis();
            // The deadline is wall-clock time plus 30000 ms, so the caller blocks for about 30
            // seconds at most. Changing the system clock shifts it.
            long end = now + sDEFAULT_SYNC_WAIT;
            
            // If the now becomes greater than the end time then we have timed out
            // and the caller won't be notified.  That's not good.
            while (end > now && !client.isCompleted()) {
                // Reuses now as the remaining milliseconds. For example, end 130000 and now 100000
                // leave 30000 to wait. The loop condition keeps this above zero, so wait never
                // gets 0, which would mean waiting forever.
                now = end - now;
                try {
                    lock.wait(now);
                } catch (InterruptedException e) {
                    // The interrupt is logged, the thread's interrupt status is restored and the
                    // wait ends early.
                    Log.debug(MediaScanner.sTAG, "InterruptedException", e);
                    Thread.currentThread().interrupt();
                    break;
                } finally {
                    // Refreshed after every wake-up, spurious ones included, so the loop re-checks
                    // both the deadline and isCompleted.
                    now = Calendar.getInstance().getTimeInMillis();
                }
            }
        }
    }
    
    /**
     * Scans the given file path for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepath Path to file that will be scanned.
     */
    public static void scanSync(Context context, String filepath) {
        MediaScanner.scanSync(context, filepath, sDEFAULT_MIME_TYPE, null);
    }

    /**
     * Scans the given file path for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepath Path to file that will be scanned.
     * @param callback When the scan completes, this interface is called.
     */
    public static void scanSync(Context context, String filepath, TrackScanCompletedListener callback) {
        MediaScanner.scanSync(context, filepath, sDEFAULT_MIME_TYPE, callback);
    }

    /**
     * Scans the given file path for songs.
     * 
     * @param context Application context needed to scan.
     * @param filepath Path to file that will be scanned.
     * @param mimeType Type of files to scan for.
     */
    public static void scanSync(Context context, String filepath, String mimeType, TrackScanCompletedListener callback) {
        // Returns after completion or after the 30-second limit. A listener can still fire after a
        // timed-out return.
        IMediaScannerClient client = new SyncMediaScannerClient(filepath, mimeType, callback);
        MediaScanner.scanFileSync(context, client);
    }

    /**
     * Scans the given file paths for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepathList File paths that will be scanned for songs.
     */
    private static void scanSync(Context context, List<String> filepathList) {
        MediaScanner.scanSync(context, filepathList, sDEFAULT_MIME_TYPE, null);
    }

    /**
     * Scans the given file paths for songs. MIME types used is sDEFAULT_MIME_TYPE.
     * 
     * @param context Application context needed to scan.
     * @param filepathList File paths that will be scanned for songs.
     * @param callback When the scan completes, this interface is called.
     */
    private static void scanSync(Context context, List<String> filepathList, TrackScanCompletedListener callback) {
        MediaScanner.scanSync(context, filepathList, sDEFAULT_MIME_TYPE, callback);
    }
    
    /**
     * Scans the given file paths for songs.
     * 
     * @param context Application context needed to scan.
     * @param filepathList File paths that will be scanned for songs.
     * @param mimeType Type of files to scan for.
     */
    private static void scanSync(Context context, List<String> filepathList, String mimeType, TrackScanCompletedListener callback) {
        // The first file's result in the list ends the wait; see SyncMediaScannerClientList.
        IMediaScannerClient client = new SyncMediaScannerClientList(filepathList, mimeType, callback);
        MediaScanner.scanFileSync(context, client);
    }
}
