/*
 * Downloads one stream to a local file on a worker thread: it resolves the content URI to a Cirrus
 * URI, then fetches that URI over HTTP, resuming with a Range header from whatever is already on
 * disk and retrying failed attempts. Static state, guarded by one lock, is shared by all
 * instances: a running count, the set of known downloads and the current primary one. Building a
 * new instance makes it primary and interrupts other killable downloads. While any instance is
 * running, the download queue is paused by broadcast, and it is restarted when the count returns
 * to zero. Progress, size and data rate live in atomics that other threads can read. Listener
 * calls are posted to a handler: prepared at most once, then success or error, and closing at the
 * end of every run.
 */
package com.amazon.mp3.amp.service.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.download.queue.DownloadQueueIntentTypes;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Construct the thread, then call start(); the constructor registers the instance as primary right
 * away, but it is counted as downloading only once run() begins.
 */
public class DownloadThread extends Thread {
    private static final String LOGTAG = "DownloadThread";
    /**
     * Used as the size of both buffered streams and of the copy buffer.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Pause between download attempts; no pause comes before the first, so 12 attempts wait at
     * most 11 × 5 s = 55 s in total.
     */
    private static final long FILE_DOWNLOAD_TIMEOUT_MS = 5000L;
    /**
     * Pause between Cirrus URI lookups; with 3 attempts there are at most 2 pauses.
     */
    private static final long CIRRUS_URI_LOOKUP_TIMEOUT_MS = 1000L;
    /**
     * Both timeouts are in milliseconds and are used for the URI lookup as well as for the file
     * download client.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 20000;
    private static final int MAX_URL_RETRIES = 3;
    private static final int MAX_DOWNLOAD_RETRIES = 12;
    private static final long NANO_SECONDS_PER_SECOND = 1000000000;
    private Context mContext;
    private Handler mHandler;
    private Uri mContentUri;
    private Uri mCirrusUri;
    private File mDownloadFile; // The final file where we should save the stream
    private int mDownsampleRate;
    private AtomicLong mTotalBytesRead; // Tracker for download progress
    private AtomicLong mFullDownloadSize; // Tracker for total download size
    private AtomicLong mMaxDownloadSize; // Largest authorized download size
    /**
     * Stays -1 until the first chunk has been copied, so readers can tell "no rate yet" apart from
     * zero.
     */
    private AtomicLong mDataRateBytesPerSecond;
    private IDownloadThreadUpdates mUpdatesCallback;
    /**
     * Only the static kill methods read this; threads with false survive both a new primary and
     * playback service destruction.
     */
    private AtomicBoolean mOkayToKill;
    private AtomicBoolean mHasPostedPreparedCallback;

    // Instance tracker
    private static int sInstanceCount = 0;
    /**
     * Guards sInstanceCount, sAllDownloads and sPrimaryDownload; every access to them takes this
     * lock.
     */
    private static final Object sStaticFieldLock = new Object();

    // Set of all threads
    private static HashSet<DownloadThread> sAllDownloads = new HashSet<DownloadThread>();
    // Primary download that is most important (not backgrounded)
    private static DownloadThread sPrimaryDownload;

    public DownloadThread(Context context, Uri contentUri, String filePath, int downsampleRate,
            long maxDownloadSize, IDownloadThreadUpdates updateCallback) {
        super(LOGTAG);

        // The order matters: killNonPrimaryDownloads only acts when this instance is already the
        // primary, so swapping these two calls would interrupt nothing; both calls run on the
        // caller's thread before start().
        setPrimaryDownload(this);
        killNonPrimaryDownloads();

        mTotalBytesRead = new AtomicLong();
        mFullDownloadSize = new AtomicLong();
        mMaxDownloadSize = new AtomicLong(maxDownloadSize);
        mDataRateBytesPerSecond = new AtomicLong(-1);
        mOkayToKill = new AtomicBoolean(true);
        mHasPostedPreparedCallback = new AtomicBoolean(false);

        // Only the application context is kept, and it is what the pause and start broadcasts are
        // sent through.
        mContext = context.getApplicationContext();
        mHandler = AmazonApplication.getDefaultHandler();
        mContentUri = contentUri;
        mDownsampleRate = downsampleRate;
        mUpdatesCallback = updateCallback;
        FileUtil.createDirectory(filePath);
        mDownloadFile = new File(filePath);
    }

