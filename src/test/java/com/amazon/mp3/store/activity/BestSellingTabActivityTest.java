/*
 * Checks the bestsellers screen reached from the store home: the first three ranked albums, 14
 * album rows, and the songs tab compared with the ranking the stub server serves. A second test
 * stops the server before the tap to get the no-connection dialog, then starts it again before
 * answering retry.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** The bestselling albums and tracks, ranked, the tracks over two pages; no network. */
@RunWith(HostRunner.class)
public class BestSellingTabActivityTest {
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

    /** The catalogue's 100 best-selling tracks, ranked: "1. title" and so on. */
    private static List<String> topHundredTracks() throws Exception {
        // Reads the server's top-tracks response directly and numbers the titles in the order
        // found, so the expected list follows the server's data. The pattern only matches a title
        // right after an ASIN inside a track element; any other shape is skipped and shortens the
        // list. For example, the third match becomes "3. " plus that title.
        try (InputStream in = new URL(StubServer.BASE + "/top-tracks?numresults=100&offset=0")
                .openStream()) {
            Matcher title = Pattern.compile("<track><ASIN>[^<]*</ASIN><title>([^<]*)</title>")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> ranked = new ArrayList<String>();
            while (title.find()) {
                ranked.add((ranked.size() + 1) + ". " + title.group(1));
            }
            return ranked;
        }
    }

    @Test
    public void showsRankedAlbumsAndTwoPagesOfTracks() throws Exception {
        StoreScreens.openStore(true);
        StoreScreens.tap(R.id.HomeBestsellersButton);
        assertEquals(BestSellingTabActivity.class, Host.top().getClass());
        assertEquals(Arrays.asList("1. Glass Heart", "2. Paper Moons", "3. Summer Mixtape 2010"),
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.AlbumItemTitle).subList(0, 3));
        assertEquals(14, StoreScreens.list("Albums").getAdapter().getCount());

        StoreScreens.selectTab("Songs");
        List<String> expected = topHundredTracks();
        // Checks the parse found all 100 titles before the row comparison, so a short parse fails
        // here with a clear count.
        assertEquals(100, expected.size());
        assertEquals(expected, StoreScreens.rows(StoreScreens.list("Songs"), R.id.TrackItemTitle));
    }

    @Test
    public void networkFailureOffersRetry() throws Exception {
        StoreScreens.openStore(true);
        // Stopping the server after the store home has opened makes only the bestsellers request
        // fail.
        StubServer.stop();
        StoreScreens.tap(R.id.HomeBestsellersButton);
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | No Connection"));

        // The server is restarted before the positive answer, so the retry that answer starts can
        // reach it.
        StubServer.start();
        StoreScreens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1. Glass Heart",
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.AlbumItemTitle).get(0));
    }
}
