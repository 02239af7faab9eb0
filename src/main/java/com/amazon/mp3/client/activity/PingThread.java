package com.amazon.mp3.client.activity;

import android.os.Process;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Background thread that sends one GET request to each
 * configured host and logs the result.
 */
final class PingThread extends Thread {
    private static final String LOGTAG = "PingThread";

    private static final int HTTP_CONNECTION_TIMEOUT = 10000; // 10 seconds
    /**
     * A HashSet drops duplicate URLs, for example when two configuration keys give the same host;
     * its iteration order is unspecified.
     */
    private static final HashSet<String> sHosts = new HashSet<String>();
    private static PingThread sInstance;

    static {
        sHosts.add("http://www.amazon.com");
        sHosts.add("http://" + Configuration.getInstance().getString("cirrus_host"));
		sHosts.add("http://" + Configuration.getInstance().getString("purchase_server_host"));
        sHosts.add("http://" + Configuration.getInstance().getString("auth_server_host"));

        sInstance = new PingThread();
    }

    /**
     * Guarded by this object's monitor; it is set as the first step of run.
     */
    private boolean mHasRun = false;

    /** No public construction */
    private PingThread() {
        super("PingThread");
    }

    public static PingThread getInstance() {
        return sInstance;
    }

    public boolean hasRun() {
        synchronized (this) {
            return mHasRun;
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            mHasRun = true;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Create the HTTP client, with the desired settings
        HttpParams httpParams = new BasicHttpParams();
        // Only the connection timeout is set here: 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParams);

        // Send requests to the specified URIs
        for (String uri : sHosts) {
            try {
                HttpGet request = new HttpGet(uri);
                HttpResponse response = httpClient.execute(request);
                Log.debug(LOGTAG, "Executed http GET request to %s, response: %d", uri,
                        response.getStatusLine().getStatusCode());
                // Consuming the body frees the connection before the next request uses the same
                // client.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (ClientProtocolException e) {
                Log.debug(LOGTAG, "ClientProtocolException for uri: %s", uri);
            } catch (IOException e) {
                Log.debug(LOGTAG, "IOException for uri: %s", uri);
            }
        }
        // Shuts down the connection manager after every host has been tried.
        httpClient.getConnectionManager().shutdown();
    }

}
