/*
 * Before each test, opens Road Trip from the cloud Playlists tab, checks its three songs and
 * enters edit mode. The tests reorder a song by dragging its gripper, remove songs with the delete
 * icon, and check the server's saved track ids after Done. GRAVEL and ORIGAMI are the server ids
 * of two of the playlist's songs. The tall qualifier keeps every row laid out so the row lookups
 * find them.
 */
package com.amazon.mp3.amp.activity.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import server.CloudRoutes;
import server.StubServer;

/** Cloud source: a playlist's detail and its edit (reorder, remove), saved. */
@RunWith(HostRunner.class)
@Config(qualifiers = "h1000dp")
public class EditPlaylistActivityTest {
    private static final String GRAVEL = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00004";
    private static final String ORIGAMI = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00009";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
        CloudLibrary.click("Playlists");
        CloudLibrary.clickRow("Road Trip");
        assertTrue(Host.screen(), Host.screen().contains("Road Trip | 3 songs | Edit"
                + " | 1. Gravel and Frost | Mara Quill | 2. Low Tide | The Tidewater Band"
                + " | 3. Origami Sky"));
        CloudLibrary.click("Edit");
        assertEquals(EditPlaylistActivity.class, Host.top().getClass());
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** Sends a touch event at a point of the list. */
    private static void touch(ListView list, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the meta state is 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags a row by its gripper onto another row. */
    private static void drag(String from, String onto) {
        ListView list = CloudLibrary.list();
        View gripper = CloudLibrary.row(from).findViewById(R.id.Gripper);
        Rect start = new Rect();
        // The gripper's own drawing rect is moved into the list's coordinates, so its centre can
        // be sent to the list as a touch point.
        gripper.getDrawingRect(start);
        list.offsetDescendantRectToMyCoords(gripper, start);
        View target = CloudLibrary.row(onto);
        // The row's top and bottom are relative to the list, so y is the vertical middle of the
        // target row in the same coordinates.
        int y = (target.getTop() + target.getBottom()) / 2;
        touch(list, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(list, MotionEvent.ACTION_MOVE, start.centerX(), y);
        // Down, move and up all stay at the gripper's x; only y changes, from the gripper to the
        // target row.
        touch(list, MotionEvent.ACTION_UP, start.centerX(), y);
        Host.settle();
    }

    @Test
    public void reorderAndRemoveAreSaved() throws Exception {
        drag("3. Origami Sky", "1. Gravel and Frost");
        // After the drag the order is Origami Sky, Gravel and Frost, Low Tide, so Low Tide is now
        // row 3.
        Host.click(CloudLibrary.row("3. Low Tide").findViewById(R.id.DeleteIcon));
        assertTrue(Host.screen(), Host.screen().contains("1. Origami Sky | Ostin Vale"
                + " | 2. Gravel and Frost | Mara Quill"));
        CloudLibrary.click("Done");
        // Done saves the new order without the removed song.
        assertEquals("[\"" + ORIGAMI + "\",\"" + GRAVEL + "\"]",
                CloudRoutes.playlist("Road Trip").getJSONArray("trackIds").toString());
        // The saved playlist is expected to be at version 2 after this one save.
        assertEquals(2, CloudRoutes.playlist("Road Trip").getInt("version"));
        assertTrue(Host.screen(), Host.screen().contains("Road Trip | 2 songs | Edit"
                + " | 1. Origami Sky | Ostin Vale | 2. Gravel and Frost"));
    }

    @Test
    public void removalIsSavedAfterAddSongs() throws Exception {
        // Low Tide is removed before going to Add Songs.
        Host.click(CloudLibrary.row("2. Low Tide").findViewById(R.id.DeleteIcon));
        CloudLibrary.click("Add Songs");
        assertEquals(AddToPlaylistActivity.class, Host.top().getClass());
        CloudLibrary.click("Done");
        // Done on the add songs screen saves the earlier removal even though no songs were added.
        assertEquals("[\"" + GRAVEL + "\",\"" + ORIGAMI + "\"]",
                CloudRoutes.playlist("Road Trip").getJSONArray("trackIds").toString());
    }
}
