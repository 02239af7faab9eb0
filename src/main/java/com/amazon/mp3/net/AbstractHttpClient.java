package com.amazon.mp3.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * <code>AbstractHttpClient</code> is a convenience wrapper around
 * <code>DefaultHttpClient</code>.
 *
 * @param <T> the type of data that the client returns (String, Bitmap, etc...)
 */
public abstract class AbstractHttpClient<T> {
    /**
     * Base type for the checked exceptions this client throws, so callers can catch them all at
     * once. When a cause is given it is kept as the wrapped cause.
     */
    public static class HttpClientException extends Exception {
        private static final long serialVersionUID = 761702480776240874L;
        public HttpClientException () {}
        public HttpClientException (final Exception e) {
            super(e);
        }
    }
    /**
     * Thrown to indicate that the client has been requested to stop execution.
     */
    public static class CanceledException extends HttpClientException {
        private static final long serialVersionUID = -5913810460795295993L;
    }

    /**
     * Thrown to indicate that the client failed to execute the response.
     */
    public static class FailedException extends HttpClientException {
        private static final long serialVersionUID = 1236945383767487511L;
        public FailedException (final Exception e) {
            super(e);
        }
    }

    /**
     * Thrown to indicate that the client has returned with an unexpected status
     * code.
     */
    public static class UnexpectedHttpStatusException extends HttpClientException {
        private static final long serialVersionUID = 1L;
        private final int mStatusCode;
        public UnexpectedHttpStatusException (final int statusCode) {
            mStatusCode = statusCode;
        }
        public int getHttpStatus () {
            return mStatusCode;
        }
    }

    /**
     * Thrown when a {@link com.amazon.mp3.net.AbstractHttpClient} failed to
     * return the full response.
     */
    public static class IncompleteResultException extends HttpClientException {
        private static final long serialVersionUID = -7106530347119865215L;

        public IncompleteResultException() {
            super();
        }

        public IncompleteResultException(final Exception e) {
            super(e);
        }
    }

    /**
     * Thrown when a {@link com.amazon.mp3.net.AbstractHttpClient} returns an invalid
     * result.
     */
    public static class InvalidResultException extends HttpClientException {
        private static final long serialVersionUID = -3707474991665672673L;
    }

    /* Defines for controlling log spew */
    private static final String LOGTAG = "AbstractHttpClient";

    /* Reasonably configure time-out values for connecting and reading */
    private static final int CONNECTION_TIMEOUT_MS = 70000;
    private static final int READ_TIMEOUT_MS = 70000;
    private final static String DEFAULT_CHARSET = "UTF-8";

    private HttpParams mParams;
    /**
     * Volatile because cancel() is meant to be called from another thread while execute() runs on
     * this one. The flag is only read at the cancel checks in execute().
     */
    private volatile boolean mCancel;

    /** Control if gzip compression should be used. */
    private volatile boolean mEnableGzip;

    /**
     * Wraps a gzip-encoded entity so that reads return inflated bytes. The length is reported as
     * -1 because only the compressed size is known, and the inflated size differs from it.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {
      public GzipDecompressingEntity (final HttpEntity entity) {
          super(entity);
      }

      @Override
      public InputStream getContent () throws IOException, IllegalStateException {
          // Every call wraps the underlying stream in a new GZIPInputStream. That constructor
          // reads the gzip header at once, so a body that is not really gzip fails here with an
          // IOException.
          return new GZIPInputStream(wrappedEntity.getContent());
      }

      @Override
      public long getContentLength () {
          return -1;
      }
    }

    private HttpRequestInterceptor mRequestInterceptor = new HttpRequestInterceptor() {
        @Override
        public void process (final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {
            // Only added when absent, so an Accept-Encoding header set through HttpRequestBuilder
            // headers takes precedence.
            if (!request.containsHeader("Accept-Encoding")) {
              request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };

    private HttpResponseInterceptor mResponseInterceptor = new HttpResponseInterceptor () {
        @Override
        public void process (final HttpResponse response, final HttpContext context)
                throws HttpException, IOException {
            final HttpEntity entity = response.getEntity();
            final Header contentEncoding = entity.getContentEncoding();
            // Without a Content-Encoding header the entity is left untouched. The early return
            // wraps the entity at most once, even if "gzip" is listed more than once.
            if (contentEncoding != null) {
                HeaderElement[] codecs = contentEncoding.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };

    /**
     * The status code of the http call that was executed.
     */
    private int mStatusCode;

