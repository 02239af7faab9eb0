/*
 * Starts on the cloud Songs tab. The test adds one song to Evening through the playlist picker,
 * then adds another through the menu item for the last playlist used. The constants are server
 * track ids: Evening starts with FOUR and LANTERNS, and each add appends one id. The playlist's
 * ids are read back from the server.
 */
package com.amazon.mp3.amp.activity.playlist;

import static org.junit.Assert.assertEquals;

import com.amazon.mp3.amp.CloudLibrary;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.CloudRoutes;
import server.StubServer;

/** Cloud source: add to playlist from a list, then add to the last playlist. */
@RunWith(HostRunner.class)
public class AddToPlaylistPopupActivityTest {
    private static final String FOUR = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00007";
    private static final String LANTERNS = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00002";
    private static final String BIRCH = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00005";
    private static final String FOLDED = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00010";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
        CloudLibrary.click("Songs");
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    private static String evening() throws Exception {
        // JSONArray.join keeps quotes around string entries, so the expected values are quoted ids
        // joined by commas.
        return CloudRoutes.playlist("Evening").getJSONArray("trackIds").join(",");
    }

    @Test
    public void songsAreAddedToAPlaylistThenToTheLastOne() throws Exception {
        CloudLibrary.contextMenu("Birch Mile", "Add to Playlist");
        assertEquals(AddToPlaylistPopupActivity.class, Host.top().getClass());
        // Clicking a playlist in the picker appends the song at the end of that playlist on the
        // server.
        CloudLibrary.clickRow("Evening");
        assertEquals("\"" + FOUR + "\",\"" + LANTERNS + "\",\"" + BIRCH + "\"", evening());
        // After an add, the song menu offers a direct "Add to Evening" item. Using it appends the
        // song with no picker.
        CloudLibrary.contextMenu("Folded Light", "Add to Evening");
        assertEquals("\"" + FOUR + "\",\"" + LANTERNS + "\",\"" + BIRCH + "\",\"" + FOLDED
                + "\"", evening());
    }
}
