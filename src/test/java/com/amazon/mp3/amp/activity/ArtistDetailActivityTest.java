/*
 * Each test starts signed in on the cloud library, against the running server. It opens an artist
 * from the home list, checks the albums tab and then the songs tab, and goes into one album. It
 * then presses back twice to show that the stack unwinds to library home.
 */
package com.amazon.mp3.amp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.mp3.amp.CloudLibrary;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** Cloud source: an artist's detail, with its albums and songs tabs. */
@RunWith(HostRunner.class)
public class ArtistDetailActivityTest {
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
    public void artistShowsAlbumsAndSongs() {
        // The home screen opens on the artists list, so the artist's row can be clicked with no
        // tab change.
        CloudLibrary.clickRow("Mara Quill");
        assertEquals(ArtistDetailActivity.class, Host.top().getClass());
        // The albums tab shows first: each album row gives its title, artist and song count
        // (Northern Roads 3, Quiet Hours 2).
        assertTrue(Host.screen(), Host.screen().endsWith("Mara Quill"
                + " | Shop for this artist in the music store | Albums | Songs | Northern Roads"
                + " | Mara Quill | 3 songs | Quiet Hours | Mara Quill | 2 songs"));
        CloudLibrary.click("Songs");
        assertTrue(Host.screen(), Host.screen().contains("Songs | Birch Mile | Mara Quill"
                + " | Four in the Morning | Mara Quill | Gravel and Frost"));
        CloudLibrary.click("Albums");
        CloudLibrary.clickRow("Quiet Hours");
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
        // The first back leaves the album for the artist. The second back leaves the artist for
        // library home.
        Host.pressBack();
        Host.pressBack();
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
    }
}
