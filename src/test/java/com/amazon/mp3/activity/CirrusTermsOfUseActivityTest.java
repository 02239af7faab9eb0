/*
 * Drives the cloud terms of use screen against the local server with the device already signed in.
 * The accept test reads the page the web view was given, checks that continue waits for the check
 * box, and then checks the versions the server records and the accepted version kept locally. The
 * refuse test first raises the server's latest version so the accept is rejected. The server
 * starts before the host and the account is stored after both, because the stored terms URLs are
 * built from the server's base address; tear-down stops them in reverse order.
 */
package com.amazon.mp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;

import host.Host;
import host.HostRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.AccountRoutes;
import server.StubServer;

/** The cloud terms of use screen, as the purchase flow opens it for a signed-in user. */
@RunWith(HostRunner.class)
public class CirrusTermsOfUseActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
        SignedInAccount.store(mApp);
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    private static View view(int id) {
        return Host.top().findViewById(id);
    }

    @Test
    public void acceptingTheTermsSetsThePreference() throws Exception {
        Host.launch(CirrusTermsOfUseActivity.class);
        // The web view renders nothing here, so the test opens the last URL it was given and
        // checks that the page holds the current player terms text from the server's terms data.
        String url = shadowOf((WebView) view(R.id.CirrusTermsOfUseWebView)).getLastLoadedUrl();
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(
                    AccountRoutes.terms().getJSONObject("ampTou").getString("text")));
        }
        // Continue stays disabled until the acceptance box is checked.
        assertFalse(view(R.id.CirrusTermsOfUseContinue).isEnabled());
        ((CheckBox) view(R.id.CirrusTermsOfUseCheckBox)).setChecked(true);
        Host.click(view(R.id.CirrusTermsOfUseContinue));

        // A successful accept finishes the screen, leaving no activity on the host. The server's
        // account details then hold the accepted player and drive versions, and the player version
        // is also stored locally.
        assertTrue(Host.activities().isEmpty());
        JSONObject details = AccountRoutes.account().getJSONObject("details");
        assertEquals("3.0", details.getString("ampTouVersion"));
        assertEquals("2.0", details.getString("adriveTouVersion"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertEquals("3.0", prefs.getString(mApp.getString(R.string.setting_key_cirrus_player_tou_accepted_version), null));
    }

    @Test
    public void termsChangedOnTheServerAreRefusedAndTheScreenStays() throws Exception {
        // setUp already stored 3.0 locally as the latest player version. Raising the server's
        // version to 4.0 afterwards means the screen accepts a version the server no longer treats
        // as current.
        AccountRoutes.terms().getJSONObject("ampTou").put("version", "4.0");
        // A local fulfillment preference of YES under the per-email key is set so the test can see
        // whether the refused accept sent it. The server's value staying NONE below shows it was
        // not sent.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(
                mApp.getString(R.string.setting_key_fulfillment_preference) + "."
                        + AccountRoutes.account().getString("email"), "YES").commit();
        Host.launch(CirrusTermsOfUseActivity.class);
        ((CheckBox) view(R.id.CirrusTermsOfUseCheckBox)).setChecked(true);
        Host.click(view(R.id.CirrusTermsOfUseContinue));

        // After the refusal the screen stays on top, with continue enabled again for another
        // attempt.
        assertEquals(CirrusTermsOfUseActivity.class, Host.top().getClass());
        assertTrue(view(R.id.CirrusTermsOfUseContinue).isEnabled());
        assertEquals("NONE", AccountRoutes.account().getJSONObject("details")
                .getString("adriveFulfillmentPreference"));
    }
}
