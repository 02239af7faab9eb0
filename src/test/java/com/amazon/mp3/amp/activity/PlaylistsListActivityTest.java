/*
 * Each test works on the library's Playlists tab and checks the change both on screen and in the
 * playlists the server holds, read through CloudRoutes. Naming goes through the same dialog for
 * create and rename, so one helper fills it in and confirms.
 */
package com.amazon.mp3.amp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.playlist.AddToPlaylistActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.CloudRoutes;
import server.StubServer;

/** Cloud source: create, rename and delete playlists, each kept on the server. */
@RunWith(HostRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistsListActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
        // Every test starts on the Playlists tab.
        CloudLibrary.click("Playlists");
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** Types a name into the name dialog showing and saves it. */
    private static void name(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.PlaylistName)).setText(name);
        // The positive button saves the typed name. This button is the only step that sends the
        // create or rename.
        CloudLibrary.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void createdPlaylistGetsItsSongs() throws Exception {
        CloudLibrary.clickRow("Create New Playlist");
        name("Gym");
        assertEquals(AddToPlaylistActivity.class, Host.top().getClass());
        // Naming the playlist creates it on the server right away, with an empty track list,
        // before any songs are added.
        assertEquals(0, CloudRoutes.playlist("Gym").getJSONArray("trackIds").length());
        Host.click(CloudLibrary.row("Birch Mile").findViewById(R.id.AddIcon));
        CloudLibrary.click("Done");
        // One tap on a row's add icon, then Done, saves exactly that one track id in the new
        // playlist.
        assertEquals("[\"8C1E2A40-5B7D-4F31-A9E2-0C5D11A00005\"]",
                CloudRoutes.playlist("Gym").getJSONArray("trackIds").toString());
        assertTrue(Host.screen(), Host.screen().contains(
                "PlaylistDetailActivity: Gym | 1 song | Edit | 1. Birch Mile"));
    }

    @Test
    public void smartPlaylistsHoldRecentPurchasesAndUploads() {
        CloudLibrary.clickRow("Latest Purchases");
        assertTrue(Host.screen(), Host.screen().contains("Latest Purchases | 3 songs"
                + " | 1. Salt and Rope | The Tidewater Band | 2. Lanterns on the Pier"));
        Host.pressBack();
        CloudLibrary.clickRow("Latest Uploads");
        assertTrue(Host.screen(), Host.screen().contains("Latest Uploads | 3 songs"
                + " | 1. Long Way North | Mara Quill | 2. Birch Mile"));
    }

    @Test
    public void playlistIsRenamedThenDeleted() throws Exception {
        CloudLibrary.contextMenu("Evening", "Rename Playlist");
        name("Late Evening");
        // The renamed playlist keeps Evening's server id, so the rename updates the existing
        // playlist instead of creating one.
        assertEquals("5D0C7B22-9E14-4A6B-8F3C-2B7E00000002",
                CloudRoutes.playlist("Late Evening").getString("adriveId"));
        assertTrue(Host.screen(), Host.screen().contains("Late Evening | Road Trip"));
        CloudLibrary.contextMenu("Late Evening", "Delete Playlist");
        // Delete first asks for confirmation, and only the positive button removes the playlist.
        CloudLibrary.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // A null lookup means the server no longer holds a playlist by that name.
        assertNull(CloudRoutes.playlist("Late Evening"));
        assertFalse(Host.screen(), Host.screen().contains("Late Evening"));
    }

    @Test
    public void renameRefusedByTheServerOffersRetry() throws Exception {
        // Evening's id is removed from the server first, so the rename cannot find the playlist.
        // The app then shows its network error dialog with Retry, and the list keeps the old name.
        CloudRoutes.remove("5D0C7B22-9E14-4A6B-8F3C-2B7E00000002");
        CloudLibrary.contextMenu("Evening", "Rename Playlist");
        name("Late Evening");
        assertTrue(Host.screen(), Host.screen().endsWith("Evening | Road Trip | [dialog]"
                + " | Network Error | The playlist could not be saved because of a network error."
                + " Try again? | Retry | Cancel"));
    }
}
