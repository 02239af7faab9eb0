package com.amazon.mp3.net;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.R;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Http client wrapper for the partner service calls, which use the stored keystore for the SSL connection.
 */
public class PartnerServiceHttpClient extends AbstractHttpClient<String> {
    private static final String LOGTAG = "PartnerServiceHttpClient";

    // Keystore password associated with the stored keystore
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    // Socket factory for certificate required service calls
    private static SSLSocketFactory sSocketFactory = null;

    // The application's context
    private static Context sContext = null;

    // Result of the service call
    private String mResult;

    /**
     * Initialize the socket factory for the Ssl connection
     */
    private static void initSocketFactory() {
        // Built at most once under the class lock. On failure sSocketFactory stays null, so the
        // next execute tries again.
        InputStream inputStream = null;
        synchronized (PartnerServiceHttpClient.class) {
            // No need to recreate the socket factory
            if (sSocketFactory == null) {
                try {
                    // Initialize the keyStore used for the connection
                    final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    // Use our stored partner keystore
                    inputStream = sContext.getApplicationContext().getResources().openRawResource(R.raw.keystore);
                    // The stored keystore and its key entries share the same password.
                    keyStore.load(inputStream, KEYSTORE_PASSWORD.toCharArray());

                    // Create the socket factory with our apps partner service keystore
                    sSocketFactory = new SSLSocketFactory(keyStore, KEYSTORE_PASSWORD, null);
                } catch (GeneralSecurityException gse) {
                    Log.error(LOGTAG, "Security exception while creating socket factory", gse);

                    // This indicates severe error with stored key store
                    sSocketFactory = null;
                } catch (IOException ioe) {
                    Log.warning(LOGTAG, "IO exception while creating socket factory", ioe);

                    // This indicates keystore was bad
                    sSocketFactory = null;
                } finally {
                    IoUtil.close(inputStream);
                }
            }
        }
    }

    /**
     * @param context Context whose application context is kept for keystore access.
     */
    public PartnerServiceHttpClient(Context context) {
        // Only the first context is kept and later ones are ignored. Keeping the application
        // context avoids holding a shorter-lived context.
        synchronized (PartnerServiceHttpClient.class) {
            // Store the applications context for keystore access
            if (sContext == null) {
                sContext = context.getApplicationContext();
            }
        }

        // GZIP compression supported
        enableGzipCompression(true);
    }

    /** {@inheritDoc} */
    @Override
    public AbstractHttpClient<String> execute(Uri uri) throws CanceledException, FailedException {
        // Always throws, forcing callers onto the builder overload, which installs the keystore
        // socket factory.
        synchronized (this) {
            // unused execute avoid accidental usage
            throw new UnsupportedOperationException("PartnerServicePurchaseClient.execute(Uri uri) not supported");
        }
    }

    /** {@inheritDoc} */
    @Override
    public AbstractHttpClient<String> execute(HttpRequestBuilder requestBuilder) throws CanceledException,
            FailedException, UnexpectedHttpStatusException {
        // Make sure the socket factory is initialized
        initSocketFactory();

        // Set the socket factory (used by super.execute())
        requestBuilder.setSslSocketFactory(sSocketFactory);

        // sSocketFactory is still null here if loading the keystore failed, and it is passed on
        // unchanged.
        return super.execute(requestBuilder);
    }

    /** {@inheritDoc} */
    @Override
    public String getResult() throws IncompleteResultException, InvalidResultException {
        // No completion check: returns null until a response body has been read.
        return mResult;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean wantsRawResponse() {
        return true;
    };

    /** {@inheritDoc} */
    @Override
    protected void onDataReceived(byte[] data, int length) throws HttpClientException {
        throw new UnsupportedOperationException("should never be called");
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onProcessRawResponse(HttpResponse response) throws HttpClientException {
        // The whole body is read into memory as one string; read failures become
        // HttpClientException.
        try {
            // Store the contents
            mResult = IoUtil.inputStreamToString(response.getEntity().getContent());
        } catch (IOException e) {
            throw new HttpClientException(e);
        }
        return true;
    }
}
