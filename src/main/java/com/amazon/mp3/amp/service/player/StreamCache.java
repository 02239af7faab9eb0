package com.amazon.mp3.amp.service.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.StorageInfo;

import java.io.File;
import java.util.HashSet;

/**
 * This is a process-wide cache of streamed tracks. Files live in one folder on external storage,
 * and one CachedItems row per content URI records each file's path, state and timestamp. Size
 * totals are static and shared.
 */
public final class StreamCache {

    // Cache database
    private SQLiteDatabase mDb;

    private static final String LOGTAG = "StreamCache";

    // Folder relative to root of external storage
    private static final String CACHE_PATH = "/amazonmp3/.streamcache/";

    // Max percentage of storage available (includes current cache size)
    private static final float MAX_CACHE_SIZE_PERCENT = 0.2f;

    // Minimum amount of free space to keep in external storage
    //
    // If keeping this much space free leaves less room than
    // MAX_CACHE_SIZE_PERCENT, the actual maximum cache size is smaller
    private static final float BOTTOM_THRESHOLD_PERCENT = 0.1f;
    
    // Cache item states (values stored in state column in db)
    public static final int CACHE_NO_HIT = 0;
    /**
     * These are the state column values. New entries start as CACHE_PARTIAL_HIT, and callers pass
     * the final state to updateEntry.
     */
    public static final int CACHE_PARTIAL_HIT = 1;
    public static final int CACHE_FULL_HIT = 2;

    static private StreamCache sInstance;

    // Current cache size on disk, keep updated when items are added or removed from database
    static private long sCurrentCacheSizeOnDisk;
    static private long sMaxCacheSize;

    // Just a small superclass for all exceptions in this class
    public class CacheException extends Exception {
        public CacheException(String msg) {
            super(msg);
        }
    }

    // Requested file size is invalid. May happen if cache file size is larger than max cache size
    public class InvalidFileSizeException extends CacheException {
        public InvalidFileSizeException(String msg) {
            super(msg);
        }
    }
    
    // Resets the cache database and deletes all files in the cache folder
    public static void clearAll(Context context) {
        // This locks the class, the same lock that computeCacheSizeOnDisk, computeMaxCacheSize,
        // getInstance, clearEnoughSpace and clearTrack use.
        synchronized (StreamCache.class) {
            Log.verbose(LOGTAG, "Clearing on-disk cache");
            // The database is reset first. If the device is unavailable, the files remain and the
            // size total is left as it was.
            CacheDatabase.reset(context);
            try {
                IoUtil.deleteFilesInDirectory(getCacheDir());
                computeCacheSizeOnDisk();
            } catch (StorageInfo.DeviceNotAvailableException e) {
                Log.warning(LOGTAG, "Couldn't delete all files in cache dir"
                  + " because device not available");
            }
        }
    }

    // Remove any files in the cache storage location that are not in the database
    private void clearFilesNotInDb() {
        SQLiteDatabase db = mDb;

        String table = "CachedItems";

        String[] columns = {
            "local_path"
        };

        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (c == null) {
            Log.warning(LOGTAG, "Couldn't get cursor from select all query");
            return;
        }
        try {
            clearFilesNotInDb(c);
        } finally {
            DbUtil.closeCursor(c);
        }
    }

