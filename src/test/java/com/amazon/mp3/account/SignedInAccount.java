package com.amazon.mp3.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;

import org.json.JSONException;
import org.json.JSONObject;

import server.AccountRoutes;
import server.StubServer;

/**
 * Test set-up: the device signed in as the stub server's account, as a finished sign-in of a new
 * user leaves it (token, user name, account details and the latest terms of use). The stub server
 * must be started.
 */
public final class SignedInAccount {
    private SignedInAccount() {
    }

    /** Stores the signed-in account in the default preferences. */
    public static void store(Context context) throws JSONException {
        JSONObject account = AccountRoutes.account();
        JSONObject details = account.getJSONObject("details");
        JSONObject terms = AccountRoutes.terms();
        String email = account.getString("email");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.setting_key_account_username), email)
                .putString(context.getString(R.string.setting_key_device_token), AccountRoutes.token())
                .putString(context.getString(R.string.setting_key_fulfillment_preference) + "." + email,
                        details.getString("adriveFulfillmentPreference"))
                .putString(context.getString(R.string.setting_key_cirrus_account_status),
                        details.getString("status"));
        put(context, editor, R.string.setting_key_cirrus_drive_tou_url,
                R.string.setting_key_cirrus_drive_tou_latest_version, "adriveTou", terms);
        put(context, editor, R.string.setting_key_cirrus_player_tou_url,
                R.string.setting_key_cirrus_player_tou_latest_version, "ampTou", terms);
        editor.commit();
    }

    private static void put(Context context, SharedPreferences.Editor editor, int urlKey,
            int versionKey, String name, JSONObject terms) throws JSONException {
        editor.putString(context.getString(urlKey), StubServer.BASE + "/terms/" + name)
                .putString(context.getString(versionKey), terms.getJSONObject(name).getString("version"));
    }
}
