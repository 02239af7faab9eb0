/*
 * Follows the "More by This Artist" context-menu entry from a song in the search results to the
 * artist screen, then pages through its songs. Each page ends in a row of previous and next
 * buttons, and whichever button cannot be used is gone. Going back returns the first page. The
 * albums tab then lists the artist's two albums.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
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

/** An artist's albums and tracks, a group of pages at a time. */
@RunWith(HostRunner.class)
public class ArtistBrowseTabActivityTest {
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

    /** The page buttons in the last row of the songs list. */
    private static View pageButton(int id) {
        // The buttons live in the last row of whatever the songs list holds now, so this must be
        // called again after each page change.
        ListView songs = StoreScreens.list("Songs");
        return StoreScreens.row(songs, songs.getAdapter().getCount() - 1).findViewById(id);
    }

    private static List<String> songs() {
        return StoreScreens.rows(StoreScreens.list("Songs"), R.id.TrackItemTitle);
    }

    @Test
    public void showsArtistAlbumsAndTracksPageByPage() {
        StoreScreens.search("etude");
        StoreScreens.contextMenu(StoreScreens.list("Songs"), 0, "More by This Artist");
        assertEquals(ArtistBrowseTabActivity.class, Host.top().getClass());
        assertEquals("1. Nocturne in B-flat minor", songs().get(0));
        // Page 1 holds tracks 1 to 100, since page 2 starts at 101. The 101st row is the button
        // row.
        assertEquals(101, songs().size());
        assertEquals(View.GONE, pageButton(R.id.PageItemPrevButton).getVisibility());

        Host.click(pageButton(R.id.PageItemNextButton));
        // 26 rows on page 2 means tracks 101 to 125 plus the button row. There is no later page,
        // so next is gone.
        assertEquals(26, songs().size());
        assertEquals("101. Etude No. 96 in F minor", songs().get(0));
        assertEquals(View.GONE, pageButton(R.id.PageItemNextButton).getVisibility());

        Host.click(pageButton(R.id.PageItemPrevButton));
        assertEquals("1. Nocturne in B-flat minor", songs().get(0));

        StoreScreens.selectTab("Albums");
        assertEquals(Arrays.asList("1. Nocturnes", "2. The Complete Etudes"),
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.AlbumItemTitle));
    }
}
