/*
 * Opens the claim-code screen from the settings menu of a launched app and applies a code. When
 * signed in, apply starts disabled and the first attempt is refused with an inline message. After
 * BillingRoutes.setPaid(true) the same code is accepted with a dialog whose OK returns to the
 * settings. When not signed in, applying first opens the store sign-in screen, and signing in
 * comes back to the claim-code screen with the refusal message.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.store.activity.purchase.PurchaseScreens;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BillingRoutes;
import server.StubServer;

/** A claim code redeemed from the settings at the claim-code stand-in. */
@RunWith(HostRunner.class)
public class ClaimCodeActivityTest {
    /**
     * One code serves both attempts; only the billing route's paid flag decides whether it is
     * refused or accepted.
     */
    private static final String CODE = "GIFT-2010-0001";
    private static final String INVALID = "The code you entered is not valid.";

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

    private static void openClaimCode() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        Host.selectMenuItem(R.id.MenuSettings);
        SettingsScreen.tap(R.string.setting_key_redeem_claim_code);
        assertEquals(ClaimCodeActivity.class, Host.top().getClass());
    }

    private static void apply(String code) {
        ((EditText) Host.top().findViewById(R.id.ClaimCodeEditText)).setText(code);
        Host.click(Host.top().findViewById(R.id.ClaimCodeApply));
    }

    @Test
    public void refusedThenRedeemed() throws Exception {
        SignedInAccount.store(RuntimeEnvironment.getApplication());
        openClaimCode();
        // Before any code is typed, the apply button is disabled.
        assertFalse(Host.top().findViewById(R.id.ClaimCodeApply).isEnabled());
        apply(CODE);
        assertTrue(Host.screen(), Host.screen().contains("Redeem a Claim Code | " + INVALID));

        BillingRoutes.setPaid(true);
        apply(CODE);
        assertTrue(Host.screen(), Host.screen().contains(
                "[dialog] | Code Redeemed | $10.00 has been added to your account. | OK"));
        // OK is the dialog's neutral button. settle() lets the navigation it starts finish before
        // the top activity is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals(SettingsActivity.class, Host.top().getClass());
    }

    @Test
    public void notSignedInSignsInFirst() throws Exception {
        openClaimCode();
        apply(CODE);
        assertEquals(StoreSignInActivity.class, Host.top().getClass());
        PurchaseScreens.signInOnScreen();
        assertEquals(ClaimCodeActivity.class, Host.top().getClass());
        // The code is refused after sign-in, because this test never sets the paid flag.
        assertTrue(Host.screen(), Host.screen().contains(INVALID));
    }
}
