package com.amazon.mp3.amp.service.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The Streaming Proxy handles requests for streaming playback coming from the player service and is responsible
 * for delivering playable track URIs to the caller as soon as possible.
 *
 * Sources are checked in the following order:
 *
 * 1. Local tracks (located on local file system)
 * 2. Currently downloading Cirrus tracks (the track that was requested is currently being downloaded)
 *    a. The local http stream server is pointed at the file of the active download thread.
 * 3. Previously cached Cirrus tracks (completely downloaded)
 * 4. Partially cached or new Cirrus tracks
 *    a. A download thread is spawned which caches the file locally; once it is prepared the local
 *       http stream server delivers it. If no cache is available, the Cirrus streaming URI is looked up
 *       and passed back directly.
 */
class StreamProxy implements DownloadThread.IDownloadThreadUpdates, Closeable {
    private static final String LOGTAG = "StreamProxy";

    public static final int HTTP_CONNECTION_TIMEOUT = 10000;
    public static final int SOCKET_TIMEOUT = 20000;
    public static final int UNDEFINED_INT = -1;
    public static final float UNDEFINED_FLOAT = -1;

    private static final int DEFAULT_AMP_DOWNSAMPLING_BITRATE_KBPS = 96;

    /**
     * Callback interface. Clients who wish to receive async notifications
     * when a requested track is prepared will implement this.
     */
    public interface IStreamUpdates {
        /**
         * This callback is triggered when a playback path has been prepared
         * @param contentUri URI to play back (null if no playable URI is available)
         * @param downloadThread reference to the download thread that's active (null if none)
         * @param localFile pointer to the local file (null if none)
         */
        void streamPrepared(
                Uri contentUri,
                DownloadThread downloadThread,
                File localFile
        );
    }

    /**
     * Null object, so notification sites call the callback without null checks.
     * clearStreamUpdatesCallback() restores it.
     */
    private static final IStreamUpdates NULL_STREAM_UPDATES_CALLBACK = new IStreamUpdates() {
        @Override
        public void streamPrepared(Uri contentUri, DownloadThread downloadThread, File localFile) {
            // null operation
        }
    };

    private StreamCache mCache;

    // Service object to communicate with
    private PlaybackService mPlaybackService;

    // Context is needed in download thread and file calls
    private Context mContext;

    // Actual local stream server
    private HttpStreamServer mHttpServer;

    // There is always only one active playback download thread
    private DownloadThread mDownloadThread;

    // Prefetch uris and thread (only use one thread at a time for simplicity)
    private DownloadThread mPrefetchThread;
    private LinkedList<Uri> mPrefetchUris;

    // Keep track of background download threads!
    private HashMap<Uri, DownloadThread> mDownloads = new HashMap<>();

    // Keep track of most recent download rate in order to report back
    // when no playback download thread is active
    private long mMostRecentDownloadRateBps = UNDEFINED_INT;

