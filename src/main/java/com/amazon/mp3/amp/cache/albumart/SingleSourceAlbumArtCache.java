/*
 * Keeps decoded album artwork for one library source and one image size in an in-memory LRU cache.
 * It fills that cache in the background from a PNG disk cache, the library content provider, or
 * HTTP. A miss in get() returns a shared placeholder at once and queues the id. A HandlerThread
 * started by start() then drains that FIFO queue, one id per message, through loadBitmap, and
 * announces each stored drawable with an ACTION_ALBUM_ARTWORK_CACHED broadcast. Batch prefetches
 * and queue clears are posted to the same thread, so they run in post order with loads, and
 * instances are shared per source and size through a weakly referenced static registry.
 */
package com.amazon.mp3.amp.cache.albumart;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.cache.CachePolicy;
import com.amazon.mp3.amp.cache.LruCachePolicy;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.net.BitmapHttpClient;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.FastBitmapDrawable;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.StorageInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Instance state (request queue, album map, memory cache, handler, enabled flag) is guarded by the
 * instance monitor; the static helpers take the class monitor first and then each instance's
 * monitor through clear() or remove().
 */
public final class SingleSourceAlbumArtCache implements AsyncAlbumArtCache {
    private static final String TAG = "AlbumArtCache";

    /**
     * Upper bounds used by getArtworkColumnBySize: sizes up to 110 use the small column, up to 256
     * the medium one, and anything larger the large one.
     */
    private static final int ARTWORK_SIZE_SMALL = 110; // artworkSize <= 110
    private static final int ARTWORK_SIZE_MEDIUM = 256;
    private static final int ARTWORK_SIZE_LARGE = 500;

    /**
     * 1,572,864; the constructor divides it by 3*mSize*mSize to get the number of entries the LRU
     * policy may hold.
     */
    private static final int DEFAULT_CACHE_SIZE = 1536 * 1024;

    /**
     * Sent after each artwork lands in the memory cache; the extras carry the cache id, album id
     * and source id, so receivers can tell which item to request again with get().
     */
    public static final String ACTION_ALBUM_ARTWORK_CACHED = "com.amazon.mp3.amp.AlbumArtCache.ACTION_ALBUM_ARTWORK_CACHED";
    public static final String EXTRA_ALBUM_ID = "com.amazon.mp3.amp.AlbumArtCache.EXTRA_ALBUM_ID";
    public static final String EXTRA_CACHE_ID = "com.amazon.mp3.amp.AlbumArtCache.EXTRA_CACHE_ID";
    public static final String EXTRA_SOURCE_ID = "com.amazon.mp3.amp.AlbumArtCache.EXTRA_SOURCE_ID";

    /**
     * Message codes for the loader thread: load one queued id, run a batch query, or empty the
     * queue; one thread handles them all, so they run in the order posted.
     */
    private static final int MESSAGE_PROCESS_NEXT_ARTWORK = 1;
    private static final int MESSAGE_ENQUEUE_BATCH = 2;
    private static final int MESSAGE_CLEAR_QUEUE = 3;

    // Size value that selects the default image size.
    private static final int UNSPECIFIED_SIZE = -1;

    /**
     * Registry of live instances keyed by sourceId concatenated with the size, e.g. "cirrus" and
     * 256 give "cirrus256" and an unspecified size gives "cirrus-1"; weak references let an
     * instance no one holds be collected, and getInstance then builds a new one.
     */
    private static final HashMap<String, WeakReference<SingleSourceAlbumArtCache>> STATIC_CACHE = new HashMap<String, WeakReference<SingleSourceAlbumArtCache>>();

    /**
     * Placeholder shared by all instances, loaded once from resources together with
     * sDefaultImageSize; 64 is only the value before the first instance reads the list-row album
     * art dimension.
     */
    private static BitmapDrawable sDefaultImage;
    private static int sDefaultImageSize = 64;

    private String mSourceId;
    private String mContentUriBase;
    private Handler mHandler;
    private Context mContext;
    private HandlerThread mThread;
    /**
     * Edge length in pixels of every bitmap this instance stores; it also names the disk cache
     * subdirectory.
     */
    private int mSize;
    /**
     * Scaled placeholder returned on every miss; get() and getOnCurrentThread() hand out this
     * exact object, so isDefaultImage() can test by identity.
     */
    private BitmapDrawable mSizedDefaultImage;
    private boolean mEnabled = false;
    /**
     * When false, loaded artwork is kept only in memory; existing disk files are still read.
     */
    private boolean mCacheToDisk = true;

    /**
     * FIFO of cache ids waiting to load; insertion order gives the head to pop, and the set
     * rejects duplicate requests.
     */
    private LinkedHashSet<Long> mOrderedRequests;
    /**
     * Album id per queued cache id, stored only when the two differ; loadBitmap removes the entry
     * and uses the cache id when there is none.
     */
    private HashMap<Long, Long> mCacheIdToAlbumIdMap;
    /**
     * Memory cache of loaded drawables keyed by source id and cache id; setCachePolicy can replace
     * it.
     */
    private CachePolicy<Long, Drawable> mCache;

