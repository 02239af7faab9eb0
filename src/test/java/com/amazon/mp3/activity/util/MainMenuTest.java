/*
 * Drives the app through its options menu and checks where each item leads. The first test starts
 * from the launcher and works from the dashboard, pressing back after Settings and Downloads so
 * each later item is chosen from the same screen. It then goes from Search to Home. The help item
 * opens a web view intent that no screen takes, so the tests read it from Host.unresolved() and
 * not from the activity stack. The second test opens the storefront from a dashboard button to
 * check that the help link there differs and that Home still leads back.
 */
package com.amazon.mp3.activity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DashboardActivity;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.download.DownloadActivity;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.activity.StorefrontActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The main menu's items, from the dashboard, the store search and the storefront. */
@RunWith(HostRunner.class)
public class MainMenuTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The test has queued nothing to play, and the menu is expected to hide the Now Playing
        // item.
        assertFalse(Host.optionsMenu().findItem(R.id.MenuShowNowPlaying).isVisible());

        Host.selectMenuItem(R.id.MenuHelp);
        // Index 0 is the first intent recorded there in this test; the items chosen later open
        // screens, so it stays the help intent.
        Intent help = Host.unresolved().get(0);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The dashboard's help uses the generic help address. The storefront test expects
        // url_help_store, so the link depends on the screen.
        assertEquals(Configuration.getInstance().getString("url_help_generic"),
                help.getData().toString());

        Host.selectMenuItem(R.id.MenuSettings);
        assertEquals(SettingsActivity.class, Host.top().getClass());
        // Going back to the dashboard means the next item is also chosen from the dashboard.
        Host.pressBack();

        Host.selectMenuItem(R.id.MenuDownloads);
        assertEquals(DownloadActivity.class, Host.top().getClass());
        Host.pressBack();

        Host.selectMenuItem(R.id.MenuSearch);
        assertEquals(SearchResultTabActivity.class, Host.top().getClass());

        // Search is left on the stack here, so Home is chosen from the search screen.
        Host.selectMenuItem(R.id.MenuHome);
        assertEquals(DashboardActivity.class, Host.top().getClass());
        // Home clears the screens above the dashboard. Only one activity remains, not the search
        // screen under it.
        assertEquals(1, Host.activities().size());
    }

    @Test
    public void storeScreensShowTheMenuWithTheStoreHelp() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The second child of the dashboard's button row is the one expected to open the
        // storefront.
        Host.click(((ViewGroup) Host.top().findViewById(R.id.DashboardButtonLayout)).getChildAt(1));
        assertEquals(StorefrontActivity.class, Host.top().getClass());

        Host.selectMenuItem(R.id.MenuHelp);
        assertEquals(Configuration.getInstance().getString("url_help_store"),
                Host.unresolved().get(0).getData().toString());

        Host.selectMenuItem(R.id.MenuHome);
        assertEquals(DashboardActivity.class, Host.top().getClass());
    }
}
