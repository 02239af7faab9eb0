/*
 * Signs in on the store and library sign-in screens using the server's account. It signs in from
 * settings with the terms accepted and the email typed in upper case, directly on the store screen
 * with remember me cleared, and on the library screen with a wrong password. Assertions read the
 * preferences the sign-in writes, the settings summary, and the broadcast sent for a new user. The
 * account is read from the server after it starts, in each setUp.
 */
package com.amazon.mp3.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.store.util.SettingsUtility;

import host.Host;
import host.HostRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.AccountRoutes;
import server.StubServer;

/** Sign in on the store and library sign-in screens at the sign-in stand-in. */
@RunWith(HostRunner.class)
public class SignInBaseActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * The server's account object, used for its email and password.
     */
    private JSONObject mAccount;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
        mAccount = AccountRoutes.account();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    private String pref(int keyId) {
        // Returns null for a key never written, which the wrong password test relies on to show no
        // token was stored.
        return PreferenceManager.getDefaultSharedPreferences(mApp).getString(mApp.getString(keyId), null);
    }

    private static void type(int viewId, String text) {
        ((EditText) Host.top().findViewById(viewId)).setText(text);
    }

    private static View view(int viewId) {
        return Host.top().findViewById(viewId);
    }

    @Test
    public void signInFromSettingsStoresTokenAccountAndTerms() throws Exception {
        Host.start(new Intent(mApp, LauncherActivity.class));
        Host.selectMenuItem(R.id.MenuSettings);
        // With no one signed in, the sign-out entry opens the store sign-in screen.
        SettingsScreen.tap(R.string.setting_key_sign_out);
        assertEquals(StoreSignInActivity.class, Host.top().getClass());
        // Reached from settings, the store screen hides the remember me box.
        assertEquals(View.GONE, view(R.id.UserCredentialsRememberMe).getVisibility());

        // The email is typed in upper case, yet sign-in succeeds and the summary afterwards shows
        // the account's email as the server holds it, not as typed.
        type(R.id.UserCredentailsEmail, mAccount.getString("email").toUpperCase());
        type(R.id.UserCredentailsPassword, mAccount.getString("password"));
        // Sign in stays disabled with both fields filled until the terms box is checked.
        assertFalse(view(R.id.UserCredentialsSignIn).isEnabled());
        ((CheckBox) view(R.id.UserCredentialsAcceptTerms)).setChecked(true);
        assertTrue(view(R.id.UserCredentialsSignIn).isEnabled());
        Host.click(view(R.id.UserCredentialsSignIn));
        // A dialog follows the sign-in, and its positive button must be pressed to return to
        // settings.
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(SettingsActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains("Signed in as " + mAccount.getString("email")));
        // The token, player terms version 3.0, the terms URL under the server's base and ACTIVE
        // status are the same values SignedInAccount.store writes for tests that skip this flow.
        assertEquals(AccountRoutes.token(), pref(R.string.setting_key_device_token));
        assertEquals("3.0", pref(R.string.setting_key_cirrus_player_tou_latest_version));
        assertEquals(StubServer.BASE + "/terms/ampTou", pref(R.string.setting_key_cirrus_player_tou_url));
        assertEquals("ACTIVE", pref(R.string.setting_key_cirrus_account_status));
        // Remember me counts as enabled here even though its box was hidden.
        assertTrue(SettingsUtility.rememberMeEnabled(mApp));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AccountCredentials.ACTION_NEW_USER_SIGNED_IN.equals(i.getAction())));
    }

    @Test
    public void rememberMeUncheckedSignsInWithoutRemembering() throws Exception {
        Host.launch(StoreSignInActivity.class);
        CheckBox rememberMe = (CheckBox) view(R.id.UserCredentialsRememberMe);
        // Opened directly, the store screen shows remember me, checked by default.
        assertTrue(rememberMe.isShown() && rememberMe.isChecked());
        rememberMe.setChecked(false);
        type(R.id.UserCredentailsEmail, mAccount.getString("email"));
        type(R.id.UserCredentailsPassword, mAccount.getString("password"));
        ((CheckBox) view(R.id.UserCredentialsAcceptTerms)).setChecked(true);
        Host.click(view(R.id.UserCredentialsSignIn));

        // A successful sign-in finishes the screen, leaving no activity on the host.
        assertTrue(Host.activities().isEmpty());
        assertTrue(SettingsUtility.isSignedIn(mApp));
        assertFalse(SettingsUtility.rememberMeEnabled(mApp));
        // Clearing the box is also written as false in the remember-me-selected key; it is read
        // with a default of true so a missing key would fail.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getBoolean(mApp.getString(R.string.setting_key_remember_me_selected), true));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNoToken() throws Exception {
        Host.launch(LibrarySignInActivity.class);
        type(R.id.UserCredentailsEmail, mAccount.getString("email"));
        // On the library screen the email alone leaves sign in disabled. Typing the password makes
        // it clickable without any terms box being checked.
        assertFalse(view(R.id.UserCredentialsSignIn).isEnabled());
        type(R.id.UserCredentailsPassword, "not-" + mAccount.getString("password"));
        Host.click(view(R.id.UserCredentialsSignIn));

        // A rejected password keeps the library screen open with the customer-not-found text,
        // stores no token, and leaves sign in enabled for another attempt.
        assertEquals(LibrarySignInActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains(
                mApp.getString(R.string.dmusic_auth_devicemaster_error_customer_not_found)));
        assertNull(pref(R.string.setting_key_device_token));
        assertTrue(view(R.id.UserCredentialsSignIn).isEnabled());
    }
}
