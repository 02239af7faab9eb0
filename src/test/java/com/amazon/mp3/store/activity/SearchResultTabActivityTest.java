/*
 * Drives the store's search through StoreScreens against the stub server, reading rows as the list
 * adapters draw them. It checks paging of song results, the albums tab, suggestions of earlier
 * queries in the home search box, a no-results footer that hands the query to the library search,
 * and a new search from the results screen's own box. Each test gets a fresh host and stub server,
 * and both are stopped afterwards.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.view.ErasableEditText;

import host.Host;
import host.HostRunner;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** The store's search results, pages, no results, new searches and recent queries. */
@RunWith(HostRunner.class)
public class SearchResultTabActivityTest {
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

    /**
     * Re-reads the Songs tab on every call, so after a page change it reflects the new page; rows
     * without a title view come back as null.
     */
    private static List<String> songs() {
        return StoreScreens.rows(StoreScreens.list("Songs"), R.id.TrackItemTitle);
    }

    @Test
    public void showsSongsAndAlbumsOfAQueryPageByPage() {
        StoreScreens.search("etude");
        assertEquals("1. Etude No. 1 in C major", songs().get(0));
        // 101 rows on the first page, and the next-page button is found in the last one, at
        // position 100.
        assertEquals(101, songs().size());
        ListView list = StoreScreens.list("Songs");
        // The second page starts at song 101 and has 21 rows.
        Host.click(StoreScreens.row(list, 100).findViewById(R.id.PageItemNextButton));
        assertEquals("101. Etude No. 101 in E major", songs().get(0));
        assertEquals(21, songs().size());

        StoreScreens.selectTab("Albums");
        assertEquals("1. The Complete Etudes",
                StoreScreens.rows(StoreScreens.list("Albums"), R.id.AlbumItemTitle).get(0));

        // Back on the storefront, the home search box should suggest the query made above.
        Host.pressBack();
        AutoCompleteTextView box =
                (AutoCompleteTextView) Host.top().findViewById(R.id.HomeSearchEditText);
        // "et" matches only "etude", and convertToString of that cursor row gives the text the box
        // would be filled with.
        box.setText("et");
        Host.settle();
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("etude", ((CursorAdapter) box.getAdapter())
                .convertToString((Cursor) box.getAdapter().getItem(0)));
    }

    @Test
    public void noResultsOffersALibrarySearch() {
        StoreScreens.search("zzzz");
        ListView list = StoreScreens.list("Songs");
        // With no results, the list holds a single footer row with the message.
        assertEquals(1, list.getAdapter().getCount());
        View footer = StoreScreens.row(list, 0);
        assertEquals("No songs found for \"zzzz\".",
                ((TextView) footer.findViewById(R.id.NewSearchItemText)).getText());

        // Clicking the footer must open the library home, which is expected at index 2 of the
        // host's activities and carries the query as its search term.
        Host.click(footer);
        Activity library = Host.activities().get(2);
        assertEquals(LibraryHomeActivity.class, library.getClass());
        assertEquals("zzzz",
                library.getIntent().getStringExtra(LibraryHomeActivity.EXTRA_SEARCH_TERM));
    }

    @Test
    public void searchesAgainFromItsSearchBox() {
        SearchResultTabActivity results = StoreScreens.search("etude");
        // The request focuses the results screen's box with the query selected: a 5-character
        // selection, the length of "etude".
        results.onSearchRequested();
        ErasableEditText box = (ErasableEditText) Host.top().findViewById(R.id.ActionBarSearchView);
        assertTrue(box.hasFocus());
        assertEquals(5, box.getSelectionEnd() - box.getSelectionStart());

        // A down and up two pixels inside the box's right edge must empty it, as the next
        // assertion checks.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            box.dispatchTouchEvent(MotionEvent.obtain(now, now, action, box.getWidth() - 2,
                    box.getHeight() / 2f, 0));
        }
        assertEquals("", box.getText().toString());

        box.setText("nocturne");
        // The new search finishes the old results screen, and its replacement shows only the new
        // query's songs.
        StoreScreens.tap(R.id.StoreActionBarSearchButton);
        assertTrue(results.isFinishing());
        assertEquals(SearchResultTabActivity.class, Host.top().getClass());
        assertEquals("1. Nocturne in B-flat minor", songs().get(0));
        assertFalse(Host.screen().contains("Etude"));
    }
}
