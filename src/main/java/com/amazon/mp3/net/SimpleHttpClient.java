package com.amazon.mp3.net;

import com.amazon.mp3.util.IoUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

/**
 * Retrieves the response as a {@link String}.
 */
public class SimpleHttpClient extends AbstractHttpClient<String> {
    /** Response body if successful. */
    private String mResult;

    /** Creates a new client. */
    public SimpleHttpClient() {
        super();
    }

    /**
     * Create a new client w/the specified params.
     * @param params Params to use in initializing the request.
     */
    public SimpleHttpClient(HttpParams params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public String getResult() throws IncompleteResultException {
        // No completion check: returns null before a response is read. Otherwise it returns the
        // last body stored.
        return mResult;
    }

    /**
     * Thrown if {@link OutputStream} fails.
     */
    public class OutputStreamWriteException extends HttpClientException {
        /** Specified by {@link Serializable}. */
        private static final long serialVersionUID = -7004698318816966932L;

        /**
         * Creates a new instance.
         * @param cause Cause of this exception.
         */
        OutputStreamWriteException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Should never be called because this client permits receiving the raw response.
     */
    @Override
    protected void onDataReceived(byte[] data, int length) throws HttpClientException {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onProcessRawResponse(HttpResponse response) throws HttpClientException {
        try {
            // The entire body is buffered into a single string before returning.
            mResult = IoUtil.inputStreamToString(response.getEntity().getContent());
        } catch (IOException e) {
            throw new HttpClientException(e);
        }
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean wantsRawResponse() {
        // Raw mode delivers the body to onProcessRawResponse, so onDataReceived is not expected to
        // be used.
        return true;
    }
}