    /**
     * Columns requested from the artwork provider: the id and the uri column for this size;
     * loadBitmap reads the uri from index 1.
     */
    private String[] mProjection;

    /**
     * Private constructor
     *
     * @param context Context of the calling object.
     * @param sourceId The sourceId requesting this cache
     * @param size Image size of the artwork asset.
     */
    private SingleSourceAlbumArtCache(Context context, String sourceId, int size) {
        // Only the application context is kept, so the shared instance can outlive the component
        // that requested it.
        mContext = context.getApplicationContext();
        mOrderedRequests = new LinkedHashSet<Long>();
        mCacheIdToAlbumIdMap = new HashMap<Long, Long>();

        mSourceId = sourceId;
        // Album rows for this source are addressed under this base, e.g. base + "42/artwork" or
        // base + "42/tracks".
        mContentUriBase = "content://com.amazon.mp3.Media/library/" + sourceId + "/albums/";

        // Set the default image for use when images haven't been retrieved.
        setDefaultImage(context);

        // Must follow setDefaultImage, which loads sDefaultImageSize on first use. The LRU
        // capacity below is 1 + 1,572,864 / (3*mSize*mSize): 129 entries at 64 px, 9 at 256 px and
        // 3 at 500 px.
        mSize = (size == UNSPECIFIED_SIZE) ? sDefaultImageSize : size;

        // The policy limits the cache to the maximum number of bitmaps that can fit in DEFAULT_CACHE_SIZE
        mCache = new LruCachePolicy<Long, Drawable>(
                1 + DEFAULT_CACHE_SIZE / (3 * (mSize * mSize)), false);
        // The placeholder is scaled once per instance to mSize by mSize, the same shape resample()
        // gives loaded artwork.
        mSizedDefaultImage = new BitmapDrawable(Bitmap.createScaledBitmap(sDefaultImage.getBitmap(), mSize, mSize, true));
        // The column is picked from the requested size rather than mSize, so UNSPECIFIED_SIZE (-1)
        // selects small_uri.
        mProjection = new String[] { "_id", getArtworkColumnBySize(size) };
    }

