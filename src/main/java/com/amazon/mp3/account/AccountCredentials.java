/*
 * Keeps the sign-in state in the default shared preferences and answers questions about it. The
 * username (email) and device token are stored there, while the password lives only in this
 * instance's memory. libraryAuthenticationRequired, which is true unless both the trimmed username
 * and the token are non-blank, is the base check that getDeviceToken, storeAuthenticationRequired
 * and userCredentialsExist build on. The device id comes from a cached preference, then the
 * telephony service, then the Wi-Fi MAC address. The associate tag and device type are read from
 * Configuration.
 */
package com.amazon.mp3.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.OtaUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCredentials implements Credentials {
    private static final String TAG = "AccountCredentials";

    public final static String ACTION_NEW_USER_SIGNED_IN = "com.amazon.mp3.account.ACTION_NEW_USER_SIGNED_IN";

    public static final String STATUS_UNKNOWN = "UNKNOWN";

    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_LOCKED = "LOCKED";
    public static final String STATUS_RESTRICTED = "RESTRICTED";

    public static final String STATUS_REASON_PRECREATED = "PRECREATED";
    public static final String STATUS_REASON_VCAC = "VCAC";
    public static final String STATUS_REASON_TOU_VIOLATION = "TOU_VIOLATION";
    public static final String STATUS_REASON_TOU_VIOLATION_FINAL_WARNING = "TOU_VIOLATION_FINAL_WARNING";
    public static final String STATUS_REASON_TOU_ACCEPTION = "TOU_ACCEPTION";
    public static final String STATUS_REASON_TOU_VIOLATION_PERMANENT_SUSPENSION = "TOU_VIOLATION_PERMANENT_SUSPENSION";
    public static final String STATUS_REASON_OVER_QUOTA = "OVER_QUOTA";
    public static final String STATUS_REASON_UNDER_QUOTA = "UNDER_QUOTA";
    public static final String STATUS_REASON_UNKNOWN = "UNKNOWN";
    public static final String STATUS_REASON_OTHER = "OTHER";

    /**
     * Holds the application context rather than the one passed in, so an instance does not keep
     * the caller's context alive.
     */
    private Context mContext;
    private Configuration mConfig;
    private SharedPreferences mPrefs;
    /**
     * Never written to preferences, so each new instance starts with "" until setPassword is
     * called.
     */
    private String mPassword;

    public AccountCredentials(Context context) {
        mPassword = "";

        mContext = context.getApplicationContext();
        mConfig = Configuration.getInstance();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static void broadcastNewUserSignedIn(Context context) {
        // The broadcast carries no extras; receivers must read the new user from preferences.
        Intent newUserIntent = new Intent(ACTION_NEW_USER_SIGNED_IN);
        context.sendBroadcast(newUserIntent);
    }

    /**
     * @return resource stored based on key
     */
    private String getKey(int resourceId) {
        return mContext.getString(resourceId);
    }

    public JSONObject buildCirrusCustomerInfo() throws JSONException {
        JSONObject obj = new JSONObject()
                           .put("customerId", "")
                           .put("deviceType", getDeviceType())
                           .put("deviceId", getDeviceId());
        return obj;
    }

    @Override
    public String getAssociateTag() {
        // The Wi-Fi tag is used when on Wi-Fi or when OTA is disabled, so the OTA tag is used only
        // off Wi-Fi with OTA enabled. Either defaults to "" when the key is missing from the
        // configuration.
        if (ConnectivityUtil.isWifiConnected() || !OtaUtil.isEnabled()) {
            return mConfig.getString("associate_tag_wifi", "");
        } else {
            return mConfig.getString("associate_tag_ota", "");
        }
    }

    @Override
    public String getDeviceId() {
        // first see if we have a cached device id.  if not use one from the phone, but cache
        // it for the future.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Lookup order is the cached preference, then the telephony id (cached on success), then
        // the Wi-Fi MAC address (never cached, so it is queried again on every call). The result
        // may be null if every source fails.
        String deviceId = prefs.getString(mContext.getString(R.string.setting_key_cached_device_id),
                null);
        if (deviceId != null && deviceId.length() > 0) {
            return deviceId;
        } 

        // no device id stored. try to get it from the telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        if (deviceId != null && deviceId.length() > 0) {
            // cache the retrieved id
            Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString(mContext.getString(R.string.setting_key_cached_device_id), deviceId);
            editor.commit();
        
        } else {
            // use the wifi mac address as a backup, without caching it
            WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {
                    deviceId = wifiInfo.getMacAddress();
                    if (deviceId != null) {
                        // Removes the colons, so "00:11:22:33:44:55" becomes "001122334455".
                        deviceId = deviceId.replace(":", "");
                    }
                }
            }
        }
        return deviceId;
    }

    @Override
    public String getDeviceToken() {
        // A token is returned only when a username is also stored, even if the token preference
        // itself is set.
        if (this.libraryAuthenticationRequired()) {
            return null;
        }

        // A token of only whitespace trims to "" and is treated as absent.
        String deviceToken = mPrefs.getString(getKey(R.string.setting_key_device_token), "").trim();
        if (deviceToken.equals("")) {
            return null;
        }

        return deviceToken;
    }

    public String getDeviceType() {
        return mConfig.getString("purchase_server_device_type_id", "");
    }

    @Override
    public String getEmailAddress() {
        return mPrefs.getString(getKey(R.string.setting_key_account_username), "").trim();
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    public boolean libraryAuthenticationRequired() {
        String devToken = mPrefs.getString(getKey(R.string.setting_key_device_token), "").trim();
        String userName = mPrefs.getString(getKey(R.string.setting_key_account_username), "").trim();
        // Both values are trimmed, so whitespace-only entries count as missing.
        return (userName.length() == 0 || devToken.length() == 0);
    }

    /**
     * Call setEmailAddress first: without a stored username the token is not saved and the user is
     * signed out instead. deviceToken must be non-null because it is trimmed before the check.
     */
    public void saveDeviceToken(String deviceToken) {
        String username = mPrefs.getString(getKey(R.string.setting_key_account_username), "").trim();

        deviceToken = deviceToken.trim();

        if (username.length() > 0 && deviceToken.length() > 0) {
            Editor editor = mPrefs.edit();
            editor.putString(getKey(R.string.setting_key_device_token), deviceToken);
            editor.commit();
        } else {
            Log.info(TAG, "Unable to store device token because username or token is empty!");

            // Handle gracefully so the user does not get stuck.
            SettingsUtility.signOut(mContext);
        }
    }

    public void setEmailAddress(String emailAddr) {
        emailAddr = emailAddr.toLowerCase(Locale.US).trim();
        Editor editor = mPrefs.edit();
        editor.putString(getKey(R.string.setting_key_account_username), emailAddr);
        editor.commit();
    }

    public void setPassword(String password) {
        // Null is normalized to "" so getPassword and userCredentialsExist can call length()
        // safely.
        if (password == null) {
            password = "";
        }
        mPassword = password;
    }

    /**
     * True when remember-me is off, or when the stored username or token is missing.
     */
    public boolean storeAuthenticationRequired() {
        // if remember me is NOT enabled we should NOT try
        // to automatically authenticate given stored user/pass
        return (!SettingsUtility.rememberMeEnabled(mContext) || libraryAuthenticationRequired());
    }

    /**
     * True when the stored username and token are complete. Otherwise it falls back to the stored
     * username together with the in-memory password, which both must be non-empty.
     */
    public boolean userCredentialsExist() {
        // if library authentication is required it means
        // that we do NOT have complete user credentials
        if (!libraryAuthenticationRequired()) {
            return true;
        }

        String username = getEmailAddress();
        String password = this.getPassword();
        return (username.length() > 0 && password.length() > 0);
    }
}