    /**
     * Called once from run()'s finally; when the last running instance ends (the count reaches 0),
     * the download queue is told to start again.
     */
    private void decrementReferenceCount() {
        synchronized (sStaticFieldLock) {
            sInstanceCount--;
            Log.debug(LOGTAG, "Reference count: %d", sInstanceCount);
            if(sInstanceCount == 0) {
                restartDownloadService();
            }
            sAllDownloads.remove(this);
        }
    }

    private void pauseDownloadService() {
        Intent pauseIntent = DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_PAUSE);
        mContext.sendBroadcast(pauseIntent);
    }

    private void restartDownloadService() {
        Intent startIntent = DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_START);
        mContext.sendBroadcast(startIntent);
    }

    /**
     * The count tracks threads inside run(), not constructed ones, because it is incremented at
     * the top of run().
     */
    private void incrementReferenceCount() {
        synchronized (sStaticFieldLock) {
            sInstanceCount++;
        }
    }

    static int getCount() {
        int instanceCount;
        synchronized (sStaticFieldLock) {
            instanceCount = sInstanceCount;
        }
        return instanceCount;
    }

    /**
     * True from the moment any run() increments the count until its finally block decrements it.
     */
    public static boolean isDownloading() {
        // Even if this is a "stale" value, it's OK for the purposes of isDownloading()
        boolean isDownloading = false;
        synchronized (sStaticFieldLock) {
            if(sInstanceCount > 0) {
                isDownloading = true;
            }
        }
        return isDownloading;
    }

    /**
     * The previous primary stays in sAllDownloads, which lets killNonPrimaryDownloads find and
     * interrupt it.
     */
    private static void setPrimaryDownload(DownloadThread download) {
        synchronized (sStaticFieldLock) {
            sPrimaryDownload = download;
            sAllDownloads.add(download);
        }
    }

    /**
     * Offer "kill rights" to non-primary downloads
     */
    private void killNonPrimaryDownloads() {
        // Only the primary acts. The set is copied to an array first, because removing from a
        // HashSet while iterating it would throw ConcurrentModificationException. Example: A is
        // primary, B is alive and killable, C has setOkayToKill(false); B is interrupted and
        // removed, while C stays in the set.
        synchronized (sStaticFieldLock) {
            if(sPrimaryDownload == this) {
                // Noop if we're the only thread running
                if(sAllDownloads.size() <= 1) {
                    return;
                }
                Log.debug(LOGTAG, "This is primary download, %d threads total",
                        sAllDownloads.size());
                DownloadThread[] downloads = new DownloadThread[sAllDownloads.size()];
                downloads = sAllDownloads.toArray(downloads);
                for(DownloadThread download : downloads) {
                    if(download != this && download.isAlive()
                            && download.mOkayToKill.get() == true && !download.isInterrupted()) {
                        Log.debug(LOGTAG, "Interrupting non-primary thread");
                        download.interrupt();
                        sAllDownloads.remove(download);
                    }
                }
            }
        }
    }

    /**
     * Unlike killNonPrimaryDownloads, this skips the isAlive and isInterrupted checks, so every
     * killable instance in the set is interrupted; instances marked not okay to kill stay
     * registered.
     */
    static void onPlaybackServiceDestroyed() {
        synchronized (sStaticFieldLock) {
            sPrimaryDownload = null;
            DownloadThread[] downloads = new DownloadThread[sAllDownloads.size()];
            downloads = sAllDownloads.toArray(downloads);
            for(DownloadThread download : downloads) {
                // Kill the this download even if it's a primary one
                if(download.mOkayToKill.get() == true) {
                    download.interrupt();
                    sAllDownloads.remove(download);
                }
            }
        }
    }

    /**
     * Only the first call has any effect; failure paths pass a null file and size 0, so the
     * listener still gets exactly one prepared notice before the error. isPrepared reports this
     * flag.
     */
    private void postPreparedCallback(final Uri cirrusUri, final File downloadFile,
            final long downloadSize) {
        // We only allow posting one preparing callback per instance
        if (!mHasPostedPreparedCallback.get()) {
            mHasPostedPreparedCallback.set(true);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUpdatesCallback.downloadThreadPrepared(DownloadThread.this, cirrusUri,
                            downloadFile, downloadSize);
                }
            });
        }
    }

    /**
     * The full size is read when the runnable executes on the handler's thread, not when it is
     * posted.
     */
    private void postSuccessCallback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUpdatesCallback.downloadThreadSuccessful(mContentUri, mFullDownloadSize.get());
            }
        });
    }

    private void postErrorCallback(final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUpdatesCallback.handleDownloadThreadError(DownloadThread.this, e);
            }
        });
    }

    private void postClosingCallback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUpdatesCallback.downloadThreadClosing(DownloadThread.this);
            }
        });
    }

    /**
     * The listener notice is posted before the interrupt flag is set; the static kill methods call
     * this while holding sStaticFieldLock.
     */
    @Override
    public void interrupt() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUpdatesCallback.downloadThreadInterrupted(DownloadThread.this);
            }
        });
        super.interrupt();
    }

    /**
     * Runs the lookup and up to 12 download attempts while holding a Wi-Fi lock; cleanup in
     * finally runs whether the attempts succeed, fail or are interrupted.
     */
    @Override
    public void run() {
        incrementReferenceCount();
        // The broadcast is sent on every run, even when other instances are already running.
        pauseDownloadService();
        WifiLock wifiLock = null;
        try {
            wifiLock = ConnectivityUtil.createAndAcquireWifiLock(mContext);
            Uri uri = getCirrusUri();
            // A null URI means the lookup failed or was interrupted; getCirrusUri already posted
            // any prepared and error notices, so nothing more is posted here.
            if(uri != null) {
                IOException lastEx = null;
                int i;
                // A normal return from tryDownload ends the loop, whether it succeeded, stopped on
                // interruption or gave up because the size was unknown or too large. Only an
                // IOException, including a size mismatch or a bad status, leads to another
                // attempt.
                for(i = 0; !isInterrupted() && i < MAX_DOWNLOAD_RETRIES; i++) {
                    // True only if the sleep between attempts was interrupted.
                    if(timeout(i, FILE_DOWNLOAD_TIMEOUT_MS)) {
                        break;
                    }
                    try {
                        tryDownload(uri);
                        break;
                    } catch (IOException e) {
                       Log.error(LOGTAG, "Caught exception: %s, msg: %s",
                                e.getClass().toString(), e.getMessage());
                        lastEx = e;
                    }
                }
                // i reaches 12 only after the loop has run all 12 iterations without breaking, so
                // a success or an interrupted sleep posts no error here.
                if (i >= MAX_DOWNLOAD_RETRIES) {
                    Log.debug(LOGTAG, "Hit maximum number of retries for download - bailing");
                    postPreparedCallback(uri, null, 0);
                    if(lastEx == null) {
                        lastEx = new DownloadException("Generic download exception");
                    }
                    postErrorCallback(lastEx);
                }
            }
        } finally {
            // The count is decremented before the lock is released and the closing notice is
            // posted, so the closing notice is always the last one this run posts.
            decrementReferenceCount();
            ConnectivityUtil.releaseWifiLock(wifiLock);
            postClosingCallback();
        }
    }

    /**
     * Catching InterruptedException clears the thread's interrupt flag, so isInterrupted() is
     * false afterwards; the return value is the only way callers learn of the interruption.
     */
    private boolean timeout(int iterationCount, long sleepDuration) {
        boolean interrupted = false;
        try {
            if (iterationCount > 0) {
                Log.debug(LOGTAG, "Sleeping for: %d", sleepDuration);
                sleep(sleepDuration);
                Log.debug(LOGTAG, "Retrying...");
            }
        } catch (InterruptedException e) {
            // Quietly return
            Log.debug(LOGTAG, "Thread interrupted");
            interrupted = true;
        }
        return interrupted;
    }

    /**
     * Stores the result in mCirrusUri, so getCachedCirrusUri returns the last lookup, which may be
     * null.
     */
    private Uri cacheCirrusUri() throws JSONException, AbstractHttpClient.HttpClientException,
            CirrusExceptions.CirrusException {
        String luid = PlaybackServiceUtil.getLuidFromCirrusContentUri(mContentUri);
        mCirrusUri = PlaybackServiceUtil.getCirrusUriFromLuid(mContext,
                luid, mDownsampleRate, HTTP_CONNECTION_TIMEOUT, SOCKET_TIMEOUT, false);
        return mCirrusUri;
    }

    Uri getCachedCirrusUri() {
        return mCirrusUri;
    }

    /**
     * JSON and HTTP client failures are retried up to 3 times; a CirrusException ends the lookup
     * at once. Returns null on failure or interruption, and posts an error only in the two failure
     * cases.
     */
    public Uri getCirrusUri() {
        int i = 0;
        Exception lastException = null;
        Uri uri = null;
        long sleepDuration = CIRRUS_URI_LOOKUP_TIMEOUT_MS;
        for ( ; !isInterrupted() && i < MAX_URL_RETRIES && uri == null; i++) {
            if(timeout(i, sleepDuration)) {
                break;
            }
            try {
                uri = cacheCirrusUri();
            } catch (JSONException e) {
                lastException = e;
            } catch (AbstractHttpClient.HttpClientException e) {
                lastException = e;
            } catch (CirrusExceptions.CirrusException e) {
                // No point in retrying in this case
                Log.debug(LOGTAG, "Cirrus exception - bailing");
                postPreparedCallback(null, null, 0);
                postErrorCallback(e);
                return null;
            }
        }
        // Both checks are needed: an interruption also leaves uri null but with i below 3, and
        // that case posts no error.
        if (uri == null && i >= MAX_URL_RETRIES) {
            Log.debug(LOGTAG, "Hit maximum number of retries for uri lookup - bailing");
            postPreparedCallback(uri, null, 0);
            if(lastException == null) {
                lastException = new DownloadException("Max retries hit - unknown cause");
            }
            postErrorCallback(lastException);
        }
        return uri;
    }

    /**
     * Does one attempt. A normal return ends run()'s retry loop, and a thrown IOException leads to
     * another attempt, which resumes from the current file length.
     */
    private void tryDownload(Uri uri) throws IOException {
        if (isInterrupted() || null == uri) {
            return;
        }
        Log.verbose(LOGTAG, "Attempting to download from: %s", uri.toString());
        long totalBytesToRead = -1;
        HttpEntity entity = null;
        InputStream netInput = null;
        BufferedInputStream buffInput = null;
        BufferedOutputStream buffOutput = null;

        try {
            HttpResponse response = executeHttpCall(uri);
            // A 416 means the Range asked to start at or beyond the end, so the file on disk is
            // reported as complete.
            if(handleRangeRequestNotSatisfied(uri, response)) {
                return;
            }
            boolean isRangeRequest = validateHttpResponseCode(response);
            // A 200 carries the whole body, so progress restarts at 0 and the file is truncated
            // below. Example: a 1000-byte partial file with a 200 reply of 5000 bytes gets
            // overwritten, not appended to.
            if (!isRangeRequest) {
                mTotalBytesRead.set(0);
            }
            entity = response.getEntity();

            // Negative when the entity length is unknown (-1) or larger than allowed; this posts
            // prepared with no file and returns normally, so no error is posted and run() stops
            // retrying.
            if ((totalBytesToRead = computeFullDownloadSize(entity)) < 0) {
                postPreparedCallback(uri, null, 0);
                return;
            }

            netInput = entity.getContent();
            if (isInterrupted()) {
                return;
            }
            buffInput = new BufferedInputStream(netInput, BUFFER_SIZE);
            // MUST be absolute path (o/w treated as relative to app data dir)
            String absPath = mDownloadFile.getAbsolutePath();
            // With a 206, the new bytes follow the ones already on disk; otherwise the file starts
            // over from empty.
            FileOutputStream fileOutput = new FileOutputStream(absPath, isRangeRequest /* append */);
            buffOutput = new BufferedOutputStream(fileOutput, BUFFER_SIZE);
            long totalBytesRead = copyFromInputToOutput(uri, buffInput, buffOutput, totalBytesToRead);
            // An interrupted copy returns without posting success or error; only the closing and
            // interrupted notices follow.
            if (isInterrupted()) {
                return;
            }
            Log.debug(LOGTAG, "Finished downloading data - %d bytes total", totalBytesRead);
            // A size mismatch is logged and the attempt fails so that it is retried.
            if (totalBytesRead != totalBytesToRead) {
                String err = String.format("Downloaded content size" +
                    " does not match entity contentLength: %d - %d",
                    totalBytesRead, totalBytesToRead);
                Log.warning(LOGTAG, err);
                CirrusErrorLogger.getInstance().log(CirrusError.STREAMING_DOWNLOAD_ERROR, err);
                // DownloadException is an IOException, so run() catches it and retries. Example:
                // 3000 of 4000 bytes arrive, the exception is thrown, and the next attempt asks
                // for "bytes=3000-" when the file on disk holds those 3000 bytes.
                throw new DownloadException(err);
            }
            postSuccessCallback();
        } finally {
            // Close up in reverse order
            IoUtil.close(entity);
            IoUtil.flushOutputStream(buffOutput);
            IoUtil.close(buffOutput);
            IoUtil.close(buffInput);
        }
    }

    /**
     * The first chunk written posts prepared with the file and the full size, so the listener can
     * start on a file that is still growing. The rate is bytes × 1e9 / elapsed nanoseconds; for
     * example, 2,000,000 bytes in 4e9 ns gives 500,000 B/s.
     */
    private long copyFromInputToOutput(Uri uri, BufferedInputStream input,
            BufferedOutputStream output, long totalBytesToRead) throws IOException {
        byte buffer[] = new byte[BUFFER_SIZE];
        int bytesRead = -1;
        long totalBytesRead = 0, totalElapsedTime = 0;
        long startTime = System.nanoTime();
        long iterationCount = 0;
        boolean sentFirstCallback = false;

        // An interruption ends the loop early, and the partial count is returned.
        while (!isInterrupted() && (bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
            if (!sentFirstCallback) {
                postPreparedCallback(uri, mDownloadFile, mFullDownloadSize.get());
                sentFirstCallback = true;
            }
            totalBytesRead += bytesRead;
            totalElapsedTime = System.nanoTime() - startTime;
            mTotalBytesRead.addAndGet(bytesRead);

            long timeElapsedNanos = NANO_SECONDS_PER_SECOND;
            long dataRate = (totalElapsedTime > 0) ?
                    (timeElapsedNanos * totalBytesRead) / totalElapsedTime : 0;
            mDataRateBytesPerSecond.set(dataRate);

            // Throttle log messages to reduce overhead
            if (iterationCount++ % 200 == 0) {
                // For a resumed download, totalBytesToRead is only the remaining length, so the
                // percentage is relative to this attempt.
                Log.verbose(LOGTAG, "Downloading %d bytes, %d total, %1.0f%% @ %1.1f kBps",
                        bytesRead, totalBytesRead, (float)(100L*totalBytesRead)/totalBytesToRead,
                        (float)mDataRateBytesPerSecond.get()/1000f);
                // Also do a sanity check of the download thread instance count
                killNonPrimaryDownloads();
            }
        }
        output.flush();
        return totalBytesRead;
    }

    /**
     * Seeds progress with the length already on disk. A new client is built on each attempt, with
     * the same timeouts as the lookup.
     */
    private HttpResponse executeHttpCall(Uri uri) throws IOException {
        final HttpUriRequest httpUriReq = new HttpGet(uri.toString());
        final long downloadedLength = mDownloadFile.exists() ? mDownloadFile.length() : 0;
        mTotalBytesRead.set(downloadedLength);

        // Resume download if we already have a partial file
        if (downloadedLength > 0) {
            Log.debug(LOGTAG, "Setting headers to resume from: %d", downloadedLength);
            // Open-ended range: asks the server for everything from the first missing byte to the
            // end.
            httpUriReq.setHeader("Range", "bytes=" + downloadedLength + "-");
        }

        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        return httpclient.execute(httpUriReq);
    }

    /**
     * Returns the length of this response and records the full size as that length plus the bytes
     * already held. Example: 1000 bytes on disk and a content length of 4000 give a full size of
     * 5000 and a return of 4000. The max check applies to the response length only.
     */
    private long computeFullDownloadSize(HttpEntity entity) {
        long currentDownloadSize = entity.getContentLength();
        long fullDownloadSize = currentDownloadSize + mTotalBytesRead.get();
        mFullDownloadSize.set(fullDownloadSize);
        Log.verbose(LOGTAG, "Download size is %d bytes", currentDownloadSize);
        if (currentDownloadSize > mMaxDownloadSize.get()) {
            Log.debug(LOGTAG, "Can't begin download because size %d is larger than authorized size %d",
                    currentDownloadSize, mMaxDownloadSize.get());
            currentDownloadSize = -1;
        }
        return currentDownloadSize;
    }

    /**
     * Returns true when this attempt should end as a success without reading a body, reporting the
     * existing file length as the size.
     */
    private boolean handleRangeRequestNotSatisfied(Uri uri, HttpResponse response) {
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
            Log.debug(LOGTAG, "Range request was not satisfied by server "
                    + "- assuming we have complete file");
            CirrusErrorLogger.getInstance().log(CirrusError.INVALID_DATA_ERROR,
                    "Range request not satisfied by server during streaming (error 416)");
            postPreparedCallback(uri, mDownloadFile, mDownloadFile.length());
            postSuccessCallback();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A 200 returns false, a 206 returns true, and any other code throws, which run() treats as a
     * failed attempt to retry.
     */
    private boolean validateHttpResponseCode(HttpResponse response) throws DownloadResponseException {
        boolean isRangeRequest = false;
        final int statusCode = response.getStatusLine().getStatusCode();
        switch(statusCode) {
        case HttpStatus.SC_OK: break;
        case HttpStatus.SC_PARTIAL_CONTENT:
            isRangeRequest = true;
            break;
        default:
            // It's not an error if it's a 416 and we already have all the data
            throw new DownloadResponseException("Bad status code received from "
                                                  + "server: " + statusCode + " - "
                                                  + response.getStatusLine().getReasonPhrase());
        }
        return isRangeRequest;
    }

    /**
     * Becomes true as soon as prepared has been posted, including on failure paths where the file
     * is null.
     */
    public boolean isPrepared() {
        return mHasPostedPreparedCallback.get();
    }

    public String getDownloadPath() {
        return mDownloadFile.getAbsolutePath();
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public long getDownloadSize() {
        return mFullDownloadSize.get();
    }

    /**
     * Includes bytes already on disk before a resume, because executeHttpCall seeds the counter
     * with the file length.
     */
    public long getDownloadProgress() {
        return mTotalBytesRead.get();
    }

    public long getDownloadDataRateBps() {
        return mDataRateBytesPerSecond.get();
    }

    /**
     * Determines whether this download thread should be killed when it is no longer associated with
     * the "primary" download
     * @param okayToKill True if it's okay to interrupt this thread immediately
     */
    public void setOkayToKill(boolean okayToKill) {
        mOkayToKill.set(okayToKill);
    }

    /**
     * Becomes false once a newer instance is built or the playback service is destroyed.
     */
    public boolean isPrimary() {
        synchronized (sStaticFieldLock) {
            return this == sPrimaryDownload;
        }
    }

    /**
     * Extends IOException so run()'s retry loop catches it the same way as network failures.
     */
    private static class DownloadException extends IOException {
        public DownloadException(String detailMessage) {
            super(detailMessage);
        }
    };

    private static class DownloadResponseException extends DownloadException {
        public DownloadResponseException(String detailMessage) {
            super(detailMessage);
        }
    };

    /**
     * Every method is called through mHandler.post, so it runs on that handler's thread, never on
     * the download thread.
     */
    public static interface IDownloadThreadUpdates {
        public void downloadThreadInterrupted(DownloadThread download);
        public void downloadThreadPrepared(DownloadThread download,
                                           Uri uri,
                                           File file,
                                           long downloadSize);
        public void downloadThreadClosing(DownloadThread dlThread);
        public void handleDownloadThreadError(DownloadThread downloadThread, Exception e);
        public void downloadThreadSuccessful(Uri contentUri, long downloadSize);
    }
}