    /**
     * Runs on the loader thread, or on the caller's thread when the load came from
     * getOnCurrentThread.
     */
    private void broadcastLoaded(Long cacheId, Long albumId) {
        Intent intent = new Intent(ACTION_ALBUM_ARTWORK_CACHED);
        intent.putExtra(EXTRA_CACHE_ID, cacheId);
        intent.putExtra(EXTRA_ALBUM_ID, albumId);
        intent.putExtra(EXTRA_SOURCE_ID, mSourceId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Writes the resampled bitmap as <cacheId>.png under this instance's size and source
     * directory, creating it if needed. Nothing is written when no storage is mounted, the
     * directory is not writable, or the file already exists, so an existing file is never
     * overwritten here.
     */
    private void cacheToDisk(Bitmap origin, long cacheId) {
        String dirpath = getCurrentDiskCacheDirectory();

        // Verify and create the directory if it doesn't exist
        if (dirpath == null)
            return;

        // Cache artwork to disk
        File directory = new File(dirpath);
        // mkdirs runs only when the directory is missing; the later checks catch a failed creation
        // and a read-only location.
        if (!(directory.exists() || directory.mkdirs()) || !directory.exists() || !directory.canWrite()) {
            // Directory doesn't exist or we can't write to the directory
            return;
        }

        String filepath = getDiskCacheFilepath(cacheId);
        File file = new File(filepath);
        if (!file.exists() && filepath != null) {
            FileOutputStream out = null;
            boolean success = false;
            try {
                out = new FileOutputStream(filepath);
                success = origin.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException ex) {
                // do nothing
            } finally {
                IoUtil.close(out);

                // Any failed write, including a thrown FileNotFoundException, leaves success
                // false, so the partial file is removed and no later load decodes a broken PNG.
                if (!success && !new File(filepath).delete()) {
                    Log.verbose(TAG, "Unable to delete after unsuccessful cache (%s)", filepath);
                }
            }
        }
    }

    /**
     * Stops the loader thread and drops the handler; Looper.quit discards messages still waiting
     * in its queue, so pending loads, batches and clears on it are not run. The unlocked null
     * check skips locking when already stopped.
     */
    private void checkQuitHandlerThread() {
        if (mThread != null) {
            synchronized (this) {
                if (mThread == null)
                    return;

                Looper looper = mThread.getLooper();
                if (looper != null)
                    looper.quit();

                mThread = null;
                mHandler = null;
            }
        }
    }

    /**
     * Posts a queue clear to each live instance that is running, then forgets all instances so the
     * next getInstance call creates new ones; instances still held by callers keep working but are
     * no longer reached by the static helpers.
     */
    public static void clearAllCaches() {
        synchronized (SingleSourceAlbumArtCache.class) {
            for (String key : STATIC_CACHE.keySet()) {
                WeakReference<SingleSourceAlbumArtCache> ref = STATIC_CACHE.get(key);
                if (ref != null) {
                    SingleSourceAlbumArtCache cache = ref.get();
                    if (cache != null) {
                        cache.clear();
                    }
                }
            }

            STATIC_CACHE.clear();
        }
    }

    /**
     * Blocking file I/O; removes cached PNGs for every size and source on both storages before
     * resetting the registry.
     */
    public static void clearDiskCache() {
        // 0 is external storage, 1 is internal storage
        IoUtil.deleteFilesInDirectory(SingleSourceAlbumArtCache.getDiskCacheRootDirectory(0), true);
        IoUtil.deleteFilesInDirectory(SingleSourceAlbumArtCache.getDiskCacheRootDirectory(1), true);

        // Clear the bitmap caches as well
        clearAllCaches();
    }

    /**
     * Wraps the single id in a set for the bulk overload.
     */
    public static void clearFromDiskCache(String libraryId, long cacheId) {
        Set<Long> cacheIds = new HashSet<Long>();
        cacheIds.add(Long.valueOf(cacheId));
        clearFromDiskCache(libraryId, cacheIds);
    }

    /**
     * NOTE: This is a blocking method and may take some time to run. Do not call on the UI thread
     *
     * @param libraryId
     */
    public static void clearFromDiskCache(String libraryId, Set<Long> cacheIds) {
        // Only cirrus artwork is removed; any other library id returns without touching memory or
        // disk.
        if ("cirrus".equals(libraryId)) {
            Set<String> filenames = new HashSet<String>();

            // Generate filename set and remove from the hard cache
            synchronized (SingleSourceAlbumArtCache.class) {
                // Each id is removed from the memory cache of every registered instance, whatever
                // its source or size; its file name depends only on the id, e.g. 42 becomes
                // "42.png".
                for (Long id : cacheIds) {
                    filenames.add(getDiskCacheFilename(id));

                    // Remove from the hard cache
                    for (String key : STATIC_CACHE.keySet()) {
                        WeakReference<SingleSourceAlbumArtCache> ref = STATIC_CACHE.get(key);

                        if (ref != null) {
                            SingleSourceAlbumArtCache cache = ref.get();

                            if (cache != null) {
                                cache.remove(id);
                            }
                        }
                    }
                }
            }

            // We haven't cached anything, just return immediately
            if (filenames.size() <= 0) {
                // filenames is empty only when cacheIds was empty, since every id adds one name.
                return;
            }

            // Remove from the sd cache
            String externalRoot = getDiskCacheRootDirectory(0);
            File root = null;
            if (externalRoot != null) {
                root = new File(externalRoot);
                // Both roots are searched because a file may have been written to either,
                // depending on which storage was mounted when it was cached.
                removeCacheFilesFromDir(root, filenames);
            }

            // Remove from the internal storage
            String internalRoot = getDiskCacheRootDirectory(1);
            if (internalRoot != null) {
                root = new File(internalRoot);
                removeCacheFilesFromDir(root, filenames);
            }
        }
    }

    /**
     * Handles MESSAGE_ENQUEUE_BATCH on the loader thread. It reads the id and album id columns
     * from src and queues, in cursor order, each cache id not already in memory or queued. It then
     * starts loading only if it added something and no load message is pending, so an idle queue
     * resumes without a second chain.
     */
    private void enqueueBatch(Uri src, String idColumn, String albumIdColumn) {
        Cursor cursor = null;
        int added = 0;

        try {
            cursor = mContext.getContentResolver().query(
                    src, new String[] { idColumn, albumIdColumn }, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                // Rewinding to before the first row lets the moveToNext loop visit every row,
                // including the first.
                cursor.moveToPosition(-1);

                int idIndex = cursor.getColumnIndex(idColumn);
                int albumIdIndex = cursor.getColumnIndex(albumIdColumn);

                // If either column is absent from the result, nothing is queued.
                if ((idIndex > -1) && (albumIdIndex > -1)) {
                    while (cursor.moveToNext()) {
                        long albumId = cursor.getLong(albumIdIndex);
                        long cacheId = cursor.getLong(idIndex);

                        // quick check to see if we have the artwork cached in memory
                        synchronized (this) {
                            // The lock is taken per row, so get() on other threads is not blocked
                            // for the whole cursor.
                            if (mCache.contains(mSourceId, cacheId) || mOrderedRequests.contains(cacheId)) {
                                continue;
                            }
                            mOrderedRequests.add(cacheId);

                            // When both columns are the same (the one-column cacheBatch), no
                            // mapping is stored and loadBitmap uses the cache id as album id.
                            if (albumId != cacheId) {
                                mCacheIdToAlbumIdMap.put(cacheId, albumId);
                            }
                            ++added;
                        }
                    }
                }
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        synchronized (this) {
            if ((mHandler != null) && (added > 0) && !mHandler.hasMessages(MESSAGE_PROCESS_NEXT_ARTWORK)) {
                enqueueLoadNext();
            }
        }
    }

    /**
     * Every caller holds the instance monitor, and mHandler must be non-null here.
     */
    private void enqueueLoadNext() {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PROCESS_NEXT_ARTWORK));
    }

    /**
     * Maps a pixel size to the provider column holding artwork at that resolution, e.g. 64 gives
     * small_uri, 200 gives medium_uri and 300 gives large_uri.
     */
    private static String getArtworkColumnBySize(int size) {
        if (size <= ARTWORK_SIZE_SMALL)
            return "small_uri";

        if (size <= ARTWORK_SIZE_MEDIUM)
            return "medium_uri";

        return "large_uri";
    }

    /**
     * Finds a cirrus album for a local album by text match. It takes album_artist and album from
     * the first track of the local album, then returns the album_id of the first cirrus track
     * whose album_artist or artist equals that artist and whose album equals that title. It
     * returns null when there are no tracks or columns, a name is blank or contains "unknown", or
     * nothing matches.
     */
    private Long getCirrusAlbumIdFromLocalAlbumId(Long localAlbumId) {
        Long cirrusAlbumId = null;

        String uri = mContentUriBase + String.valueOf(localAlbumId)
                + "/tracks";

        Cursor findCursor = mContext.getContentResolver().query(
                Uri.parse(uri),
                new String[] { "album_artist",
                        "album" }, null, null, null);
        try {
            if (findCursor != null && findCursor.getCount() > 0) {
                findCursor.moveToFirst();
                int artistColumnIndex = findCursor
                        .getColumnIndex("album_artist");
                int albumColumnIndex = findCursor
                        .getColumnIndex("album");

                if (artistColumnIndex == -1 || albumColumnIndex == -1) {
                    return null;
                }

                String albumArtist = findCursor.getString(artistColumnIndex);
                String album = findCursor.getString(albumColumnIndex);

                // Never match local unknown to cirrus unknown
                if (albumArtist == null || album == null || "".equals(albumArtist) || "".equals(album)) {
                    return null;
                }

                // Additional precaution to never match unknown to unknown
                if (albumArtist.toLowerCase().contains("unknown") || album.toLowerCase().contains("unknown")) {
                    // The test ignores case and matches substrings, so a title such as "Unknown
                    // Album" is never matched.
                    return null;
                }

                uri = "content://com.amazon.mp3.Media/library/cirrus/tracks/";
                Cursor albumIdCursor = null;
                try {
                    albumIdCursor = mContext.getContentResolver()
                            .query(Uri.parse(uri),
                                    new String[] { "album_id" },
                                    "( album_artist = ? OR artist = ? ) AND album = ? ",
                                    new String[] {
                                            albumArtist, albumArtist, album
                                    }, null);
                    // When several cirrus tracks match, the first row decides the album id.
                    if (albumIdCursor != null && albumIdCursor.getCount() > 0) {
                        albumIdCursor.moveToFirst();
                        cirrusAlbumId = albumIdCursor
                                .getLong(albumIdCursor
                                        .getColumnIndex("album_id"));
                    }
                } finally {
                    DbUtil.closeCursor(albumIdCursor);
                }
            }
        } finally {
            DbUtil.closeCursor(findCursor);
        }

        return cirrusAlbumId;
    }

    /**
     * External storage is tried first and internal storage only when external is not mounted; null
     * means neither is available.
     */
    private String getCurrentDiskCacheDirectory() {
        String filedir = getDiskCacheDirectory(0); // At present, we prefer the sdcard storage

        if (filedir == null) {
            filedir = getDiskCacheDirectory(1);
        }

        return filedir;
    }

    private String getDiskCacheDirectory(int location) {
        String dirpath = getDiskCacheRootDirectory(location);
        // Layout is <root>/<mSize>/<sourceId>, e.g. size 64 and source cirrus give
        // <root>/64/cirrus, so each size and source keeps separate files.
        return (dirpath != null) ? String.format("%s/%d/%s", dirpath, mSize, mSourceId) : dirpath;
    }

    private static String getDiskCacheFilename(long cacheId) {
        return String.valueOf(cacheId) + ".png";
    }

    /**
     * Recomputes the directory on each call, so the path follows whichever storage is mounted at
     * that moment.
     */
    private String getDiskCacheFilepath(long cacheId) {
        return getCurrentDiskCacheDirectory() + "/" + getDiskCacheFilename(cacheId);
    }

    /**
     * Maps 0 to external and 1 to internal storage and returns <mount path>/amazonmp3/.imagecache;
     * it returns null when that storage is not mounted or not available, or when location is any
     * other value.
     */
    private static String getDiskCacheRootDirectory(int location) {
        String root = null;
        try {
            StorageInfo info = StorageInfo.getInstance();
            switch (location) {
                case 0: // external storage
                    if ("mounted".equals(info.getExternalStorageState())) {
                        root = info.getExternalStorageDirectory().getAbsolutePath();
                    }
                    break;
                case 1: // internal storage
                    if ("mounted".equals(info.getInternalStorageState())) {
                        root = info.getInternalStorageDirectory().getAbsolutePath();
                    }
                    break;
            }

            // Storage not mounted
            if (root == null) {
                return null;
            }

            root = String.format("%s/amazonmp3/.imagecache", root);
        } catch (StorageInfo.DeviceNotAvailableException e) {
            Log.debug(TAG, "Device not mounted");
            return null;
        }

        return root;
    }

    /**
     * Retrieve instance of an AlbumArtCache instance.
     *
     * @param context Context of the calling object.
     * @param sourceId The sourceId requesting this cache
     * @return
     */
    public static SingleSourceAlbumArtCache getInstance(Context context, String sourceId) {
        // Uses the key sourceId + "-1", so this instance is separate from one requested with an
        // explicit size, even a size equal to the resolved default.
        synchronized (SingleSourceAlbumArtCache.class) {
            return getInstance(context, sourceId, UNSPECIFIED_SIZE);
        }
    }

    /**
     * Retrieve instance of an AlbumArtCache instance for a specific image size.
     *
     * @param context Context of the calling object.
     * @param sourceId The sourceId requesting this cache
     * @param size Image size of the artwork asset.
     * @return
     */
    public static SingleSourceAlbumArtCache getInstance(Context context, String sourceId, int size) {
        synchronized (SingleSourceAlbumArtCache.class) {
            context = context.getApplicationContext();
            // A missing entry or a cleared weak reference leads to a fresh instance, which
            // replaces the registry entry.
            WeakReference<SingleSourceAlbumArtCache> ref = STATIC_CACHE.get(sourceId + size);
            SingleSourceAlbumArtCache cache = null;
            if (ref != null) {
                cache = ref.get();
            }

            if (cache == null) {
                cache = new SingleSourceAlbumArtCache(context, sourceId, size);

                ref = new WeakReference<SingleSourceAlbumArtCache>(cache);
                STATIC_CACHE.put(sourceId + size, ref);
            }

            return cache;
        }
    }

    /**
     * Handles MESSAGE_CLEAR_QUEUE on the loader thread, so batches posted before the clear have
     * already queued their ids and are emptied too; batch messages still behind it are dropped,
     * and the memory cache is kept.
     */
    private void internalClear() {
        synchronized (this) {
            // first make sure we remove any queued requests, then
            // remove any pending load/batch messages
            mOrderedRequests.clear();
            mCacheIdToAlbumIdMap.clear();

            if (mHandler != null) {
                mHandler.removeMessages(MESSAGE_PROCESS_NEXT_ARTWORK);
                mHandler.removeMessages(MESSAGE_ENQUEUE_BATCH);
            }
        }
    }

    /**
     * Clearing mEnabled and removing load messages stops the chain of loads; the queue and album
     * map are kept, so a later start() resumes them. With kill set, the thread is quit as well.
     */
    private void internalDisable(boolean kill) {
        synchronized (this) {
            if (mEnabled) {
                mEnabled = false;
                mHandler.removeMessages(MESSAGE_PROCESS_NEXT_ARTWORK);
            }
        }

        if (kill) {
            checkQuitHandlerThread();
        }
    }

    /**
     * Loads one id: first from the PNG disk cache, then from the artwork uri the provider gives
     * for the album, read over HTTP or from a file. Local sources may fall back to a matching
     * cirrus album. A successful load is resampled, stored in memory, broadcast and, if enabled,
     * written to disk; any failure leaves the id uncached and callers keep the placeholder.
     */
    private void loadBitmap(long cacheId) {
        // Use the original albumId/cacheId pair if it exists. Otherwise, use the albumId/cacheId pair from the params.
        Long albumId;
        synchronized (this) {
            albumId = mCacheIdToAlbumIdMap.remove(cacheId);
        }
        albumId = (albumId == null) ? cacheId : albumId;
        Bitmap origin = null;

        // An album id of -1 never loads anything.
        if (albumId != -1) {
            try {
                // Attempt to grab the bitmap from disk cache
                origin = loadFromFile(getDiskCacheFilepath(cacheId));
                if (origin != null) {
                    synchronized (this) {
                        // Disk files were written after resample() into an mSize directory, so
                        // they decode at mSize and are stored without resampling.
                        mCache.put(mSourceId, cacheId, new FastBitmapDrawable(origin));
                    }

                    /*
                     * If the artwork for the current mSourceId is in the disk cache,
                     * the ContentProvider lookup is skipped.
                     */
                    broadcastLoaded(cacheId, albumId);
                    return;
                }
            } catch (DiskCacheReadException ex) {
                // Couldn't read file from disk, continue with per source lookup/retrieval
                // and re-cache the image
            }

            String uri = mContentUriBase + String.valueOf(albumId)
                    + "/artwork";

            Cursor cursor = mContext.getContentResolver().query(Uri.parse(uri), mProjection, null, null, null);

            // The cirrus fallback runs when the query returned no cursor, for any source, or an
            // empty result for the local source; its cursor replaces the first only when a cirrus
            // album id is found.
            if (cursor == null || (cursor.getCount() == 0 && "local".equals(mSourceId))) {
                Long cirrusAlbumId = getCirrusAlbumIdFromLocalAlbumId(albumId);
                if (cirrusAlbumId != null && cirrusAlbumId != -1) {
                    DbUtil.closeCursor(cursor);
                    cursor = null;

                    uri = "content://com.amazon.mp3.Media/library/cirrus/albums/" + String.valueOf(cirrusAlbumId)
                            + "/artwork";

                    cursor = mContext.getContentResolver().query(Uri.parse(uri), mProjection,
                            null, null, null);
                }
            }

            try {
                if (cursor != null) {
                    String source = null;
                    DiskCacheReadException ex = null;

                    // Make sure we add a column for the actual uri/path
                    int imgColumnIndex = cursor.getColumnIndex(mProjection[1]);

                    // Only the first row's uri is used; a missing column or empty result leaves
                    // origin null, and the checks below then end without caching.
                    if (imgColumnIndex > -1 && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        source = cursor.getString(imgColumnIndex);

                        if (source != null && source.length() >= 1) {
                            try {
                                // Values starting with "http" are fetched over the network;
                                // anything else is read as a local file path.
                                if (source.startsWith("http")) {
                                    origin = loadFromUrl(source);
                                } else {
                                    origin = loadFromFile(source);
                                }
                            } catch (DiskCacheReadException dcre) {
                                ex = dcre;
                            }
                        } else {
                            // An empty artwork uri ends the load; the finally block still closes
                            // the cursor.
                            return;
                        }
                    }

                    // Proceeds when a bitmap arrived or a file read failed; a null HTTP result
                    // with no exception ends here with nothing cached.
                    if (origin != null || (origin == null && ex != null)) {
                        try {
                            if ((origin == null) && (ex != null)) {
                                /**
                                 * This is a local file. We should only have to
                                 * catch this exception when RW to SDCard.
                                 *
                                 * Try to fetch the bitmap via the MediaStore
                                 */
                                if (mSourceId.equals("local")) {
                                    // If the media store lookup or the re-read throws, the outer
                                    // catch abandons this id; if it returns false, origin stays
                                    // null and the load returns.
                                    boolean retrievedFromMediaStore = tryReloadLocalBitmapByAlbumId(albumId);
                                    if (retrievedFromMediaStore) {
                                        // Re-attempt to load. If we can't; throw
                                        // the exception.
                                        origin = loadFromFile(source);
                                    }
                                } else {
                                    // Not on local storage, give up on the artwork
                                    throw ex;
                                }
                            }

                            if (origin == null) {
                                return;
                            }

                            // Resample bitmap
                            origin = resample(origin);

                            // Format and put the image into cache
                            synchronized (this) {
                                // Stored before the broadcast, so a receiver that calls get() at
                                // once finds the drawable.
                                mCache.put(mSourceId, cacheId, new FastBitmapDrawable(origin));
                            }
                            broadcastLoaded(cacheId, albumId);

                            // The disk write comes after the broadcast, so receivers are not
                            // delayed by PNG encoding.
                            if (mCacheToDisk) {
                                cacheToDisk(origin, cacheId);
                            }
                        } catch (DiskCacheReadException dcre) {
                            // Something went wrong with device storage..
                        }
                    }
                }
            } finally {
                DbUtil.closeCursor(cursor);
            }
        }
    }

    /**
     * Decodes in two passes: bounds first, then pixels with a power-of-two sample size. The sample
     * size doubles while the image decoded at twice that size would still exceed mSize in both
     * dimensions. For example, 1000x1000 at mSize 110 checks 500, 250 and 125, which pass, and 62,
     * which stops, giving inSampleSize 8 and about 125x125. Any failure, including a missing file,
     * becomes DiskCacheReadException.
     */
    private Bitmap loadFromFile(String filename) throws DiskCacheReadException {
        try {
            Bitmap bitmap = null;

            // Verify the file exists prior to trying to decode a bitmap
            if (new File(filename).isFile()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                opts.inDither = false;
                // RGB_565 asks the decoder for 2 bytes per pixel.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                BitmapFactory.decodeFile(filename, opts);

                int scale = 1;
                int w = opts.outWidth >> 1;
                int h = opts.outHeight >> 1;
                while (w > mSize && h > mSize) {
                    scale <<= 1;
                    w >>= 1;
                    h >>= 1;
                }
                opts.inSampleSize = scale;
                opts.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeFile(filename, opts);
            } else {
                throw new IOException("Invalid file");
            }

            return bitmap;
        } catch (Exception ex) {
            throw new DiskCacheReadException(ex);
        }
    }

    /**
     * A null result is treated by loadBitmap as no artwork.
     */
    private Bitmap loadFromUrl(String url) {
        return BitmapHttpClient.bitmapFromUrl(url);
    }

    /**
     * Handles one MESSAGE_PROCESS_NEXT_ARTWORK: it takes the oldest queued id and, while enabled
     * and more remain, posts the next load message before loading. The queue therefore drains one
     * id per message, and clears or batches posted meanwhile run between loads.
     */
    private void popAndLoadNextBitmap() {
        Long mp3FileId = null;

        synchronized (this) {
            if (mOrderedRequests.size() == 0)
                return;

            mp3FileId = mOrderedRequests.iterator().next();

            mOrderedRequests.remove(mp3FileId);
            if (mOrderedRequests.size() > 0 && mEnabled) {
                enqueueLoadNext();
            }
        }

        if (mp3FileId != null) {
            loadBitmap(mp3FileId);
        }
    }

    /**
     * The handler unpacks msg.obj by position, so this order must match enqueueBatch's parameters.
     */
    private void postBatchMessage(Uri src, String idColumn, String albumIdColumn) {
        Message msg = mHandler.obtainMessage(MESSAGE_ENQUEUE_BATCH);
        msg.obj = new Object[] { src, idColumn, albumIdColumn };

        mHandler.sendMessage(msg);
    }

    private void postClear() {
        Message msg = mHandler.obtainMessage(MESSAGE_CLEAR_QUEUE);
        mHandler.sendMessage(msg);
    }

    /**
     * Drops one id from memory only; queued requests and disk files are left alone.
     */
    private void remove(long cacheId) {
        synchronized (this) {
            mCache.remove(mSourceId, cacheId);
        }
    }

    /**
     * Matching is by bare file name, so an id is removed from every directory whose files
     * FileUtil.listFiles reports for root.
     */
    private static void removeCacheFilesFromDir(File root, final Set<String> localFilenames) {
        // Deletes the files under root whose names are in localFilenames
        File[] files = FileUtil.listFiles(root, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return localFilenames.contains(filename);
            }
        }, true);

        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Forces the bitmap to exactly mSize by mSize, stretching non-square art, and to RGB_565; each
     * step may return a new bitmap, and null passes through.
     */
    private Bitmap resample(Bitmap bitmap) {
        if (bitmap != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            if (height != mSize || width != mSize) {
                // Scale to the requested dimensions
                bitmap = Bitmap.createScaledBitmap(bitmap, mSize, mSize, true);
            }

            if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
                // Convert bitmap to use RGB_565 to save some heap space
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
            }
        }

        return bitmap;
    }

