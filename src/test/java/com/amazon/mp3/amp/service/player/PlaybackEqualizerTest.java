/*
 * Checks that choosing an equalizer preset in the settings changes the preset of the Equalizer on
 * the playing song's session. playerPreset reads PlaybackEqualizer's private map by reflection, so
 * the test depends on that field's name and on the map holding exactly one equalizer. The test
 * plays a device song, expects preset 0, picks item 9 ("Rock") in the preset dialog, and then
 * expects that choice in both the setting's summary and the equalizer.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.media.audiofx.Equalizer;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.SettingsScreen;

import host.Host;
import host.HostRunner;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The equalizer preset picked in the settings is applied to the playing song. */
@RunWith(HostRunner.class)
public class PlaybackEqualizerTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** The preset of the equalizer on the player's audio session. */
    private static short playerPreset() {
        // A reflective read, so renaming mEqualizerMap breaks the test only when it runs, not when
        // it compiles.
        Map<Integer, Object> equalizers =
                ReflectionHelpers.getField(PlaybackEqualizer.getInstance(), "mEqualizerMap");
        // A single entry means one audio session; with more, the chosen value would not point to
        // one player.
        assertEquals(1, equalizers.size());
        return ((Equalizer) equalizers.values().iterator().next()).getCurrentPreset();
    }

    @Test
    public void presetFromTheSettingsIsAppliedToThePlayer() throws Exception {
        PlayerTests.deviceSong("Artist", "Album", 1, "One", 30);
        PlayerTests.playDeviceSong("One");
        // Before any choice, the equalizer is on preset 0.
        assertEquals(0, playerPreset());

        Host.selectMenuItem(R.id.MenuSettings);
        SettingsScreen.tap(R.string.setting_key_eq_preset);
        ListView presets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Confirms that list position 9 is Rock, so the same index 9 stands for the dialog item
        // and the equalizer preset.
        assertEquals("Rock", presets.getAdapter().getItem(9));
        // Clicks position 9 with id 9; no item view is needed for the list's click handling.
        presets.performItemClick(null, 9, 9);
        // Lets the choice reach both the preference summary and the equalizer before they are
        // read.
        Host.settle();
        assertEquals("Current preset: Rock",
                SettingsScreen.entry(R.string.setting_key_eq_preset).getSummary());
        assertEquals(9, playerPreset());
    }
}
