package com.amazon.mp3.store.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.amazon.mp3.R;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.BitmapHttpClient;
import com.amazon.mp3.util.FastBitmapDrawable;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.StorageInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Cache for image URLs, uses {@link WeakReference} so that GC can collect objects. By default,
 * returned images have a color depth of {@link Bitmap.Config#RGB_565}.
 */
public class ImageCache {
    private static final String LOGTAG = "ImageCache";

    /**
     * Static so the static disk-cache helpers can share it across all instances.
     */
    private static StorageInfo sStorageInfo = StorageInfo.getInstance();

    /**
     * -1 means no target size; scaling only happens when both width and height are positive.
     */
    private int mImageWidth = -1;
    private int mImageHeight = -1;
    private Bitmap.Config mColorDepth = Bitmap.Config.RGB_565;

    private HashMap<String, WeakReference<Drawable>> mUrlToImageMap;

    /* image that's shown while the actual album art image is being downloaded */
    private final Drawable mDefaultImage;

    /**
     * No scaling, RGB_565 output.
     */
    public ImageCache(Context context) {
        this(context, -1, -1, Bitmap.Config.RGB_565);
    }

    public ImageCache(Context context, int width, int height, Bitmap.Config colorDepth) {
        // The context is used only to load the placeholder and is not kept.
        context = context.getApplicationContext();
        mUrlToImageMap = new HashMap<String, WeakReference<Drawable>>();
        mDefaultImage = context.getResources().getDrawable(R.drawable.artwork_placeholder);
        mImageWidth = width;
        mImageHeight = height;
        mColorDepth = colorDepth;

        // The empty URL maps to the placeholder. mDefaultImage holds it strongly, so this weak
        // entry stays valid until clear() removes it.
        mUrlToImageMap.put("", new WeakReference<Drawable>(mDefaultImage));
    }

    /**
     * Writes a PNG to the current cache directory. If the write fails, the partial file is deleted
     * after the stream is closed, so a later disk lookup never decodes a truncated file.
     */
    private void cacheToDisk(Bitmap bitmap, String url) {
        String dir = getCurrentDiskCacheDirectory();

        if (dir != null) {
            File cacheDir = new File(dir);
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                if (cacheDir.exists() && cacheDir.canWrite()) {
                    String filepath = getDiskCacheFilename(url);
                    if (filepath != null) {
                        FileOutputStream out = null;
                        boolean succeeded = false;

                        try {
                            out = new FileOutputStream(filepath);
                            succeeded = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (FileNotFoundException e) {
                            succeeded = false;
                        } finally {
                            if (out != null)
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    Log.error(LOGTAG, "Could not close output stream", e);
                                }

                            if (!succeeded) {
                                File bogusFile = new File(filepath);
                                if (!bogusFile.delete()) {
                                    Log.warning(LOGTAG, "Could not delete %s", filepath);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all cache files from .imagecache
     */
    public static void clearDiskCache() {
        IoUtil.deleteFilesInDirectory(getDiskCacheDirectory(0));
        IoUtil.deleteFilesInDirectory(getDiskCacheDirectory(1));
    }

    /**
     * Deletes cache files that are older than a certain age.
     */
    private static void deleteFilesOlderThan(String dirpath, int hours, int minutes) {
        if (dirpath != null) {
            File dir = new File(dirpath);
            if (dir.exists() && dir.canWrite()) {
                long now = System.currentTimeMillis();
                // The long literals keep the product from overflowing int; with int, 597 hours
                // would already wrap.
                long maxAge = minutes * 60000L;
                maxAge += hours * 3600000L;

                for (File file : dir.listFiles()) {
                    if (now - file.lastModified() > maxAge) {
                        try {
                            if (!file.delete()) {
                                Log.debug(LOGTAG, "Failed to delete cache file %s",
                                        file.getAbsolutePath());

                            }
                        } catch (SecurityException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete all cached images which are too old.
     */
    public static void deleteImagesOlderThan(int hours) {
        deleteFilesOlderThan(getDiskCacheDirectory(0), hours, 0);
        deleteFilesOlderThan(getDiskCacheDirectory(1), hours, 0);
    }

    /**
     * @return fully qualified cache path, preferring external storage over internal storage
     */
    private static String getCurrentDiskCacheDirectory() {
        // Reads and writes both follow this choice. If external storage is unmounted, files
        // written there are not found, and new files go to internal storage.
        String cacheDir = getDiskCacheDirectory(0);

        if (cacheDir == null) {
            cacheDir = getDiskCacheDirectory(1);
        }

        return cacheDir;
    }

    /**
     * @param storageType 0 for external storage, 1 for internal storage
     * @return fully qualified path with a specified root or <code>null</code> if storage type isn't
     *         available
     */
    private static String getDiskCacheDirectory(int storageType) {
        // Any other storageType yields null. The path is "<root>/amazonmp3/.imagecache".
        String root = null;
        try {
            switch (storageType) {
                case 0: // external storage
                    if (Environment.MEDIA_MOUNTED.equals(sStorageInfo.getExternalStorageState())) {
                        root = sStorageInfo.getExternalStorageDirectory().getAbsolutePath();
                    }
                    break;

                case 1: // internal storage
                    if (Environment.MEDIA_MOUNTED.equals(sStorageInfo.getInternalStorageState())) {
                        root = sStorageInfo.getInternalStorageDirectory().getAbsolutePath();
                    }
                    break;
            }
            if (root == null) {
                return null;
            } else {
                return String.format("%s/amazonmp3/.imagecache", root);
            }
        } catch (StorageInfo.DeviceNotAvailableException e) {
            Log.debug(LOGTAG, "Device not available exception");
            return null;
        }
    }

    /**
     * @param url to find the filename of
     * @return path of the cache file for the specified URL or <code>null</code> if the URL has no
     *         '/'
     */
    private String getDiskCacheFilename(String url) {
        // The file name is the last path segment plus ".png": "a/b/cover.jpg" gives
        // "<dir>/cover.jpg.png". Two URLs with the same last segment share one file.
        String fileName = url;
        String directory = null;
        String imagePath = null;
        int i = url.lastIndexOf('/');
        if (i >= 0) {
            imagePath = fileName.substring(i + 1, fileName.length());
            directory = getCurrentDiskCacheDirectory();
            imagePath = directory + "/" + imagePath + ".png";
        }
        return imagePath;
    }

    /**
     * Scales a bitmap to this instance's size, when one is set, and converts it to its depth.
     */
    private Bitmap fitToInstance(Bitmap artwork) {
        // scale to the specified size
        if (mImageHeight > 0 && mImageWidth > 0
                && (mImageHeight != artwork.getHeight() || mImageWidth != artwork.getWidth())) {
            Matrix matrix = new Matrix();
            matrix.postScale(mImageWidth / (float) artwork.getWidth(), mImageHeight
                    / (float) artwork.getHeight());

            Bitmap adjusted = Bitmap.createBitmap(artwork, 0, 0, artwork.getWidth(),
                    artwork.getHeight(), matrix, true);
            // The source is recycled once the scaled copy exists, to free its pixels.
            artwork.recycle();
            artwork = adjusted;
        }

        if (artwork.getConfig() != mColorDepth) {
            Bitmap refBitmap = artwork.copy(mColorDepth, false);
            artwork.recycle();
            artwork = refBitmap;
        }
        return artwork;
    }

    /**
     * @param url to look up in disk cache
     * @return {@link Drawable} containing URL in disk cache or <code>null</code> if no image could
     *         be found
     */
    private Drawable getImageFromDiskCache(String url) {
        // A missing file, a failed decode or any exception returns null, so the caller falls back
        // to the network. Another instance may have written the file at another size, so a disk
        // hit is scaled and converted like a network hit.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = mColorDepth;
            Bitmap bitmap = BitmapFactory.decodeFile(getDiskCacheFilename(url), opts);
            if (bitmap == null) {
                return null;
            }
            return new FastBitmapDrawable(fitToInstance(bitmap));
        } catch (Exception e) {
            Log.warning(LOGTAG, "Could not get image from disk cache", e);
            return null;
        }
    }

    /**
     * @param url to cache
     * @return {@link Drawable} which was either retrieved from cache or downloaded
     */
    public Drawable cacheOnCurrentThread(String url) {
        // check the cached values w/ lock
        synchronized (mUrlToImageMap) {
            WeakReference<Drawable> imageRef = mUrlToImageMap.get(url);
            if (imageRef != null) {
                Drawable image = imageRef.get();
                if (image != null) {
                    return image;
                }
            }
        }

        // Checked after the lookup because HashMap accepts a null key.
        if (url == null) {
            return null;
        }

        Drawable image = getImageFromDiskCache(url);

        // fetch the image from url when nothing is in the cache
        if (image == null) {
            Bitmap artwork = null;
            try {
                BitmapHttpClient bmpClient = new BitmapHttpClient();
                bmpClient.execute(Uri.parse(url));
                artwork = bmpClient.getResult();
            } catch (AbstractHttpClient.HttpClientException e) {
                // Nothing is cached on an HTTP failure, so the next call retries the download.
                return null;
            }

            artwork = fitToInstance(artwork);

            // The disk copy is written after scaling and conversion, so it already has this
            // instance's size and depth.
            cacheToDisk(artwork, url);
            image = new FastBitmapDrawable(artwork);
        }

        if (image != null) {
            synchronized (mUrlToImageMap) {
                // Only a weak reference is kept; once callers drop the drawable it can be
                // collected, and the next call reads from disk. Keys of cleared entries stay in
                // the map.
                mUrlToImageMap.put(url, new WeakReference<Drawable>(image));
            }
            return image;
        }

        return null;
    }

    /**
     * All items in the cache become GC'ed
     */
    public void clear() {
        // This also removes the "" placeholder entry added by the constructor.
        synchronized (mUrlToImageMap) {
            mUrlToImageMap.clear();
        }
    }

    /**
     * @return default image drawable
     */
    public Drawable getDefaultImage() {
        return mDefaultImage;
    }
}
