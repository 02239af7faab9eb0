/*
 * Before each test, the server is started, the account state is stored and the app opens on the
 * cloud library. The test then opens one album from the Albums tab and checks its track list and
 * its artwork. The server starts before the launch so the library's first load can reach it.
 */
package com.amazon.mp3.amp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.util.FastBitmapDrawable;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** Cloud source: an album's detail, with its art from the server. */
@RunWith(HostRunner.class)
public class AlbumDetailActivityTest {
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

    @Test
    public void albumShowsItsSongsAndArt() {
        CloudLibrary.click("Albums");
        CloudLibrary.clickRow("Harbour Lights");
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
        // The screen text is passed as the failure message, so a failed check shows everything
        // that was on screen, joined with " | ".
        assertTrue(Host.screen(), Host.screen().contains("Harbour Lights | The Tidewater Band"
                + " | Shop for this artist in the music store | 1. Low Tide"
                + " | 2. Lanterns on the Pier | 3. Salt and Rope"));
        ImageView art = (ImageView) Host.top().findViewById(R.id.AlbumDetailArtwork);
        int size = Host.top().getResources().getDimensionPixelSize(
                R.dimen.album_detail_album_art_size);
        // The cache is looked up with the same source and the album-detail art size the screen
        // uses. If the drawable is not that cache's default image and is a FastBitmapDrawable, art
        // arrived from the server.
        assertFalse(SingleSourceAlbumArtCache.getInstance(Host.top(), "cirrus", size)
                .isDefaultImage(art.getDrawable()));
        assertTrue(art.getDrawable() instanceof FastBitmapDrawable);
    }
}
