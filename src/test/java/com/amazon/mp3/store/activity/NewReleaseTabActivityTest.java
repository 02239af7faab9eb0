/*
 * Checks the new-releases screen reached from the store home: six albums in rank order with their
 * buy-button texts, then 40 rows on the songs tab. The first song has the same title as the first
 * album.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** The new albums and tracks. */
@RunWith(HostRunner.class)
public class NewReleaseTabActivityTest {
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
    public void showsNewAlbumsAndTracks() {
        StoreScreens.openStore(true);
        StoreScreens.tap(R.id.HomeNewReleasesButton);
        assertEquals(NewReleaseTabActivity.class, Host.top().getClass());
        assertEquals(Arrays.asList("1. Glass Heart", "2. Paper Moons", "3. Summer Mixtape 2010",
                "4. Low Tide Signals", "5. Left Hand Stories",
                "6. Symphony No. 5 (Deluxe Edition)"),
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.AlbumItemTitle));
        // The buy buttons are read in the same row order as the titles. The sixth album shows
        // "Website Only" where the others show a price.
        assertEquals(Arrays.asList("$9.99", "$8.99", "$11.99", "$7.99", "$8.99", "Website Only"),
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.BuyButton));

        StoreScreens.selectTab("Songs");
        // This counts adapter rows, not just rows that carry a title.
        assertEquals(40, StoreScreens.list("Songs").getAdapter().getCount());
        assertEquals("1. Glass Heart",
                StoreScreens.rows(StoreScreens.list("Songs"), R.id.TrackItemTitle).get(0));
    }
}
