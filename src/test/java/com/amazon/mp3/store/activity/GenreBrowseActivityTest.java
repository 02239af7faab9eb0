/*
 * Walks the genre browser from the store home: the top-level genres, then Rock's sub-genres, then
 * the tab screen for one sub-genre with its albums and songs. The helpers read the list of the
 * current top activity, so the same calls work after each step.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** The genre tree, a genre's sub-genres, and the albums and tracks of a genre. */
@RunWith(HostRunner.class)
public class GenreBrowseActivityTest {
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

    private static ListView genres() {
        return (ListView) Host.top().findViewById(R.id.GenreBrowseListView);
    }

    private static List<String> genreNames() {
        return StoreScreens.rows(genres(), R.id.GenreBrowseItemTitle);
    }

    @Test
    public void browsesGenresSubGenresAndAGenresAlbumsAndTracks() {
        StoreScreens.openStore(true);
        StoreScreens.tap(R.id.HomeGenreBrowseButton);
        assertEquals(Arrays.asList("Rock", "Pop", "Jazz", "Classical", "Electronic"), genreNames());

        // Row 0 is Rock, and its sub-genre list starts with an "All Rock" entry.
        StoreScreens.clickItem(genres(), 0);
        assertEquals(Arrays.asList("All Rock", "Classic Rock", "Indie Rock"), genreNames());

        // Row 2 is Indie Rock. Unlike Rock, it opens the tab screen rather than another list, and
        // its name leads the screen dump.
        StoreScreens.clickItem(genres(), 2);
        assertEquals(GenreBrowseTabActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().startsWith("GenreBrowseTabActivity: Indie Rock"));
        assertEquals(Arrays.asList("1. Paper Moons", "2. Night Ferry"),
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.AlbumItemTitle));
        StoreScreens.selectTab("Songs");
        List<String> songs = StoreScreens.rows(StoreScreens.list("Songs"), R.id.TrackItemTitle);
        // The Songs tab holds 14 ranked rows. The first song has the same title as the first
        // album.
        assertEquals(14, songs.size());
        assertEquals("1. Paper Moons", songs.get(0));
    }
}