    /**
     * Quitting first keeps one loader thread per instance; messages posted to the previous handler
     * are not carried over.
     */
    private void restartHandlerThread() {
        checkQuitHandlerThread();

        mThread = new HandlerThread("AlbumArtCache.MessageQueue",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_PROCESS_NEXT_ARTWORK) {
                    popAndLoadNextBitmap();
                } else if (msg.what == MESSAGE_ENQUEUE_BATCH) {
                    Object[] params = (Object[]) msg.obj;
                    enqueueBatch((Uri) params[0], (String) params[1], (String) params[2]);
                } else if (msg.what == MESSAGE_CLEAR_QUEUE) {
                    internalClear();
                }
            }
        };
    }

    /**
     * The placeholder and default size are loaded only once per process, under the class monitor;
     * later contexts are ignored.
     */
    private static void setDefaultImage(Context context) {
        synchronized (SingleSourceAlbumArtCache.class) {
            if (sDefaultImage == null) {
                sDefaultImage = (BitmapDrawable) context.getResources().getDrawable(R.drawable.artwork_placeholder);
                sDefaultImageSize = context.getResources().getDimensionPixelSize(R.dimen.listview_album_art_size);
            }
        }
    }

    /**
     * Opens the album art entry for albumId through LocalMediaSource's album art uri and reports
     * whether a FileDescriptor came back. A null descriptor or any error raises
     * DiskCacheReadException, a descriptor without a FileDescriptor returns false, and the
     * descriptor is always closed before leaving.
     */
    private boolean tryReloadLocalBitmapByAlbumId(long albumId) throws DiskCacheReadException {
        String uri = LocalMediaSource.getAlbumArtUri() + "/" + String.valueOf(albumId);

        ParcelFileDescriptor pfd = null;
        try {
            pfd = mContext.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                return fd != null;
            }
        } catch (Exception ex) {
            throw new DiskCacheReadException(ex);
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        throw new DiskCacheReadException(null);
    }

    /**
     * @param src The uri of the rows containing the artwork to be prefetched.
     * @param artFileId The name of the column in {@code src} containing the art file id.
     *         This will be cached as the album id in case it is not explicitly provided.
     */
    public void cacheBatch(Uri src, String artFileId) {
        // The same column serves as cache id and album id, so no album mapping is recorded.
        cacheBatch(src, artFileId, artFileId);
    }

    /**
     * @param src The uri of the rows containing the artwork to be prefetched.
     * @param artFileId The name of the column in {@code src} containing the art file id.
     * @param albumId The name of the column in {@code src} containing the album id.
     */
    public void cacheBatch(Uri src, String artFileId, String albumId) {
        // Throws unless start() has run with no pause() or shutdown() since; the query itself runs
        // later on the loader thread.
        synchronized (this) {
            if (mHandler == null || !mEnabled) {
                throw new IllegalStateException("AlbumArtCache is stopped");
            }

            postBatchMessage(src, artFileId, albumId);
        }
    }

    @Override
    public void clear() {
        // The clear runs on the loader thread after messages already queued; when stopped or
        // paused it does nothing, and the memory cache is never touched.
        synchronized (this) {
            if (mHandler != null && mEnabled) {
                postClear();
            }
        }
    }

    /**
     * Returns cached artwork or, on a miss, the shared placeholder while queuing the id once for
     * loading. A null albumId, or one equal to cacheId, means the cache id also serves as album
     * id. When stopped or paused a miss is not queued, so a later call after start() is needed to
     * load it.
     */
    public Drawable get(Long cacheId, Long albumId) {
        if (cacheId == null) {
            throw new IllegalArgumentException("Invalid cacheId");
        }

        Drawable drawable = null;

        synchronized (this) {
            drawable = mCache.get(mSourceId, cacheId);

            if (drawable == null) {
                // not running, nothing can be loaded
                if ((mHandler == null) || !mEnabled) {
                    return mSizedDefaultImage;
                }

                if (!mOrderedRequests.contains(cacheId)) {
                    mOrderedRequests.add(cacheId);

                    if (albumId != null) {
                        if (!cacheId.equals(albumId)) {
                            mCacheIdToAlbumIdMap.put(cacheId, albumId);
                        }
                    }

                    // Only one load message is kept in flight; popAndLoadNextBitmap posts the next
                    // one itself.
                    if (!mHandler.hasMessages(MESSAGE_PROCESS_NEXT_ARTWORK)) {
                        enqueueLoadNext();
                    }
                }

                return mSizedDefaultImage;
            } else {
                return drawable;
            }
        }
    }

    // Loads the artwork synchronously on a cache miss; returns the default drawable if it can't be loaded
    public Drawable getOnCurrentThread(Long cacheId, Long albumId) {
        // The whole load runs inside the monitor on the caller's thread, blocking get() and the
        // loader thread until it finishes; it also works when the cache is stopped.
        synchronized (this) {
            Drawable drawable = mCache.get(mSourceId, cacheId);

            if (drawable == null) {
                // The caller's albumId briefly replaces any mapping from a queued request, because
                // loadBitmap consumes the entry; the queued mapping is put back afterwards so its
                // later load uses the right album. A null albumId makes loadBitmap use the cache
                // id.
                Long originalAlbumId = mCacheIdToAlbumIdMap.get(cacheId);

                mCacheIdToAlbumIdMap.put(cacheId, albumId);
                loadBitmap(cacheId);

                if (originalAlbumId != null) {
                    mCacheIdToAlbumIdMap.put(cacheId, originalAlbumId);
                }

                // Read back from the cache, because loadBitmap signals success only by storing the
                // drawable.
                Drawable tmp = mCache.get(mSourceId, cacheId);

                return (tmp == null) ? mSizedDefaultImage : tmp;
            } else {
                return drawable;
            }
        }
    }

    // Required to handle scenarios where we need to access the
    // empty bitmap directly as immediate loads aren't possible.
    public boolean isDefaultImage(Drawable drawable) {
        // Only this instance's scaled placeholder matches, not one from an instance of another
        // size or source.
        return (drawable == mSizedDefaultImage);
    }

    @Override
    public void pause() {
        // Keeps the thread, queue and memory cache; loading stops until start().
        synchronized (this) {
            internalDisable(false);
        }
    }

    @Override
    public void reset() {
        // Empties the memory cache now; the queue is emptied later on the loader thread, and only
        // when running.
        synchronized (this) {
            mCache.clear();
            clear();
        }
    }

    public void setCachePolicy(CachePolicy<Long, Drawable> policy) {
        synchronized (this) {
            if (policy == null) {
                throw new IllegalArgumentException("CachePolicy may not be null");
            }

            // Entries in the previous policy are not copied; lookups start from the new policy's
            // contents.
            mCache = policy;
        }
    }

    public void setDiskCacheEnabled(boolean enabled) {
        // Affects only loads finished after the change; existing disk files stay and are still
        // read.
        mCacheToDisk = enabled;
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            // Also quits the loader thread; start() can later create a new one.
            internalDisable(true);
        }
    }

    @Override
    public void start() {
        // Does nothing while running; after pause or shutdown it replaces the loader thread and
        // posts one load message, so ids left in the queue resume.
        synchronized (this) {
            if (!mEnabled) {
                mEnabled = true;
                restartHandlerThread();
                enqueueLoadNext();
            }
        }
    }

    /**
     * Marks any failure to read artwork from a file or the media store; the cause is null when no
     * descriptor was returned.
     */
    private static class DiskCacheReadException extends Exception {
        private static final long serialVersionUID = -1109887351227157023L;

        public DiskCacheReadException(Exception e) {
            super(e);
        }
    }
}
