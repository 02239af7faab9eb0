/*
 * Downloads an image over HTTP and decodes it into a Bitmap. bitmapFromUrl builds a client and
 * runs the base class execute on a parsed Uri. Because wantsRawResponse returns true, the base
 * class hands the whole response to onProcessRawResponse instead of sending chunks to
 * onDataReceived. onProcessRawResponse decodes the entity stream straight into mResult, and
 * getResult returns that bitmap or throws when decoding produced nothing.
 */
package com.amazon.mp3.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <code>BitmapHttpClient</code> provides a way to convert an
 * <code>HttpEntity</code> into a Bitmap.
 */
public class BitmapHttpClient extends AbstractHttpClient<Bitmap> {
    private static final ThreadLocal<HttpClient> HTTP_CLIENT = new ThreadLocal<HttpClient>() {
        @Override
        protected HttpClient initialValue () {
            HttpClient httpClient = null;
            synchronized(this) {
                httpClient = new DefaultHttpClient();
            }
            return httpClient;
        }
    };

    /**
     * Shared decode options, used whenever a caller passes none. RGB_565 stores two bytes per
     * pixel instead of four for ARGB_8888, and dithering is off.
     */
    private static BitmapFactory.Options sOptions = new BitmapFactory.Options();
    static {
        sOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sOptions.inDither = false;
    }
    private static final String LOGTAG = "BitmapHttpClient";

    private Bitmap mResult;
    private BitmapFactory.Options mOptions;

    public static Bitmap bitmapFromUrl (final String url) {
        return bitmapFromUrl(url, null);
    }

    public static Bitmap bitmapFromUrl (final String url, final BitmapFactory.Options options) {
        BitmapHttpClient client = new BitmapHttpClient();
        // Set before execute, because onProcessRawResponse reads it while the request runs.
        client.mOptions = options;

        try {
            client.execute(Uri.parse(url));
            return client.getResult();
        } catch (final Exception e) {
            Log.verbose(LOGTAG, "Unable to load bitmap at: " + url);
            return null;
        }
    }

    @Override
    protected HttpClient getHttpClient () {
        return HTTP_CLIENT.get();
    }

    @Override
    public Bitmap getResult () throws IncompleteResultException, InvalidResultException {
        // Null when decodeStream could not decode the body or no response was processed.
        if (mResult != null) {
            return mResult;
        }

        throw new InvalidResultException();
    }

    @Override
    protected void onDataReceived (byte[] buffer, int numBytes)
            throws HttpClientException {
        // Never expected to be called, since we are asking for the raw data.
        throw new RuntimeException("FastBitmapHttpClient.onDataReceived: should never be callled");
    }

    @Override
    protected boolean wantsRawResponse () {
        // We're creating an efficient Bitmap from this http response.
        return true;
    }

    @Override
    protected boolean onProcessRawResponse (final HttpResponse response)
            throws HttpClientException {
        try {
            InputStream ins = response.getEntity().getContent();
            mResult = BitmapFactory.decodeStream(ins, null, mOptions != null ? mOptions : sOptions);
            // Returning true tells the base class to consume the entity after this returns.
            return true;
        } catch (final IOException e) {
            throw new IncompleteResultException(e);
        }
    }
}
