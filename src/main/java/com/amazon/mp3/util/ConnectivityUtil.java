package com.amazon.mp3.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;

import java.util.HashMap;

/**
 * Provides utility methods for checking the device's Internet connection status,
 * including whether a preferred network type (i.e., Wifi) is available.
 */
abstract public class ConnectivityUtil {

    public final static int CONNECTION_TYPE_UNKNOWN = 0;
    public final static int CONNECTION_TYPE_WIFI = 1;
    public final static int CONNECTION_TYPE_EDGE = 2;
    public final static int CONNECTION_TYPE_G = 3;
    public final static int CONNECTION_TYPE_3G = 4;
    public final static int CONNECTION_TYPE_CDMA_LOW_SPEED = 5;
    public final static int CONNECTION_TYPE_CDMA_HIGH_SPEED = 6;
    public final static int CONNECTION_TYPE_HSPA = 7;
    public final static int CONNECTION_TYPE_IDEN = 8;
    public final static int CONNECTION_TYPE_4G = 9;
    public final static int CONNECTION_TYPE_WIMAX = 10;

    public static final String UNKNOWN_CARRIER = "unknown";

    /**
     * A map between telephony network types and the connection types defined here.
     */
    static final HashMap<Integer, Integer> sConnectionMap = new HashMap<Integer, Integer>();
    static {
        // The private NETWORK_TYPE_* fields are compile-time constants, so referring to them here,
        // above their declarations, reads their literal values rather than zero. Keys that share a
        // value overwrite each other.
        sConnectionMap.put(TelephonyManager.NETWORK_TYPE_EDGE, CONNECTION_TYPE_EDGE);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_GPRS, CONNECTION_TYPE_G);
        sConnectionMap.put(TelephonyManager.NETWORK_TYPE_UMTS, CONNECTION_TYPE_3G);
        sConnectionMap.put(TelephonyManager.NETWORK_TYPE_CDMA, CONNECTION_TYPE_CDMA_LOW_SPEED);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_1XRTT, CONNECTION_TYPE_CDMA_LOW_SPEED);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_EVDO_0, CONNECTION_TYPE_CDMA_HIGH_SPEED);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_EVDO_A, CONNECTION_TYPE_CDMA_HIGH_SPEED);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_EVDO_B, CONNECTION_TYPE_CDMA_HIGH_SPEED);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_HSPA, CONNECTION_TYPE_HSPA);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_HSDPA, CONNECTION_TYPE_HSPA);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_HSUPA, CONNECTION_TYPE_HSPA);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_IDEN, CONNECTION_TYPE_IDEN);
        sConnectionMap.put(ConnectivityUtil.NETWORK_TYPE_VERIZON_4G_LTE, CONNECTION_TYPE_4G);
    }

    /**
     * These values must equal what TelephonyManager.getNetworkType() reports, because
     * sConnectionMap is keyed by them and getConnectionType looks up that result directly.
     */
    private static final int NETWORK_TYPE_EDGE = 2; // Constant for TelephonyManager for 2G
    private static final int NETWORK_TYPE_GPRS = 1; // Constant for TelephonyManager for 2G
    private static final int NETWORK_TYPE_UMTS = 3; // Constant for TelephonyManager 3G

    private static final int NETWORK_TYPE_CDMA = 4; // Constant for TelephonyManager for CDMA
    private static final int NETWORK_TYPE_EVDO_0 = 5; // Constant for TelephonyManager
    private static final int NETWORK_TYPE_EVDO_A = 6; // Constant for TelephonyManager

    private static final int NETWORK_TYPE_1XRTT = 7; // Constant for TelephonyManager for CDMA
    private static final int NETWORK_TYPE_HSDPA = 8; // Constant for TelephonyManager 3.5G
    private static final int NETWORK_TYPE_HSUPA = 9; // Constant for TelephonyManager 3.5G

    private static final int NETWORK_TYPE_HSPA = 10; // Constant for TelephonyManager 3.5G
    private static final int NETWORK_TYPE_IDEN = 11; // Constant for TelephonyManager for iDEN
    private static final int NETWORK_TYPE_EVDO_B = 12; // Constant for TelephonyManager
    /**
     * Any telephony network type 13 is reported as CONNECTION_TYPE_4G.
     */
    private static final int NETWORK_TYPE_VERIZON_4G_LTE = 13;

    /**
     * This is a ConnectivityManager network type (value 6), compared against NetworkInfo.getType()
     * in getConnectionType.
     */
    private static final int TYPE_WIMAX = 6; // Constant for ConnectivityManager

    private static final String LOGTAG = "ConnectivityUtil";
    /**
     * These are null until initialize() runs. Every method that reads them throws
     * NullPointerException if called earlier.
     */
    private static SharedPreferences sPrefs;
    private static ConnectivityManager sConnectivityManager;
    private static TelephonyManager sTelephonyManager;
    private static WifiManager sWifiManager;
    private static String sWifiRequiredPrefKey;

    /**
     * This method convenience wrapper around WifiManager to create a WifiLock.
     * @param context the current context
     * @return the wifi lock if successful, null otherwise
     */
    public static WifiLock createAndAcquireWifiLock(Context context)
    {
        // This uses the context passed in rather than sWifiManager, so it works before
        // initialize(). A null return is accepted by releaseWifiLock.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiLock wifiLock = (wm == null) ? null : wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                LOGTAG);
        if (wifiLock != null)
        {
            wifiLock.acquire();
        }
        return wifiLock;
    }

    /**
     * Returns the current carrier or "unknown" if it could not be
     * determined. It prefers to return the SIM operator name if available,
     * otherwise it returns the network operator name if that is
     * available.
     *
     * @return the carrier name
     */
    public static String getCarrierName()
    {
        String carrier = sTelephonyManager.getSimOperatorName();
        // An empty operator name is treated the same as a missing one.
        if ((carrier == null) || (carrier.length() == 0))
        {
            carrier = sTelephonyManager.getNetworkOperatorName();
        }
        return (((carrier != null) && (carrier.length() != 0)) ? carrier
                : UNKNOWN_CARRIER);
    }

    /**
     * Gets the connection type
     *
     * @return an int representing the connection type, CONNECTION_TYPE_UNKNOWN if not connected
     */
    public static int getConnectionType()
    {
        NetworkInfo ni = sConnectivityManager.getActiveNetworkInfo();
        // No active network means CONNECTION_TYPE_UNKNOWN.
        if (ni != null)
        {
            int type = ni.getType();

            switch (type)
            {
                case ConnectivityManager.TYPE_WIFI:
                    return CONNECTION_TYPE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    int networkType = sTelephonyManager.getNetworkType();
                    // containsKey is checked first because unboxing the null that get() returns
                    // for an unmapped type would throw. Unmapped mobile types fall through to
                    // UNKNOWN.
                    if (sConnectionMap.containsKey(networkType))
                        return sConnectionMap.get(networkType);
                    break;
                case TYPE_WIMAX:
                    return CONNECTION_TYPE_WIMAX;
                default:
                    break;
            }

        }
        return CONNECTION_TYPE_UNKNOWN;
    }

    /**
     * Returns whether connected to the Internet.
     *
     * @return true if there is an Internet connection, false otherwise
     */
    public static boolean hasAnyInternetConnection()
    {
        // Mobile data is judged by the telephony data state and Wifi by the active network, so
        // either one alone is enough.
        return hasDataConnection() || isWifiConnected();
    }

    /**
     * Returns whether connected to the Internet through mobile data.
     *
     * @return true if connected, false otherwise
     */
    public static boolean hasDataConnection()
    {
        int connectedState = sTelephonyManager.getDataState();
        // Only DATA_CONNECTED counts. Connecting and suspended states return false.
        if (connectedState == TelephonyManager.DATA_CONNECTED) {
            return true;
        } else if (connectedState == TelephonyManager.DATA_DISCONNECTED) {
            // an active WiMAX network is treated as connected despite the disconnected data state
            if (getConnectionType() == CONNECTION_TYPE_WIMAX) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether connected to the Internet through a valid connection type. A
     * valid connection type is Wifi, or if OTA downloads are enabled, Wifi or data.
     * If data is the only connection type, we check if we are roaming
     * and return false if we are.
     *
     * @return true if connected according to valid checks described above
     */
    public static boolean hasValidInternetConnection() {
        // Wifi is checked first, so roaming and the OTA settings only matter when Wifi is not the
        // active network.
        if (isWifiConnected()) {
            return true;
        } else if (OtaUtil.isEnabled() && isConnectionTypeSuitableForOtaDownloads()) {
            // Roaming blocks a data-only connection even when it is fast enough.
            if (isDataRoaming()) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Initializes necessary member variables required to query the various Android connectivity
     * services.
     *
     * @param context the context to use
     */
    public static void initialize(Context context) {
        // Only the application context is kept, so the static fields never hold on to an activity.
        Context applicationContext = context.getApplicationContext();
        sConnectivityManager = (ConnectivityManager) applicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        sTelephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        sWifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        sPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The Wifi-only preference key comes from resources and must match the key the settings
        // screen writes.
        sWifiRequiredPrefKey = context.getResources().getString(
                R.string.setting_key_downloads_wifi_only_pref);
    }

    /**
     * Checks for an available network connection
     */
    public static boolean isAvailable() {
        NetworkInfo info = sConnectivityManager.getActiveNetworkInfo();
        // isAvailable() does not mean connected: a network can be available while still
        // disconnected.
        if (info != null && info.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether connected to the Internet using a high speed connection.
     *
     * @return true if connected at a high speed, false otherwise
     */
    public static boolean isConnectionHighSpeed() {
        // EDGE, G, low-speed CDMA, iDEN and UNKNOWN count as not high speed.
        final int connType = getConnectionType();
        switch(connType) {
            case CONNECTION_TYPE_4G:
            case CONNECTION_TYPE_CDMA_HIGH_SPEED:
            case CONNECTION_TYPE_3G:
            case CONNECTION_TYPE_HSPA:
            case CONNECTION_TYPE_WIFI:
            case CONNECTION_TYPE_WIMAX:
                return true;
        }

        return false;
    }

    /**
     * Checks if the connection type meets the download criteria. If the
     * configuration says to restrict downloads to high-speed networks
     * only, the value returned is based on whether the current connection type
     * is high-speed or not. Otherwise, this method always returns true.
     *
     * @return true if the connection type meets the criteria, false otherwise
     */
    private static boolean isConnectionTypeSuitableForOtaDownloads() {
        Configuration config = Configuration.getInstance();
        // When the configuration has no "high_speed_download_only" entry, any connection type is
        // accepted.
        if (config.getBoolean("high_speed_download_only", false)) {
            return isConnectionHighSpeed();
        }

        return true;
    }

    /**
     * Returns whether the connection is currently roaming within a data network.
     * Note that Wi-Fi networks are never considered roaming.
     *
     * @return true if connection is roaming, false otherwise
     */
    public static boolean isDataRoaming()
    {
        // With no active network the type is UNKNOWN, so the telephony roaming flag is still
        // consulted.
        final int connType = getConnectionType();
        switch (connType) {
            case CONNECTION_TYPE_WIFI:
                return false;
            default:
                return sTelephonyManager.isNetworkRoaming();
        }
    }

    /**
     * Returns whether connected to the Internet using Wifi.
     *
     * @return true if connected using Wifi, false otherwise
     */
    public static boolean isWifiConnected()
    {
        return getConnectionType() == CONNECTION_TYPE_WIFI;
    }

    /**
     * Checks if Wifi is "between" states: enabled, but its supplicant has not
     * yet completed the connection.
     *
     * @return true if Wifi is enabled but not yet connected, false otherwise
     */
    public static boolean isWifiEnabledButNotConnected() {
        boolean isEnabledButNotConnected = false;
        int wifiState = sWifiManager.getWifiState();
        // Enabling, disabling and unknown Wifi states all return false, as does a null connection
        // info.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo info = sWifiManager.getConnectionInfo();
            if (info != null && info.getSupplicantState() != SupplicantState.COMPLETED) {
                isEnabledButNotConnected = true;
            }
        }
        return isEnabledButNotConnected;
    }

    /**
     * Checks if download criteria is restricted to only be allowed on Wifi.
     *
     * @return true if downloads are restricted to only being allowed on Wifi
     */
    public static boolean isWifiRequiredForDownloads() {
        // Downloads are allowed off Wifi until the preference has been set to true.
        return sPrefs.getBoolean(sWifiRequiredPrefKey, false);
    }

    /**
     * This method is a convenience wrapper around WifiLock to release the wifi lock.
     *
     * @param lock the Wifi lock to release
     */
    public static void releaseWifiLock(WifiLock lock) {
        // A null lock is ignored, matching the null that createAndAcquireWifiLock can return.
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * Launch the system activity to configure Wifi settings.
     *
     * @param context the context to use
     */
    public static void showConfigureWifiActivity(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required when the context is not an activity. A missing settings
            // activity is logged instead of thrown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error(LOGTAG,
                    "The system's wifi settings Activity could not be found", e);
        }
    }
}
