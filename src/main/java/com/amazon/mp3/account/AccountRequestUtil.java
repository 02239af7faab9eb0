package com.amazon.mp3.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;

import org.json.JSONObject;

/**
 * Util class for the Account View that interacts w/ the Cirrus Server to
 * get or update account information
 *
 * All of the requests will inspect the response from the Cirrus API and
 * throw an exception if it did not succeed
 */
public final class AccountRequestUtil {
    /**
     * Text a JSON null reads back as through getString; it is treated like a missing value.
     */
    private static final String NULL_STRING = "null";

    private AccountRequestUtil() {
    }

    /**
     * Fetch the account details for a particular user
     */
    public static AccountDetails getAccountDetails(Context ctx, AccountCredentials creds) throws Exception {
        // fire the request and validate the response
        CirrusHttpClient client = new CirrusHttpClient();
        client.execute(RequestUtil.createAwsRequest(ctx, CirrusRequest.GetAccountDetails, creds));
        try { CirrusExceptions.validateAwsResponse(client); } catch (CirrusExceptions.CirrusException ex) { throw ex; }

        // the response may carry no account details; in that case null is returned
        JSONObject result = client.getResult();
        // isNull is true for a missing key or a JSON null, and either case returns null instead of
        // throwing.
        if (result.isNull("getAccountDetailsResponse")) return null;
        result = result.getJSONObject("getAccountDetailsResponse");
        if (result.isNull("getAccountDetailsResult")) return null;
        result = result.getJSONObject("getAccountDetailsResult");

        // retrieve the account details whose values may be null
        JSONObject details = result.getJSONObject("accountDetails");
        if (details == null) throw new CirrusExceptions.CirrusGeneralException();

        // Each getString throws JSONException when its key is missing. Empty or "null" values
        // become null.
        return new AccountDetails(sanitizeResponseString(details.getString("adriveTouVersion")),
                                  sanitizeResponseString(details.getString("ampTouVersion")),
                                  sanitizeResponseString(details.getString("adriveFulfillmentPreference")),
                                  sanitizeResponseString(details.getString("status")),
                                  sanitizeResponseString(details.getString("statusReason")));
    }

    /**
     * @return global preferences copy
     */
    private static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Perform an API call to refresh account information for the CURRENT user.
     * This may ONLY be used after sign in is complete.
     */
    public static void refreshAndStoreAccountDetailsForCurrentUser(Context ctx) throws Exception {
        // grab the global settings copy
        Editor editor = getPrefs(ctx).edit();

        // create creds for current user
        AccountCredentials creds = new AccountCredentials(ctx);

        // get the account details using the credentials
        AccountDetails details = getAccountDetails(ctx, new AccountCredentials(ctx));
        // Nothing is written when the response carries no details, so earlier stored values
        // remain.
        if (details != null) {
            // store account information
            editor.putString(ctx.getString(R.string.setting_key_cirrus_drive_tou_accepted_version), details.getCirrusDriveTouVersion());
            editor.putString(ctx.getString(R.string.setting_key_cirrus_player_tou_accepted_version), details.getCirrusPlayerTouVersion());
            // The fulfillment preference is stored per user, under the base key plus "." plus the
            // email address.
            editor.putString(ctx.getString(R.string.setting_key_fulfillment_preference) + "." + creds.getEmailAddress(), details.getFulfillmentPreference());
            editor.putString(ctx.getString(R.string.setting_key_cirrus_account_status), details.getAccountStatus());
            editor.putString(ctx.getString(R.string.setting_key_cirrus_account_status_reason), details.getAccountStatusReason());
            editor.commit();
        }
    }

    /**
     * Fetch the current Cirrus Terms of Use URL and Version for the cloud drive and cloud player.
     */
    public static void refreshTermsOfUse(Context ctx) throws Exception {
        // grab the global settings copy
        Editor editor = getPrefs(ctx).edit();

        // fire the request and validate the response
        CirrusHttpClient client = new CirrusHttpClient();
        client.execute(RequestUtil.createAwsRequest(ctx, CirrusRequest.GetTermsOfUse));
        // Throws on a failed response before anything is read, so preferences change only after
        // success.
        CirrusExceptions.validateAwsResponse(client);
        // Unlike getAccountDetails, missing response objects throw JSONException here instead of
        // returning null.
        JSONObject result = client.getResult().getJSONObject("getTermsOfUseResponse")
                                              .getJSONObject("getTermsOfUseResult");

        // retrieve the values
        String driveUrl = result.getJSONObject("adriveTou").getString("url");
        String driveVer = result.getJSONObject("adriveTou").getString("version");
        String playerUrl = result.getJSONObject("ampTou").getString("url");
        String playerVer = result.getJSONObject("ampTou").getString("version");

        // store the response off in the preferences
        editor.putString(ctx.getString(R.string.setting_key_cirrus_drive_tou_url), driveUrl);
        editor.putString(ctx.getString(R.string.setting_key_cirrus_drive_tou_latest_version), driveVer);
        editor.putString(ctx.getString(R.string.setting_key_cirrus_player_tou_url), playerUrl);
        editor.putString(ctx.getString(R.string.setting_key_cirrus_player_tou_latest_version), playerVer);
        // All four values are committed together in one write.
        editor.commit();
    }

    /**
     * Cleans up response string values so that null, "null" or empty values
     * are returned as null.
     */
    private static String sanitizeResponseString(String name) {
        // null, "" and "null" all become null; a string of spaces is returned unchanged.
        return name == null || NULL_STRING.equals(name) || name.length() == 0 ? null : name;
    }

    /**
     * Set the current fulfillment preference for the user in persistent storage
     * and on the server
     * @param creds - credentials used to update the pref.
     * @param playerTou - version of the player TOU that the user accepted
     * @param driveTou - version of the drive TOU that the user accepted
     * @param fulfillmentPref - new fulfillment preference
     */
    public static boolean setFulfillmentPreference(AccountCredentials creds,
                                                   String playerTou,
                                                   String driveTou,
                                                   String fulfillmentPref,
                                                   Context ctx) throws Exception {
        // grab the global settings copy
        Editor editor = getPrefs(ctx).edit();

        // build the request object with the fulfillment preference and TOU versions
        JSONObject u = new JSONObject().put("adriveFulfillmentPreference", fulfillmentPref)
                                       .put("ampTouVersion", playerTou)
                                       .put("adriveTouVersion", driveTou);

        // fire the request and validate the response
        CirrusHttpClient client = new CirrusHttpClient();
        client.execute(RequestUtil.createAwsRequest(ctx, CirrusRequest.SetFulfillmentPreference, u));
        CirrusExceptions.validateAwsResponse(client);
        client.getResult();

        // if the request went this far then permission for setting the fulfillment preference was granted
        // and we can update this value in the local user settings
        String fulfillmentPrefKey = ctx.getString(R.string.setting_key_fulfillment_preference) + "." + creds.getEmailAddress();
        editor.putString(ctx.getString(R.string.setting_key_cirrus_player_tou_accepted_version), playerTou);
        editor.putString(ctx.getString(R.string.setting_key_cirrus_drive_tou_accepted_version), driveTou);
        editor.putString(fulfillmentPrefKey, fulfillmentPref);
        editor.commit();

        // Every failure throws before this point, so the method never returns false.
        return true;
    }
}
