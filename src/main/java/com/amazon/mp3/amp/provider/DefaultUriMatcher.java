/*
 * Maps content URIs under the com.amazon.mp3.Media authority to integer codes and MIME types for
 * library and now-playing data. A static table registers every path pattern into one shared
 * UriMatcher when the class loads. match() returns the raw code, and getType() turns a code into a
 * cursor dir or item MIME type, throwing when none fits. Several patterns share a code, so callers
 * switch on the code rather than on the pattern. All state is static and the class cannot be
 * instantiated.
 */
package com.amazon.mp3.amp.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;

import java.security.InvalidParameterException;

/**
 * The default uri matcher for AMP.
 */
public final class DefaultUriMatcher {
    /**
     * May match the following:
     * content://com.amazon.mp3.Media/library/*\/filter/tracks
     * content://com.amazon.mp3.Media/library/*\/tracks
     */
    public static final int TRACK_COLLECTION = 1;

    /**
     * Matches the following:
     * content://com.amazon.mp3.Media/library/*\/tracks/ASIN
     */
    public static final int SINGLE_TRACK = 2;

    /**
     * May match the following:
     * content://com.amazon.mp3.Media/library/*\/filter/albums
     * content://com.amazon.mp3.Media/library/*\/albums
     */
    public static final int ALBUM_COLLECTION = 3;

    /**
     * Matches the following:
     * content://com.amazon.mp3.Media/library/*\/albums/#
     */
    public static final int SINGLE_ALBUM = 4;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/albums/#/tracks
     */
    public static final int ALBUM_TRACK_COLLECTION = 5;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/albums/#/artwork
     */
    public static final int ALBUM_ARTWORK = 6;

    /**
     * May match the following:
     * content://com.amazon.mp3.Media/library/*\/filter/artists
     * content://com.amazon.mp3.Media/library/*\/artists
     */
    public static final int ARTIST_COLLECTION = 7;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/artists/#
     */
    public static final int SINGLE_ARTIST = 8;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/artists/#/tracks
     */
    public static final int ARTIST_TRACK_COLLECTION = 9;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/artists/#/albums
     * content://com.amazon.mp3.Media/library/*\/artists/*\/albums
     */
    public static final int ARTIST_ALBUM_COLLECTION = 10;

    /**
     * May match any of the following:
     * content://com.amazon.mp3.Media/library/MARKETPLACE/playlists
     * content://com.amazon.mp3.Media/library/MARKETPLACE/filter/playlists
     */
    public static final int PLAYLIST_COLLECTION = 11;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/playlists/smart/#
     */
    public static final int SINGLE_SMART_PLAYLIST = 12;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/playlists/udo/#
     */
    public static final int SINGLE_UDO_PLAYLIST = 13;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/playlists/smart/#/tracks
     */
    public static final int SMART_PLAYLIST_TRACK_COLLECTION = 14;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/playlists/udo/#/tracks
     */
    public static final int UDO_PLAYLIST_TRACK_COLLECTION = 15;

    /**
     * Matches the following pattern:
     * content://com.amazon.mp3.Media/library/*\/playlists/udo/#/tracks/#
     */
    public static final int SINGLE_UDO_PLAYLIST_TRACK = 16;

    /**
     * May match the following:
     * content://com.amazon.mp3.Media/nowplaying
     * content://com.amazon.mp3.Media/nowplaying/shuffled
     */
    public static final int NOW_PLAYING = 17;

    /**
     * May match the following:
     * content://com.amazon.mp3.Media/nowplaying/#
     * content://com.amazon.mp3.Media/nowplaying/shuffled/#
     */
    public static final int NOW_PLAYING_TRACK = 18;