    // Accepts a cursor from a select query
    //
    // Remove any files in the cache storage location that are not in the database
    private void clearFilesNotInDb(Cursor dbCursor) {
        File cacheDir;
        try {
            cacheDir = new File(getCacheDir());
        } catch (StorageInfo.DeviceNotAvailableException e) {
            Log.warning(LOGTAG, "Can't clear files because device is not available");
            return;
        }

        // Files are matched against local_path by their absolute path string. createCacheFileName
        // builds paths from the same absolute cache directory, so the two forms match.
        HashSet<String> files = new HashSet<String>();

        File[] filesArray = cacheDir.listFiles();

        if (filesArray != null) {
            for (File f : filesArray) {
                if (null != f) {
                    files.add(f.getAbsolutePath());
                }
            }
        }

        // If the folder is empty, nothing happens. If the cursor has no rows, every file in the
        // folder is deleted.
        if (files.size() > 0) {
            if (dbCursor.getCount() > 0) {
                // Remove paths which are in the db from the file list
                dbCursor.moveToFirst();
                do {
                    // The cursor must include a local_path column. This method reads it to the
                    // end, so callers that reuse the cursor must rewind it.
                    String fileName = dbCursor.getString(
                      dbCursor.getColumnIndex("local_path"));
                    files.remove(fileName);
                } while (dbCursor.moveToNext());
                
                if (files.size() <= 0) {
                    return;
                }
            }
            for (String fileName : files) {
                File f = new File(fileName);
                if (f.exists() && f.delete()) {
                    Log.debug(LOGTAG, "Deleted file because it was not" +
                      " in cache DB: %s", fileName);
                } else {
                    Log.warning(LOGTAG, "Could not delete file: %s", fileName);
                }
            }
        }
    }

    // Folder where cache files are stored
    private static String getCacheDir() throws StorageInfo.DeviceNotAvailableException {
        // For example, "/mnt/sdcard" becomes "/mnt/sdcard/amazonmp3/.streamcache/". The trailing
        // slash lets a file name be appended directly.
        return new StringBuilder()
          .append(StorageInfo.getInstance().getExternalStorageDirectory().
            getAbsolutePath()).append(CACHE_PATH).toString();
    }

    // Cache constructor - always initialized to values from db
    private StreamCache(SQLiteDatabase db) {
        // The order matters. Orphan files are removed before the size is measured, so only files
        // with rows are counted. The maximum size depends on that measured size.
        mDb = db;
        clearFilesNotInDb();
        StreamCache.computeCacheSizeOnDisk();
        StreamCache.computeMaxCacheSize();
    }

    // Walk the disk and figure out the current cache size
    private static void computeCacheSizeOnDisk() {
        synchronized (StreamCache.class) {
            // Only the top level of the folder is summed. A missing folder or an unavailable
            // device leaves the total at 0.
            sCurrentCacheSizeOnDisk = 0;

            try {
                File[] files = new File(getCacheDir()).listFiles();
                
                if (files != null)
                    for (File f : files)
                        if (null != f)
                            sCurrentCacheSizeOnDisk += f.length();

                Log.verbose(LOGTAG, "Current cache size on disk: %d", sCurrentCacheSizeOnDisk);
            } catch (StorageInfo.DeviceNotAvailableException e) {
                Log.warning(LOGTAG, "Cache size is 0 because device is not" +
                  " available");
            }
        }
    }
    
    // See comments for MAX_CACHE_SIZE_PERCENT
    private static void computeMaxCacheSize() {
        synchronized (StreamCache.class) {
            long maxSize = 0;

            long totalSpaceOnExternal = IoUtil.getTotalSpaceOfExternalStorage();
            long freeSpaceOnExternal = IoUtil.getFreeSpaceOnExternalStorage();
            // For example, with total 10 GB, free 1 GB and cache 0.5 GB: the cap is 2 GB and
            // free-plus-cache is 1.5 GB. After keeping 1 GB free, 0.5 GB is left, so the maximum
            // is min(2, 0.5) = 0.5 GB.
            float absoluteMaxSize = MAX_CACHE_SIZE_PERCENT * totalSpaceOnExternal;
            long currentlyFree = freeSpaceOnExternal + sCurrentCacheSizeOnDisk;
            float maxToLeaveFree = BOTTOM_THRESHOLD_PERCENT * totalSpaceOnExternal;
            
            maxSize = (long) Math.min(absoluteMaxSize, currentlyFree - maxToLeaveFree);
            
            // A negative result means the free-space floor is already crossed, so the maximum is
            // clamped to 0.
            sMaxCacheSize = maxSize < 0 ? 0 : maxSize;

            Log.verbose(LOGTAG, "Max cache size: %d", sMaxCacheSize);
        }
    }
    
