/*
 * Stores a signed-in account, opens settings from the launcher menu and walks its entries. It
 * checks the summaries for the account, build and purchase preference, three check boxes whose
 * taps must write the keys the app reads, and the streaming network screen. It then checks the
 * resync toast and sign-out, after which that entry reads as sign in and resync is disabled. The
 * server runs throughout so the stored account and terms URLs match it.
 */
package com.amazon.mp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.amp.service.player.StreamingNetworkPreferenceActivity;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.store.util.SettingsUtility;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AccountRoutes;
import server.StubServer;

/** The settings screen reads and writes the keys the app reads, and signs out. */
@RunWith(HostRunner.class)
public class SettingsActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    private CharSequence summary(int keyId) {
        // Looks the entry up on whatever activity is on top, so it only works while settings is
        // the top screen.
        return SettingsScreen.entry(keyId).getSummary();
    }

    @Test
    public void settingsShowAndStoreTheAppsChoices() throws Exception {
        SignedInAccount.store(mApp);
        Host.start(new Intent(mApp, LauncherActivity.class));
        Host.selectMenuItem(R.id.MenuSettings);
        String email = AccountRoutes.account().getString("email");
        // The summary is built from the stored username, which SignedInAccount sets to the server
        // account's email.
        assertEquals("Signed in as " + email, summary(R.string.setting_key_account_username));
        assertEquals("1.0.0", summary(R.string.setting_key_build_number));
        assertEquals(mApp.getString(R.string.dmusic_setting_purchase_preferences_desc_none),
                summary(R.string.setting_key_default_purchase_preferences));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Each tap starts from an unset key and must leave true in it. The download preference is
        // read back through the app's own utility instead of the raw key.
        SettingsScreen.tap(R.string.setting_key_downloads_wifi_only_pref);
        assertTrue(prefs.getBoolean(mApp.getString(R.string.setting_key_downloads_wifi_only_pref), false));
        SettingsScreen.tap(R.string.setting_key_enable_lock_screen_controls);
        assertTrue(prefs.getBoolean(mApp.getString(R.string.setting_key_enable_lock_screen_controls), false));
        SettingsScreen.tap(R.string.setting_key_cirrus_download_pref);
        assertTrue(SettingsUtility.getCirrusDownloadPreference(mApp));

        // This entry opens its own screen. Pressing back returns to settings so that later taps
        // find their entries again.
        SettingsScreen.tap(R.string.setting_key_streaming_network_pref);
        assertEquals(StreamingNetworkPreferenceActivity.class, Host.top().getClass());
        Host.pressBack();

        SettingsScreen.tap(R.string.setting_key_resync);
        assertEquals(mApp.getString(R.string.dmusic_setting_resync_toast), ShadowToast.getTextOfLatestToast());

        // Sign-out clears the signed-in state. The same entry then shows the sign-in title, and
        // resync is disabled.
        SettingsScreen.tap(R.string.setting_key_sign_out);
        assertFalse(SettingsUtility.isSignedIn(mApp));
        assertEquals(mApp.getString(R.string.dmusic_setting_sign_in_title),
                SettingsScreen.entry(R.string.setting_key_sign_out).getTitle());
        assertFalse(SettingsScreen.entry(R.string.setting_key_resync).isEnabled());
    }
}
