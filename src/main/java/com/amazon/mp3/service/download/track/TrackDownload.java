package com.amazon.mp3.service.download.track;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.cirrus.CirrusErrorHandler;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

public class TrackDownload {
    private static final String TAG = "TrackDownload";

    public static final int HTTP_CONNECTION_TIMEOUT = 10000;
    public static final int SOCKET_TIMEOUT = 10000;

    // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
    private static final long CIRRUS_URI_LOOKUP_TIMEOUT = 1000L;

    private static final int NO_DOWNSAMPLING = 0;
    private static final int MAX_URL_RETRIES = 3;

    private DownloadLibraryType.Tracks mTrack;
    private String mUrl;
    private AtomicLong mTotalBytes;
    private AtomicLong mBytesComplete;
    private AtomicLong mBytesThisSession;
    private AtomicLong mLastPercent;
    private int mConnectionTimeoutMs = HTTP_CONNECTION_TIMEOUT;
    private int mReadTimeoutMs = SOCKET_TIMEOUT;
    private DownloadItem mDownloadItem;
    private Context mContext;
    private HttpRequestRetryHandler mRetryHandler;

    /**
     * Constructor for TrackDownload.
     * @param downloadItem The DownloadItem this track belongs to.
     * @param track The track to download.
     */
    public TrackDownload(DownloadItem downloadItem, DownloadLibraryType.Tracks track) {
        mDownloadItem = downloadItem;
        mTrack = track;
        mContext = downloadItem.getContext();

        // -1 marks each counter as not yet known until a transfer sets it.
        mTotalBytes = new AtomicLong(-1);
        mBytesComplete = new AtomicLong(-1);
        mBytesThisSession = new AtomicLong(-1);
        mLastPercent = new AtomicLong(-1);
        // Returning false stops the HTTP client from resending a failed request on its own.
        // Retries come only from the download item's retry count.
        mRetryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount,
                    HttpContext context) {
                return false;
            }
        };
    }

    /**
     * Returns the CIRRUS URI representing this track.
     * @param cloudId The CIRRUS cloud-ID associated with this track.
     * @return The CIRRUS URI representing this track, or null if a URI could not be resolved.
     * @throws HttpExceptions.CirrusException
     */
    private static String getCirrusUri(Context context, String cloudId)
            throws HttpExceptions.CirrusException {
        String uri = null;
        if (cloudId != null) {
            // Attempt to get the URL for this track on the download server
            DownloadItemState errorState = DownloadItemState.CIRRUS_UNKNOWN_ERROR;
            int numAttempts = 0;
            // The lookup stops on the first non-null URI, after MAX_URL_RETRIES failed attempts,
            // or as soon as the thread is interrupted. timeout() sleeps only before the second and
            // third attempts, so three failures cost two waits of CIRRUS_URI_LOOKUP_TIMEOUT (about
            // 2 s) on top of the requests themselves.
            while (!Thread.currentThread().isInterrupted() && numAttempts < MAX_URL_RETRIES &&
                    uri == null && !timeout(numAttempts, CIRRUS_URI_LOOKUP_TIMEOUT)) {
                Uri cirrusUri;
                try {
                    // Always uses the class-wide timeouts, not the per-instance values set through
                    // setConnectTimeout or setReadTimeout.
                    cirrusUri = PlaybackServiceUtil.getCirrusUriFromLuid(
                            context,
                            cloudId,
                            NO_DOWNSAMPLING,
                            TrackDownload.HTTP_CONNECTION_TIMEOUT,
                            TrackDownload.SOCKET_TIMEOUT,
                            false);
                } catch (Exception e) {
                    // Keeps the state mapped from the most recent exception, so the exception
                    // thrown after the last attempt reports the last failure seen.
                    errorState = CirrusErrorHandler.handleException(context, e);
                    if (e instanceof CirrusExceptions.CirrusException) {
                        Log.debug(TAG, "CirrusException: %s", e.getMessage());
                    }
                    if (e instanceof JSONException) {
                        Log.debug(TAG, "JSONException: %s", e.getMessage());
                    }
                    if (e instanceof AbstractHttpClient.HttpClientException) {
                        Log.debug(TAG, "HttpClientException: %s", e.getMessage());
                    }
                    cirrusUri = null;
                }

                if (cirrusUri == null) {
                    numAttempts++;
                } else {
                    uri = cirrusUri.toString();
                }
            }

            // Only exhausted retries throw here. An interruption ends the loop with a null result,
            // which resolveUrl turns into CIRRUS_UNKNOWN_ERROR.
            if (numAttempts >= MAX_URL_RETRIES) {
                Log.debug(TAG, "Hit maximum number of retries for uri lookup - bailing");
                throw new HttpExceptions.CirrusException(errorState);
            }
        }

        return uri;
    }

    /**
     * DOWNLOADED maps to trackFinished and cancel states map to userStop. Everything else reports
     * as error.
     */
    private static String getTerminationReason(DownloadItemState state) {
        if (state == DownloadItemState.DOWNLOADED) {
            return "trackFinished";
        } else if (DownloadItemState.isCancelState(state)) {
            return "userStop";
        }

        return "error";
    }

    private static boolean isAtRetryLimit(int retryCount) {
        // Compared with a literal 3, separate from MAX_URL_RETRIES.
        return retryCount == 3;
    }

    private void logDownloadTerminatedEvent(
        int currentRetryCount,
        DownloadItemState finalState,
        long durationNs) {

        // A NETWORK_ERROR counts only when the retry count is exactly 3, so intermediate network
        // retries are not reported. Any other error state, and any terminal state, is always
        // reported.
        if (finalState != null &&
                ((finalState == DownloadItemState.NETWORK_ERROR &&
                        isAtRetryLimit(currentRetryCount)) ||
                    (DownloadItemState.isErrorState(finalState) &&
                        finalState != DownloadItemState.NETWORK_ERROR) ||
                    DownloadItemState.isTerminalState(finalState))) {

            MetricsLogger.downloadTerminated(
                    getTerminationReason(finalState),
                    getBytesThisSession(),
                    durationNs,
                    mTrack.getDownloadItem().getProviderType());
        }
    }

    /**
     * Resolves the URL to request for the DownloadItem.
     * @throws HttpExceptions.CirrusException If there is a fatal error resolving the URL.
     */
    private void resolveUrl() throws HttpExceptions.CirrusException {
        Log.verbose(TAG, "TrackDownload resolveUrl 0 - providerType: %s", mDownloadItem.getProviderType());

        switch(mDownloadItem.getProviderType()) {
            case DIRECT:
                mUrl = mTrack.getRemoteUriString();
                Log.verbose(TAG, "TrackDownload resolveUrl 1 - mUrl: %s", mUrl);
                break;

            case CIRRUS:
                mUrl = mTrack.getRemoteUriString();
                String cloudId = mTrack.getValue("luid");
                long lastUriResolveTime = mTrack.getLastUriResolveTime();
                long currentTimeMs = System.currentTimeMillis();
                long resolveTimeMs = lastUriResolveTime;

                Log.verbose(TAG, "TrackDownload resolveUrl 2aa - lastUriResolveTime: " + lastUriResolveTime +
                        "; currentTimeMs: " + currentTimeMs + "; time range: " + (currentTimeMs - lastUriResolveTime));
                // CHECKSTYLE IGNORE MagicNumber FOR NEXT 2 LINES
                if (mUrl == null ||
                    currentTimeMs - lastUriResolveTime > 900000L ) {
                    Log.verbose(TAG, "TrackDownload resolveUrl 2a - mUrl (remote): %s; luid %s", mUrl, cloudId);
                    // Without a luid, mUrl stays the stored remote URI, so a stale one is kept with
                    // its old resolve time, and a missing one ends in the exception below.
                    if (cloudId != null) {
                        mUrl = getCirrusUri(mContext, cloudId);
                        resolveTimeMs = currentTimeMs;
                    }
                } else {
                    Log.verbose(TAG, "TrackDownload resolveUrl 2b - using cached URL - %s", mUrl);
                }

                // The resolve time is stamped with the time taken before the lookup, so the
                // 15-minute window starts from the start of the lookup.
                if (mUrl != null) {
                    mTrack.setRemoteUri(mUrl);
                    mTrack.setLastUriResolveTime(resolveTimeMs);
                    Log.verbose(TAG, "TrackDownload resolveUrl 2c - mUrl (remote): %s; luid: %s", mUrl, cloudId);
                } else {
                    throw new HttpExceptions.CirrusException(DownloadItemState.CIRRUS_UNKNOWN_ERROR);
                }
                break;

            // Other provider types leave mUrl as it was from any earlier call.
            default:
                break;
        }
    }

    /**
     * Sleeps for a given number of milliseconds if the number of retry attempts is greater than
     * 0. Inserts an appropriate delay between download retries.
     * @param numAttempts The number of attempts made so far.
     * @param timeout The timeout (delay) in ms.
     * @return True if the current thread was interrupted during the timeout, false
     * otherwise.
     */
    private static boolean timeout(int numAttempts, long timeout) {
        // The first attempt (numAttempts 0) never waits. Returning true on interruption is what
        // ends the caller's retry loop.
        if (numAttempts > 0) {
            try {
                Log.debug(TAG, "Sleeping for: %d", timeout);
                Thread.sleep(timeout);
                Log.debug(TAG, "Retrying...");
            } catch (final InterruptedException ie) {
                Log.debug(TAG, "Thread interrupted");
                return true;
            }
        }

        return false;
    }

    /**
     * Downloads an item synchronously.
     * @return The job state after the download attempt completes.
     */
    protected DownloadItemState downloadSync() {
        final HttpSession session = new HttpSession(this);
        DownloadItemState finalState = DownloadItemState.DOWNLOADED;
        Log.verbose(TAG, "TrackDownload - downloadSync - 0 - before transfer");

        try {
            session.transfer();
            Log.verbose(TAG, "TrackDownload - downloadSync - 1 - transfer completed - no exceptions");
        } catch (final HttpExceptions.UnrecoverableHttpResponseException e) {
            Log.verbose(TAG, "TrackDownload - downloadSync - 2 - transfer completed - unrecoverable HTTP response exception: " + e);
            finalState = e.getFailureState();
        } catch (final HttpExceptions.DownloadException e) {
            Log.verbose(TAG, "TrackDownload - downloadSync - 3 - transfer completed - DownloadException: " + e);
            finalState = e.getFailureState();
        } finally {
            // The session is closed on its own thread, so returning the final state does not wait
            // for the close to finish.
            new Thread("TrackDownload->IOUtil.close") {
                @Override
                public void run() {
                    IoUtil.close(session);
                }
            }.start();
        }

        Log.verbose(TAG, "TrackDownload - downloadSync - 4 - finalState: " + finalState);
        return finalState;
    }


    /**
     * Returns the number of bytes completed so far.
     * @return The number of bytes completed so far.
     */
    public long getBytesComplete() {
        return mBytesComplete.get();
    }

    /**
     * Returns the number of bytes read in this download session.
     * @return The number of bytes read in this download session.
     */
    public long getBytesThisSession() {
        return mBytesThisSession.get();
    }

    /**
     * Return the set connection timeout.
     * @return The connection timeout.
     */
    public int getConnectionTimeoutMs() {
        return mConnectionTimeoutMs;
    }

    /**
     * Returns the application or service context.
     * @return The application or service context.
     */
    Context getContext() {
        return mContext;
    }

    /**
     * Returns the DownloadItem this track is associated with.
     * @return The DownloadItem this track is associated with.
     */
    DownloadItem getDownloadItem() {
        return mDownloadItem;
    }

    /**
     * Returns an integer in the interval [0, 100] representing the completion percentage of this
     * download (based on bytes completed over bytes total).
     * @return An integer in the interval [0, 100] representing the completion percentage of this
     * download.
     */
    public int getPercentComplete() {
        // A total of -1 (unknown) or 0 gives 0 rather than dividing by zero. Example: 2,500,000 of
        // 5,000,000 bytes gives 50. A completed count of -1 truncates to 0.
        return mTotalBytes.get() <= 0 ? 0
                : (int) (100 * mBytesComplete.get() / mTotalBytes.get());
    }

    /**
     * Return the set read timeout.
     * @return The read timeout.
     */
    public int getReadTimeoutMs() {
        return mReadTimeoutMs;
    }

    HttpRequestRetryHandler getRetryHandler() {
        return mRetryHandler;
    }

    /**
     * Returns the total number of bytes that make up this track file. This includes bytes completed
     * before the current download session.
     * @return The total number of bytes that make up this track file.
     */
    public long getTotalBytes() {
        return mTotalBytes.get();
    }

    /**
     * Returns the local track this download is associated with.
     * @return The Tracks associated with this download.
     */
    DownloadLibraryType.Tracks getTrack() {
        return mTrack;
    }

    /**
     * Returns the URL associated with this download.
     * @return The URL associated with this download.
     */
    String getUrl() {
        return mUrl;
    }

    /**
     * Sets the number of bytes completed.
     * @param bytesComplete The number of bytes completed.
     */
    protected void setBytesComplete(long bytesComplete) {
        mBytesComplete.set(bytesComplete);

        int curPercent = getPercentComplete();
        // Listeners are told only when the whole-number percent changes. For a 5,000,000-byte file
        // that is at most once per 50,000 bytes, not once per read.
        if (curPercent != mLastPercent.get()) {
            mLastPercent.set(curPercent);
            mDownloadItem.onPercentCompleteChanged();
        }
    }

    /**
     * Sets the number of bytes completed this session.
     * @param bytesThisSession The number of bytes completed this session.
     */
    protected void setBytesThisSession(long bytesThisSession) {
        mBytesThisSession.set(bytesThisSession);
    }

    /**
     * Sets the connection timeout.
     * @param connectTimeoutMs The connection timeout to set.
     */
    public void setConnectTimeout(int connectTimeoutMs) {
        mConnectionTimeoutMs = connectTimeoutMs;
    }

    /**
     * Sets the read timeout.
     * @param readTimeoutMs The read timeout to set.
     */
    public void setReadTimeout(int readTimeoutMs) {
        mReadTimeoutMs = readTimeoutMs;
    }

    /**
     * Sets the total number of bytes that make up this track file.
     * @param totalBytes The total number of bytes that make up this track file.
     */
    protected void setTotalBytes(long totalBytes) {
        mTotalBytes.set(totalBytes);
    }

    /**
     * Starts downloading synchronously and returns the state the download ended in.
     * @return The done state after the download attempt completes.
     * @throws HttpExceptions.CirrusException If there is a fatal error with the CIRRUS service.
     */
    public DownloadItemState start() throws HttpExceptions.CirrusException {
        DownloadItemState finalState = DownloadItemState.UNKNOWN_ERROR;
        long startTime = System.nanoTime();
        int currentRetryCount = getTrack().getDownloadItem().getRetryCount();

        // The initiation metric is sent only for the first attempt, not for retries of the same
        // item.
        if (currentRetryCount == 0) {
            String trackCloudId = mTrack.getValue("luid");

            MetricsLogger.downloadInitiated(
                    trackCloudId,
                    mTrack.getDownloadItem().getProviderType());
        }

        Log.verbose(TAG, "TrackDownload - start - 0 - before resolveUrl");
        try {
            resolveUrl();
            Log.verbose(TAG, "TrackDownload - start - 1 - after resolveUrl: %s", mUrl);

            // An empty or missing URL raises an unchecked exception that is not caught here. It
            // leaves start() and is reported in the finally block as UNKNOWN_ERROR.
            if (mUrl == null || mUrl.length() == 0) {
                throw new NullPointerException();
            }
            // The counters are reset to -1 (unknown) before each attempt. The percent then reads
            // 0, and mLastPercent at -1 makes the first setBytesComplete notify listeners.
            mTotalBytes.set(-1);
            mBytesComplete.set(-1);
            mLastPercent.set(-1);
            try {
                finalState = downloadSync();
            } catch (final Exception e) {
                // Fatal error occurred, try later
                Log.info(TAG, "downloadSync() failed fatally: %s", e.getClass().toString());
                // Any exception other than the two mapped in downloadSync becomes RETRYING, so the
                // item is tried again later instead of failing.
                finalState = DownloadItemState.RETRYING;
            }
        } catch (final HttpExceptions.CirrusException e) {
            // The failure state is recorded before the exception is rethrown, so the finally block
            // reports it in the termination metric.
            finalState = e.getFailureState();
            throw e;
        } finally {
            long durationNs = System.nanoTime() - startTime;
            logDownloadTerminatedEvent(currentRetryCount, finalState, durationNs);
        }

        Log.verbose(TAG, "TrackDownload - start - 2 - after downloadSync - finalState: " + finalState);
        return finalState;
    }
}
