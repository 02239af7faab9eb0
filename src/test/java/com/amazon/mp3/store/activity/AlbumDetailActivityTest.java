/*
 * Drives the store album screen against the stub server. It opens an album from search results,
 * reads the header and the disc-sectioned track list, and plays 30-second samples that move on to
 * the next track. It also skips samples the media player cannot open, shows a track with no title,
 * and opens an unknown album through an external intent. The helpers read views of whatever
 * Host.top() returns, so they are only meaningful once navigation has settled on the album screen.
 */
package com.amazon.mp3.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.IntentProxyActivity;
import com.amazon.mp3.config.Configuration;

import host.Host;
import host.HostRunner;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/** A store album: header and tracks by disc, samples that advance. */
@RunWith(HostRunner.class)
public class AlbumDetailActivityTest {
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

    private static ListView tracks() {
        // The list mixes disc section headers with track rows, so a list position is not a track
        // number.
        return (ListView) Host.top().findViewById(R.id.AlbumDetailListView);
    }

    private static String text(int id) {
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    private static View timer(View row) {
        // Returns null for a row that has no timer view; the last check of samplesPlayAndAdvance
        // relies on that.
        return row.findViewById(R.id.AlbumDetailSampleTimerView);
    }

    /** Searches for the box set and opens it from the albums tab. */
    private static void openEtudes() {
        // Searching, switching to the Albums tab and tapping the first result must end on the
        // album screen. The assert stops the test early if it does not.
        StoreScreens.search("complete etudes");
        StoreScreens.selectTab("Albums");
        StoreScreens.tapRow(StoreScreens.list("Albums"), 0);
        assertEquals(AlbumDetailActivity.class, Host.top().getClass());
    }

    @Test
    public void showsAlbumWithTracksByDisc() {
        openEtudes();
        assertEquals("The Complete Etudes", text(R.id.AlbumDetailInfoTitleView));
        assertEquals("Clara Vogel", text(R.id.AlbumDetailInfoAlbumArtistView));
        assertEquals("09/18/2007", text(R.id.AlbumDetailInfoReleaseDateView));
        assertEquals("$19.99", text(R.id.AlbumDetailInfoBuyButton));
        assertFalse(StoreScreens.showsPlaceholder(
                (ImageView) Host.top().findViewById(R.id.AlbumDetailInfoImageView)));
        // The 123 rows include headers. Row 0 is the Disc 1 header, rows 1 to 40 hold disc 1's 40
        // tracks, row 41 is the Disc 2 header, and row 42 starts numbering again at 1.
        assertEquals(123, tracks().getAdapter().getCount());
        assertEquals("Disc 1", StoreScreens.rows(tracks(), R.id.SectionHeader).get(0));
        assertEquals("1. Etude No. 1 in C major",
                StoreScreens.rows(tracks(), R.id.AlbumDetailItemTitle).get(1));
        assertEquals("Disc 2", StoreScreens.rows(tracks(), R.id.SectionHeader).get(41));
        assertEquals("1. Etude No. 41 in E major",
                StoreScreens.rows(tracks(), R.id.AlbumDetailItemTitle).get(42));
    }

    @Test
    public void samplesPlayAndAdvance() {
        openEtudes();
        // Tapping row 1 starts the first track's sample, and its timer label starts at :30.
        StoreScreens.tapRow(tracks(), 1);
        View playing = StoreScreens.row(tracks(), 1);
        assertEquals(View.VISIBLE, timer(playing).getVisibility());
        assertEquals(":30", ((TextView) playing.findViewById(R.id.SampleTimerLabel)).getText());

        // After 30 seconds of simulated time the sample has run out and playback has moved to row
        // 2, the next track, which now shows the timer.
        Host.advance(30000);
        playing = StoreScreens.row(tracks(), 2);
        assertEquals(View.VISIBLE, timer(playing).getVisibility());
        assertEquals("2. Etude No. 2 in G minor",
                ((TextView) playing.findViewById(R.id.AlbumDetailItemTitle)).getText());

        // Tapping the playing row again removes its timer view entirely, not just hides it.
        StoreScreens.tapRow(tracks(), 2);
        assertNull(timer(StoreScreens.row(tracks(), 2)));
    }

    @Test
    public void samplesPlayAfterThreeThatCannotBeOpened() {
        openEtudes();
        // Each of rows 1 to 3 gets an IOException registered for the sample URL built from this
        // base plus the row number, and is then tapped. So three samples in a row fail to open.
        String url = Configuration.getInstance().getString("url_sample_track")
                + "?clientid=android&ASIN=B0T0010100";
        for (int row = 1; row <= 3; row++) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(url + row),
                    new IOException("cannot open"));
            StoreScreens.tapRow(tracks(), row);
        }
        // Even after three failures, tapping row 4 still plays, as its visible timer shows.
        StoreScreens.tapRow(tracks(), 4);
        assertEquals(View.VISIBLE, timer(StoreScreens.row(tracks(), 4)).getVisibility());
    }

    @Test
    public void trackWithoutTitleShowsPlaceholderText() {
        StoreScreens.search("night ferry");
        StoreScreens.selectTab("Albums");
        StoreScreens.tapRow(StoreScreens.list("Albums"), 0);
        // Row 6 of this album is a track without a title. It must show the placeholder text in the
        // default colour of the secondary-text selector.
        TextView title =
                (TextView) StoreScreens.row(tracks(), 6).findViewById(R.id.AlbumDetailItemTitle);
        assertEquals("Track information unavailable", title.getText());
        assertEquals(Host.top().getResources().getColorStateList(
                R.drawable.listview_item_secondary_text).getDefaultColor(),
                title.getCurrentTextColor());
    }

    @Test
    public void unknownAlbumShowsItsDialog() {
        // The album is requested through the external-event proxy, with an ASIN the test expects
        // the server not to know. The result is the not-available dialog rather than an album
        // screen.
        Host.start(new Intent(IntentProxyActivity.INTENT_ACTION_EXTERNAL_EVENT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(IntentProxyActivity.INTENT_EXTRA_EXTERNAL_EVENT_TYPE,
                        IntentProxyActivity.INTENT_TYPE_SHOW_ALBUM_DETAIL)
                .putExtra(AlbumDetailActivity.EXTRA_ALBUM_ASIN, "B00NOSUCH1"));
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | Album Not Available"));

        // The negative answer closes the dialog and leaves no activity on top.
        StoreScreens.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(Host.top());
    }
}
