/*
 * Sets three cache-related preferences and clears caches from the settings screen, which is opened
 * through the launcher menu. It then checks that each key is reset, that settings stays on top,
 * and that the cache-cleared broadcast went out carrying the default flags. No server is started.
 */
package com.amazon.mp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Clear caches from the settings screen. */
@RunWith(HostRunner.class)
public class ClearCacheActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void clearCachesResetsWhatItsFlagsNameAndBroadcasts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // 1234 and true are values no reset leaves behind, so each assertion below can tell a
        // reset key from an untouched one.
        prefs.edit().putLong(mApp.getString(R.string.setting_key_sync_last_updated_time), 1234L)
                .putLong(mApp.getString(R.string.setting_key_last_genre_hierarchy_lookup), 1234L)
                .putBoolean(mApp.getString(R.string.setting_key_cirrus_download_pref), true)
                .commit();
        Host.start(new Intent(mApp, LauncherActivity.class));
        Host.selectMenuItem(R.id.MenuSettings);
        SettingsScreen.tap(R.string.setting_key_clear_caches);

        assertEquals(SettingsActivity.class, Host.top().getClass());
        // Each read's default differs from the expected value. The sync time must be stored as -1,
        // since a missing key would read 0, and the genre lookup must be stored as 0, since a
        // missing key would read -1.
        assertEquals(-1L, prefs.getLong(mApp.getString(R.string.setting_key_sync_last_updated_time), 0));
        assertEquals(0L, prefs.getLong(mApp.getString(R.string.setting_key_last_genre_hierarchy_lookup), -1));
        assertFalse(prefs.getBoolean(mApp.getString(R.string.setting_key_cirrus_download_pref), true));
        // Robolectric records the broadcasts the application sends. Any one with the cleared
        // action and DEFAULT_FLAGS in its extra passes; a broadcast missing that extra reads it as
        // 0.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ClearCacheActivity.ACTION_CACHE_CLEARED.equals(i.getAction())
                        && i.getIntExtra(ClearCacheActivity.EXTRA_CLEAR_FLAGS, 0)
                                == ClearCacheActivity.DEFAULT_FLAGS));
    }
}
