/*
 * Exercises the purchase of a promoted song where the cloud service handles it. Without a stored
 * sign-in, buying leads through the store's sign-in screen to a purchase error while billing is
 * unpaid. With billing paid, the account's fulfillment preference and accepted terms decide
 * whether the song lands in the device's music or is saved to the cloud library, which then syncs.
 */
package com.amazon.mp3.store.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.provider.MediaStore;

import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.store.activity.StorefrontActivity;

import host.Host;
import host.HostRunner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BillingRoutes;
import server.StubServer;

/** A purchase in a region with the cloud (en_US): a promoted song bought through the cloud service. */
@RunWith(HostRunner.class)
public class CirrusPurchaseActivityTest {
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

    @Test
    public void signsInThenShowsPurchaseError() throws Exception {
        // There is no signIn beforehand, so buying opens the sign-in screen, and billing is still
        // unpaid, so the purchase fails.
        PurchaseScreens.buySong("Sugar Rush");
        assertEquals(StoreSignInActivity.class, Host.top().getClass());
        PurchaseScreens.signInOnScreen();
        assertEquals(CirrusPurchaseActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains("Sugar Rush | Marisol Vega | Satellite Love"
                + " | Processing your order… | [dialog] | Purchase Error"
                + " | Your account has no default payment method."));

        // Dismissing the error dialog returns to the storefront.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(StorefrontActivity.class, Host.top().getClass());
    }

    @Test
    public void paidToDeviceThanksAndDownloads() throws Exception {
        // Preference "NO" and terms not accepted: the song must end up in the device's media store
        // as its only title.
        PurchaseScreens.signIn("NO", false);
        BillingRoutes.setPaid(true);
        PurchaseScreens.buySong("Sugar Rush");
        assertTrue(Host.screen(), Host.screen().contains("Purchase complete | Added to your downloads"
                + " | Thank you for your purchase."));
        assertEquals(Arrays.asList("Sugar Rush"),
                PurchaseScreens.titles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void paidToCloudSyncsThenThanks() throws Exception {
        // Preference "YES" with the latest terms accepted: the song is saved to the cloud library,
        // and the synced cloud tracks must include "Low Tide", so the check is containment, not
        // equality.
        PurchaseScreens.signIn("YES", true);
        BillingRoutes.setPaid(true);
        PurchaseScreens.buySong("Sugar Rush");
        assertTrue(Host.screen(), Host.screen().contains("Purchase complete | Saved to your cloud library"
                + " | Your music was saved to your cloud library"));
        assertTrue(PurchaseScreens.titles(MediaProvider.Tracks.getContentUri("cirrus")).contains("Low Tide"));
    }
}
