/*
 * Runs the same purchase with German qualifiers, where the partner service handles it. Both tests
 * store a signed-in account with preference "NONE". Whether billing is paid decides between an
 * error dialog on the purchase screen and a thank-you that queues the download.
 */
package com.amazon.mp3.store.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import host.Host;
import host.HostRunner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import server.BillingRoutes;
import server.StubServer;

/** A purchase in a region without the cloud (de_DE): a promoted song bought from the partner service. */
@RunWith(HostRunner.class)
@Config(qualifiers = "de-rDE")
public class PartnerServicePurchaseActivityTest {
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
    public void unpaidShowsPurchaseError() throws Exception {
        // Already signed in, so no sign-in screen appears; billing is left unpaid, so the purchase
        // screen stays on top showing the error.
        PurchaseScreens.signIn("NONE", false);
        PurchaseScreens.buySong("Sugar Rush");
        assertEquals(PartnerServicePurchaseActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | Purchase Error"
                + " | Your account has no default payment method."));
    }

    @Test
    public void paidThanksAndDownloads() throws Exception {
        PurchaseScreens.signIn("NONE", false);
        BillingRoutes.setPaid(true);
        PurchaseScreens.buySong("Sugar Rush");
        assertTrue(Host.screen(), Host.screen().contains("Purchase complete | Added to your downloads"
                + " | Queued for download | View Downloads"));
        // Equality checks that the bought song is the only title in the device's music.
        assertEquals(Arrays.asList("Sugar Rush"),
                PurchaseScreens.titles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
    }
}
