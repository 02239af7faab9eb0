/*
 * Checks that the cloud sync fills the cirrus tracks and playlists of MediaProvider from
 * StubServer and picks up later server changes. After the library first opens, all ten titles and
 * the Road Trip playlist must match the server. The test then renames one track and removes
 * another on the server and starts a sync with default and deletion flags. Both changes must then
 * show in the track list and in the playlist.
 */
package com.amazon.mp3.amp.service.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.provider.MediaProvider;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.CloudRoutes;
import server.StubServer;

/** The cloud sync fills the cloud database from the server and follows its changes. */
@RunWith(HostRunner.class)
public class SyncServiceTest {
    /**
     * Server ids of the two tracks the test renames and removes.
     */
    private static final String LOW_TIDE = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00001";
    private static final String GRAVEL_AND_FROST = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00004";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** The titles of the rows a library uri holds, in the given order. */
    private static String titles(Uri uri, String order) {
        // Each title is followed by '|', so expected strings end with '|' and an empty result is
        // "".
        StringBuilder titles = new StringBuilder();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {"title"}, null, null, order)) {
            while (cursor.moveToNext()) {
                titles.append(cursor.getString(0)).append('|');
            }
        }
        return titles.toString();
    }

    /** The songs of the cloud playlist Road Trip, in playlist order. */
    private static String roadTrip() {
        // The playlist is found by name; a null sort order then leaves the provider's own order,
        // which the test takes as playlist order.
        long id = CloudLibrary.playlistId("Road Trip");
        return titles(MediaProvider.UdoPlaylists.Tracks.getContentUri("cirrus", id), null);
    }

    @Test
    public void syncFollowsServer() throws Exception {
        CloudLibrary.startOnLibrary();
        Uri tracks = MediaProvider.Tracks.getContentUri("cirrus");
        // Sorting by title makes the check independent of the order in which the sync inserted
        // rows.
        assertEquals("Birch Mile|Folded Light|Four in the Morning|Gravel and Frost|Kettle Song|"
                + "Lanterns on the Pier|Long Way North|Low Tide|Origami Sky|Salt and Rope|",
                titles(tracks, "title"));
        assertEquals("Gravel and Frost|Low Tide|Origami Sky|", roadTrip());

        // Changed and deleted elsewhere: the next sync brings both.
        CloudRoutes.edit(LOW_TIDE, "title", "Low Tide (Live)");
        // Removing Gravel and Frost on the server must take it out of both the track list and the
        // playlist.
        CloudRoutes.remove(GRAVEL_AND_FROST);
        Context app = RuntimeEnvironment.getApplication();
        // The flags request the default sync together with deletions; the removed track's absence
        // afterwards is what checks the deletion part.
        SyncService.startSync(app, SyncService.FLAG_DEFAULTS | SyncService.FLAG_DELETIONS);
        // Lets the sync run to completion before the database is read.
        Host.settle();
        assertEquals("Birch Mile|Folded Light|Four in the Morning|Kettle Song|"
                + "Lanterns on the Pier|Long Way North|Low Tide (Live)|Origami Sky|Salt and Rope|",
                titles(tracks, "title"));
        // The playlist drops the removed track and shows the new title of the renamed one.
        assertEquals("Low Tide (Live)|Origami Sky|", roadTrip());
    }
}
