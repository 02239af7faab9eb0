/*
 * Downloads one track over HTTP into a local file, resuming from the bytes already on disk when it
 * can. transfer() first runs prepare(), which in order measures the existing file, builds the
 * client and GET with a Range header, executes and checks the reply, then opens the output file.
 * That order matters because the Range header needs the resume offset and the free-space check
 * needs the content length. It then copies the body in 32 KiB reads, reporting progress to the
 * shared TrackDownload and stopping on pause, cancel or lost Wi-Fi. Failures surface as
 * HttpExceptions.DownloadException subtypes carrying a DownloadItemState. The response and file
 * stream fields are shared by transfer() and close(), and both null them when releasing.
 */
package com.amazon.mp3.service.download.track;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.library.download.DownloadFileUtil;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpSession implements Closeable {
    private static final String TAG = "HttpSession";

    private static final String http_range = "Range";
    private static final String USER_AGENT_HEADER_NAME = "User-Agent";
    /**
     * Built once at class load from Configuration, so version and region are fixed for the
     * process.
     */
    private static final String USER_AGENT_HEADER_VALUE = String.format("Amazon MP3 Client (Android %s %s)",
            Configuration.getInstance().getVersion(), Configuration.getRegion().get());
    private static final int BYTES_PER_UPDATE = 32 * 1024;

    private FileOutputStream mOutputStream;
    private DefaultHttpClient mHttpClient;
    private HttpGet mHttpGet;
    private HttpResponse mHttpResponse;

    /**
     * Bytes already in the partial file; set by calculateResumeOffset and reset to 0 by doHttpGet
     * when the server sends the whole file.
     */
    private long mResumeOffset;
    /**
     * Entity length from the reply, which for a 206 is the remaining bytes, not the full file
     * size.
     */
    private long mContentLength;
    private TrackDownload mTrackDownload;

    /** The input/output stream buffer size. */
    private static final int BUFFER_SIZE = 32768;

    public HttpSession(final TrackDownload trackDownload) {
        mTrackDownload = trackDownload;
    }

    public void transfer() throws HttpExceptions.DownloadException {
        prepareWithNoSpaceToResumeFallback();

        final BufferedInputStream inputStream = new BufferedInputStream(getInputStream(), BUFFER_SIZE);
        final BufferedOutputStream outputStream = new BufferedOutputStream(mOutputStream, BUFFER_SIZE);

        // Full size is remaining plus already-stored bytes: e.g. 1,000,000 bytes on disk and a 206
        // with Content-Length 3,000,000 gives 4,000,000.
        mTrackDownload.setTotalBytes(mContentLength + mResumeOffset);
        final byte [] data = new byte[BUFFER_SIZE];
        int bytes;
        long sessionBytes = 0;
        // Starting at 0 makes the first read go negative, so the state checks run right away.
        // After that they run once more than BYTES_PER_UPDATE bytes have arrived since the last
        // check.
        int bytesLeftToNextUpdate = 0;
        long totalBytes = mResumeOffset;
        final DownloadItem downloadItem = mTrackDownload.getDownloadItem();

        try {
            // read returns -1 at end of stream, which ends the loop; an IOException from it
            // becomes NetworkReadException below.
            while ((bytes = inputStream.read(data)) > 0) {
                sessionBytes += bytes;
                totalBytes += bytes;
                bytesLeftToNextUpdate -= bytes;

                // only update if we've gotten BYTES_PER_UPDATE bytes
                if (bytesLeftToNextUpdate < 0) {
                    bytesLeftToNextUpdate = BYTES_PER_UPDATE;

                    // if wifi is required and there is no connection, exit now
                    if (ConnectivityUtil.isWifiRequiredForDownloads()) {
                        if (!ConnectivityUtil.isWifiConnected()) {
                            throw new HttpExceptions.InterruptedException(DownloadItemState.WIFI_REQUIRED_ERROR);

                        }
                    }

                    // Checked before the chunk is written, so a cancel or pause leaves this chunk
                    // out of both the file and the progress counts.
                    final DownloadItemState dlState = downloadItem.getDownloadItemState();
                    switch (dlState) {
                    case CANCELING:
                        throw new HttpExceptions.InterruptedException(DownloadItemState.CANCELED);
                    case PAUSING:
                        throw new HttpExceptions.InterruptedException(DownloadItemState.PAUSED);
                    default:
                        mTrackDownload.setBytesThisSession(sessionBytes);
                        mTrackDownload.setBytesComplete(totalBytes);
                    }
                }

                try {
                    // Write failures are turned into a storage exception here, which is not an
                    // IOException, so the outer catch does not relabel them as network errors.
                    outputStream.write(data, 0, bytes);
                } catch (IOException e) {
                    throw HttpExceptions.createStorageException("Couldn't write to output stream");
                }
            }

            // Final report covers bytes read since the last periodic update.
            mTrackDownload.setBytesThisSession(sessionBytes);
            mTrackDownload.setBytesComplete(totalBytes);

        } catch (IOException e) {
            throw new HttpExceptions.NetworkReadException();
        } finally {
            // close the streams and the response on a background thread
            final HttpResponse httpResponse = mHttpResponse;
            // The fields are copied and nulled before closing, so a later close() sees null and
            // skips them. The thread flushes and closes the buffered streams first, then the
            // response and the raw file stream.
            final FileOutputStream fileOutputStream = mOutputStream;
            mHttpResponse = null;
            mOutputStream = null;
            new Thread("HttpSession->IOUtil.close") {
                public void run() {
                    IoUtil.flushOutputStream(outputStream);

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.verbose(TAG, "Failed to close input stream");
                    }

                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.verbose(TAG, "Failed to close output stream");
                    }

                    IoUtil.close(httpResponse);
                    IoUtil.close(fileOutputStream);
                };
            }.start();
        }
    }

    @Override
    public void close () throws IOException {
        if (mHttpResponse != null) {
            IoUtil.close(mHttpResponse);
        }

        if (mOutputStream != null) {
            IoUtil.close(mOutputStream);
        }

        // Clears every session field so the next prepare() builds a new client, request and
        // response.
        mHttpGet = null;
        mHttpClient = null;
        mHttpResponse = null;
        mOutputStream = null;
    }

    /**
     * Only a storage failure triggers the retry: the partial file is deleted, the session is
     * closed and prepare() runs once more from offset 0. A failed delete or a second storage
     * failure ends in createStorageException() with no message, because the throw inside the try
     * is also caught by the inner catch. Other DownloadException subtypes pass straight through.
     */
    private void prepareWithNoSpaceToResumeFallback() throws HttpExceptions.DownloadException {
        try {
            prepare();
            return;
        } catch (HttpExceptions.StorageMediaException e) {
            // Delete the existing file to reclaim space and try only once more.
            try {
                final String existingFile = DownloadFileUtil.findFilenameForTrack(mTrackDownload.getTrack());
                if (existingFile != null && new File(existingFile).delete()) {
                    IoUtil.close(this);
                    prepare();
                    return;
                } else {
                    throw HttpExceptions.createStorageException("Not enough space to resume, but couldn't delete old file");
                }
            } catch (HttpExceptions.StorageMediaException e2) {
                Log.debug(TAG, "TrackDownload HttpSession.prepare() threw NoSpaceToResume twice");
                throw HttpExceptions.createStorageException();
            }
        }
    }

    /**
     * Order is fixed: the offset feeds the Range header, and doHttpGet sets mContentLength, which
     * the free-space check in validateAndOpenOutputStream reads.
     */
    private void prepare() throws HttpExceptions.DownloadException {
        calculateResumeOffset();
        initializeHttpClient();
        doHttpGet();
        validateResponseHeaders();
        mOutputStream = validateAndOpenOutputStream();
    }

    private void calculateResumeOffset() throws HttpExceptions.StorageMediaException {
        String existingFilename = DownloadFileUtil.findFilenameForTrack(mTrackDownload.getTrack());
        mResumeOffset = 0L;

        if (existingFilename == null) {
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            // Opening in append mode puts the channel position at the end of the file, so
            // position() gives its length without writing anything. For example, a 1,000,000-byte
            // file gives 1,000,000.
            fileOutputStream = new FileOutputStream(existingFilename, true);
            mResumeOffset = fileOutputStream.getChannel().position();
        } catch (IOException ignore) {
            // the existing file couldn't be opened or positioned for writing
            throw HttpExceptions.createStorageException("Couldn't open output stream for writing");
        } finally {
            IoUtil.close(fileOutputStream);
        }
    }

    private void initializeHttpClient() {
        mHttpClient = new DefaultHttpClient();
        HttpParams params = mHttpClient.getParams();
        HttpConnectionParams.setSoTimeout(params, mTrackDownload.getReadTimeoutMs());
        HttpConnectionParams.setConnectionTimeout(params, mTrackDownload.getConnectionTimeoutMs());
        // Socket buffer of 64 KiB, twice BUFFER_SIZE; Nagle's algorithm stays on and
        // stale-connection checking is off.
        HttpConnectionParams.setSocketBufferSize(params, 65536);
        HttpConnectionParams.setTcpNoDelay(params, false);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        mHttpGet = new HttpGet(mTrackDownload.getUrl());
        mHttpGet.setHeader(USER_AGENT_HEADER_NAME, USER_AGENT_HEADER_VALUE);
        mHttpClient.setHttpRequestRetryHandler(mTrackDownload.getRetryHandler());
        // Asks only for the missing tail, e.g. "bytes=1000000-" for a 1,000,000-byte partial file.
        if(mResumeOffset > 0) {
            mHttpGet.setHeader(http_range, "bytes=" + mResumeOffset + '-');
        }
    }

    private boolean hasEnoughFreeSpace(final String path) {
        return DownloadFileUtil.hasEnoughFreeSpace(path, mContentLength);
    }

    private void doHttpGet() throws HttpExceptions.ExpiredException, HttpExceptions.UnrecoverableHttpResponseException, HttpExceptions.InvalidResponseException {
        try {
            mHttpResponse = mHttpClient.execute(mHttpGet);
            int statusCode = mHttpResponse.getStatusLine().getStatusCode();
            // A 200 means the server sent the whole file despite the range, so the offset drops to
            // 0 and the file is later opened without append. A 416 means the range was refused, so
            // the request is resent without it and must now return 200.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                if (mResumeOffset > 0) {
                    mResumeOffset = 0; // reset the offset to 0;
                }

                if(statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    // Drop the range header and resend the request, expecting 200.
                    mHttpGet.removeHeaders(http_range);
                    mHttpResponse = mHttpClient.execute(mHttpGet);
                    statusCode = mHttpResponse.getStatusLine().getStatusCode();
                    if (statusCode != HttpStatus.SC_OK) {
                        throw new HttpExceptions.InvalidResponseException("Expecting HTTP 200, but got" + statusCode);
                    }
                }
            } else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
                throw new HttpExceptions.ExpiredException();
            } else if (statusCode > 400 && statusCode < 500) {
                /* All other 4xx status codes are unrecoverable. */
                throw new HttpExceptions.UnrecoverableHttpResponseException();
            }
            // Any status not handled above, such as 206 or 5xx, reaches here. With a nonzero
            // offset only 206 is accepted, so a 500 with offset 1,000,000 is rejected as an
            // invalid response.
            if (mResumeOffset > 0 && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                throw new HttpExceptions.InvalidResponseException("Expecting HTTP 206, but got" + statusCode);
            }
            if (mHttpResponse.getEntity() == null) {
                throw new HttpExceptions.InvalidResponseException("Received a response, but entity is null");
            }
            mContentLength = mHttpResponse.getEntity().getContentLength();
            // A missing or unknown length (-1) is rejected, since the progress total and the
            // free-space check depend on it.
            if (mContentLength <= 0) {
                throw new HttpExceptions.InvalidResponseException("Content-Length <= 0");
            }
        } catch (IOException e) {
            // Network failures during execute are reported as InvalidResponseException, i.e.
            // NETWORK_ERROR.
            throw new HttpExceptions.InvalidResponseException("Request failed");
        }
    }

    /**
     * Passes only if some Content-Type value starts with "audio/". No response, no Content-Type
     * header, or only non-audio types all throw.
     */
    private void validateResponseHeaders() throws HttpExceptions.InvalidResponseException {
        if (mHttpResponse != null) {
            Header[] contentTypes = mHttpResponse.getHeaders(HTTP.CONTENT_TYPE /* "Content-Type" */);
            if (contentTypes != null) {
                for (Header header : contentTypes) {
                    if (header.getValue().startsWith("audio/")) {
                        return;
                    }
                }
                throw new HttpExceptions.InvalidResponseException("HTTP header validation failed");
            }
        }
        throw new HttpExceptions.InvalidResponseException("HTTP header validation failed");
    }

    private InputStream getInputStream() throws HttpExceptions.NetworkReadException {
        try {
            return mHttpResponse.getEntity().getContent();
        } catch (IOException e) {
            throw new HttpExceptions.NetworkReadException();
        }
    }

    /**
     * Prefers the track's existing file and falls back to a fresh working file only if that
     * attempt returns null.
     */
    private FileOutputStream validateAndOpenOutputStream() throws HttpExceptions.StorageMediaException {
        FileOutputStream outputStream = openExistingFileForResume();
        if (outputStream != null) {
            return outputStream;
        }

        outputStream = openOutputStream();
        if (outputStream != null) {
            return outputStream;
        }

        // neither the existing file nor a new working file could be opened
        throw HttpExceptions.createStorageException("Couldn't find an appropriate place to store download.");
    }

    private FileOutputStream openExistingFileForResume() throws HttpExceptions.StorageMediaException {
        final String filename = DownloadFileUtil.findFilenameForTrack(mTrackDownload.getTrack());
        if (filename == null) {
            return null;
        }

        // This throw, unlike the null returns, is what triggers the delete-and-retry in
        // prepareWithNoSpaceToResumeFallback.
        if (!hasEnoughFreeSpace(filename)) {
            throw HttpExceptions.createStorageException();
        }

        // After a 200 reset the offset is 0, so the existing file is truncated and rewritten from
        // the start.
        final boolean append = (mResumeOffset > 0);
        try {
            FileUtil.createDirectory(filename);
            return new FileOutputStream(filename, append);
        } catch (FileNotFoundException e) {
            Log.debug(TAG, "could not open filename: %s", filename);
            return null;
        }
    }

    private FileOutputStream openOutputStream() {
        String filename = DownloadFileUtil.getWorkingOutputFilenameForTrack(mTrackDownload.getTrack());
        // Returns null rather than throwing, so lack of space here ends in the storage exception
        // from validateAndOpenOutputStream.
        if (!hasEnoughFreeSpace(filename)) {
            return null;
        }

        FileUtil.createDirectory(filename);
        try {
            final boolean append = false;
            return new FileOutputStream(filename, append);
        } catch (FileNotFoundException e) {
            Log.debug(TAG, "could not open filename: %s", filename);
            return null;
        }
    }
}
