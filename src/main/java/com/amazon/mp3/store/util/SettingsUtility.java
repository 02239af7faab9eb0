/*
 * Static getters and setters over the app's default SharedPreferences for sign-in state, cloud
 * terms-of-use acceptance, streaming and download choices, EQ preset and detected region. Every
 * key is a string resource, so each access first resolves the key through context.getString. Most
 * methods go through getPrefs, which caches the default preferences of the application context in
 * a static field. A few call PreferenceManager.getDefaultSharedPreferences directly, which reads
 * the same default preferences. Writes use commit, so they are saved synchronously before the
 * method returns.
 */
package com.amazon.mp3.store.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingUtil;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabaseUtil;

public class SettingsUtility {

    /**
     * Filled on the first getPrefs call and reused by every later caller for the life of the
     * process.
     */
    private static SharedPreferences sPrefs;

    /**
     * A stored empty string counts the same as no token.
     */
    public static boolean deviceTokenExists(Context context) {
        String deviceToken = getPrefs(context).getString(context.getString(R.string.setting_key_device_token), null);
        return deviceToken != null && deviceToken.length() > 0;
    }

    /**
     * Falls back to "UNKNOWN" when no status has been stored. isAccountLocked compares this value
     * with "LOCKED".
     */
    public static String getAccountStatus(Context context) {
        String status = getPrefs(context).getString(context.getString(R.string.setting_key_cirrus_account_status), null);
        return status != null? status: "UNKNOWN";
    }

    public static String getAccountStatusReason(Context context) {
        String reason = getPrefs(context).getString(context.getString(R.string.setting_key_cirrus_account_status_reason), null);
        return reason != null? reason: "UNKNOWN";
    }

    /**
     * Returns "" rather than null when unset, unlike the null default that isSignedIn uses for the
     * same key.
     */
    public static String getAccountUsername(Context context) {
        return getPrefs(context).getString(context.getString(R.string.setting_key_account_username), "");
    }

