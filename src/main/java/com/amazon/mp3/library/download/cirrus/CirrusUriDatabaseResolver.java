package com.amazon.mp3.library.download.cirrus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.amp.service.player.StreamCache;
import com.amazon.mp3.library.download.DownloadFileUtil;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.library.download.scanner.MediaScanner;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Resolves parsed Cirrus bundles into the download library. Tracks already complete in the stream
 * cache are copied locally instead of downloaded.
 */
public class CirrusUriDatabaseResolver
{
    private static final String TAG = "CirrusUriDatabaseResolver";

    /**
     * One Toast is shared by every message, and each post replaces its text instead of stacking a
     * new toast. It stays null until initialize() runs, and until then no message is shown.
     */
    private static Toast sQueuedToast = null;

    /**
     * Saves the audio file corresponding to a track LUID from the stream cache
     * to a download directory, so it will not have to be downloaded again from
     * the server.
     * 
     * @param context the current application context
     * @param bundle the track bundle
     * @return {@code true} if the track was copied successfully
     */
    private static boolean copyTrackFromStreamCache(Context context, Bundle bundle) {
        // Without a LUID there is no cache key, so the track is left to the normal library path.
        String trackLuid = bundle.getString("luid");
        if (trackLuid == null) {
            return false;
        }
        
        StreamCache smallCache = StreamCache.getInstance(context);
        if (smallCache == null) {
            return false;
        }
        
        StreamCache.CacheResult result = smallCache.getCacheResult(trackLuid);
        if (result == null) {
            return false;
        }
        
        if (result.mDownsampleRate > 0) {
            // Downsampled cache entries are not used for downloads.
            return false;
        }
        
        boolean success = false;
        // Only a complete cache hit can be copied.
        if (result.mHitStatus == StreamCache.CACHE_FULL_HIT) {
            String newTrackPath = DownloadFileUtil.getFinalOutputFilenameForTrack(bundle);
            
            // Order matters: the cache entry is cleared only after the copy, the local tracks
            // table update and the scan have all run. An IOException leaves the cache entry in
            // place and returns false.
            try {
                FileUtil.copyFile(result.mCachePath, newTrackPath, false);
                DownloadFileUtil.updateLocalTracksTable(context, trackLuid, newTrackPath);

                // Do an explicit MediaScanner scan of the copied file.
                MediaScanner.scan(context.getApplicationContext(), newTrackPath);

                StreamCache.getInstance(context).clearTrack(trackLuid);  
                success = true;
            } catch (IOException e) {
                Log.debug(TAG, "Could not copy cache file for download.");
            }
        }
        return success;
    }

    /**
     * Drops the shared toast. Runnables still queued then skip showing, because they check for
     * null.
     */
    public static boolean dispose()
    {
        sQueuedToast = null;
        return true;
    }
    
    private static boolean handleAlbum(Context context, DownloadLibrary library, CirrusUriBundle bundle)
    {
        boolean ret = false;
        // Only track lists are handled. Any other list type returns false without copying
        // anything.
        if (bundle.getBundleListType() == DownloadItemType.TRACK)
        {
            List<Bundle> tracksBundle = bundle.getBundleList();
            
            // Copy results are ignored, so the group is added to the library even when some or all
            // copies fail.
            for (Bundle b : tracksBundle)        
                copyTrackFromStreamCache(context, b);
            
            ret = library.addCirrusItem(bundle);
        }
        return ret;
    }
    
    private static boolean handleArtist(Context context, DownloadLibrary library, CirrusUriBundle bundle)
    {
        boolean ret = false;
        // Same rule as handleAlbum.
        if (bundle.getBundleListType() == DownloadItemType.TRACK)
        {
            List<Bundle> tracksBundle = bundle.getBundleList();
            
            for (Bundle b : tracksBundle)        
                copyTrackFromStreamCache(context, b);
            
            ret = library.addCirrusItem(bundle);
        }
        
        return ret;
    }
    
    private static boolean handlePlaylist(Context context, DownloadLibrary library, CirrusUriBundle bundle)
    {
        boolean ret = false;
        // Same rule as handleAlbum.
        if (bundle.getBundleListType() == DownloadItemType.TRACK)
        {
            List<Bundle> tracksBundle = bundle.getBundleList();
            
            for (Bundle b : tracksBundle)        
                copyTrackFromStreamCache(context, b);
            
            ret = library.addCirrusItem(bundle);
        }
        
        return ret;
    }
    
