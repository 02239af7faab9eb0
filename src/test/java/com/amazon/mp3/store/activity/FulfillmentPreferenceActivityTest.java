/*
 * Sets the default purchase preference from the settings of a signed-in app. It checks both the
 * summary the settings show and what the account service stored. Choosing the cloud goes through
 * the terms-of-use screen, whose checkbox is ticked before continuing; choosing the device returns
 * straight to the settings. choose() does the shared navigation, and summary() asserts the
 * settings are on top before reading the entry.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.activity.CirrusTermsOfUseActivity;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;
import host.HostRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.AccountRoutes;
import server.StubServer;

/** The purchase preference, set from the settings at the cloud account stand-in. */
@RunWith(HostRunner.class)
public class FulfillmentPreferenceActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** Opens the purchase preference from the settings, signed in, and taps a choice. */
    private void choose(int choiceId) throws Exception {
        // The account is stored before the launcher starts, so the app comes up signed in. The
        // choice is then tapped by its view id.
        SignedInAccount.store(mApp);
        Host.start(new Intent(mApp, LauncherActivity.class));
        Host.selectMenuItem(R.id.MenuSettings);
        SettingsScreen.tap(R.string.setting_key_default_purchase_preferences);
        assertEquals(FulfillmentPreferenceActivity.class, Host.top().getClass());
        Host.click(Host.top().findViewById(choiceId));
    }

    private static String summary() {
        // Fails at once if the flow did not return to the settings, rather than reading a summary
        // from the wrong screen.
        assertEquals(SettingsActivity.class, Host.top().getClass());
        return SettingsScreen.entry(R.string.setting_key_default_purchase_preferences).getSummary().toString();
    }

    @Test
    public void cloudThroughTerms() throws Exception {
        choose(R.id.PurchasePrefCirrus);
        assertEquals(CirrusTermsOfUseActivity.class, Host.top().getClass());
        ((CheckBox) Host.top().findViewById(R.id.CirrusTermsOfUseCheckBox)).setChecked(true);
        Host.click(Host.top().findViewById(R.id.CirrusTermsOfUseContinue));

        assertEquals("Purchases are saved to your cloud library", summary());
        // The stub server's account record must hold YES for the cloud choice, along with the
        // accepted terms version.
        JSONObject details = AccountRoutes.account().getJSONObject("details");
        assertEquals("YES", details.getString("adriveFulfillmentPreference"));
        assertEquals("3.0", details.getString("ampTouVersion"));
    }

    @Test
    public void device() throws Exception {
        choose(R.id.PurchasePrefPhone);
        assertEquals("Purchases are saved to this device", summary());
        // The device choice stores NO, and summary() has already shown no terms screen came in
        // between.
        assertEquals("NO", AccountRoutes.account().getJSONObject("details").getString("adriveFulfillmentPreference"));
    }
}
