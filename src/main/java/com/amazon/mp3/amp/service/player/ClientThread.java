/*
 * Serves one connection of a local HTTP stream server on its own background-priority thread,
 * answering GET requests with bytes of the file at mPath. run hands each incoming request to the
 * HttpService until the thread is interrupted or the connection closes, so setHttpService must be
 * called before start. The handler from getRequestHandler reads the file through a
 * RandomAccessStream. It honours a Range start by seeking and answering 206, but answers with a
 * redirect to mUri when that start lies well past the current file size. However the loop ends,
 * the connection is shut down and the callback is told.
 */
package com.amazon.mp3.amp.service.player;

import android.net.Uri;
import android.os.Process;

import com.amazon.mp3.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;

class ClientThread extends Thread {
    /**
     * Called from run's finally block after the connection has been shut down, whatever ended the
     * loop.
     */
    public interface ClientThreadInterface {
        void clientClosing(ClientThread aThread);
    }

    private final HttpRequestHandler mReqHandler = new ClientRequestHandler();
    private static final String LOGTAG = "ClientThread";
    private static final String THREAD_NAME = "HttpStreamServer.ClientThread";


    /**
     * mSize is the total stream length used in Content-Range. mUri is the redirect target; when it
     * is null, no redirect is ever sent.
     */
    private long mSize;
    private String mPath;
    private Uri mUri;
    private HttpService mHttpService;
    private HttpServerConnection mHttpServiceConnection;
    private ClientThreadInterface mCallback;

    public ClientThread(ClientThreadInterface aCallback,
                        HttpServerConnection aHttpServiceConnection, String aPath,
                        long aSize, Uri aUri) {
        super(THREAD_NAME);
        mCallback = aCallback;
        mHttpServiceConnection = aHttpServiceConnection;
        mPath = aPath;
        mSize = aSize;
        mUri = aUri;
    }

    public HttpRequestHandler getRequestHandler() {
        return mReqHandler;
    }

    @Override
    public void run() {
        Log.verbose(THREAD_NAME, "New connection thread running");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Thrown before the connection loop starts, so setHttpService must come before start.
        if (mHttpService == null) {
            throw new IllegalStateException("Must set Http Service before starting thread");
        }

        BasicHttpContext httpContext = new BasicHttpContext(null);

        try {
            // Each pass handles one request, so a client can send several over the same
            // connection.
            while (!isInterrupted() && mHttpServiceConnection.isOpen()) {
                mHttpService.handleRequest(mHttpServiceConnection,
                                           httpContext);
            }
        }
        catch (FileNotFoundException e) {
            Log.debug(THREAD_NAME, "Could not yet open file for reading");
        }
        catch (SocketTimeoutException e) {
            Log.debug(THREAD_NAME, "Socket time out on http request");
        }
        catch (SocketException e) {
            // This is a pretty common exception - it just means that the client has hung up
            // without closing their socket.
            Log.debug(THREAD_NAME, "Socket exception - probably reset by client");
        }
        catch (ConnectionClosedException e) {
            Log.debug(THREAD_NAME, "Connection closed exception - probably by client");
        }
        catch(Exception e) {
            Log.error(THREAD_NAME, "HttpService error", e);
        } finally {
            // Close this connection
            try {
                // Shutdown comes before the callback, so the owner is told only once the
                // connection is closed. A failure to close is logged, and the callback still runs.
                mHttpServiceConnection.shutdown();
            } catch (IOException e) {
                Log.error(THREAD_NAME, "Error closing", e);
            }
            mCallback.clientClosing(this);
        }
    }

    public void setHttpService(HttpService aHttpService) {
        mHttpService = aHttpService;
    }

    private class ClientRequestHandler implements HttpRequestHandler {
        /**
         * This is 2^20 bytes. The redirect threshold below is 1.5 times this, or 1,572,864 bytes.
         */
        private final static double ONE_MEGABYTE_IN_BYTES = 1048576.;

        @Override
        public void handle(HttpRequest aRequest, HttpResponse aResponse,
                HttpContext aContext) throws HttpException, IOException {
            // Upper-casing with a fixed locale makes the check independent of the device locale,
            // so "get" is also accepted.
            String method = aRequest.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!"GET".equals(method)) {
                Log.warning(LOGTAG, "Method not allowed: %s", method);
                aResponse.setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
            } else {
                if (mPath != null) {
                    aResponse.setStatusCode(HttpStatus.SC_OK);

                    // A new stream is opened for each request and stays at offset 0 unless a range
                    // moves it.
                    RandomAccessStream input = new RandomAccessStream(mPath, mSize);
                    HttpEntity body = new RandomAccessStreamEntity(input);

                    boolean redirected = false;
                    Header rangeHeader = aRequest.getLastHeader(HttpHeaders.RANGE);
                    if ( rangeHeader != null ) {
                        String rangeValue = rangeHeader.getValue();
                        Log.verbose(LOGTAG, "Received range header: %s", rangeValue);
                        // Only the start offset is used and anything after the dash is ignored, so
                        // "bytes=500-999" is served from byte 500 to the end.
                        Pattern regex = Pattern.compile("bytes=(\\d+)-(.*)");
                        Matcher regexMatcher = regex.matcher(rangeValue);
                        // A header that does not match falls through to a full 200 response.
                        if (!regexMatcher.matches()) {
                            Log.warning(LOGTAG, "Can't parse range header: %s", rangeValue);
                        } else {
                            long start = 0;
                            try {
                                // A digit string too long for a long leaves start at 0, which then
                                // yields a 206 from the first byte.
                                start = Long.parseLong(regexMatcher.group(1));
                            }
                            catch (NumberFormatException e) {
                                Log.warning(LOGTAG, "Can't parse range header: %s", rangeValue);
                            }
                            // Example: with a file size of 1,000,000 and a start of 3,000,000, the
                            // gap of 2,000,000 exceeds 1,572,864, so the client is redirected
                            // (this needs mUri to be set). A start of 2,000,000 leaves a gap of
                            // 1,000,000 and is served locally.
                            if ((start - input.getFileSize() > ONE_MEGABYTE_IN_BYTES * 1.5) && mUri != null){
                                Log.verbose(LOGTAG, "Redirect hack required...");
                                redirected = true;

                                // The redirect carries no body and no range headers, because the
                                // block below is skipped.
                                aResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
                                aResponse.setHeader(HttpHeaders.LOCATION, mUri.toString());
                            } else {
                                Log.verbose(LOGTAG, "Seeking input stream to: %d", start);

                                aResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                                input.seek(start);
                                // The range always ends at mSize - 1. For example, mSize 5,000,000
                                // with start 2,000,000 gives "bytes 2000000-4999999/5000000".
                                aResponse.setHeader(HttpHeaders.CONTENT_RANGE,
                                        "bytes " + start + "-" + (mSize - 1) + "/" + mSize);
                            }
                        }
                    }

                    if (!redirected) {
                        aResponse.setHeader(HttpHeaders.ACCEPT_RANGES,"bytes");
                        aResponse.setHeader(HttpHeaders.CONNECTION, "close");
                        aResponse.setEntity(body);
                    }
                } else {
                    Log.warning(LOGTAG, "Input path is null - can't handle request");

                    aResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                }
            }

        }

    }
}