    private static boolean handleTrack(Context context, DownloadLibrary library, CirrusUriBundle bundle)
    {
        // A copied track is already recorded in the local tracks table, so it is added to the
        // library only when the copy fails.
        boolean ret = copyTrackFromStreamCache(context, bundle.getMainBundle());
        if (!ret)
            ret = library.addCirrusItem(bundle);
        
        return ret;
    }
    
    public static void initialize(Context context)
    {
        // The placeholder text is replaced by setText before every show.
        sQueuedToast = Toast.makeText(context, " ", Toast.LENGTH_SHORT);
    }
    
    /**
     * Resolve the uri item in the queue.
     * 
     * @param context The application context.
     * @param bundle The CirrusUriBundle to be resolved.
     * @param silentEnqueue If true, no toast message is queued.
     * @return true if the item was unique and was handled successfully,
     * else false.
     */
    public static boolean processUriItem(Context context, CirrusUriBundle bundle, boolean silentEnqueue)
    {
        if (bundle == null)
            return false;
        
        Bundle mainBundle = bundle.getMainBundle();
        
        if (mainBundle == null)
            return false;
        
        boolean ret = false;
        DownloadLibrary library = DownloadLibrary.getInstance(context.getApplicationContext());
        
        // The toast is queued here, before the item is handled, so the message does not reflect
        // whether addCirrusItem succeeds.
        if (verifyCirrusItem(context, library, bundle, silentEnqueue))
        {
            switch (bundle.getMainBundleType())
            {
            case ALBUM:
                ret = handleAlbum(context, library, bundle);
                break;
            case ARTIST:
                ret = handleArtist(context, library, bundle);
                break;
            case PLAYLIST:
                ret = handlePlaylist(context, library, bundle);
                break;
            case TRACK:
                ret = handleTrack(context, library, bundle);
                break;
            default:
                // Unknown main types return false.
                break;                
            }
        }
        
        return ret;
    }
    
    /**
     * Verifies if a given cirrus uri is uniqued for the already
     * existing archive.  A toast message is queued for an empty
     * grouped item, and, unless enqueueing silently, for an item
     * that was added or already exists.
     * 
     * @param context The context.
     * @param library The DownloadLibrary singleton instance.
     * @param bundle The CirrusUriBundle to lookup for uniqueness.
     * The database to check against is based on the DownloadItemType
     * of the unresolved item.
     * @param silentEnqueue If false, a toast message will be queued.
     * If true, no message will be queued.
     * @return true if the given bundle is uniqued in the archive, else false.
     */
    private static boolean verifyCirrusItem(Context context, DownloadLibrary library, CirrusUriBundle bundle,
            boolean silentEnqueue)
    {
        boolean ret = true;
        Handler handler = AmazonApplication.getDefaultHandler();
                
        // First, check if the given Cirrus media source item is actually
        // grouped item that contain valid tracks to download.
        List<Bundle> bundleList = bundle.getBundleList();
        // A null track list passes this check; only a grouped item with an empty list is rejected.
        // This toast is queued even when silentEnqueue is true.
        if (DownloadItemType.isGroupedItem(bundle.getMainBundleType())
            && bundleList != null && bundleList.size() <= 0) 
        {
            final String downloadMessage = bundle.getEmptyGroupToastMessage(context);  

            // Shown from a Runnable on the default handler rather than on the calling thread. The
            // null check covers dispose() running before the post executes.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {                              
                    if (sQueuedToast != null)
                    {
                        sQueuedToast.setText(downloadMessage);
                        sQueuedToast.show();
                    }
                }
            });
            ret = false;
        }
        
        if (ret) 
        {

            // Second, check if cirrus media source item is in the DownloadLibrary.
            if (!library.isDownloadItemUnique(bundle.getLocalUriString(),
                    bundle.getLocalUriHash(), bundle.getTracksLUIDHash())) 
            {
                final String downloadMessage = bundle
                        .getDownloadToastMessage(context, true);

                if (!silentEnqueue) 
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {                              
                            if (sQueuedToast != null)
                            {
                                sQueuedToast.setText(downloadMessage);
                                sQueuedToast.show();
                            }
                        }
                    });
                }
                // A duplicate returns false, so processUriItem adds nothing and no copy from the
                // cache happens.
                ret = false;
            } else 
            {
                final String downloadMessage = bundle.getDownloadToastMessage(
                        context, false);
    
                if (!silentEnqueue)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {                              
                            if (sQueuedToast != null)
                            {
                                sQueuedToast.setText(downloadMessage);
                                sQueuedToast.show();
                            }
                        }
                    });
                }
            }
        }
        return ret;
    }
}
