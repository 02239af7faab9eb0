/*
 * Exercises the device library screens against tracks written through LocalLibrary. It covers the
 * home tabs, switching to the cloud source and back, the search filter, artist and album detail,
 * playing a song, and the empty screens shown for no music and for storage shared with a computer.
 * placeTracks gives Alpha two albums (First with One and Two, Other with Four) and Beta one
 * (Second with Three), so song lists sort Four, One, Three, Two. Each test checks the top
 * activity's class and the screen's text.
 */
package com.amazon.mp3.amp.provider.source.local;

import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.clickRow;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.contextMenu;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.list;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.open;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.tab;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.AlbumDetailActivity;
import com.amazon.mp3.amp.activity.ArtistDetailActivity;
import com.amazon.mp3.amp.activity.EmptyLibraryActivity;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.library.download.scanner.MediaScanner;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.view.ActionBar;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Device source: the library of the music on the device. */
@RunWith(HostRunner.class)
public class LocalMediaSourceTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Alpha ends with 2 albums and 3 songs and Beta with 1 album and 1 song, the counts shown on
     * the Artists tab.
     */
    private static void placeTracks() throws Exception {
        track("Alpha", "First", 1, "One");
        track("Alpha", "First", 2, "Two");
        track("Alpha", "Other", 1, "Four");
        track("Beta", "Second", 1, "Three");
    }

    private static void assertScreen(String expected) {
        assertTrue(Host.screen(), Host.screen().contains(expected));
    }

    @Test
    public void homeTabsListTheDevicesMusicAndSwitchSource() throws Exception {
        placeTracks();
        open();
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        assertScreen("Alpha | 2 albums, 3 songs | Beta | 1 album, 1 song");
        tab("Albums");
        assertScreen("First | Alpha | 2 songs | Other | Alpha | 1 song | Second | Beta | 1 song");
        tab("Songs");
        assertScreen("Four | Alpha | One | Alpha | Three | Beta | Two | Alpha");
        tab("Playlists");
        assertScreen("Create New Playlist | Recently Added");

        // With no user signed in, the cloud source shows a sign-in prompt; tapping the local
        // button returns to the library home.
        Host.click(Host.top().findViewById(R.id.ActionBarSourceButtonCirrus));
        Host.advance(500);
        assertScreen("Sign in to see the music in your cloud library.");
        Host.click(Host.top().findViewById(R.id.ActionBarSourceButtonLocal));
        Host.advance(500);
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        tab("Artists");
        assertScreen("Alpha | 2 albums, 3 songs");
    }

    @Test
    public void filterNarrowsTheTabsAndOffersTheStore() throws Exception {
        placeTracks();
        open();
        // Opens the action bar's search box; its text then filters every tab.
        Host.top().onSearchRequested();
        Host.settle();
        ActionBar actionBar = ((LibraryHomeActivity) Host.top()).getCustomActionBar();
        // bet matches only Beta, so Alpha and its songs drop out of the tabs.
        actionBar.getSearchBox().setText("bet");
        Host.advance(600);
        assertScreen("Songs | Beta | 1 album, 1 song");
        assertFalse(Host.screen(), Host.screen().contains("Alpha"));
        tab("Songs");
        assertScreen("Songs | Three | Beta");

        // Rec matches the Recently Added playlist by its name.
        actionBar.getSearchBox().setText("Rec");
        Host.advance(600);
        tab("Playlists");
        assertScreen("Recently Added");
        tab("Songs");

        // A filter with no match leaves one row that offers a store search for the same text;
        // tapping it opens the store's search results.
        actionBar.getSearchBox().setText("zzz");
        Host.advance(600);
        assertScreen("No songs found | Search the music store for \"zzz\"");
        Host.click(list().getChildAt(0));
        assertEquals(SearchResultTabActivity.class, Host.top().getClass());
    }

    @Test
    public void artistAndAlbumDetailAndTheSongMenu() throws Exception {
        placeTracks();
        open();
        // Row 0 of the Artists tab is Alpha.
        clickRow(0);
        assertEquals(ArtistDetailActivity.class, Host.top().getClass());
        assertScreen("Alpha | Shop for this artist in the music store | Albums | Songs"
                + " | First | Alpha | 2 songs | Other | Alpha | 1 song");
        tab("Songs");
        // The artist's Songs tab lists only Alpha's three songs.
        assertScreen("Four | Alpha | One | Alpha | Two | Alpha");
        Host.pressBack();

        tab("Albums");
        clickRow(0);
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
        assertScreen("First | Alpha | Shop for this artist in the music store | 1. One | 2. Two");
        Host.pressBack();

        tab("Songs");
        // Song row 2 is Three, so showing its album opens Second.
        contextMenu(2, R.id.MenuTrackShowAlbumDetail);
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
        assertScreen("Second | Beta");
    }

    @Test
    public void songRowPlaysTheListFromThatSong() throws Exception {
        placeTracks();
        open();
        tab("Songs");
        // Row 2 of Four, One, Three, Two is Three, the third of four, and it plays with the whole
        // list queued.
        clickRow(2);
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
        assertScreen("3 of 4 | Three | Beta - Second");
    }

    @Test
    public void noMusicShowsTheEmptyScreenUntilAFileIsScanned() throws Exception {
        open();
        assertEquals(EmptyLibraryActivity.class, Host.top().getClass());
        assertScreen("There is no music on this device.");

        // The file sits under Gamma/Third in the music folder; the later asserts show that the
        // artist comes from the folder and the title Song Five from the file name.
        File dir = new File(LocalLibrary.musicDir(), "Gamma/Third");
        dir.mkdirs();
        File file = new File(dir, "B00X_(disc_1)_03_-_Song Five.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 16000 bytes, the same size as the tracks that LocalLibrary places.
            out.write(new byte[16000]);
        }
        // The scan adds the file to the media store without the app being told; the empty screen
        // has to notice it on its own.
        MediaScanner.scan(RuntimeEnvironment.getApplication(), file.getPath());
        // The empty screen looks for music every 2.5 s, on a thread of its own.
        Thread.sleep(2700);
        Host.settle();
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());
        assertScreen("Gamma | 1 album, 1 song");
        tab("Songs");
        assertScreen("Song Five | Gamma");
    }

    @Test
    public void storageInUseShowsItsScreen() throws Exception {
        placeTracks();
        // Storage is marked shared before the app opens, so the in-use screen appears even though
        // four tracks were placed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        open();
        assertEquals(EmptyLibraryActivity.class, Host.top().getClass());
        assertScreen("The storage card is in use by a computer.");
    }
}
