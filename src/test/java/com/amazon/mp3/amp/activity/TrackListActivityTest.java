/*
 * Each test starts on the cloud Songs tab. The tests cover the song context menu and playing from
 * a song row. Songs are streamed from the server, so playing goes through the streaming dialog
 * before Now Playing.
 */
package com.amazon.mp3.amp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.amp.provider.MediaProvider;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Cloud source: the songs list, its context menu, and play from it. */
@RunWith(HostRunner.class)
public class TrackListActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
        CloudLibrary.click("Songs");
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    @Test
    public void songMenuOpensAlbum() {
        // Go to Album opens the album holding the song, here Paper Suns by Ostin Vale.
        CloudLibrary.contextMenu("Folded Light", "Go to Album");
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains("Paper Suns | Ostin Vale"));
    }

    @Test
    public void songRowPlaysTheList() {
        CloudLibrary.clickRow("Four in the Morning");
        // Cloud music streams: the streaming dialog asks first.
        assertEquals(StreamingNetworkDialogActivity.class, Host.top().getClass());
        // The positive button lets playback stream; only then does Now Playing open.
        CloudLibrary.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().startsWith(
                "NowPlayingActivity: 3 of 10 | Four in the Morning | Mara Quill - Quiet Hours"));
    }

    @Test
    public void songMenuEnqueuesIntoAFreshQueue() {
        CloudLibrary.contextMenu("Birch Mile", "Add to Now Playing");
        // Queue entry "0" is the first position. A fresh queue means the added song is the only
        // one there and sits at index 0.
        Uri first = Uri.withAppendedPath(MediaProvider.NowPlaying.CONTENT_URI, "0");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                first, new String[] {"title"}, null, null, null)) {
            // The row has to exist before its title is read; an empty queue would fail here.
            assertTrue(cursor.moveToFirst());
            assertEquals("Birch Mile", cursor.getString(0));
        }
    }
}
