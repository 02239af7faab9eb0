/*
 * Starts the app on the cloud library in states where it cannot list music: no account, player
 * terms not accepted, and the server unreachable. Each test sets up its own account state, so
 * setUp only starts the server. The last test waits in real time for the sync to give up, then
 * restarts the server and retries.
 */
package com.amazon.mp3.amp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.signin.LibrarySignInActivity;
import com.amazon.mp3.amp.CloudLibrary;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Cloud source: the empty library screens and the retry of a failed sync. */
@RunWith(HostRunner.class)
public class EmptyLibraryActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    @Test
    public void notSignedInOffersSignIn() {
        // With no account stored, the launch is expected to land on the empty library screen, not
        // library home.
        CloudLibrary.startOnLibrary();
        assertEquals(EmptyLibraryActivity.class, Host.top().getClass());
        CloudLibrary.click("Sign in to see the music in your cloud library.");
        assertEquals(LibrarySignInActivity.class, Host.top().getClass());
    }

    @Test
    public void playerTermsNotAccepted() {
        CloudLibrary.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // Only the player terms key is removed. The account, token and drive terms from signIn
        // stay in place.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove(app.getString(R.string.setting_key_cirrus_player_tou_accepted_version))
                .commit();
        CloudLibrary.startOnLibrary();
        assertTrue(Host.screen(), Host.screen().startsWith("EmptyLibraryActivity: Cloud | Device"
                + " | Accept the Terms of Use to play your cloud music."));
    }

    @Test
    public void failedSyncIsRetried() throws Exception {
        CloudLibrary.signIn();
        // The server is stopped after the account is stored and before the launch, so the first
        // sync cannot reach it.
        StubServer.stop();
        CloudLibrary.startOnLibrary();
        // The sync retries four times, 25 s in all, before it reports the failure.
        for (int i = 0; i < 80 && !(Host.top() instanceof EmptyLibraryActivity); i++) {
            // The retries run on real time, so the loop sleeps. 80 rounds of 500 ms cap the wait
            // at 40 s, above the 25 s of retries. The loop stops as soon as the empty library
            // screen is on top.
            Thread.sleep(500);
            Host.settle();
        }
        assertTrue(Host.screen(), Host.screen().endsWith("Your cloud library could not be loaded."
                + " Check your connection and try again. | Retry"));
        // The server is back before Retry, so the retried sync succeeds and library home opens.
        StubServer.start();
        CloudLibrary.click("Retry");
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().endsWith("The Tidewater Band | 1 album, 3 songs"));
    }
}
