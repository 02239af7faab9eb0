/*
 * Checks that media-button broadcasts, the headset-unplugged broadcast and audio-focus changes
 * control the playback service. Each test starts from setUp, which stores two 30-second device
 * songs and plays "One" from the library, so the queue reads "1 of 2 | One". The checks read the
 * service's isPlaying state and the top screen's text. Each action is given time to take effect
 * before the assertion that follows it.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Media buttons, an unplugged headset and the loss of audio focus control playback. */
@RunWith(HostRunner.class)
public class HeadsetControlsReceiverTest {
    /**
     * The application context, used both to reach the AudioManager and to send the
     * unplugged-headset broadcast.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Two songs with track numbers 1 and 2 give Next and Previous somewhere to go; the "2 of
        // 2" and "1 of 2" checks depend on this order.
        PlayerTests.deviceSong("Artist", "Album", 1, "One", 30);
        PlayerTests.deviceSong("Artist", "Album", 2, "Two", 30);
        PlayerTests.playDeviceSong("One");
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private static boolean playing() {
        return PlayerTests.service().isPlaying();
    }

    /**
     * Calls the listener of the last focus request recorded by the shadow AudioManager, as the
     * system would, so it relies on the player having asked for focus when setUp played the song.
     */
    private void focusChange(int change) {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        // Lets the service react before the caller reads isPlaying.
        Host.settle();
    }

    @Test
    public void mediaButtonsAndUnpluggedHeadset() {
        PlayerTests.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing());
        PlayerTests.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(Host.screen(), Host.screen().contains("2 of 2 | Two"));
        // PLAY_PAUSE toggles, so from playing it pauses; HEADSETHOOK then resumes from the paused
        // state.
        PlayerTests.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playing());
        PlayerTests.mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(playing());
        PlayerTests.mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(Host.screen(), Host.screen().contains("1 of 2 | One"));

        // The system sends this broadcast when a headset is unplugged; playback is expected to
        // pause.
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        assertFalse(playing());
    }

    @Test
    public void audioFocusLossPausesAndGainResumesOnlyAfterATransientLoss() {
        // A transient loss pauses playback and the following gain resumes it.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        // After a permanent loss, a later gain must leave playback paused, unlike the transient
        // case above.
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());
    }
}
