/*
 * Drives the playback service through the Now Playing screens. The tests cover queue navigation,
 * seeking, repeat and shuffle, restoring the track after the service has gone, the foreground
 * notification and the lock-screen activity. setUp stores "One" (10 s) and "Two" (20 s), and tests
 * add songs or choose which one to play. Times are moved on with Host.advance, and the elapsed and
 * total times on screen show where playback stands. assertScreen matches part of the screen text
 * and reports the whole screen when it fails.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DashboardActivity;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingLockScreenActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The playback service plays the queue the library sets, with the player's
 * controls, and shows the ongoing notification and the lock-screen controls.
 */
@RunWith(HostRunner.class)
public class PlaybackServiceTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The 10 s and 20 s lengths are what the "0:20" totals and the completion timings below
        // are based on.
        PlayerTests.deviceSong("Artist", "Album", 1, "One", 10);
        PlayerTests.deviceSong("Artist", "Album", 2, "Two", 20);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Passing the screen as the message shows the full text when the match fails.
     */
    private static void assertScreen(String expected) {
        assertTrue(Host.screen(), Host.screen().contains(expected));
    }

    @Test
    public void playsTheQueueWithTheControls() throws Exception {
        // With a third song the queue follows the songs list, which is One, Three, Two, so Three
        // is "2 of 3" and Two is "3 of 3".
        PlayerTests.deviceSong("Artist", "Album", 3, "Three", 30);
        PlayerTests.playDeviceSong("Three");
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
        assertScreen("2 of 3 | Three | Artist - Album | 0:00 | 0:30");
        // After 4.5 s the clock shows 0:04.
        Host.advance(4500);
        assertScreen("0:04 | 0:30");
        // Previous pressed at 0:04 restarts Three rather than leaving it, so 2.5 s later it shows
        // 0:02 of the same track.
        PlayerTests.click(R.id.PersistentPlayerPrevButton);
        Host.advance(2500);
        assertScreen("2 of 3 | Three | Artist - Album | 0:02 | 0:30");
        // Previous pressed at 0:02 goes back to One.
        PlayerTests.click(R.id.PersistentPlayerPrevButton);
        assertScreen("1 of 3 | One | Artist - Album");
        PlayerTests.click(R.id.PersistentPlayerNextButton);
        PlayerTests.click(R.id.PersistentPlayerNextButton);
        assertScreen("3 of 3 | Two | Artist - Album");

        // The play button pauses here; 5 s later the song is still at 0:00 and not playing.
        PlayerTests.click(R.id.PersistentPlayerPlayButton);
        Host.advance(5000);
        assertFalse(PlayerTests.service().isPlaying());
        assertScreen("0:00 | 0:20");
        PlayerTests.click(R.id.PersistentPlayerPlayButton);
        // Half of the 20 s song is 10 s, and 2.5 s more of playing shows 0:12.
        PlayerTests.dragSeekBar(0.5f);
        Host.advance(2500);
        assertScreen("0:12 | 0:20");

        // 12 s plus 8 s reaches the end of the last song with repeat off, so playback ends, the
        // library home is on top and the persistent player is hidden.
        Host.advance(8000);
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        assertFalse(PlayerTests.shown(R.id.PersistentPlayerViewGroup));
    }

    @Test
    public void repeatShuffleAndCompletionAdvance() throws Exception {
        // One lasts 10 s, so after 10 s playback has moved on to Two.
        PlayerTests.playDeviceSong("One");
        Host.advance(10000);
        assertScreen("2 of 2 | Two");
        // One click sets repeat for the whole queue: 20 s finishes Two and wraps round to One.
        PlayerTests.click(R.id.PersistentPlayerRepeatButton);
        Host.advance(20000);
        assertScreen("1 of 2 | One");
        // A second click repeats one song: 10 s finishes One and it starts again, with the
        // repeat-one image showing.
        PlayerTests.click(R.id.PersistentPlayerRepeatButton);
        Host.advance(10000);
        assertScreen("1 of 2 | One");
        assertEquals(R.drawable.player_repeat_one_button, image(R.id.PersistentPlayerRepeatButton));

        // Turning shuffle on keeps the current song.
        PlayerTests.click(R.id.PersistentPlayerShuffleButton);
        assertTrue(PlayerTests.service().isShuffleEnabled());
        assertEquals(R.drawable.player_shuffle_on_button, image(R.id.PersistentPlayerShuffleButton));
        assertScreen("1 of 2 | One");
    }

    @Test
    public void restoresTheTrackAfterTheServiceRestarts() throws Exception {
        PlayerTests.playDeviceSong("Two");
        Host.advance(5000);
        // The song is paused and every screen is closed; after 61 s the service has stopped.
        PlayerTests.click(R.id.PersistentPlayerPlayButton);
        while (!Host.activities().isEmpty()) {
            Host.pressBack();
        }
        Host.advance(61000);
        assertEquals(null, PlayerTests.service());

        // A media button and a new launch must bring back Two at 2 of 2, at a position carried
        // over from before the stop rather than at 0:00.
        PlayerTests.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.launch(DashboardActivity.class);
        CloudLibrary.click("Listen");
        assertScreen("Two | Artist");
        PlayerTests.click(R.id.PersistentPlayerInvisibleButton);
        Host.advance(1000);
        assertScreen("2 of 2 | Two | Artist - Album | 0:06 | 0:20");
    }

    @Test
    public void ongoingNotificationAndLockScreenControls() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PlayerTests.playDeviceSong("Two");
        Notification playing = shadowOf(PlayerTests.service()).getLastForegroundNotification();
        assertEquals("Two | Artist", PlayerTests.texts(playing.contentView.apply(app, null)));
        Host.pressBack();
        // Sending the notification's intent, as a tap would, must reopen Now Playing after Back
        // has left it.
        playing.contentIntent.send();
        Host.settle();
        assertEquals(NowPlayingActivity.class, Host.top().getClass());

        // With lock-screen controls off, turning the screen on leaves Now Playing on top.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.settle();
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
        Host.selectMenuItem(R.id.MenuSettings);
        // Tapping the setting turns lock-screen controls on, and restricted input mode makes the
        // device count as locked, so turning the screen on now opens the lock-screen activity.
        SettingsScreen.tap(R.string.setting_key_enable_lock_screen_controls);
        Host.pressBack();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.settle();
        assertEquals(NowPlayingLockScreenActivity.class, Host.top().getClass());
        PlayerTests.click(R.id.LockScreenCloseButton);
        assertEquals(NowPlayingActivity.class, Host.top().getClass());

        // Pausing must take the service out of the foreground.
        PlayerTests.click(R.id.PersistentPlayerPlayButton);
        assertTrue(shadowOf(PlayerTests.service()).isForegroundStopped());
    }

    /**
     * The resource id the button's drawable was created from, read through the drawable's shadow.
     */
    private static int image(int id) {
        return shadowOf(((ImageButton) Host.top().findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }
}
