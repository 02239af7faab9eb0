/*
 * Checks how a decoder error is handled, using a device song whose shadow media player is set to
 * fail one second into playback. The test expects playback to stop, an error toast and a
 * notification with fixed text. The notification must still be there after another song plays. Its
 * content intent must open PlaybackErrorDialogActivity with the error dialog.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback errors: a song the decoder fails on shows a toast, a notification and its dialog. */
@RunWith(HostRunner.class)
public class PlaybackErrorHandlerTest {
    /**
     * The application context, used for system services, string resources and inflating the
     * notification's remote view.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Every notification posted so far, as recorded by the shadow NotificationManager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void decoderErrorNotifiesAndTheNotificationOpensTheDialog() throws Exception {
        File broken = PlayerTests.deviceSong("Artist", "Album", 1, "Broken", 10);
        // A second, working song so that Next has something playable after the failure.
        PlayerTests.deviceSong("Artist", "Album", 2, "Fine", 10);
        // Takes the media info Robolectric holds for the broken file's path, schedules
        // MEDIA_ERROR_UNKNOWN at 1000 ms, and registers it again so the player that opens this
        // path hits the error.
        DataSource source = DataSource.toDataSource(broken.getPath());
        ShadowMediaPlayer.MediaInfo damaged = ShadowMediaPlayer.getMediaInfo(source);
        damaged.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(source, damaged);

        PlayerTests.playDeviceSong("Broken");
        // 2000 ms runs past the 1000 ms error offset, so the error has fired by the time of the
        // checks.
        Host.advance(2000);
        assertFalse(PlayerTests.service().isPlaying());
        assertEquals(mApp.getString(R.string.dmusic_playback_error_media_player_toast),
                ShadowToast.getTextOfLatestToast());
        // The first posted notification is the error one.
        Notification error = notifications().get(0);
        // apply inflates the RemoteViews, and texts joins its visible texts with " | ".
        assertEquals("Playback error | The player could not play a song.",
                PlayerTests.texts(error.contentView.apply(mApp, null)));

        // Playing the next song must not clear the error notification.
        PlayerTests.click(R.id.PersistentPlayerNextButton);
        PlayerTests.click(R.id.PersistentPlayerPlayButton);
        assertTrue(PlayerTests.service().isPlaying());
        assertTrue(notifications().contains(error));

        // Sending the content intent, as a tap would, must bring the dialog activity to the top.
        error.contentIntent.send();
        Host.settle();
        assertEquals(PlaybackErrorDialogActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().endsWith("[dialog] | Playback Error | "
                + mApp.getString(R.string.dmusic_playback_error_media_player_dialog_detail)
                + " | OK"));
    }
}