    private BroadcastReceiver mExternalStorageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a shared storage device was removed, so ensure that
            // we no longer use the cache
            mCache = null;
        }
    };

    // All updates get sent here
    private IStreamUpdates mStreamUpdatesCallback = NULL_STREAM_UPDATES_CALLBACK;

    private class PlaybackUriLookupThread extends Thread {
        // Thread to get a signed Cirrus playback URI
        // Used when the track cannot be streamed through the local cache

        private IStreamUpdates mStreamPreparedCallback;
        private Uri mContentUri;
        private int mDownsampleRate;
        /**
         * Created when the lookup thread object is constructed, so every post runs on the
         * constructing thread's Looper, never on the lookup thread itself. The no-arg Handler
         * constructor requires that thread to have a Looper.
         */
        private Handler mHandler = new Handler();

        public PlaybackUriLookupThread(
                IStreamUpdates streamPreparedCallback,
                Uri contentUri,
                int downsampleRate
        ) {
            // Holds the callback passed in, not mStreamUpdatesCallback, so clearing or replacing
            // the proxy's callback later does not stop this delivery.
            mStreamPreparedCallback = streamPreparedCallback;
            mContentUri = contentUri;
            mDownsampleRate = downsampleRate;
        }

        @Override
        public void run() {
            // fetch playback uri
            Uri playbackUri = null;
            try {
                String luid = PlaybackServiceUtil.getLuidFromCirrusContentUri(mContentUri);
                playbackUri = PlaybackServiceUtil.getCirrusUriFromLuid(mContext, luid,
                        mDownsampleRate, HTTP_CONNECTION_TIMEOUT, SOCKET_TIMEOUT, false);
            }
            catch (final Exception e) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // notify user
                        PlaybackErrorHandler.handleNotification(mContext, e);
                    }
                });
            }
            // On failure playbackUri stays null. The error notification is posted first and the
            // callback still fires afterwards with a null Uri, in posting order.
            final Uri finalPlaybackUri = playbackUri;

            // notify the client on the handler's thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStreamPreparedCallback.streamPrepared(finalPlaybackUri, null, null);
                }
            });
        }
    }

    /**
     * Facilitates response from server that indicates where the track
     * is coming from as well as if it has been or is being cached locally
     */
    public static class GetPlaybackUriResponse {
        /**
         * cacheHitStatus is UNDEFINED_INT when no cache is involved, CACHE_NO_HIT for a Cirrus
         * lookup without cache use, CACHE_PARTIAL_HIT for a partial or in-progress download, and
         * CACHE_FULL_HIT for a complete cached file.
         */
        public GetPlaybackUriResponse(boolean isRemote, int cacheHitStatus) {
            mIsRemote = isRemote;
            mCacheHitStatus = cacheHitStatus;
        }

        boolean mIsRemote;
        int mCacheHitStatus;
    }

    /**
     * Constructor
     *
     * @param service Unique instance of player service (used to communicate with)
     */
    public StreamProxy(PlaybackService service) {
        if (service == null) {
            throw new IllegalArgumentException("Service reference must be provided");
        }
        // Make sure to keep the application context to prevent a leak in case StreamProxy objects
        // hang around.
        mContext = service.getApplicationContext();
        mPlaybackService = service;

        mCache = StreamCache.getInstance(mContext);
        // A null cache is tolerated here, since getPlaybackUriAsync fetches the instance again on
        // every request.
        if (mCache == null) {
            Log.warning(LOGTAG, "Unable to load cache");
        }

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
        // Registered here and unregistered only in close(). A second close() makes
        // unregisterReceiver throw IllegalArgumentException.
        mContext.registerReceiver(mExternalStorageRemovedReceiver, intentFilter);
    }

    /**
     * Retrieve the download data rate of the active playback download thread. If no playback
     * download thread is active, the most recently recorded rate (or -1) is returned.
     *
     * @return Current download data rate if active, otherwise the most recent one
     */
    public long getDataDownloadRateBps() {
        if (mDownloadThread == null) {
            return mMostRecentDownloadRateBps;
        }
        return mDownloadThread.getDownloadDataRateBps();
    }

    /**
     * Request playback content URI. If content is readily available on the local device (from cache
     * or local SDCard), it's returned immediately. Otherwise the playback URI is delivered
     * asynchronously through the callback, either as the local http stream server URI or as
     * the Cirrus URI.
     *
     * @param contentUri content URI of the requested track
     * @param streamUpdatesCallback receives the prepared playback URI
     * @return Boolean indicating whether the uri returned is remote or not as well as the cache status
     */
    public GetPlaybackUriResponse getPlaybackUriAsync(Uri contentUri, IStreamUpdates streamUpdatesCallback) {
        // RESET we reached a new track!
        mDownloadThread = null;
        // Clearing mDownloadThread above makes late callbacks from the previous track's thread
        // fail the stale check in downloadThreadPrepared. That thread keeps running and stays in
        // mDownloads, so returning to its track can reattach to it. The rate reads -1 until this
        // track's playback download closes.
        mMostRecentDownloadRateBps = UNDEFINED_INT;

        // Save this so completion notification can be issued
        mStreamUpdatesCallback = streamUpdatesCallback;

        // Check to see if this is a local file - if so, return immediately!
        Uri localContentUri = PlaybackServiceUtil.getLocalUri(mContext, contentUri);

        if (localContentUri == null && LocalMediaSource.match(contentUri)) {
            // The Uri belongs to the local source but no file backs it, so this fails here instead
            // of trying Cirrus. The caller gets a null Uri plus a user notification.
            Log.warning(LOGTAG, "Asked to playback local content uri but no local uri was found: %s", contentUri);

            // Give back null items since there is nothing that can be played
            mStreamUpdatesCallback.streamPrepared(null, null, null);

            PlaybackErrorHandler.handleNotification(mContext, new PlaybackService.LocalPlaybackFileNotFoundException());
            return new GetPlaybackUriResponse(false, UNDEFINED_INT);
        }

        if (localContentUri != null) {
            mStreamUpdatesCallback.streamPrepared(localContentUri, null, null);
            return new GetPlaybackUriResponse(false, UNDEFINED_INT);
        }

        // Exit early if we're not signed in
        if (!SettingsUtility.isSignedIn(mContext)) {
            // Local files were handled above, so they still play when signed out. Every path below
            // needs Cirrus.
            Log.verbose(LOGTAG, "User not signed in - can't play Cirrus tracks");
            mStreamUpdatesCallback.streamPrepared(null, null, null);
            PlaybackErrorHandler.handleNotification(mContext, new CirrusExceptions.AuthenticationException());
            return new GetPlaybackUriResponse(false, UNDEFINED_INT);
        }

        // Retrieve cache instance - freshen in case we lost it earlier
        mCache = StreamCache.getInstance(mContext);
        // The cache is fetched again because the media-removed receiver may have nulled it.
        // downsampleRate is 0 when downsampling is off.
        int downsampleRate = getRequestedDownsampleRate();
        Log.verbose(LOGTAG, "Requested downsample rate: %d", downsampleRate);

        // If cache could not be created (mounted, etc) then just look up the
        // Cirrus URI and never attempt to start a download
        if (mCache == null) {
            Log.verbose(LOGTAG, "Cache is not available - passing back Cirrus URI");
            new PlaybackUriLookupThread(mStreamUpdatesCallback, contentUri, downsampleRate).start();
            return new GetPlaybackUriResponse(true, StreamCache.CACHE_NO_HIT);
        }

        // Check against hash that stores in-progress downloads
        DownloadThread dt = mDownloads.get(contentUri);
        // Only a thread that is still running is reused. A thread that finished was removed from
        // mDownloads on success or close, so the cache lookup below decides instead. Reuse reports
        // a partial hit.
        if (!EvoProxyCheckService.isBadEvo() && dt != null && dt.isAlive() && !dt.isInterrupted()) {
            Log.verbose(LOGTAG, "Found existing download thread for requested content Uri");
            resumeDownload(dt);
            return new GetPlaybackUriResponse(true, StreamCache.CACHE_PARTIAL_HIT);
        }

        // No active download exists - look in cache to determine if there's a file
        // that's previously been downloaded that requires resume, or that's
        // fully downloaded and can be played back
        StreamCache.CacheResult cacheResult = mCache.getCacheResult(contentUri);

        // If cache hit is fully downloaded, return that caching directly and skip resume action
        if (cacheResult.mHitStatus == StreamCache.CACHE_FULL_HIT) {
            // File is fully downloaded - return regular local file path
            mStreamUpdatesCallback.streamPrepared(
                    Uri.parse(cacheResult.mCachePath),
                    null,
                    new File(cacheResult.mCachePath)
            );
            return new GetPlaybackUriResponse(false, cacheResult.mHitStatus);
        }

        // If we have a bad Evo device, don't start a proxy server, just return Cirrus URL
        if (EvoProxyCheckService.isBadEvo()) {
            // Complete cache hits are served before this check, so a bad Evo still plays fully
            // cached tracks locally. Only partial or uncached tracks go to the Cirrus URI.
            Log.verbose(LOGTAG, "We're on a bad evo, don't stream through StreamProxy");
            EvoProxyCheckService.showNotificationIfBadEvoAndNotSuppressed();
            new PlaybackUriLookupThread(mStreamUpdatesCallback, contentUri, downsampleRate).start();
            return new GetPlaybackUriResponse(true, StreamCache.CACHE_NO_HIT);
        }

        // Bail early if streaming is disabled!
        if (PlaybackServiceUtil.isStreamingRestricted(mContext)) {
            // Checked after the cache lookup, so fully cached tracks still play on a restricted
            // network, while partial resumes and new downloads do not start.
            mStreamUpdatesCallback.streamPrepared(null, null, null);
            PlaybackErrorHandler.handleNotification(mContext, new PlaybackService.StreamingNetworkRestrictionException());
            return new GetPlaybackUriResponse(false, UNDEFINED_INT);
        }

        String cachePath;

        // If cache found a partially downloaded file to resume, start download
        if (cacheResult.mHitStatus == StreamCache.CACHE_PARTIAL_HIT) {
            Log.verbose(LOGTAG, "Partial cache hit found");
            resumeDownload(contentUri, cacheResult.mCachePath, cacheResult.mDownsampleRate);
        }

        // No resume candidates, just download the file
        else {
            Log.verbose(LOGTAG, "No cache hit found - creating new cache entry");
            cachePath = mCache.createNewEntry(mContext, contentUri, downsampleRate);

            // If cachePath is null that means that, for some reason, we were unable
            // to create a new file for caching (no SD card, etc) - so just pass
            // back the cloud URL to play it through the media player as a stream
            if (cachePath == null) {
                Log.debug(LOGTAG, "Cache path is null - passing back Cirrus URI");
                new PlaybackUriLookupThread(mStreamUpdatesCallback, contentUri, downsampleRate).start();
            }

            // Otherwise use the parameters to create a new download thread (starts streaming download immediately)
            else {
                Log.verbose(LOGTAG, "Cache path: %s", cachePath);
                startDownload(contentUri, cachePath, downsampleRate);
            }
        }

        return new GetPlaybackUriResponse(true, cacheResult.mHitStatus);
    }

    /**
     * Clears the current stream update callback so that no notifications are sent.
     */
    public void clearStreamUpdatesCallback() {
        mStreamUpdatesCallback = NULL_STREAM_UPDATES_CALLBACK;
    }

    /**
     * Releases all current resources: clears the callback, shuts down the http server,
     * drops the pending prefetch list and unregisters the storage receiver.
     */
    @Override
    public void close() {
        clearStreamUpdatesCallback();
        if (mHttpServer != null) {
            mHttpServer.shutdown();
        }
        mPlaybackService = null;
        // With the list nulled, doPrefetch returns at once when running downloads close later.
        mPrefetchUris = null;
        mContext.unregisterReceiver(mExternalStorageRemovedReceiver);
    }

    // When a download closes we need to:
    // -remove it from the hash of in-progress downloads
    // -remember its data rate if it was the playback download
    // -continue prefetching
    @Override
    public void downloadThreadClosing(DownloadThread downloadThread) {
        // A successful download was already removed in downloadThreadSuccessful, so this remove
        // may return null.
        if (mDownloads.remove(downloadThread.getContentUri()) != null) {
            Log.debug(LOGTAG, "Download thread closing - removed from map");
        }

        // Only the playback thread's rate is kept, so getDataDownloadRateBps can report it after
        // the thread ends. Prefetch rates are dropped.
        if (mDownloadThread == downloadThread) {
            mMostRecentDownloadRateBps = downloadThread.getDownloadDataRateBps();
            mDownloadThread = null;
        }

        // Attempt to keep prefetching (this may start a new prefetch thread)
        doPrefetch();
    }

    @Override
    public void downloadThreadInterrupted(DownloadThread downloadThread) {
        if (mDownloads.remove(downloadThread.getContentUri()) != null) {
            Log.debug(LOGTAG, "Download thread interrupted - removed from map");
        }
    }

    @Override
    public void downloadThreadPrepared(DownloadThread downloadThread, Uri contentUri, File canonicalFile, long requiredFileSize) {
        // A thread is stale once getPlaybackUriAsync or a newer prefetch has replaced it. Its data
        // stays in the cache, but no callback fires for it.
        if (downloadThread != mDownloadThread && downloadThread != mPrefetchThread) {
            Log.debug(LOGTAG, "Callback received for stale thread - ignoring");
            return;
        }

        // If the playback download has no valid file, fall back to the URI directly
        if (downloadThread == mDownloadThread && (canonicalFile == null || requiredFileSize <= 0)) {
            Log.debug(LOGTAG, "Bad download information - pointing media player directly to Cirrus URL");
            mStreamUpdatesCallback.streamPrepared(contentUri, null, null);
            return;
        }

        // Space is cleared for prefetch threads too, before the early return below, so a prefetch
        // also makes room for its own file.
        try {
            // Find appropriate space in cache for track according to callback!
            mCache.clearEnoughSpace(requiredFileSize);

            // Prefetch threads don't need the http server
            if (downloadThread != mDownloadThread) {
                return;
            }

            // Take the path from the prepared file
            String cachePath = canonicalFile.getAbsolutePath();

            // Create server if necessary or reset URI and playback file to that returned from callback
            Log.verbose(LOGTAG, "Setting up http server with path: %s", cachePath);
            setupHttpServer(cachePath, requiredFileSize, contentUri);

            mStreamUpdatesCallback.streamPrepared(mHttpServer.getUri(), downloadThread, canonicalFile);
        }

        // Not enough cache space for file
        catch (StreamCache.InvalidFileSizeException e) {
            Log.warning(LOGTAG, "Not enough space in cache for new file of size %d", requiredFileSize);
            // A prefetch that does not fit is dropped without a callback; only playback falls back
            // to the Cirrus Uri.
            if (downloadThread == mDownloadThread) {
                mStreamUpdatesCallback.streamPrepared(contentUri, null, null);
            }
        }
        // Couldn't instantiate Http server
        catch (IOException e) {
            Log.error(LOGTAG, "Couldn't setup Http stream server", e);
            if (downloadThread == mDownloadThread) {
                mStreamUpdatesCallback.streamPrepared(contentUri, null, null);
            }
        }
    }

    @Override
    public void downloadThreadSuccessful(Uri contentUri, long requiredFileSize) {
        // Removing the thread from mDownloads means the next request or prefetch sees a full cache
        // hit instead of a live thread.
        Log.debug(LOGTAG, "Download complete - updating cache data");

        // When the download has completed successfully, we update the cache for bookkeeping
        mCache.updateEntry(contentUri, requiredFileSize, StreamCache.CACHE_FULL_HIT);

        // Immediately remove this thread from the hash so that getPlaybackUriAsync uses the cached file
        mDownloads.remove(contentUri);
    }

    @Override
    public void handleDownloadThreadError(DownloadThread downloadThread, Exception exception) {
        // Errors from threads that are neither the playback nor the prefetch thread are ignored.
        if (downloadThread == mDownloadThread) {
            Log.warning(LOGTAG, "Could not download streaming track: %s", exception.getClass());
            PlaybackErrorHandler.handleNotification(mContext, exception);
        } else if (downloadThread == mPrefetchThread) {
            Log.debug(LOGTAG, "Could not download prefetch track: %s", exception.getClass());
            // prefetch failures are not reported to the user
        }
    }

    private void resumeDownload(Uri contentUri, String mediaFilePath, int downsampleRate) {
        // Restart a previously active download thread
        Log.verbose(LOGTAG, "Download thread not currently active - resuming download: %s", mediaFilePath);

        // Create new thread
        startDownload(contentUri, mediaFilePath, downsampleRate);
    }

    private void resumeDownload(DownloadThread dt) {
        Log.verbose(LOGTAG, "Download thread is already active - passing info directly to server");

        // Set back to most recently active download thread
        mDownloadThread = dt;

        // If dt is not prepared yet, nothing is sent here. downloadThreadPrepared delivers the Uri
        // later, because mDownloadThread now equals dt.
        try {
            // Recreate http server if necessary and let it know where to pull data from
            setupHttpServer(mDownloadThread.getDownloadPath(), mDownloadThread.getDownloadSize(), dt.getCachedCirrusUri());

            // The media player may have been waiting for a good URL to display
            // If the download thread has finished preparing, we must re-set this
            // else the player will just sit
            if (dt.isPrepared()) {
                // Send prepared Uri immediately
                mStreamUpdatesCallback.streamPrepared(mHttpServer.getUri(), mDownloadThread, new File(mDownloadThread.getDownloadPath()));
            }

        }
        // Bad URL passed to Http server init()
        catch (IllegalArgumentException e) {
            Log.error(LOGTAG, "Bad argument setting up Http stream server", e);
        }
        // Couldn't instantiate Http server
        catch (IOException e) {
            Log.error(LOGTAG, "Couldn't setup Http stream server", e);
            // A prepared download gets no later callback, so the player falls back to the Cirrus Uri.
            if (dt.isPrepared()) {
                mStreamUpdatesCallback.streamPrepared(dt.getCachedCirrusUri(), null, null);
            }
        }
    }

    /**
     * One server serves all tracks, and reset retargets it. killServerIfNotBusy() nulls the field,
     * so the next call here starts a new server.
     */
    private void setupHttpServer(String targetPath, long targetSize, Uri contentUri) throws IOException {
        // Create new Http server if this is the first request - otherwise just refresh
        if (mHttpServer == null) {
            Log.verbose(LOGTAG, "HttpServer is null - creating new server");
            mHttpServer = new HttpStreamServer(targetPath, targetSize, contentUri);
            mHttpServer.start();
        } else {
            Log.verbose(LOGTAG, "HttpServer exists - resetting");
            mHttpServer.reset(targetPath, targetSize, contentUri);
        }
    }

    /**
     * The playback download is limited to the whole maximum cache size, while prefetches get that
     * limit minus the playback file. Putting into mDownloads replaces any earlier thread for the
     * same Uri.
     */
    private void startDownload(Uri contentUri, String cachePath, int downsampleRate) {
        Log.verbose(LOGTAG, "Creating new download thread");

        // Max bytes to download
        long requiredFileSize = mCache.getMaxCacheSize();

        // Create new download thread
        mDownloadThread = new DownloadThread(
                mContext,
                contentUri,
                cachePath,
                downsampleRate,
                requiredFileSize,
                this);

        // Track each download thread by its content Uri
        mDownloads.put(contentUri, mDownloadThread);

        // Download begins on its own thread
        mDownloadThread.start();
    }

    /**
     * Returns 0 when downsampling is disabled. Otherwise it returns the configured bitrate in
     * kbps, or 96 if the key is unset.
     */
    private static int getRequestedDownsampleRate() {
        int downsampleRate = 0;
        if (Configuration.getInstance().getBoolean("amp_downsampling_enabled", false)) {
            // Only retrieve downsample rate if the feature is enabled
            downsampleRate = Configuration.getInstance().getInteger("amp_downsampling_preferred_bitrate_kbps", DEFAULT_AMP_DOWNSAMPLING_BITRATE_KBPS);
        }
        return downsampleRate;
    }

    /**
     * Aborts and kills the http server if it isn't currently serving music playback requests. This method
     * can simply be used to clean up the HttpServer thread resource when waiting for prefetched tracks.
     */
    public void killServerIfNotBusy() {
        if (mHttpServer != null && mHttpServer.killServerIfNotBusy()) {
            mHttpServer = null;
        }
    }

    /**
     * Given a list of pending uris to prefetch, this method starts the prefetch process.
     *
     * @param uris list of items to prefetch (in priority order)
     */
    public void prefetchTracks(LinkedList<Uri> uris) {
        mPrefetchUris = uris;
        doPrefetch();
    }

    /**
     * Do the prefetch per our prefetch attributes
     */
    private void doPrefetch() {
        // Return if a download is active
        if (mPrefetchUris == null ||
                mCache == null ||
                mDownloadThread != null && mDownloadThread.isAlive() && !mDownloadThread.isInterrupted()) {
            // Prefetching waits while the playback download is running; its closing callback calls
            // doPrefetch again. && binds tighter than ||, so the last three tests form one
            // condition.
            return;
        }

        // Make sure there's data in our track list
        if (mPrefetchUris == null || mPrefetchUris.isEmpty()) {
            Log.verbose(LOGTAG, "Prefetch track list is empty");
            return;
        }

        // Loop over prefetch tracks in array and process until we've hit
        // a new track we can prefetch
        while (mPrefetchUris != null && mPrefetchUris.size() > 0) {
            // Tracks are consumed even when skipped, so a candidate that could not start is never
            // retried from this list.
            Uri track = mPrefetchUris.removeFirst();

            // Returns true if a prefetch download was started so we exit and wait
            // for it to finish. If false, we've hit something that we couldn't prefetch
            // so we loop to the next track to keep prefetching if possible
            if (startPrefetchDownload(track)) {
                // Only one prefetch starts per call. The next one starts from
                // downloadThreadClosing when this one ends.
                break;
            }
        }
    }

    /**
     * Determines whether the track can and should be prefetched and, if so, starts a prefetch
     * download thread for it.
     *
     * @return Boolean indicating whether the track is being downloaded
     */
    private boolean startPrefetchDownload(Uri contentUri) {
        // check input uri
        if (contentUri == null) {
            Log.verbose(LOGTAG, "contentUri is null - can't prefetch");
            return false;
        }

        // check LOCAL - don't start prefetch requests for already local files
        if (PlaybackServiceUtil.getLocalUri(mPlaybackService, contentUri) != null) {
            Log.verbose(LOGTAG, "Track is local - no prefetch required");
            return false;
        }

        // check DOWNLOADING - don't start prefetch requests for files that are being downloaded
        if (mDownloads.containsKey(contentUri)) {
            Log.verbose(LOGTAG, "Track is already being downloaded - no need to start new download");
            // Returning true stops the loop in doPrefetch, which then waits for that download to
            // close before taking the next track.
            return true;
        }

        // check CACHE - don't start prefetch request when we are not able to cache data
        mCache = StreamCache.getInstance(mContext);
        // mCache is refreshed here as well, so a prefetch can pick the cache up again after the
        // media-removed receiver nulled it.
        if (mCache == null) {
            Log.verbose(LOGTAG, "Can't prefetch track since cache not available");
            return false;
        }

        // check COMPLETE - don't start prefetch request for tracks that are already in the cache
        StreamCache.CacheResult cacheResult = mCache.getCacheResult(contentUri);
        if (cacheResult.mHitStatus == StreamCache.CACHE_FULL_HIT) {
            Log.verbose(LOGTAG, "Prefetch track has already been fully downloaded");
            return false;
        }

        // check NETWORK - don't start prefetch request if we are on a disallowed network
        if (PlaybackServiceUtil.isStreamingRestricted(mContext)) {
            Log.verbose(LOGTAG, "Streaming is restricted - skipping prefetch");
            return false;
        }

        int downsampleRate = getRequestedDownsampleRate();

        // resume a partial cache entry or create a new one
        String cachePath;
        if (cacheResult.mHitStatus == StreamCache.CACHE_PARTIAL_HIT) {
            Log.verbose(LOGTAG, "Partial cache hit found for prefetch track");
            cachePath = cacheResult.mCachePath;
        } else {
            Log.verbose(LOGTAG, "No cache hit found for prefetch track");
            cachePath = mCache.createNewEntry(mContext, contentUri, downsampleRate);
            Log.verbose(LOGTAG, "Prefetch cache path: %s", cachePath);
        }

        // Don't start prefetching when cache path is not available
        if (cachePath == null) {
            Log.verbose(LOGTAG, "Cache path is null - can't prefetch track");
            return false;
        }

        // Looks like we can start prefetching!
        Log.verbose(LOGTAG, "Creating new download thread for prefetch track");

        // Max bytes to download
        long requiredFileSize = mCache.getMaxCacheSize();

        // Subtract this for the size of the current active playback file
        File playbackCacheFile = mPlaybackService.getPlaybackCacheFile();
        if (playbackCacheFile != null && playbackCacheFile.exists()) {
            // For example, a 100 MB maximum with a 30 MB playback file leaves a 70 MB prefetch
            // limit.
            requiredFileSize -= playbackCacheFile.length();
        }

        Log.verbose(LOGTAG, "Max prefetch file size: %d", requiredFileSize);

        // Create new download thread
        mPrefetchThread = new DownloadThread(
                mContext,
                contentUri,
                cachePath,
                downsampleRate,
                requiredFileSize,
                this);

        // Track this thread by content Uri so we can key into it later if necessary!
        mDownloads.put(contentUri, mPrefetchThread);

        // Start download
        mPrefetchThread.start();

        return true;
    }
}
