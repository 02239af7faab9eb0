/*
 * Checks that library home lists the server's artists, albums, songs and playlists, that its
 * search box filters the open tab, and how back closes the search bar. The h1000dp qualifier gives
 * a tall screen, so every row is laid out as a list child. Rows a ListView has not created cannot
 * be found by the text lookups. Each test starts signed in on the cloud library.
 */
package com.amazon.mp3.amp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.store.activity.SearchResultTabActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import server.StubServer;

/** Cloud source: the home tabs list what the server holds, and filter. */
@RunWith(HostRunner.class)
@Config(qualifiers = "h1000dp")
public class LibraryHomeActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /**
     * Shorthand so each check can pass the screen text as its failure message.
     */
    private static String screen() {
        return Host.screen();
    }

    @Test
    public void tabsListTheCloudLibrary() {
        // The artists tab shows first, sorted by name, each row with its album and song counts.
        assertTrue(screen(), screen().endsWith("Songs | Mara Quill | 2 albums, 5 songs | Ostin Vale"
                + " | 1 album, 2 songs | The Tidewater Band | 1 album, 3 songs"));
        CloudLibrary.click("Albums");
        assertTrue(screen(), screen().contains("Songs | Harbour Lights | The Tidewater Band"
                + " | 3 songs | Northern Roads | Mara Quill | 3 songs | Paper Suns | Ostin Vale"
                + " | 2 songs"));
        CloudLibrary.click("Songs");
        assertTrue(screen(), screen().contains("Songs | Birch Mile | Mara Quill | Folded Light"));
        CloudLibrary.click("Playlists");
        // The playlists tab lists the create row, the two smart playlists (Latest Uploads with its
        // subtitle), then the user's playlists Evening and Road Trip.
        assertTrue(screen(), screen().contains("Create New Playlist | Latest Purchases"
                + " | Latest Uploads | Songs you recently uploaded | Evening | Road Trip"));
    }

    @Test
    public void filterNarrowsTheTabAndOffersTheStore() {
        LibraryHomeActivity home = (LibraryHomeActivity) Host.top();
        // Opens the action bar's search box; the filter reads its text.
        home.onSearchRequested();
        home.getCustomActionBar().getSearchBox().setText("quill");
        // The test moves the clock 600 ms after each text change before reading the screen. The
        // filter is expected to apply within that time.
        Host.advance(600);
        // "quill" keeps only Mara Quill, so the artists list ends with that row.
        assertTrue(screen(), screen().endsWith("Songs | Mara Quill | 2 albums, 5 songs"));
        home.getCustomActionBar().getSearchBox().setText("latest");
        Host.advance(600);
        // The "latest" filter set on the artists tab still applies after the switch, leaving only
        // the two Latest smart playlists.
        CloudLibrary.click("Playlists");
        assertTrue(screen(), screen().contains("Latest Purchases | Latest Uploads"));
        CloudLibrary.click("Artists");
        home.getCustomActionBar().getSearchBox().setText("polka");
        Host.advance(600);
        // A filter that matches nothing shows the empty message and a row offering a store search
        // for the typed text, quoted.
        assertTrue(screen(), screen().endsWith(
                "No artists found | Search the music store for \"polka\""));
        CloudLibrary.click("Search the music store for \"polka\"");
        assertEquals(SearchResultTabActivity.class, Host.top().getClass());
    }

    @Test
    public void backClosesTheSearchBarBeforeTheLibrary() {
        LibraryHomeActivity home = (LibraryHomeActivity) Host.top();
        home.onSearchRequested();
        Host.settle();
        assertTrue(home.getCustomActionBar().isSearchBarVisible());
        // The first back only closes the search bar; home stays on top.
        Host.pressBack();
        assertFalse(home.getCustomActionBar().isSearchBarVisible());
        assertEquals(home, Host.top());
        Host.pressBack();
        // The second back finishes home, and no activity is left.
        assertTrue(Host.activities().isEmpty());
    }
}
