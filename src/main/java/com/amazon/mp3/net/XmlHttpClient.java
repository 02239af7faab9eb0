package com.amazon.mp3.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses XML responses with an {@link XmlPullParser}, optionally while they are still being received.
 */
public class XmlHttpClient extends AbstractHttpClient<XmlPullParser> implements Closeable {
    /** For telling us how to parse the document. */
    private static XmlPullParserFactory sParserFactory = null;

    static {
        // Initialize the XML creation
        try {
            // Created once per class load. A failure here makes the class unusable, so it is
            // rethrown as an unchecked error.
            sParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException ex) {
            throw new RuntimeException("Couldn't create XmlPullParser factory!");
        }
    }

    /** Whether or not the response was a successful one. */
    private boolean mSuccessful;

    /** For collecting the XML if complete/successful. */
    private ByteArrayOutputStream mOutputStream;

    /** Whether or not raw parsing is enabled. */
    private boolean mRawParsingEnabled = true;

    /** Optional parser, if applicable. */
    private XmlPullParser mResponseParser;

    /** Response from the service. */
    private HttpResponse mHttpResponse;

    /** {@inheritDoc} */
    @Override
    protected boolean wantsRawResponse() {
        // With progressive loading, the raw response goes to onProcessRawResponse. Otherwise
        // chunks arrive in onDataReceived and are buffered.
        return mRawParsingEnabled;
    }

    /** {@inheritDoc} */
    @Override
    protected void onStarted() {
        mSuccessful = false;
        mResponseParser = null;
        // A fresh buffer for each request starts at 1024 bytes and grows as data arrives.
        mOutputStream = new ByteArrayOutputStream(1024);
    }

    /**
     * Creates a new instance.
     */
    public XmlHttpClient() {
        super();

        enableGzipCompression(true);
    }

    /**
     * Enables progressive loading such that {@link #getResult()} will return a valid {@link XmlPullParser} instance
     * immediately after sufficient content is received to allow parsing to begin.
     * @param enabled Whether or not progressive loading is enabled.
     */
    public void enableProgressiveLoading(boolean enabled) {
        mRawParsingEnabled = enabled;
    }

    /** {@inheritDoc} */
    @Override
    public XmlPullParser getResult() throws IncompleteResultException, InvalidResultException {
        // A progressive parser takes precedence. Otherwise the buffered bytes are parsed as UTF-8
        // only after the request finished, with a new parser on every call.
        if (mResponseParser != null) {
            return mResponseParser;
        } else if (mSuccessful) {
            try {
                byte[] xml = mOutputStream.toByteArray();
                XmlPullParser parser = sParserFactory.newPullParser();
                parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
                return parser;
            } catch (XmlPullParserException ex) {
                throw new InvalidResultException();
            } 
        }
        throw new IncompleteResultException();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDataReceived(byte[] data, int length) {
        mOutputStream.write(data, 0, length);
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinished() {
        mSuccessful = true;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onProcessRawResponse(HttpResponse response) throws HttpClientException {
        mHttpResponse = response;
        try {
            // The parser reads straight from the entity stream while the body is still arriving.
            mResponseParser = sParserFactory.newPullParser();
            mResponseParser.setInput(response.getEntity().getContent(), "UTF-8");
        } catch (IOException e) {
             // failed to read stream, so the request fails
            mResponseParser = null;
            throw new IncompleteResultException(e);
        } catch (XmlPullParserException e) {
            mResponseParser = null;
        }
        // The entity stream is left open because the parser still reads from it; close() releases
        // it.
        return false;
    }

    @Override
    public synchronized void close() throws IOException {
        // Release the content of a raw response still held by this client
        if (mHttpResponse != null) {
            // Drains what is left of the body. The field is then cleared, so each response is
            // consumed at most once.
            mHttpResponse.getEntity().consumeContent();

            mHttpResponse = null;
        }
    }
}
