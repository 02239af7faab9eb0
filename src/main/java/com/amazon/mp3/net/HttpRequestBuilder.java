/*
 * Holds the parts of one HTTP request without executing it: host, port, path, query arguments,
 * headers, body, method, connection parameters and TLS socket factory. fromUri fills a builder
 * from a Uri and decodes the query into a map, and the setters return the builder so calls can be
 * chained. An executor reads the getters and gets the re-encoded query string from buildArguments.
 * It copies headers onto its request with addHeaders and takes the socket factory from
 * getSslSocketFactory, which supplies a default when none was set.
 */
package com.amazon.mp3.net;

import android.net.Uri;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * Describes an HTTP request (host, port, path, arguments, headers, body and method)
 * independently of how it is executed.
 */
public class HttpRequestBuilder {
    private static final boolean ALLOW_UNTRUSTED_SSL_CERTIFICATES = false;
    public static final int AUTO_METHOD = -1;
    private static final String DEFAULT_CHARSET = "UTF-8";
    public static final int GET_METHOD = 0;
    public static final int POST_METHOD = 1;
    private static final String TAG = "HttpRequestBuilder";

    private Map<String, String> mArguments;
    private String mBody;
    private Map<String, String> mHeaders = null;
    private String mHost;
    /**
     * AUTO_METHOD leaves the choice to the executor, which sends POST for a non-empty body and GET
     * otherwise; setBody("x") with no setMethod call is sent as POST.
     */
    private int mMethod = HttpRequestBuilder.AUTO_METHOD;
    private HttpParams mParams;
    private String mPath;
    private int mPort;
    /**
     * Null until setSslSocketFactory is called; until then getSslSocketFactory substitutes the
     * default factory.
     */
    private SSLSocketFactory mSslSocketFactory;
    private boolean mUseHttps = false;

    public HttpRequestBuilder(final String host, final int port, final String path) {
        mHost = host;
        mPort = port;
        mPath = path;
    }

    /**
     * Generate an HttpRequestBuilder from its uri representation
     * Note that this does NOT support full URI formats, especially when it comes to
     * anything more complex than url encoded arguments.
     *
     * @param uri The uri to convert to an HttpRequestBuilder
     * @return The Built HttpRequestBuilder object
     */
    public static HttpRequestBuilder fromUri(final Uri uri) {
        // Lower-cased so that a scheme such as HTTPS is recognized; every scheme other than https
        // is treated as plain http.
        final String scheme = uri.getScheme().toLowerCase(Locale.US);
        final boolean useHttps = "https".equals(scheme);
        // getPort returns -1 when the Uri names no port, and that case is replaced below with 443
        // for https or 80 otherwise.
        int port = uri.getPort();
        final String host = uri.getHost();
        // The path stays percent-encoded and is later appended to the URL unchanged.
        final String path = uri.getEncodedPath();

        // Set the default port
        port = (port == -1) ? ((useHttps) ? 443 : 80) : port;

        // Parse the query arguments
        final Map<String, String> arguments = new HashMap<String, String>();
        final String query = uri.getEncodedQuery();
        if (null != query) {
            // Each pair is split at its first '=' only, so a value may itself contain '='. Keys
            // stay encoded and values are decoded: the query x=1&y=a%20b&k=p=q&z gives x->1, y->"a
            // b", k->"p=q" and z with an empty value. A repeated key keeps its last value.
            final String[] parameters = query.split("&");
            for (final String parameter : parameters) {
                final String[] pair = parameter.split("=", 2);
                if (pair == null || pair.length < 1) {
                    // This shouldn't happen
                    continue;
                }

                // Decode the values; they are encoded again when the query is built.
                final String key = pair[0];
                final String value = (pair.length > 1) ? pair[1] : "";
                try {
                    arguments.put(key, URLDecoder.decode(value, DEFAULT_CHARSET));
                } catch (final UnsupportedEncodingException failure) {
                    // The pair is left out of the map when its value cannot be decoded.
                    Log.error(TAG, "error decoding UTF-8 value for key " + key);
                }
            }
        }

        // No method or body is set, so the request stays AUTO_METHOD and is sent as GET.
        return new HttpRequestBuilder(host, port, path).setUseHttps(useHttps).setArguments(arguments);
    }

