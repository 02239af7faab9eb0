/*
 * Checks the Now Playing cover and list screens against a queue of eight device songs, 30 seconds
 * each, playing from Song 01. The tests flip from the cover to the list and play a row. They let
 * the clock run to move through songs, remove a row, flip back, and clear the queue from the menu.
 * The test needs no server: all songs are on the device.
 */
package com.amazon.mp3.amp.activity.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.player.PlayerTests;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The Now Playing cover and list screens: flip, play a row, remove a row, clear. */
@RunWith(HostRunner.class)
public class NowPlayingListActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        for (int i = 1; i <= 8; i++) {
            // Track numbers 1 to 8 match the titles Song 01 to Song 08, each 30 seconds long.
            PlayerTests.deviceSong("Artist", "Album", i, "Song 0" + i, 30);
        }
        PlayerTests.playDeviceSong("Song 01");
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private static void flip(int switcherId) {
        PlayerTests.click(switcherId);
        // After the switcher click, the clock moves one second so the flip finishes before the
        // next check.
        Host.advance(1000);
    }

    private static void assertScreen(String expected) {
        assertTrue(Host.screen(), Host.screen().contains(expected));
    }

    @Test
    public void flipPlayARowRemoveARowAndClear() {
        flip(R.id.PlayerCoverViewSwitcher);
        assertEquals(NowPlayingListActivity.class, Host.top().getClass());
        assertScreen("1 of 8 | 1. Song 01 | Artist | 2. Song 02 | Artist");
        CloudLibrary.clickRow("3. Song 03");
        assertScreen("3 of 8 | ");
        ListView list = CloudLibrary.list();
        // The third list child is Song 03, the song now playing, and its art is expected to show
        // the playing marker.
        ImageView art = (ImageView) list.getChildAt(2).findViewById(R.id.AlbumArtwork);
        assertEquals(R.drawable.now_playing_row_playing,
                shadowOf(art.getDrawable()).getCreatedFromResId());

        // 91000 ms is three 30-second songs plus one second, so playback moves from Song 03 to
        // Song 06.
        Host.advance(91000);
        assertScreen("6 of 8 | ");
        // The list's selection follows playback: zero-based position 5 is Song 06.
        assertEquals(5, list.getSelectedItemPosition());

        CloudLibrary.contextMenu("7. Song 07", "Remove from Now Playing");
        assertScreen("6 of 7 | ");
        // After the removal the queue has seven songs, and Song 08 is renumbered as row 7.
        assertScreen("6. Song 06 | Artist | 7. Song 08 | Artist");
        flip(R.id.PlayerListViewSwitcher);
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
        assertScreen("6 of 7 | Song 06 | Artist - Album");

        Host.selectMenuItem(R.id.MenuClear);
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        assertEquals(0, NowPlaying.getInstance(RuntimeEnvironment.getApplication()).size());
        // Clearing empties the queue, returns to library home and hides the persistent player bar.
        assertFalse(PlayerTests.shown(R.id.PersistentPlayerViewGroup));
    }
}