    public static boolean getCirrusDownloadPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.setting_key_cirrus_download_pref), false);
    }

    /**
     * The preset is stored as a string and parsed here. A missing value gives 0, and a stored
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    public static int getEqPreset(Context context) {
        return Integer.parseInt(
                getPrefs(context).getString(
                        context.getString(R.string.setting_key_eq_preset), "0"));
    }

    /**
     * The key is scoped per account as the resource key plus "." plus the current email address,
     * so switching accounts reads a different entry. Returns null when nothing is stored for that
     * account.
     */
    public static String getFulfillmentPreference(Context context) {
        SharedPreferences prefs = getPrefs(context);
        AccountCredentials credentials = new AccountCredentials(context);
        return (prefs.getString(context.getString(R.string.setting_key_fulfillment_preference) + "." + credentials.getEmailAddress(), null));
    }

    public static String getLastAccountUsername(Context context) {
        return getPrefs(context).getString(context.getString(R.string.setting_key_last_account_username), "");
    }

    /**
     * Get the last region detected by the app
     * @param context calling context
     * @return the trimmed region, or "" if no region has been saved
     */
    public static String getLastDetectedRegion(Context context) {
        return getPrefs(context).getString(context.getString(R.string.setting_key_last_detected_region), "").trim();
    }

    /**
     * Uses the application context, so the cached instance is never tied to the caller's
     * shorter-lived context.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (sPrefs == null)
            sPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sPrefs;
    }

    /**
     * Defaults to true, so the dialog shows until it has been explicitly turned off.
     */
    public static boolean getShowStreamingNetworkDialog(Context context) {
        return getPrefs(context).getBoolean(
                context.getString(R.string.setting_key_streaming_network_show_dialog), true);
    }

    public static String getStreamingNetworkPreference(Context context) {
        return getPrefs(context).getString(
                context.getString(R.string.setting_key_streaming_network_pref),
                "ALL_NETWORKS");
    }

    /**
     * Reads the same per-account key as getFulfillmentPreference, with "NONE" as the default. Any
     * stored value other than "NONE" counts as seen, while a missing entry or a stored "NONE"
     * returns false.
     */
    public static boolean hasUserSeenOptInScreen(Context context) {
        SharedPreferences prefs = getPrefs(context);
        AccountCredentials credentials = new AccountCredentials(context);
        String fulfillment = prefs.getString(context.getString(R.string.setting_key_fulfillment_preference)+ "." + credentials.getEmailAddress(), "NONE");

        if (!"NONE".equals(fulfillment)){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAccountLocked(Context context) {
        return getAccountStatus(context).equals("LOCKED");
    }

    /**
     * True only when both latest versions are known and each equals its accepted version, ignoring
     * case. If either latest version is missing the result is false. equalsIgnoreCase(null) is
     * false, so a missing accepted version also fails. Example: drive latest "2" with accepted
     * "2", but player latest "3" with accepted "2", gives false.
     */
    public static boolean isMostRecentTermsOfUseAccepted(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String cirrusDriveLatestVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_drive_tou_latest_version), null);
        String cirrusPlayerLatestVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_player_tou_latest_version), null);
        String cirrusDriveVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_drive_tou_accepted_version), null);
        String cirrusPlayerVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_player_tou_accepted_version), null);

        if (cirrusDriveLatestVersion != null && cirrusPlayerLatestVersion != null) {
            return cirrusDriveLatestVersion.equalsIgnoreCase(cirrusDriveVersion) &&
                    cirrusPlayerLatestVersion.equalsIgnoreCase(cirrusPlayerVersion);
        } else {
            return false;
        }
    }

    /**
     * Needs both a non-empty device token and a non-empty username. signOut and
     * signOutAndRememberUsername each remove the token, which is enough to make this false.
     */
    public static boolean isSignedIn(Context context) {
        String username = getPrefs(context).getString(context.getString(R.string.setting_key_account_username), null);
        return deviceTokenExists(context) && username != null && username.length() > 0;
    }

    /**
     * Any stored accepted drive version counts, even an outdated or empty one. It is not compared
     * with the latest version.
     */
    public static boolean isUserOptedInToCirrusDrive(Context context) {
        String cirrusDriveVersion = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.setting_key_cirrus_drive_tou_accepted_version), null);
        return cirrusDriveVersion != null;
    }

    /**
     * Player opt-in also requires a stored drive acceptance, so a user who accepted only the
     * player terms reads as not opted in.
     */
    public static boolean isUserOptedInToCirrusPlayer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cirrusPlayerVersion = prefs
                .getString(context.getString(R.string.setting_key_cirrus_player_tou_accepted_version), null);
        String cirrusDriveVersion = prefs
                .getString(context.getString(R.string.setting_key_cirrus_drive_tou_accepted_version), null);
        return (cirrusPlayerVersion != null) && (cirrusDriveVersion != null);
    }

    public static boolean rememberMeEnabled(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.setting_key_remember_me), false);
    }

    public static void setCirrusDownloadPreference(Context context, boolean isEnabled) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.setting_key_cirrus_download_pref), isEnabled);
        editor.commit();
    }

    public static void setLastAccountUsername(Context context, String lastAccountUsername) {
        Editor editor = getPrefs(context).edit();
        editor.putString(context.getString(R.string.setting_key_last_account_username), lastAccountUsername);
        editor.commit();
    }

    public static void setLastAutoDownloadDate(Context context, long date) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(context.getString(R.string.setting_key_auto_download_last_date), date);
        editor.commit();
    }

    /**
     * Stores whatever CirrusDatabaseUtil.getMostRecentDate returns for "date_purchased" as the
     * last auto-download date.
     */
    public static void setLastAutoDownloadDateToLastPurchaseDate(Context context) {
        setLastAutoDownloadDate(context, CirrusDatabaseUtil.getMostRecentDate(context, "date_purchased"));
    }

    public static void setLastAutoDownloadDateToLastPurchaseDateIfEnabled(Context context) {
        // Reads the same key and false default as getCirrusDownloadPreference, so nothing is
        // written while the preference has never been set.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_key_cirrus_download_pref), false)) {
            setLastAutoDownloadDateToLastPurchaseDate(context);
        }
    }



    /**
     * Save the last region detected by the app
     * @param context calling context
     * @param lastDetectedRegion the detected region
     */
    public static void setLastDetectedRegion(Context context, String lastDetectedRegion) {
        Editor editor = getPrefs(context).edit();
        editor.putString(context.getString(R.string.setting_key_last_detected_region), lastDetectedRegion);
        editor.commit();
    }

    public static void setRememberMeEnabled(Context context, boolean remember) {
        Editor editor = getPrefs(context).edit();
        editor.putBoolean(context.getString(R.string.setting_key_remember_me), remember);
        editor.commit();
    }

    public static void setShowStreamingNetworkDialog(Context context, boolean show) {
        Editor editor = getPrefs(context).edit();
        editor.putBoolean(
                context.getString(R.string.setting_key_streaming_network_show_dialog),
                show);
        editor.commit();
    }

    public static void setStreamingNetworkPreference(Context context, String streamingNetworkPref) {
        Editor editor = getPrefs(context).edit();
        editor.putString(
                context.getString(R.string.setting_key_streaming_network_pref),
                streamingNetworkPref);
        editor.commit();
    }

    /**
     * Removes token, username, remember-me and download preference in one commit, then clears
     * now-playing state. The last account username and the detected region are kept.
     */
    public static void signOut(Context context) {
        Editor editor = getPrefs(context).edit();
        editor.remove(context.getString(R.string.setting_key_device_token));
        editor.remove(context.getString(R.string.setting_key_account_username));
        editor.remove(context.getString(R.string.setting_key_remember_me));
        editor.remove(context.getString(R.string.setting_key_cirrus_download_pref));
        editor.commit();
        NowPlayingUtil.clearNowPlaying(context);
    }

    /**
     * Removes only the token and remember-me. The username, download preference and now-playing
     * state stay in place.
     */
    public static void signOutAndRememberUsername(Context context) {
        Editor editor = getPrefs(context).edit();
        editor.remove(context.getString(R.string.setting_key_device_token));
        editor.remove(context.getString(R.string.setting_key_remember_me));
        editor.commit();
    }

    public static void signOutIfCredentialsIncomplete(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String deviceToken = prefs.getString(context.getString(R.string.setting_key_device_token), null);
        String username = prefs.getString(context.getString(R.string.setting_key_account_username), null);
        // The same check as isSignedIn, done inline. A token without a username, or the reverse,
        // triggers a full signOut so no half-written sign-in state remains.
        boolean hasTokenAndUsername = deviceToken != null && deviceToken.length() > 0
                && username != null && username.length() > 0;
        if (!hasTokenAndUsername) {
            signOut(context);
        }
    }

}
