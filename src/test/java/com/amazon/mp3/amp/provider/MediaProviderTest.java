/*
 * Queries the provider's content uris for the cirrus source against a library synced from
 * StubServer after sign-in, and compares the results with the stub's catalogue. values joins one
 * column of every row, each followed by '|', so a single row titled Low Tide reads "Low Tide|" and
 * no rows read as an empty string. Ids the tests need, such as an album id taken from a track row
 * or a playlist id looked up by name, are found at run time.
 */
package com.amazon.mp3.amp.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.playlist.PlaylistUtil;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Cloud source: the provider answers the library uris on the synced library. */
@RunWith(HostRunner.class)
public class MediaProviderTest {
    /**
     * Cloud track id of Low Tide in the stub library; the tests reach its album through it.
     */
    private static final String LOW_TIDE = "8c1e2a40-5b7d-4f31-a9e2-0c5d11a00001";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** The values of a column of the rows a uri answers, joined. */
    private static String values(Uri uri, String column) {
        StringBuilder values = new StringBuilder();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            // getColumnIndexOrThrow fails the test if the provider leaves the requested column out
            // of its result.
            while (cursor.moveToNext()) {
                values.append(cursor.getString(cursor.getColumnIndexOrThrow(column))).append('|');
            }
        }
        return values.toString();
    }

    @Test
    public void libraryUrisAnswer() {
        Uri track = MediaProvider.Tracks.getContentUri("cirrus", LOW_TIDE);
        assertEquals("Low Tide|", values(track, "title"));
        // Strips the '|' to leave the album id alone, so "12|" becomes 12; this works only when
        // the track uri answers exactly one row.
        long album = Long.parseLong(values(track, "album_id").replace("|", ""));
        assertEquals("Harbour Lights|", values(MediaProvider.Albums.getContentUri("cirrus", album),
                "title"));
        // An album's tracks come back in album order, with Low Tide first.
        assertEquals("Low Tide|Lanterns on the Pier|Salt and Rope|",
                values(MediaProvider.Albums.Tracks.getContentUri("cirrus", album), "title"));
        assertEquals(StubServer.BASE + "/cloud-art/ALB-1/medium.png|",
                values(MediaProvider.Albums.Artwork.getContentUri("cirrus", album), "small_uri"));
        // An artist's albums are addressed by the artist's name rather than by an id.
        assertEquals("Northern Roads|Quiet Hours|", values(
                MediaProvider.Artists.Albums.getContentUri("cirrus", "Mara Quill"), "title"));
        // The lowercase filter kettle still finds Kettle Song.
        assertEquals("Kettle Song|", values(
                MediaProvider.Tracks.getFilterContentUri("cirrus", "kettle"), "title"));
        assertEquals("Long Way North|Birch Mile|Gravel and Frost|", values(
                MediaProvider.SmartPlaylists.Tracks.getContentUri("cirrus", 1), "title"));
    }

    @Test
    public void shuffledNowPlayingTrackAnswers() {
        // Makes Low Tide's album the now-playing list from position 0, with the final flag set for
        // the shuffled case; settle lets that work finish before the query.
        NowPlaying.getInstance(RuntimeEnvironment.getApplication()).set(
                MediaProvider.Albums.Tracks.getContentUri("cirrus", Long.parseLong(values(
                        MediaProvider.Tracks.getContentUri("cirrus", LOW_TIDE), "album_id")
                        .replace("|", ""))), 0, null, true);
        Host.settle();
        // Row 0 of the shuffle uri answers Low Tide, the track at the starting position.
        assertEquals("Low Tide|", values(Uri.withAppendedPath(
                MediaProvider.NowPlaying.SHUFFLE_CONTENT_URI, "0"), "title"));
    }

    @Test
    public void removingFromOneScratchPlaylistLeavesAnotherAlone() {
        // Each playlist gets its own scratch copy, so an edit to one copy can be checked against
        // the other.
        long roadTrip = CloudLibrary.playlistId("Road Trip");
        long evening = CloudLibrary.playlistId("Evening");
        CirrusPlaylistScratch.create(RuntimeEnvironment.getApplication(), roadTrip);
        CirrusPlaylistScratch.create(RuntimeEnvironment.getApplication(), evening);
        Uri roadTripTracks = PlaylistUtil.withAppendedScratchArgument(
                MediaProvider.UdoPlaylistTracks.getContentUri("cirrus", roadTrip));
        String first = values(roadTripTracks, "udo_playlist_track_id").split("\\\\|")[0];
        // Deletes a track from Road Trip's scratch copy by its playlist track id, with udo=0 added
        // as a query parameter.
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                PlaylistUtil.withAppendedScratchArgument(MediaProvider.UdoPlaylistTracks
                        .getContentUri("cirrus", roadTrip, Long.parseLong(first)).buildUpon()
                        .appendQueryParameter("udo", "0").build()), null, null);
        // After the deletion, Road Trip's remaining rows are numbered 0 and 1, and Evening's copy
        // still reads 0 and 1.
        assertEquals("0|1|", values(roadTripTracks, "udo"));
        assertEquals("0|1|", values(PlaylistUtil.withAppendedScratchArgument(
                MediaProvider.UdoPlaylistTracks.getContentUri("cirrus", evening)), "udo"));
    }
}