    private static SSLSocketFactory getDefaultSslSocketFactory() {
        // Use the naive ssl factory if we are configured to override the default.
        if (ALLOW_UNTRUSTED_SSL_CERTIFICATES
                && Configuration.getInstance().getBoolean("allow_self_signed_certs", false)) {
            try {
                return new NaiveSslSocketFactory();
            } catch (final Exception e) {
                Log.debug(TAG, "Unable to create NaiveSslSocketFactory! falling back...");
            }
        }
        // Returns the library's shared default factory.
        return  SSLSocketFactory.getSocketFactory();
    }

    /**
     * Joins entries as key=value with '&' between them, in the map's iteration order, so a HashMap
     * does not keep insertion order. Only values are URL-encoded, and spaces become '+': {y="a b"}
     * gives y=a+b. An empty map yields an empty string.
     */
    public static String mapToQueryArguments(final Map<String, String> arguments) {
        final StringBuilder queryString = new StringBuilder();
        boolean firstArgument = true; // Used to manage how the arguments are put together
        for (final Map.Entry<String,String> entry : arguments.entrySet()) {
            try {
                final String encodedValue = URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET);
                queryString.append(firstArgument ? "" : "&").
                        append(entry.getKey()).
                        append("=").
                        append(encodedValue);
            } catch (final UnsupportedEncodingException failure) {
                Log.error(TAG, "error encoding UTF-8 value for key " + entry.getKey());
            }
            firstArgument = false;
        }
        return queryString.toString();
    }

    /**
     * Loads a key store of the platform default type from the stream, opening it with the
     * password, and builds a factory that trusts the certificates it holds. Returns null when
     * loading or building fails, so callers must check the result before passing it to
     * setSslSocketFactory. The stream is passed to IoUtil.close in every outcome.
     */
    public static SSLSocketFactory sslSocketFactoryWithCustomTrustStore(final InputStream trustStore,
                                                                        final char[] password) {
        SSLSocketFactory sslSocketFactory = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(trustStore, password);

            sslSocketFactory = new SSLSocketFactory(keyStore);
        } catch (GeneralSecurityException exception) {
            Log.error(TAG, "Error loading trust store", exception);
        } catch (IOException exception) {
            Log.error(TAG, "Error loading trust store", exception);
        } finally {
            IoUtil.close(trustStore);
        }

        return sslSocketFactory;
    }

    /**
     * Headers must already be set, and callers check hasHeaders first. addHeader keeps any header
     * already on the request and adds a second one with the same name.
     */
    public HttpRequestBuilder addHeaders(final HttpRequest request) {
        for (final Map.Entry<String,String> entry : mHeaders.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }

        return this;
    }

    /**
     * Build the arguments string appropriate for an argumented URL.
     *
     * @return The url-encoded query string built from the arguments.
     */
    public String buildArguments() {
        // Arguments must already be set; callers check hasArguments before calling this.
        return HttpRequestBuilder.mapToQueryArguments(mArguments);
    }

    public String getBody() {
        return mBody;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * May be null, and the executor then falls back to its own or default parameters.
     */
    public HttpParams getHttpParams() {
        return mParams;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getPath() {
        return mPath;
    }

    public int getPort() {
        return mPort;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return (mSslSocketFactory == null) ? getDefaultSslSocketFactory() : mSslSocketFactory;
    }

    public boolean getUseHttps() {
        return mUseHttps;
    }

    public boolean hasArguments() {
        return mArguments != null && mArguments.size() > 0;
    }

    public boolean hasHeaders() {
        return mHeaders != null && mHeaders.size() > 0;
    }

    public HttpRequestBuilder setArguments(final Map<String, String> urlArguments) {
        mArguments = urlArguments;
        return this;
    }

    public HttpRequestBuilder setBody(final String body) {
        mBody = body;
        return this;
    }

    public HttpRequestBuilder setHeaders(final Map<String, String> headers) {
        mHeaders = headers;
        return this;
    }

    public HttpRequestBuilder setHost(final String host) {
        mHost = host;
        return this;
    }

    public HttpRequestBuilder setHttpParams(final HttpParams params) {
        mParams = params;
        return this;
    }

    public HttpRequestBuilder setMethod(final int method) {
        mMethod = method;
        return this;
    }

    public HttpRequestBuilder setPath(final String path) {
        mPath = path;
        return this;
    }

    public HttpRequestBuilder setPort(final int port) {
        mPort = port;
        return this;
    }

    public HttpRequestBuilder setSslSocketFactory(final SSLSocketFactory socketFactory) {
        mSslSocketFactory = socketFactory;
        return this;
    }

    public HttpRequestBuilder setUseHttps(final boolean useHttps) {
        mUseHttps = useHttps;
        return this;
    }
}
