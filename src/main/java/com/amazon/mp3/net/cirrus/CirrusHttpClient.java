/*
 * An HTTP client for Cirrus JSON replies that accepts 4xx and 5xx statuses as valid, then runs
 * CirrusExceptions.validateAwsResponse so error bodies become typed exceptions.
 */
package com.amazon.mp3.net.cirrus;

import android.net.Uri;

import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.JsonHttpClient;

import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class CirrusHttpClient extends JsonHttpClient {
    public CirrusHttpClient() {
        super();
    }

    public CirrusHttpClient(HttpParams params) {
        super(params);
    }

    @Override
    protected boolean validateHttpStatusCode(int statusCode) {
        // Accepts 200 and 400 through 599; other 2xx codes and all 3xx codes fail this check.
        return 200 == statusCode || (400 <= statusCode && statusCode <= 599);
    }

    public AbstractHttpClient<JSONObject> executeAndValidateAws(Uri uri) throws AbstractHttpClient.HttpClientException, CirrusExceptions.CirrusException {
        // Holding this client's monitor across execute and validation keeps another
        // executeAndValidateAws call on the same client from running in between.
        synchronized (this) {
            super.execute(uri);
            CirrusExceptions.validateAwsResponse(this);
        }
        return this;
    }

    public AbstractHttpClient<JSONObject> executeAndValidateAws(HttpRequestBuilder builder) throws AbstractHttpClient.HttpClientException, CirrusExceptions.CirrusException {
        synchronized (this) {
            super.execute(builder);
            CirrusExceptions.validateAwsResponse(this);
        }
        return this;
    }
}
