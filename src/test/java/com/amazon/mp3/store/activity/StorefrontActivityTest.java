/*
 * Checks the storefront against the stub server: how its promotions read and look and where a deal
 * leads, a retry after a failed load, a promoted song's sample timer, and the data-plan notice
 * shown only on first run. Each test gets a fresh host and stub server, and both are stopped
 * afterwards.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** The storefront: promotions, a promoted song's sample, first run. */
@RunWith(HostRunner.class)
public class StorefrontActivityTest {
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

    /** The promotion row whose item has a title. */
    private static View promo(int titleId, String title) {
        // Looks for the promotion by its title view, whose id differs by kind (album or song
        // title), and fails with a dump of the screen if none matches.
        ViewGroup promos = (ViewGroup) Host.top().findViewById(R.id.HomePromoLayout);
        for (int i = 0; i < promos.getChildCount(); i++) {
            TextView text = (TextView) promos.getChildAt(i).findViewById(titleId);
            // contentEquals compares with any CharSequence, so styled text still matches.
            if (text != null && title.contentEquals(text.getText())) {
                return promos.getChildAt(i);
            }
        }
        throw new AssertionError("no promotion " + title + " on " + Host.screen());
    }

    @Test
    public void showsCampaignsWithArtRatingsAndPrices() {
        StoreScreens.openStore(true);
        String screen = Host.screen();
        // Host.screen joins the texts with " | ", so each fragment also fixes their order, for
        // example price, then campaign label, title and artist.
        assertTrue(screen, screen.contains("$8.99 | Deal of the Day | Paper Moons | The Lanterns"));
        assertTrue(screen, screen.contains("New and Notable | Left Hand Stories"));
        assertFalse(screen, screen.contains("Summer Mixtape"));
        assertTrue(screen, screen.contains("Free | Free Song | Paper Planes (Acoustic)"));
        View deal = promo(R.id.PromoAlbumItemTitle, "Paper Moons");
        assertEquals(View.VISIBLE, deal.findViewById(R.id.PromoAlbumItemRating).getVisibility());
        ImageView art = (ImageView) deal.findViewById(R.id.PromoItemImage);
        // The deal's art must be an image from the server, not the placeholder.
        assertFalse(StoreScreens.showsPlaceholder(art));

        Host.click(deal);
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
    }

    @Test
    public void networkFailureOffersRetry() throws Exception {
        // The server is stopped before the store opens, so the first load fails and the dialog
        // shows.
        StubServer.stop();
        StoreScreens.openStore(true);
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | No Connection"));

        // The server is restarted before the positive button is pressed, so the retried load
        // succeeds.
        StubServer.start();
        StoreScreens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.screen(), Host.screen().contains("Deal of the Day | Paper Moons"));
    }

    @Test
    public void promotedSongPlaysItsSample() {
        StoreScreens.openStore(true);
        View song = promo(R.id.PromoTrackItemTitle, "Sugar Rush");
        View timer = song.findViewById(R.id.TrackPromoSampleTimerView);
        // The click starts the sample: the timer shows :30, then :29 one second later.
        Host.click(song);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(":30", ((TextView) song.findViewById(R.id.SampleTimerLabel)).getText());
        Host.advance(1000);
        assertEquals(":29", ((TextView) song.findViewById(R.id.SampleTimerLabel)).getText());

        // After 30 more seconds the sample is over: the timer is gone and the art shows again.
        Host.advance(30000);
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, song.findViewById(R.id.PromoItemImage).getVisibility());
    }

    @Test
    public void firstRunShowsDataPlanNoticeOnce() {
        // The first-run flag is left false, so the notice appears.
        StoreScreens.openStore(false);
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | About Your Data Plan"));
        StoreScreens.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Leaving the storefront and coming back must not show the notice a second time.
        StoreScreens.tap(R.id.HomeBestsellersButton);
        Host.pressBack();
        assertEquals(StorefrontActivity.class, Host.top().getClass());
        assertFalse(Host.screen(), Host.screen().contains("About Your Data Plan"));
    }
}
