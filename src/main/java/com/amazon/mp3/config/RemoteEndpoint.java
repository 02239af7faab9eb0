package com.amazon.mp3.config;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.net.JsonHttpClient;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the client configuration as JSON from the remote service and keeps the last copy that
 * passed validation.
 */
class RemoteEndpoint implements Configuration.Endpoint {
    // The live stage. Used for live environments.
    private final static String CONFIG_STAGE = "prod";
    // The config key
    private final static String CONFIG_KEY = "config";
    // The query keys
    private final static String CARRIER = "carrier";
    private final static String CLIENT_VERSION_NAME = "clientVersionName";
    private final static String CLIENT_VERSION_FULL = "clientVersionFull";
    private final static String CLIENT_VERSION_CODE = "clientVersionCode";
    private final static String DEVICE_ID = "deviceId";
    private final static String DEVICE_MODEL = "deviceModel";
    private final static String DEVICE_MANUFACTURER = "deviceManufacturer";
    private final static String ANDROID_VERSION_NAME = "androidVersionName";
    private final static String ANDROID_VERSION_CODE = "androidVersionCode";
    private final static String ANDROID_VERSION_SDK_NAME = "androidVersionSdkName";
    private final static String ANDROID_VERSION_SDK_CODE = "androidVersionSdkCode";
    private static final String LOCALE = "locale";
    // The URLs; the local configuration's url_client_config replaces CONFIG_URL when set
    private final static String CONFIG_URL = "https://www.amazon.com/gp/dmusic/client-config.html";

    // The milliseconds in a day
    private final static long MILLISECONDS_PER_DAY = 86400000;
    // The logger
    private final static String TAG = "RemoteSite";
    // The validator
    private RemoteEndpointValidator mValidator;
    // The application context
    private Context mContext;
    // The source of our configuration data
    private JSONObject mConfig;
    // The timestamp of our last successful update
    private static long sLastSuccessfulRefresh = 0;
    // Replaces device values in the query with dummy values when true
    private static final boolean ENABLE_DUMMY_VALUES = false;
    private static final String DUMMY_CARRIER = "Ulamcorper";
    private static final String DUMMY_CLIENT_VERSION_NAME = "9.9";
    private static final String DUMMY_ANDROID_VERSION_NAME = "9.9.9";
    private static final String DUMMY_MODEL = "Vivamus";
    private static final String DUMMY_MANUFACTURER = "Mattis";

    /**
     * Initialize the object
     *
     * @param context the application context
     */
    public RemoteEndpoint(Application context) {
        // Save the context and create our validator
        mContext = context;
        mValidator = new RemoteEndpointValidator();
    }

    /**
     * Build the query URL to be sent to the endpoint
     *
     * @return the URL
     */
    private String buildUrl() {
        // Grab the device's carrier name
        String carrierName = ConnectivityUtil.getCarrierName();

        // Get the version of the client and the credentials
        Configuration configuration = Configuration.getInstance();
        AccountCredentials credentials = new AccountCredentials(mContext);

        // Build a map of query arguments
        HashMap<String, String> queryArgs = new HashMap<String, String>();
        queryArgs.put(CARRIER, carrierName);
        queryArgs.put(DEVICE_ID, credentials.getDeviceId());
        queryArgs.put(DEVICE_MODEL, ENABLE_DUMMY_VALUES ? DUMMY_MODEL : Build.MODEL);
        queryArgs.put(DEVICE_MANUFACTURER, ENABLE_DUMMY_VALUES ? DUMMY_MANUFACTURER : Build.MANUFACTURER);
        queryArgs.put(CLIENT_VERSION_CODE, String.valueOf(configuration.getVersionCode()));
        queryArgs.put(CLIENT_VERSION_NAME, ENABLE_DUMMY_VALUES ?
                DUMMY_CLIENT_VERSION_NAME : configuration.getVersionShort());
        queryArgs.put(CLIENT_VERSION_FULL, configuration.getVersion());
        queryArgs.put(ANDROID_VERSION_NAME, ENABLE_DUMMY_VALUES ?
                DUMMY_ANDROID_VERSION_NAME : Build.VERSION.RELEASE);
        queryArgs.put(ANDROID_VERSION_CODE, Build.VERSION.INCREMENTAL);
        queryArgs.put(ANDROID_VERSION_SDK_NAME, Build.VERSION.SDK);
        queryArgs.put(ANDROID_VERSION_SDK_CODE, String.valueOf(Build.VERSION.SDK_INT));
        // Device Locale
        queryArgs.put(LOCALE, Configuration.getRegion().get());
        // Create the query from the map
        StringBuilder builder = new StringBuilder(configuration.getString("url_client_config", CONFIG_URL));
        // HashMap order is unspecified, so the parameter order may vary between calls. Only the
        // first parameter gets "?".
        boolean isFirst = true;
        for (Map.Entry<String, String> arg : queryArgs.entrySet()) {
            // Modify the token depending on whether or not it's the first item
            String token = isFirst ? "?" : "&";
            isFirst = false;
            // Key
            String key = arg.getKey();
            // Value
            String value = arg.getValue();
            // Absent device values, such as a missing carrier, are sent as empty parameters rather
            // than dropped.
            if (value == null) {
                value = "";
            }

            // Append the query item to the string buffer
            builder.append(token).append(key).append("=").append(URLEncoder.encode(value));
        }

        // Return the URL string
        return builder.toString();
    }

    /**
     * Returns the config stage of this config.
     *
     * @return the config stage
     */
    public static String getStage() {
        return CONFIG_STAGE;
    }

    /**
     * Load our configuration data from the remote endpoint
     */
    private void loadFromRemoteService() {
        // Fetch the result from the given URL
        JSONObject root = JsonHttpClient.getJson(Uri.parse(buildUrl()));
        // On a failed fetch the previous config and refresh time are kept, so expired() stays
        // true.
        if (root != null) {
            try {
                // We fetched successfully, but... let's make sure we got clean data
                JSONObject config = root.getJSONObject(CONFIG_KEY);
                // Validation runs before the assignment, so an incomplete config never replaces
                // the current one.
                mValidator.validate(config);

                // Success! Update our state
                mConfig = config;
                sLastSuccessfulRefresh = System.currentTimeMillis();
            } catch (JSONException e) {
                Log.error(TAG, "loadFromRemoteService: got a valid JSON response, but config key missing!");
            } catch (RemoteEndpointValidator.ValidationException e) {
                Log.error(TAG, "loadFromRemoteService: validation failed!", e);
            }
        }
    }

    /**
     * The refresh time is not reset, so expired() can be false while loaded() is false.
     */
    public void clear() {
        synchronized (this) {
            mConfig = null;
        }
    }

    public boolean expired() {
        // Example: after a refresh at time t, this turns true once more than 86,400,000 ms, which
        // is 24 hours, have passed.
        return System.currentTimeMillis() - sLastSuccessfulRefresh > MILLISECONDS_PER_DAY;
    }

    @Override
    public String getValue(String key) {
        synchronized (this) {
            String value = null;
            try {
                // Throws when mConfig is null or the key is absent, and either case gives null.
                value = mConfig.getString(key);
            } catch (Exception e) {
                // A missing key or an unloaded config yields null
            }
            return value;
        }
    }

    /**
     * The lock is held for the whole network fetch, so getValue and clear wait until it finishes.
     */
    public void load() {
        synchronized (this) {
            loadFromRemoteService();
        }
    }

    public boolean loaded() {
        // Read without the lock, unlike getValue and clear.
        return mConfig != null;
    }
}
