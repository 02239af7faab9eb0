/*
 * Drives the device library's Playlists tab end to end and checks both the screens and the media
 * store rows behind them. Before each test, setUp places three tracks, so the Songs list sorts
 * them One, Three, Two. Their media store ids follow insertion order: One is 1, Two is 2 and Three
 * is 3. Each test opens the app, taps tabs and rows, and then compares the top screen's text
 * through assertScreen and the stored playlist through playlistTitles or column.
 */
package com.amazon.mp3.amp.activity.playlist;

import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.clickRow;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.column;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.contextMenu;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.dialog;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.list;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.open;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.playlist;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.playlistTitles;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.resolver;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.tab;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Device source: its playlists, kept in the device's media store. */
@RunWith(HostRunner.class)
public class LocalPlaylistsTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Two songs on Alpha's album First and one on Beta's album Second; the tests below depend
        // on these titles and on this order of insertion.
        track("Alpha", "First", 1, "One");
        track("Alpha", "First", 2, "Two");
        track("Beta", "Second", 1, "Three");
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Passes the whole screen text as the failure message, so a mismatch shows what was on screen;
     * expected must be an unbroken run of the screen's ' | '-joined texts.
     */
    private static void assertScreen(String expected) {
        assertTrue(Host.screen(), Host.screen().contains(expected));
    }

    /** Names the playlist in the create or rename dialog and saves. */
    private static void name(String name) {
        ((EditText) dialog().findViewById(R.id.PlaylistName)).setText(name);
        Host.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Drags a row of the edit screen by its gripper and drops it on another row. */
    private static void drag(ListView list, int from, int to) {
        // from and to are child indexes, not adapter positions, so both rows must be on screen;
        // the gripper's bounds start in its own coordinates and are converted into the list's.
        View gripper = list.getChildAt(from).findViewById(R.id.Gripper);
        Rect start = new Rect(0, 0, gripper.getWidth(), gripper.getHeight());
        list.offsetDescendantRectToMyCoords(gripper, start);
        View target = list.getChildAt(to);
        // Drops at the vertical middle of the target row; for example, a row spanning 100 to 160
        // gives y = 130.
        int y = (target.getTop() + target.getBottom()) / 2;
        // Down, move and up share downTime 0, with event times 0, 10 and 20 ms, so the list sees
        // one gesture; x stays on the gripper column and only y changes.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                start.centerX(), start.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE,
                start.centerX(), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP,
                start.centerX(), y, 0));
        Host.settle();
    }

    @Test
    public void createAddSongsReorderAndRemove() {
        open();
        tab("Playlists");
        // Row 0 of the Playlists tab is Create New Playlist; the naming dialog's positive button
        // stays disabled while the name is empty.
        clickRow(0);
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name("Road");
        // Saving a new playlist goes straight to choosing songs for it.
        assertEquals(AddToPlaylistActivity.class, Host.top().getClass());
        ListView songs = list();
        // Taps the add icon of the first three song rows, skipping list headers; in list order
        // these are One, Three and Two, which take play order 1 to 3.
        for (int i = 0; i < 3; i++) {
            Host.click(songs.getChildAt(songs.getHeaderViewsCount() + i)
                    .findViewById(R.id.AddIcon));
        }
        Host.advance(1000);
        assertScreen("Add songs to Road | 3 songs");
        Host.pressBack();
        assertEquals(PlaylistDetailActivity.class, Host.top().getClass());
        assertScreen("Road | 3 songs | Edit | 1. One | Alpha | 2. Three | Beta | 3. Two | Alpha");

        Host.click(Host.top().findViewById(R.id.HeaderButton));
        assertEquals(EditPlaylistActivity.class, Host.top().getClass());
        // Dragging row 0 (One) onto row 2 moves it to the end: One, Three, Two becomes Three, Two,
        // One.
        drag(list(), 0, 2);
        assertScreen("1. Three | Beta | 2. Two | Alpha | 3. One | Alpha");
        // Deletes row 1, which is Two, leaving Three and One; leaving the edit screen keeps the
        // change.
        Host.click(list().getChildAt(1).findViewById(R.id.DeleteIcon));
        Host.pressBack();
        assertEquals(PlaylistDetailActivity.class, Host.top().getClass());
        assertScreen("Road | 2 songs | Edit | 1. Three | Beta | 2. One | Alpha");
        // The new playlist is read back from the media store as id 1, in play order.
        assertEquals(Arrays.asList("Three", "One"), playlistTitles(1));
    }

    @Test
    public void renameAndDelete() {
        // Road holds audio ids 1 and 2, which are One and Two.
        playlist("Road", 1, 2);
        open();
        tab("Playlists");
        // The rows are Create New Playlist, Recently Added and then Road, so Road is row 2 for the
        // context menu.
        assertScreen("Create New Playlist | Recently Added | Road");
        contextMenu(2, R.id.MenuPlaylistContextRename);
        name("Trip");
        assertScreen("Recently Added | Trip");
        // Renaming updates the stored name in place: the store still holds exactly one playlist.
        assertEquals(Collections.singletonList("Trip"), column(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null));

        contextMenu(2, R.id.MenuPlaylistContextDelete);
        assertScreen("Delete the playlist Trip?");
        Host.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(Host.screen(), Host.screen().contains("Trip"));
        // Confirming the delete removes the playlist from the media store as well as from the
        // screen.
        assertTrue(column(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null)
                .isEmpty());
    }

    @Test
    public void songMenuAddsToAPlaylistAndToTheLastOne() {
        long road = playlist("Road");
        open();
        tab("Songs");
        contextMenu(0, R.id.MenuTrackContextAddToPlaylist);
        assertEquals(AddToPlaylistPopupActivity.class, Host.top().getClass());
        assertScreen("Add to Device playlist | Create New Playlist | Road");
        // Row 0 of the popup is Create New Playlist, so row 1 picks Road.
        clickRow(1);
        assertEquals(Collections.singletonList("One"), playlistTitles(road));

        // Song row 1 is Three; Add to last playlist appends it to Road, after One, without showing
        // a chooser.
        contextMenu(1, R.id.MenuTrackContextAddToLastPlaylist);
        assertEquals(Arrays.asList("One", "Three"), playlistTitles(road));
    }

    @Test
    public void recentlyAddedListsTheSongsOfTheLast90Days() {
        ContentValues old = new ContentValues();
        // Sets Three's modification time, in seconds, to 200 days before now (200 × 86400 =
        // 17,280,000 s back), which is beyond the 90 days that Recently Added covers.
        old.put(MediaStore.Audio.Media.DATE_MODIFIED,
                System.currentTimeMillis() / 1000 - 200L * 24 * 60 * 60);
        resolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, old,
                MediaStore.Audio.Media.TITLE + " = ?", new String[] {"Three"});
        open();
        tab("Playlists");
        // Row 1 is Recently Added, after Create New Playlist.
        clickRow(1);
        assertEquals(PlaylistDetailActivity.class, Host.top().getClass());
        assertScreen("Recently Added | 2 songs");
        assertFalse(Host.screen(), Host.screen().contains("Three"));
    }
}