    /**
     * Default constructor. This constructor should only be used when you
     * are overriding <code>getHttpClient()</code>. If not you should use
     * <code>AbstractHttpClient(HttpParams params)</code>.
     */
    protected AbstractHttpClient () {
        // With null params, getHttpClient falls back to the request's params or the defaults.
        this(null);
    }

    protected AbstractHttpClient (final HttpParams params) {
        mParams = params;
    }

    private void configureGzip (final HttpClient client) {
        // Only DefaultHttpClient accepts interceptors; any other HttpClient gets no gzip handling.
        // The interceptors are added on every execute, so a client returned more than once would
        // collect another pair each time.
        if (mEnableGzip && client instanceof DefaultHttpClient) {
            ((DefaultHttpClient)client).addRequestInterceptor(mRequestInterceptor);
            ((DefaultHttpClient)client).addResponseInterceptor(mResponseInterceptor);
        }
    }

    /**
     * Hook order: onStarted, then onFinished on success, or onCanceled/onFailed before the
     * exception. The cancel check before the try throws without calling onCanceled.
     */
    private AbstractHttpClient<T> execute (final HttpClient client, final HttpUriRequest httpUriRequest)
            throws CanceledException, FailedException, UnexpectedHttpStatusException {

        // On the raw path the subclass decides whether the leftover entity still has to be
        // consumed in finally.
        boolean shouldDrainInput = true;
        HttpResponse response = null;

        onStarted();

        // Make sure we're not canceled.
        throwIfCanceled();

        try {
            // Handle configuration specific to this client (e.g.: gzip).
            configureGzip(client);

            // Execute the URI.
            response = client.execute(httpUriRequest);
            // Stored before validation, so getStatusCode() reports the server's code even when the
            // request is rejected.
            mStatusCode = response.getStatusLine().getStatusCode();
            if (!validateHttpStatusCode(mStatusCode)) {
                // Thrown inside the try; the catch below calls onFailed and rethrows it as is.
                throw new UnexpectedHttpStatusException(mStatusCode);
            }

            if (wantsRawResponse()) {
                // The sub-class has indicated that they would like to process
                // the response themselves.
                shouldDrainInput = onProcessRawResponse(response);
            } else {
                // Process the response ourselves. Read the body and call
                // onDataReceived(...)
                InputStream in = response.getEntity().getContent();
                // The same 1024-byte buffer is reused for every chunk. Only the first nBytes are
                // valid, and they are overwritten by the next read, so onDataReceived must copy
                // what it keeps.
                final byte[] buffer = new byte[1024];
                int nBytes = 0;
                while ((nBytes = in.read(buffer)) > -1) {
                    onDataReceived(buffer, nBytes);
                    // Cancel is checked after each delivered chunk, so one more chunk may arrive
                    // after cancel(). A read that is blocked is not interrupted.
                    throwIfCanceled();
                }

                response.getEntity().consumeContent();
            }

        } catch (final CanceledException e) {
            // This catch must stay before catch (Exception), or a cancel would be reported as a
            // FailedException.
            onCanceled();
            throw e;
        } catch (final UnexpectedHttpStatusException e) {
            onFailed(e);
            throw e;
        } catch (final Exception e) {
            // This also wraps HttpClientExceptions thrown by onDataReceived or
            // onProcessRawResponse, such as IncompleteResultException.
            onFailed(e);
            // Something unexpected happened,
            // wrap the original exception and
            // throw it to let the client know.
            throw new FailedException(e);
        } finally {
            // We should always drain the input stream
            // in case we decide to re-use this client.
            if (shouldDrainInput && response != null) {
                // Drain errors are ignored so they neither hide the exception already in flight
                // nor fail a request that succeeded.
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) { }
            }
        }