    /**
     * The URI matcher.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // Setup the URI Matcher
    static {
        // Patterns are matched one segment at a time: '#' takes only digits and '*' takes any
        // single segment, and every library pattern has '*' second, so any marketplace value fits.
        // Under one parent the first registered child that fits wins and the walk never
        // backtracks, so order and the paired entries below matter.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/tracks", TRACK_COLLECTION);
        // A trailing segment after filter/tracks, as in library/US/filter/tracks/abc, still yields
        // the collection code, so filtered lists keep the same code and type as unfiltered ones.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/tracks/*", TRACK_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/albums", ALBUM_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/albums/*", ALBUM_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/artists", ARTIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/artists/*", ARTIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/playlists", PLAYLIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/filter/playlists/*", PLAYLIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/tracks", TRACK_COLLECTION);
        // library/US/tracks/42 matches this digit rule and library/US/tracks/B00X matches the text
        // rule after it; both give SINGLE_TRACK.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/tracks/#", SINGLE_TRACK);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/tracks/*", SINGLE_TRACK);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/albums", ALBUM_COLLECTION);
        // Albums, unlike tracks, register only '#', so library/US/albums/B00X matches no rule and
        // yields NO_MATCH.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/albums/#", SINGLE_ALBUM);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/albums/#/tracks", ALBUM_TRACK_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/albums/#/artwork", ALBUM_ARTWORK);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/artists", ARTIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/artists/#", SINGLE_ARTIST);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/artists/#/tracks", ARTIST_TRACK_COLLECTION);
        // Both this '*' rule and the '#' rule after it are needed. The earlier SINGLE_ARTIST rule
        // made '#' the first child under artists, so library/US/artists/7/albums enters the '#'
        // branch and, without backtracking, would find no albums child there without the next
        // rule. A non-numeric artist, as in artists/abc/albums, reaches this '*' branch.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/artists/*/albums", ARTIST_ALBUM_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/artists/#/albums", ARTIST_ALBUM_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/", PLAYLIST_COLLECTION);
        // The bare udo and smart paths also return the whole-playlist collection code.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/udo", PLAYLIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/udo/#/", SINGLE_UDO_PLAYLIST);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/udo/#/tracks", UDO_PLAYLIST_TRACK_COLLECTION);
        // This code has no case in getType, so asking for its type throws
        // IllegalArgumentException.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/udo/#/tracks/#", SINGLE_UDO_PLAYLIST_TRACK);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/smart", PLAYLIST_COLLECTION);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/smart/#/", SINGLE_SMART_PLAYLIST);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "library/*/playlists/smart/#/tracks", SMART_PLAYLIST_TRACK_COLLECTION);
        // Now-playing paths sit directly under the authority with no marketplace segment. The
        // shuffled variants reuse the same two codes, so a code alone cannot tell shuffled from
        // unshuffled.
        URI_MATCHER.addURI("com.amazon.mp3.Media", "nowplaying", NOW_PLAYING);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "nowplaying/#", NOW_PLAYING_TRACK);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "nowplaying/shuffled", NOW_PLAYING);
        URI_MATCHER.addURI("com.amazon.mp3.Media", "nowplaying/shuffled/#", NOW_PLAYING_TRACK);
    }

    private DefaultUriMatcher() {
        // Constructor prevented
    }

    /**
     * The type of the data matched by the given URI.
     *
     * @param uri The uri for which to get the type.
     * @return The mime type of the result matching the given URI.
     */
    public static String getType(final Uri uri) {
        // InvalidParameterException extends IllegalArgumentException, so a caller catching the
        // latter sees both the null case and the unknown-URI case.
        if (uri == null) {
            throw new InvalidParameterException("Uri cannot be null");
        }

        // Codes with no case below reach the default branch. These are NO_MATCH (-1),
        // SINGLE_UDO_PLAYLIST_TRACK and NOW_PLAYING_TRACK.
        switch(URI_MATCHER.match(uri)) {
            case NOW_PLAYING:
                return "vnd.android.cursor.dir/vnd.amazonmp3.nowplaying";
            // Every track list except a UDO playlist's tracks shares this type; UDO playlist
            // tracks get their own dir type further down.
            case TRACK_COLLECTION:
            case ALBUM_TRACK_COLLECTION:
            case ARTIST_TRACK_COLLECTION:
            case SMART_PLAYLIST_TRACK_COLLECTION:
                return "vnd.android.cursor.dir/vnd.amazonmp3.track";
            case ALBUM_COLLECTION:
            case ARTIST_ALBUM_COLLECTION:
                return "vnd.android.cursor.dir/vnd.amazonmp3.album";
            case ARTIST_COLLECTION:
                return "vnd.android.cursor.dir/vnd.amazonmp3.artist";
            case PLAYLIST_COLLECTION:
                return "vnd.android.cursor.dir/vnd.amazonmp3.playlists";
            case UDO_PLAYLIST_TRACK_COLLECTION:
                return "vnd.android.cursor.dir/vnd.amazonmp3.udoplaylisttrack";
            case SINGLE_TRACK:
                return "vnd.android.cursor.item/vnd.amazonmp3.track";
            case SINGLE_ALBUM:
                return "vnd.android.cursor.item/vnd.amazonmp3.album";
            case SINGLE_ARTIST:
                return "vnd.android.cursor.item/vnd.amazonmp3.artist";
            case SINGLE_SMART_PLAYLIST:
                return "vnd.android.cursor.item/vnd.amazonmp3.smartplaylist";
            case SINGLE_UDO_PLAYLIST:
                return "vnd.android.cursor.item/vnd.amazonmp3.udoplaylist";
            case ALBUM_ARTWORK:
                return "vnd.android.cursor.item/vnd.amazonmp3.artwork";
            default:
                // The empty artist albums URI is an album collection
                if (uri.equals(CirrusMediaSource.EMPTY_ARTIST_ALBUMS_URI)) {
                    return "vnd.android.cursor.dir/vnd.amazonmp3.album";
                }
                break;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Accesses the URI Matcher.
     *
     * @param uri The uri to match.
     * @return The matching integer for the uri matcher.
     */
    public static int match(final Uri uri) {
        // Unlike getType, this does no null check and returns UriMatcher.NO_MATCH (-1) for an
        // unknown URI instead of throwing, so callers must handle -1. A URI with any other
        // authority also gives -1.
        return URI_MATCHER.match(uri);
    }
}