    // Get cache storage instance or null if no storage available
    static public StreamCache getInstance(Context context) {
        synchronized (StreamCache.class) {
            // Returns null unless external storage is mounted, either read-write or read-only. The
            // single instance is created on the first successful call.
            if (!Environment.getExternalStorageState().equals(
                  Environment.MEDIA_MOUNTED) && !Environment.
                  getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                return null;
            }
            
            if (sInstance == null) {
                sInstance = new StreamCache(CacheDatabase.
                  getWritableDatabase(context));
            }
            
            return sInstance;
        }
    }
    
    /*
     * Pass null for columns if you want all columns
     */
    private Cursor getRowByContentUri(Uri contentUri, String[] columns) {
        SQLiteDatabase db = mDb;
        Cursor c = null;

        String table = "CachedItems";
        String selection = "content_uri=?";
        String[] selectionArgs = {contentUri.toString()};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        
        // content_uri must identify at most one row. The cursor is moved to the first row, and on
        // an empty result callers must check getCount.
        if (c.getCount() > 1) {
            throw new RuntimeException("ContentUri query result returned more than one item");
        }

        c.moveToFirst();

        return c;
    }
    
    /*
     * Inserts a row or updates an existing
     */
    private void insertOrUpdate(Uri contentUri, String relPath,
      int downsampledBitrate) {
        SQLiteDatabase db = mDb;
        long row;
        Cursor c = null;
        // An existing row is overwritten, not duplicated. In both cases the size resets to 0, the
        // state to partial hit, and the timestamp to now.
        Boolean update = false;
        
        try {
          c = getRowByContentUri(contentUri, new String[] {"content_uri"});

          if (c.getCount() > 0) update = true;
        } finally {
          DbUtil.closeCursor(c);
        }
        
        ContentValues vals = new ContentValues();
        vals.put("content_uri", contentUri.toString());
        vals.put("state", CACHE_PARTIAL_HIT);
        vals.put("local_path", relPath);
        vals.put("size", 0);
        vals.put("timestamp", System.currentTimeMillis());
        vals.put("downsampled_bitrate", downsampledBitrate);

        if (update) {
            String where = "content_uri=?";
            String[] whereArgs = {contentUri.toString()};

            row = db.update("CachedItems", vals, where, whereArgs);

            // update returns the number of rows changed, so anything other than 1 counts as a
            // failure here. insert signals failure with -1 instead.
            if (row != 1) {
                Log.error(LOGTAG, "Couldn't update database item with contentUri:" +
                  " %s", contentUri);
            } else {
                Log.verbose(LOGTAG, "Updated cache entry at row: %d", row);
            }
        } else {
            row = db.insert("CachedItems", null, vals);
            
            if (row == -1) {
                Log.error(LOGTAG, "Couldn't add item to database, contentUri: %s, path: %s", contentUri, relPath);
            } else {
                Log.verbose(LOGTAG, "Created new cache entry at row: %d", row);
            }
        }
    }

