/*
 * Deletes an album through the Albums tab's context menu and checks four effects. The album leaves
 * the screen, its songs leave the media store, their files leave storage, and a playlist keeps
 * only those of its members that survive. The other album's row, song and file stay.
 */
package com.amazon.mp3.amp.provider.source.local;

import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.column;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.contextMenu;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.dialog;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.open;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.playlist;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.playlistTitles;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.tab;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.provider.MediaStore;

import com.amazon.mp3.R;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Songs deleted from the device lose their media store rows and their files. */
@RunWith(HostRunner.class)
public class DeleteUtilTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void deleteAlbumRemovesItsSongsAndFiles() throws Exception {
        File one = track("Alpha", "First", 1, "One");
        File two = track("Alpha", "First", 2, "Two");
        File three = track("Beta", "Second", 1, "Three");
        // Road holds audio ids 2 and 3, which are Two and Three, so one member goes with album
        // First and one stays.
        long road = playlist("Road", 2, 3);
        open();
        tab("Albums");
        // Albums sort by title, so row 0 is First.
        contextMenu(0, R.id.MenuAlbumContextDelete);
        assertTrue(Host.screen(), Host.screen().contains(
                "Delete all songs of First from this device? | Yes | No"));
        Host.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));

        assertFalse(Host.screen(), Host.screen().contains("First"));
        assertTrue(Host.screen(), Host.screen().contains("Second | Beta | 1 song"));
        assertEquals(Collections.singletonList("Three"),
                column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", null));
        // One's and Two's files are gone from storage, not only from the media store.
        assertFalse(one.exists() || two.exists());
        assertTrue(three.exists());
        // The playlist loses Two and keeps Three.
        assertEquals(Collections.singletonList("Three"), playlistTitles(road));
    }
}