        // Reached only when no exception was thrown.
        onFinished();
        return this;
    }

    private void throwIfCanceled () throws CanceledException {
        if (mCancel) {
            throw new CanceledException();
        }
    }

    /**
     * Request cancelation of the current request.
     */
    public void cancel () {
        // The flag stays set until the next public execute() resets it.
        mCancel = true;
    }

    /**
     * To be called from subclasses to determine if the user wishes to cancel
     * the operation.
     * @return true if the user has requested that the operation be canceled
     */
    protected boolean cancelRequested () {
        return mCancel;
    }

    /**
     * Enable gzip compression if the server supports it.
     *
     * @param   enable  True if the gzip compression should be enabled.
     */
    public void enableGzipCompression (final boolean enable) {
        mEnableGzip = enable;
    }

    /**
     * Downloads the object pointed to by <code>uri</code> using the HTTP GET
     * method.
     *
     * @param   uri    The uri of the object to download.
     * @return  A <code>AbstractHttpClient</code> specialized for the desired type
     *          of object to be downloaded.
     * @throws  AbstractHttpClient.CanceledException if the client has been
     *          requested to stop operation.
     * @throws  AbstractHttpClient.FailedException if the client failed to execute
     *          the request.
     * @throws  AbstractHttpClient.UnexpectedHttpStatusException if the request was
     *          successfully sent, but the response didn't have the expected status code.
     *
     * @see com.amazon.mp3.net.BitmapHttpClient
     */
    public AbstractHttpClient<T> execute (final Uri uri)
            throws CanceledException, FailedException, UnexpectedHttpStatusException {
        // Serialises executions on this instance. The inner execute() re-enters the same monitor.
        // cancel() takes no lock, so it can be called while a request is running.
        synchronized(this) {
            return execute(HttpRequestBuilder.fromUri(uri));
        }
    }

    /**
     * Execute the HttpRequestBuilder.
     *
     * @param   requestBuilder   The HttpRequestBuilder to execute.
     * @return  A <code>AbstractHttpClient</code> specialized for the desired type
     *          of object to be downloaded.
     * @throws  AbstractHttpClient.CanceledException if the client has been
     *          requested to stop operation.
     * @throws  AbstractHttpClient.FailedException if the client failed to execute
     *          the request.
     * @throws  AbstractHttpClient.UnexpectedHttpStatusException if the request was
     *          successfully sent, but the response didn't have the expected status code.
     *
     * @see com.amazon.mp3.net.BitmapHttpClient
     */
    public AbstractHttpClient<T> execute (final HttpRequestBuilder requestBuilder)
            throws CanceledException, FailedException, UnexpectedHttpStatusException {
        // A cancel() that arrives before this line is cleared and has no effect.
        synchronized(this) {
            // Make sure we are not forever cancelled.
            mCancel = false;

            // Create the HttpClient
            HttpClient client = getHttpClient(requestBuilder.getHttpParams());

            // Register a scheme matching the protocol and port of this request.
            final String scheme = (requestBuilder.getUseHttps() ? "https" : "http");
            SocketFactory socketFactory = (requestBuilder.getUseHttps() ?
                                           requestBuilder.getSslSocketFactory() : new PlainSocketFactory());
            Scheme httpScheme = new Scheme(scheme, socketFactory, requestBuilder.getPort());

            client.getConnectionManager().getSchemeRegistry().register(httpScheme);

            // Build the URL; a "/" is inserted between host and path if the path lacks one.
            final StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(requestBuilder.getUseHttps() ? "https://" : "http://");
            urlBuilder.append(requestBuilder.getHost());
            if (!requestBuilder.getPath().startsWith("/")) {
                urlBuilder.append("/");
            }
            urlBuilder.append(requestBuilder.getPath());
            if (requestBuilder.hasArguments()) {
                String args = requestBuilder.buildArguments();
                // An empty query string adds no "?".
                if (args != null && args.length() > 0) {
                    urlBuilder.append("?");
                    urlBuilder.append(args);
                }
            }

            HttpUriRequest httpUriRequest = null;
            int method = requestBuilder.getMethod();
            String body = requestBuilder.getBody();
            // An empty string counts as no body, for AUTO_METHOD and for the POST entity alike.
            boolean hasBody = body != null && body.length() > 0;

            if (method == HttpRequestBuilder.AUTO_METHOD) {
                method = (hasBody) ? HttpRequestBuilder.POST_METHOD : HttpRequestBuilder.GET_METHOD;
            }

            // StringEntity can throw UnsupportedEncodingException, an IOException. A failure here
            // calls onFailed without onStarted having been called.
            try {
                if (method == HttpRequestBuilder.GET_METHOD) {
                    httpUriRequest = new HttpGet(urlBuilder.toString());
                } else if (method == HttpRequestBuilder.POST_METHOD) {
                    final HttpPost post = new HttpPost(urlBuilder.toString());
                    if (hasBody) {
                        post.setEntity(new StringEntity(body, DEFAULT_CHARSET));
                    }
                    httpUriRequest = post;
                }

                if (requestBuilder.hasHeaders()) {
                    // addHeaders requires a non-null header map, which hasHeaders() guarantees.
                    requestBuilder.addHeaders(httpUriRequest);
                }
            } catch (IOException failure) {
                onFailed(failure);
                throw new FailedException(failure);
            }

            return execute(client, httpUriRequest);
        }
    }
    /**
     * Get the default HttpParams to be used by this client.
     *
     * @return  A set or parameters to be used by this client.
     */
    protected HttpParams getDefaultHttpParams () {
        HttpParams params = new BasicHttpParams();
        // Stale checking is off, which saves a check before each request. Each call builds a new
        // client, so there are no pooled connections from earlier requests.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // 70 s to connect, and 70 s of inactivity per socket read. The read limit applies between
        // reads, not to the whole download.
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
        return params;
    }

    /**
     * Get an instance of the <code>HttpClient</code> to be used for the
     * execution of the request.
     *
     * @return  An <code>HttpClient</code> instance.
     */
    protected HttpClient getHttpClient () {
        return getHttpClient(null);
    }

    /**
     * Get an instance of the <code>HttpClient</code> to be used for the
     * execution of the request, falling back to the client's or the default HttpParams.
     *
     * @param params The HttpParams to use for the HttpClient execution.
     * @return  An <code>HttpClient</code> instance.
     */
    protected HttpClient getHttpClient (final HttpParams params) {
        // Precedence: the request's params, then the constructor's params, then
        // getDefaultHttpParams().
        HttpParams httpParams = params;
        if (httpParams == null) {
            httpParams = mParams;
        }
        if (httpParams == null) {
            httpParams = getDefaultHttpParams();
        }
        // A new client on every call, so connections are never shared between requests.
        return new DefaultHttpClient(httpParams);
    }

    /**
     * Get the underlying result (i.e.: String, Bitmap, File, etc...) from
     * the Client.
     *
     * @return  The data that the <code>AbstractHttpClient</code> has
     *          downloaded.
     * @throws  IncompleteResultException if the result is incomplete.
     * @throws  InvalidResultException if the result is invalid.
     */
    public abstract T getResult ()
            throws IncompleteResultException, InvalidResultException;

    /**
     * Get the status code.
     *
     * @return the http status code produced by the executed http call.
     */
    public int getStatusCode () {
        return mStatusCode;
    }

    /**
     * The hooks below do nothing by default and run on the thread that calls execute().
     */
    protected void onStarted () {
    }

    protected void onFinished () {
    }

    protected void onCanceled() {
    }

    protected void onFailed(final Exception e) {
    }

    /**
     * Called by the <code>AbstractHttpClient</code> for each chunk of the
     * response body when {@link #wantsRawResponse()} returns false.
     *
     * @param   buffer  buffer containing data read from the stream.
     * @param   numBytes    number of bytes stored in <code>buffer</code>.
     * @throws  HttpClientException if the client failed to execute the request.
     */
    protected abstract void onDataReceived (byte[] buffer, int numBytes)
            throws HttpClientException;

    /**
     * Should return true iff the client wants to process the <code>HttpResponse</code>
     * directly. If this method returns false, the <code>AbstractHttpClient</code>
     * subclass should implement {@link #onDataReceived(byte[], int)}.
     *
     * @return  true if the client wants the raw <code>HttpResponse</code>,
     *          otherwise returns false.
     */
    protected boolean wantsRawResponse() {
        return false;
    }

    /**
     * Return true to have the base class consume whatever the subclass left unread in the entity.
     */
    protected boolean onProcessRawResponse(final HttpResponse response)
            throws HttpClientException {
        return false;
    }

    /**
     * Learn if it wants to keep going based on the HTTP status code returned by the server.
     * @param statusCode Status code as int.
     * @return Whether this is acceptable or not.
     */
    protected boolean validateHttpStatusCode(final int statusCode) {
        // Only 200 is accepted; codes such as 204 or 206 fail unless this is overridden.
        return statusCode == HttpStatus.SC_OK;
    }

}