    // Ensures that there is room for newFileSize in cache
    // 
    // Max cache size is computed dynamically based on how much max storage space
    // is available
    public void clearEnoughSpace(long newFileSize) throws InvalidFileSizeException {
        synchronized (StreamCache.class) {
            Cursor c;
            
            // The maximum is recomputed on every call because free space on the device changes
            // between calls.
            computeMaxCacheSize();
    
            Log.verbose(LOGTAG, "Current cache size %d, max cache size %d," +
              " new file size %d", sCurrentCacheSizeOnDisk, sMaxCacheSize, newFileSize);
    
            // A file larger than the whole allowed cache cannot fit even after removing
            // everything.
            if (newFileSize > sMaxCacheSize) {
                throw new InvalidFileSizeException("Cache isn't large enough for file of size " + newFileSize);
            }
    
            if (newFileSize + sCurrentCacheSizeOnDisk <= sMaxCacheSize) {
                Log.verbose(LOGTAG, "There's enough space in cache - no need to clear items");
                return;
            }
            
            SQLiteDatabase db = mDb;
            String[] columns = {"_id", "local_path", "timestamp"};
            String table = "CachedItems";
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            // Oldest timestamp first. updateEntry refreshes the timestamp, so recently written
            // entries are removed last.
            String orderBy = "timestamp ASC";
    
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            if (c == null) {
                Log.warning(LOGTAG, "Couldn't get cursor from select all query");
                return;
            }
            
            try {
                // Make sure any files that aren't in the DB (and thus aren't counted when we 
                // update currentCacheSize, etc.) are removed
                clearFilesNotInDb(c);
                computeCacheSizeOnDisk();
                
                // Rewind, since clearFilesNotInDb moved the cursor
                if (!c.moveToFirst()) {
                    return;
                }
                
                do {
                    // This is checked before each removal, so eviction stops as soon as the new
                    // file fits.
                    if (newFileSize + sCurrentCacheSizeOnDisk <= sMaxCacheSize)
                        break;
                    
                    String id = c.getString(c.getColumnIndex("_id"));
                    // The row is deleted even if deleting the file later fails. The size total
                    // only drops for files that were actually deleted.
                    int result = db.delete("CachedItems", "_id=?", new String[] {id});
                    
                    if (result == 0)
                        Log.warning(LOGTAG, "Tried to delete id %s from DB but couldn't", id);
                    else if (result > 1)
                        Log.warning(LOGTAG, "Delete statement removed %d items from DB", result);
                    
                    String oldFileName = c.getString(c.getColumnIndex("local_path"));
                    
                    File oldFile = new File(oldFileName);
                    if (oldFile.exists()) {
                        long fileSize = oldFile.length();
                        if (oldFile.delete()) {
                            Log.debug(LOGTAG, "Delete cache file: %s", oldFileName);
                            sCurrentCacheSizeOnDisk -= fileSize;
                        } else {
                            Log.warning(LOGTAG, "Couldn't delete file: %s", oldFileName);
                        }
                    }
                } while (c.moveToNext());
            } finally {
                DbUtil.closeCursor(c);
            }
        }
    }

