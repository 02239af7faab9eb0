/*
 * Checks the update prompt driven by the remote configuration the server serves. A newer latest
 * version offers an update only once, a critical version demands it every time, and a remote
 * configuration missing a key is not used. Each test edits the server's configuration before
 * start(); the lazy application setting keeps the app from being created until Host.setUp runs
 * inside start().
 */
package com.amazon.mp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.config.Configuration;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import server.AccountRoutes;
import server.StubServer;

/**
 * The remote configuration loads from the server and replaces the local one; a newer or
 * critical version in it shows the update dialog. The app starts after the server (lazily), as
 * on a device whose network is up.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateCheckActivityTest {
    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** Starts the app (the configuration loads in the background) and then the launcher. */
    private static void start() throws InterruptedException {
        Host.setUp();
        // The configuration loads on threads whose names start with "Configuration.". Joining each
        // for up to ten seconds lets the load finish before the launcher decides whether to show
        // the update screen; a thread still running after that is left behind and the test goes
        // on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Configuration.")) {
                thread.join(10000);
            }
        }
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    private static void answer(int button) {
        // Clicks a button of the most recently shown dialog, which here is the update dialog.
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    @Test
    public void newerVersionIsSuggestedOnce() throws Exception {
        // A latest version of 1.2.0 with no critical version makes the update optional, so the
        // prompt says available.
        AccountRoutes.remoteConfig().put("update_check_latest_version", "1.2.0");
        start();
        assertEquals("remote", Configuration.getInstance().getEndpoint());
        assertEquals(UpdateCheckActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains("Version 1.2.0 is available"));

        // Declining moves on to the dashboard. Leaving for settings and coming back does not bring
        // the prompt again.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(DashboardActivity.class, Host.top().getClass());
        Host.launch(SettingsActivity.class);
        Host.pressBack();
        assertEquals(DashboardActivity.class, Host.top().getClass());
    }

    @Test
    public void criticalVersionIsRequiredEveryTime() throws Exception {
        // Adding a critical version of 1.1.0 turns the prompt from available into required.
        AccountRoutes.remoteConfig().put("update_check_latest_version", "1.2.0")
                .put("update_check_critical_version", "1.1.0");
        start();
        assertTrue(Host.screen(), Host.screen().contains("Version 1.2.0 is required"));
        answer(AlertDialog.BUTTON_POSITIVE);
        // No activity on the host handles the store's view intent, so it is recorded as
        // unresolved, and the first one carries the app's market details URI.
        assertEquals("market://details?id=com.amazon.mp3",
                Host.unresolved().get(0).getData().toString());
    }

    @Test
    public void incompleteRemoteConfigurationKeepsTheLocalOne() throws Exception {
        // Removing one key the app expects makes it reject the whole remote configuration. The
        // endpoint stays local and no prompt appears, despite 1.2.0.
        AccountRoutes.remoteConfig().put("update_check_latest_version", "1.2.0")
                .remove("amp_downsampling_enabled");
        start();
        assertFalse(Configuration.getInstance().isRemoteEndpointLoaded());
        assertEquals(DashboardActivity.class, Host.top().getClass());
    }
}
