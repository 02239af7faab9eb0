package com.amazon.mp3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.amp.service.player.PlayerTests;
import com.amazon.mp3.store.activity.StorefrontActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** The persistent mini player on the library and store screens. */
@RunWith(HostRunner.class)
public class PersistentPlayerTest {
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    private static String bar() {
        return PlayerTests.texts(Host.top().findViewById(R.id.PersistentPlayerViewGroup));
    }

    private static int playButtonImage() {
        ImageButton button = (ImageButton) Host.top().findViewById(R.id.PersistentPlayerPlayButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void miniPlayerOnTheLibraryAndTheStore() throws Exception {
        PlayerTests.deviceSong("Artist", "Album", 1, "One", 30);
        PlayerTests.deviceSong("Artist", "Album", 2, "Two", 30);
        PlayerTests.playDeviceSong("One");
        Host.pressBack();
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        assertTrue(PlayerTests.shown(R.id.PersistentPlayerViewGroup));
        assertEquals("One | Artist", bar());
        assertEquals(R.drawable.player_pause_button, playButtonImage());
        PlayerTests.click(R.id.PersistentPlayerNextButton);
        assertEquals("Two | Artist", bar());
        PlayerTests.click(R.id.PersistentPlayerPlayButton);
        assertEquals(R.drawable.player_play_button, playButtonImage());

        Host.pressBack();
        CloudLibrary.click("Shop");
        assertEquals(StorefrontActivity.class, Host.top().getClass());
        assertTrue(PlayerTests.shown(R.id.PersistentPlayerViewGroup));
        assertEquals("Two | Artist", bar());
        PlayerTests.click(R.id.PersistentPlayerInvisibleButton);
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
    }
}