    // Clear all files and remove a single track from the database
    public void clearTrack(String trackId) {
        synchronized (StreamCache.class) {
            final Uri contentUri;

            if (trackId == null) {
                return;
            }

            // Tracks are looked up by their "cirrus" content URI. A null id or URI is ignored.
            contentUri = MediaProvider.Tracks.getContentUri("cirrus", trackId);
            if (contentUri == null) {
                return;
            }

            // Delete the disk files associated with the track
            Cursor c = null;
            try {
                // Query for the file paths
                String[] columns = {"_id", "local_path"};
                c =
                    mDb.query("CachedItems", columns, "content_uri=?",
                            new String[] { contentUri.toString() }, null, null, null);
                if (c == null) {
                    return;
                }
                if (c.getCount() <= 0) {
                    return;
                }
                // Get the path column and delete the associated files.
                final int pathColumnIndex = c.getColumnIndexOrThrow("local_path");
                // A fresh query cursor starts before the first row, so moveToNext visits every
                // row, including the first.
                while (c.moveToNext()) {
                    File f = new File(c.getString(pathColumnIndex));
                    // The length is taken before deletion so it can be subtracted afterwards. A
                    // missing file reports 0.
                    long fileSize = f.length();
                    if (FileUtil.deleteFile(f)) {
                        sCurrentCacheSizeOnDisk -= fileSize;
                    }
                    Log.debug(LOGTAG, "Deleted cache file: %s", f.toString());
                }
            } finally {
                DbUtil.closeCursor(c);
            }
            // Remove the database entry
            mDb.beginTransaction();
            try {
                mDb.delete("CachedItems", "content_uri=?", new String[] {
                        contentUri.toString()
                });
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }
    
    // Result of a cache lookup
    public static class CacheResult {
        
        // If hit state != 0 this is absolute path to cache file
        public String mCachePath;
        /**
         * A default result means no hit.
         */
        public int mHitStatus = CACHE_NO_HIT;
        
        // Downsampled bitrate stored for the cache entry
        public int mDownsampleRate;

    }

    // Creates a new file name for a cached item based on content URI and receiving context
    //
    // Creates an entry in the cache DB on its own
    public String createNewEntry(Context context, Uri contentUri, int downsampledBitrate) {
        String cacheFileName = createCacheFileName(context.getApplicationContext(), contentUri);
        if (cacheFileName == null) {
            Log.debug(LOGTAG, "Received null file name");
            return null;
        }
        
        // The row is written before any data exists, with size 0 and a partial-hit state. Callers
        // move it on with updateEntry.
        insertOrUpdate(contentUri, cacheFileName, downsampledBitrate);
        
        return cacheFileName;
    }
    
    // Returns the state of the item in the cache 
    // and local path if in state CACHE_PARTIAL_HIT or CACHE_FULL_HIT
    // local path is null if no hit
    public CacheResult getCacheResult(Uri contentUri) {

        CacheResult result = new CacheResult();
        Cursor c = getRowByContentUri(contentUri, new String[] {"state", "local_path", "downsampled_bitrate"});

        if (c != null) {
            try {
                if (c.getCount() == 0) {
                    Log.debug(LOGTAG, "No cache hit for contentUri: %s", contentUri);
                } else {
                    String localPath = c.getString(c.getColumnIndex("local_path"));
                    
                    // Insurance
                    if (!new File(localPath).exists()) {
                        Log.debug(LOGTAG, "Cache file no longer exists - returning no cache hit");
                        return result;
                    }
    
                    result.mHitStatus = c.getInt(c.getColumnIndex("state"));
                    result.mCachePath = localPath;
                    result.mDownsampleRate = c.getInt(c.getColumnIndex("downsampled_bitrate"));
                    Log.debug(LOGTAG,
                            "Cache hit state %d, local path: %s, downsampled rate: %d",
                            result.mHitStatus, result.mCachePath, result.mDownsampleRate);
                }
            } finally {
                DbUtil.closeCursor(c);
            }
        }
        
        return result;
    }

    public CacheResult getCacheResult(String id) {
        return getCacheResult(MediaProvider.Tracks.getContentUri("cirrus", id));
    }
    
    public long getMaxCacheSize() {
        // Recomputed here so the caller gets a value based on current free space.
        computeMaxCacheSize();
        return sMaxCacheSize;
    }

    // Updates the state, size and timestamp of a cache entry
    public void updateEntry(Uri contentUri, long dataSizeDownloaded, int state) {
        ContentValues vals = new ContentValues();

        vals.put("state", state);
        vals.put("size", dataSizeDownloaded);
        vals.put("timestamp", System.currentTimeMillis());
        
        int result = mDb.update("CachedItems", vals,
            "content_uri=?", new String[] {contentUri.toString()});
        
        if (result == 0) {
            Log.warning(LOGTAG, "Tried to update cache row but couldn't: %s", contentUri);
        } else if (result > 1) {
            Log.warning(LOGTAG, "More than one row updated for contentUri: %s", contentUri);
        }

        // The size total is re-read from disk rather than adding dataSizeDownloaded, so it
        // reflects what the files actually occupy.
        computeCacheSizeOnDisk();
    }
    
    // Name of cache file based on StreamCache.CACHE_PATH, content URI LUID and file extension
    private String createCacheFileName(Context context, Uri contentUri) {
        // The name is the cache folder, then the LUID of the URI, then "." and the extension, such
        // as "<cache dir><luid>.mp3".
        StringBuilder builder = new StringBuilder();
        
        if (contentUri == null) {
            throw new IllegalArgumentException("Null content Uri");
        }
        
        try {
            builder.append(getCacheDir());

            builder.append(PlaybackServiceUtil.
              getLuidFromCirrusContentUri(contentUri));

            builder.append(".");
            builder.append(PlaybackServiceUtil.getExtensionFromCirrusContentUri(
                    context, contentUri));
        } catch (IllegalStateException e) {
            Log.warning(LOGTAG, e.getMessage());
            return null;
        } catch (StorageInfo.DeviceNotAvailableException e) {
            Log.error(LOGTAG, "Can't create cache file because SD card not" +
              " available");
            return null;
        }
        
        return builder.toString();
    }
}
