package com.amazon.mp3.net;

import android.net.Uri;

import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves contents (from a supplied URL) and converts to a JSONObject.
 */
public class JsonHttpClient extends AbstractHttpClient<JSONObject> {
    /** Friendly name for logging. */
    private static final String LOGTAG = "JsonHttpClient";

    /** Builder that holds the retrieved raw body. */
    private StringBuilder mBuilder = new StringBuilder();

    /** {@link JSONObject} resultant if successful. */
    private JSONObject mResult;

    /** Whether or not this is currently successful. */
    private volatile boolean mSuccessful = false;

    
    /**
     * Gets the JSON contents corresponding to a specified URL.
     * @param url URL to JSON content.
     * @return JSON content.
     */
    public static JSONObject getJson(Uri url) {
        // A request failure caught as HttpClientException yields null instead of an exception, so
        // callers must check for null.
        JSONObject response = null;
        try {
            JsonHttpClient client = new JsonHttpClient();
            response = client.execute(url).getResult();
        } catch (AbstractHttpClient.HttpClientException error) {
            response = null;
        }
        return response;
    }

    /**
     * Creates a new instance.
     */
    public JsonHttpClient() {
        this(null);
    }

    /**
     * Create a new instance.
     * @param params Params to use in initializing the request.
     */
    public JsonHttpClient(HttpParams params) {
        super(params);
        // Asks the shared client to request gzip-compressed responses.
        enableGzipCompression(true);
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject getResult() throws AbstractHttpClient.IncompleteResultException {
        // mSuccessful is reset by onStarted and set only by onFinished, so a result is returned
        // only after a request has completed.
        if (!mSuccessful) {
            throw new IncompleteResultException();
        }

        return mResult;
    }

    /**
     * Thrown if content parsing fails.
     */
    public class JsonParseException extends HttpClientException {
        /** Specified by {@link Serializable}. */
        private static final long serialVersionUID = 3778552418403572139L;

        /**
         * Creates a new instance.
         * @param cause Cause of this exception.
         */
        JsonParseException(Exception cause) {
            super(cause);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean wantsRawResponse() {
        return true;
    };

    /**
     * Should never be called because this client permits receiving the raw response.
     */
    @Override
    protected void onDataReceived(byte[] data, int length) throws HttpClientException {
        throw new RuntimeException("JsonHttpClient.onDataReceived: should never be callled");
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onProcessRawResponse(HttpResponse response) throws HttpClientException {
        try {
            // Read from the stream by 2K at a time
            char[] buffer = new char[2048];

            // Open an input reader
            final String charset = "UTF-8";
            InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), charset);
            try {
                // Read the data
                int readCount = 0;
                mBuilder.setLength(0);
                // Cancellation is checked before every 2048-char read. The loop ends when read
                // returns -1 at end of stream, and also on 0.
                while (!cancelRequested() && ((readCount = reader.read(buffer)) > 0)) {
                    mBuilder.append(buffer, 0, readCount);
                }

                // Parse the data
                if (!cancelRequested()) {
                    // A cancelled read skips parsing, so mResult is not set by that request.
                    mResult = new JSONObject(mBuilder.toString());
                }
            } finally {
                reader.close();
            }
            // Reached even after cancellation; only IO and JSON errors are reported as failures.
            return true;
        } catch (IOException e) {
            throw new IncompleteResultException(e);
        } catch (JSONException e) {
            // Logs the whole received body, which can be large.
            Log.error(LOGTAG, "Could not parse response to JSON: %s", mBuilder.toString());
            throw new JsonParseException(e);
        } finally {
            // The response is closed on every path, after the reader is closed in the inner
            // finally.
            IoUtil.close(response);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStarted() {
        mSuccessful = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinished() {
        mSuccessful = true;
    }
}
