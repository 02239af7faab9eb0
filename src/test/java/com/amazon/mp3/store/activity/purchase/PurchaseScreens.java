package com.amazon.mp3.store.activity.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.store.view.BuyOverlayView;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AccountRoutes;

/** Test support: the stub server's account signed in, a promoted song bought, the device's music. */
public final class PurchaseScreens {
    private PurchaseScreens() {
    }

    /**
     * Stores the account as signed in with remember-me on, its cloud details giving the purchase
     * preference and, when asked, the latest terms of use as accepted.
     */
    static void signIn(String preference, boolean termsAccepted) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject terms = AccountRoutes.terms();
        AccountRoutes.account().getJSONObject("details").put("adriveFulfillmentPreference", preference)
                .put("adriveTouVersion", termsAccepted ? terms.getJSONObject("adriveTou").get("version") : JSONObject.NULL)
                .put("ampTouVersion", termsAccepted ? terms.getJSONObject("ampTou").get("version") : JSONObject.NULL);
        SignedInAccount.store(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.setting_key_remember_me), true).commit();
    }

    /** Signs in on the store sign-in screen on top, accepting the terms and remember-me. */
    public static void signInOnScreen() throws Exception {
        JSONObject account = AccountRoutes.account();
        ((EditText) Host.top().findViewById(R.id.UserCredentailsEmail)).setText(account.getString("email"));
        ((EditText) Host.top().findViewById(R.id.UserCredentailsPassword)).setText(account.getString("password"));
        ((CheckBox) Host.top().findViewById(R.id.UserCredentialsAcceptTerms)).setChecked(true);
        Host.click(Host.top().findViewById(R.id.UserCredentialsSignIn));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Starts the app on the storefront, taps a promoted song's price, then the overlay's Buy. */
    static void buySong(String title) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.setting_key_last_mode),
                        app.getString(R.string.setting_value_last_viewed_store))
                .putBoolean(app.getString(R.string.setting_key_first_run_finished), true).commit();
        Host.start(new Intent(app, LauncherActivity.class));
        ViewGroup promos = (ViewGroup) Host.top().findViewById(R.id.HomePromoLayout);
        for (int i = 0; i < promos.getChildCount(); i++) {
            TextView text = (TextView) promos.getChildAt(i).findViewById(R.id.PromoTrackItemTitle);
            if (text != null && title.contentEquals(text.getText())) {
                Host.click(promos.getChildAt(i).findViewById(R.id.BuyButton));
                Host.click(Host.top().findViewById(BuyOverlayView.BUY_BUTTON_ID));
                return;
            }
        }
        throw new AssertionError("no song " + title + " on " + Host.screen());
    }

    /** The titles of a content uri's rows: the device's music, or the synced cloud library. */
    static List<String> titles(Uri uri) {
        List<String> titles = new ArrayList<String>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {MediaStore.Audio.Media.TITLE}, null, null, null)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }
}
