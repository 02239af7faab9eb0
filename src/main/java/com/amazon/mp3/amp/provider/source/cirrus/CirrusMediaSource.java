/*
 * Serves content-provider queries, inserts, updates, deletes and bulk inserts for the "cirrus"
 * library source, backed by a SQLite database that onRegistered opens, so onRegistered must run
 * before any other call. Each public entry point matches the uri with DefaultUriMatcher and hands
 * it to a private helper. Most helpers build a SQLiteQueryBuilder query on Track (joined with
 * LocalTrackUri or a playlist track table) or on Playlist. Album and artist lists group Track rows
 * and are wrapped in ColumnMappedCursor with the static column maps. Two smart playlists are built
 * in memory and merged ahead of the database playlists. Playlist create, rename and delete go
 * through PlaylistRequestUtil, while track edits touch only PlaylistTrackScratch and require a
 * scratch=true query parameter.
 */
package com.amazon.mp3.amp.provider.source.cirrus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.db.ColumnMappedCursor;
import com.amazon.mp3.amp.db.SafeMergeCursor;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.ProviderSource;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.util.DbUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Stateless apart from the context and database handle, which are both set once in onRegistered
 * and shared by every query and edit helper.
 */
public class CirrusMediaSource implements ProviderSource {
    /**
     * Null until onRegistered runs; used for string resources and the content resolver that
     * receives change notifications.
     */
    private Context mContext = null;
    /**
     * Writable handle from CirrusDatabase, also null until onRegistered; every read and write in
     * this class goes through it.
     */
    private SQLiteDatabase mDb = null;

    /**
     * Track LEFT OUTER JOIN LocalTrackUri on Track.luid = LocalTrackUri.track_luid. The outer join
     * keeps tracks that have no local uri row, with the LocalTrackUri columns read as NULL.
     */
    private static final String JOINED_TRACK_TABLE = String.format("%s LEFT OUTER JOIN %s ON %s.%s=%s.%s",
            "Track", "LocalTrackUri",
            "Track", "luid",
            "LocalTrackUri", "track_luid");

    /**
     * Tracks joined with their playlist entries and their local track uris.
     */
    private static final String JOINED_PLAYLIST_TRACK_TABLE = String.format(
            "%s INNER JOIN %s ON %s.%s=%s.%s "
            + "LEFT OUTER JOIN %s ON %s.%s=%s.%s",
            "Track", "PlaylistTrack",
            "Track", "luid",
            "PlaylistTrack", "track_luid",
            "LocalTrackUri",
            "Track", "luid",
            "LocalTrackUri", "track_luid");

    /**
     * Like JOINED_PLAYLIST_TRACK_TABLE, but for the scratch copy of the playlist tracks.
     */
    private static final String JOINED_PLAYLIST_TRACK_SCRATCH_TABLE = String.format(
            "%s INNER JOIN %s ON %s.%s=%s.%s "
            + "LEFT OUTER JOIN %s ON %s.%s=%s.%s",
            "Track", "PlaylistTrackScratch",
            "Track", "luid",
            "PlaylistTrackScratch", "track_luid",
            "LocalTrackUri",
            "Track", "luid",
            "LocalTrackUri", "track_luid");

    /**
     * Source name that match() compares against MediaProvider.getSource, and the segment used to
     * build this source's notification and content uris.
     */
    public static final String ID = "cirrus";

    /**
     * Shared column set for database playlists and the in-memory smart playlists, so cursors
     * merged by SafeMergeCursor have the same columns in the same order.
     */
    static final String[] PLAYLISTS_PROJECTION = new String[] {
        "_id",
        "name",
        "type"
    };
    /**
     * These two ids are the only ones querySmartPlaylistTracks accepts, and they are the _id
     * values of the two rows built by querySmartPlaylists.
     */
    public static final long SMART_PLAYLIST_LATEST_PURCHASES_ID = 0;
    public static final long SMART_PLAYLIST_LATEST_UPLOADS_ID = 1;

    /**
     * Root uri for this source: query() sets it as the notification uri of every cursor it
     * returns, and notifyChange() announces changes on it.
     */
    public static final Uri NOTIFICATION_URI =
            Uri.parse("content://com.amazon.mp3.Media/library/" + ID);
    public static final Uri TRACKS_NOTIFICATION_URI =
            Uri.withAppendedPath(NOTIFICATION_URI, "tracks");
    public static final Uri PLAYLISTS_NOTIFICATION_URI =
            Uri.withAppendedPath(NOTIFICATION_URI, "playlists");

    /**
     * Maps public album column names to Track columns or SQL expressions for setProjectionMap, and
     * is also handed to ColumnMappedCursor. With rows grouped by album_id, track_count becomes
     * count(album), the number of grouped rows whose album is not NULL.
     */
    private static final HashMap<String, String> ALBUMS_MAP = new HashMap<String, String>();
    static {
        ALBUMS_MAP.put("_id", "album_id");
        ALBUMS_MAP.put("album_art_id", "album_art_id");
        ALBUMS_MAP.put("artist", "album_artist");
        ALBUMS_MAP.put("title", "album");
        ALBUMS_MAP.put("track_count", "count(album)");
    }
    /**
     * Artist column map, used with rows grouped by album_artist_id. For an artist with 12 tracks
     * on 2 albums, track_count is count(_id) = 12 and album_count is count(distinct album_id) = 2.
     */
    private static final HashMap<String, String> ARTISTS_MAP = new HashMap<String, String>();
    static {
        ARTISTS_MAP.put("_id", "album_artist_id");
        ARTISTS_MAP.put("name", "album_artist");
        ARTISTS_MAP.put("track_count", "count(_id)");
        ARTISTS_MAP.put("album_count", "count(distinct album_id)");
    }
    /**
     * Artwork column map. _id passes through unchanged, and the three size uris read Track's
     * album_art_* columns.
     */
    private static final HashMap<String, String> ARTWORK_MAP = new HashMap<String, String>();
    static {
        ARTWORK_MAP.put("_id", "_id");
        ARTWORK_MAP.put("small_uri", "album_art_small");
        ARTWORK_MAP.put("medium_uri", "album_art_medium");
        ARTWORK_MAP.put("large_uri", "album_art_large");
    }

    /**
     * Artist albums uri with an empty artist; queryAlbums matches it to album_artist = '' and
     * query() falls back to it when no other branch returns a cursor.
     */
    public static final Uri EMPTY_ARTIST_ALBUMS_URI =
            MediaProvider.Artists.Albums.getContentUri(ID, "");

    /**
     * Compares with ID.equals, so a null source from getSource yields false instead of throwing.
     */
    public static boolean match(Uri uri) {
        return ID.equals(MediaProvider.getSource(uri));
    }

    /**
     * Delegates to PlaylistRequestUtil and returns its id unchanged; createUdoPlaylist treats -1
     * from the two-argument form as failure.
     */
    public static long createPlaylist(Context context, String name, JSONArray items) {
        return PlaylistRequestUtil.createPlaylist(context, name, items);
    }

    /**
     * LOWER makes both keys case-insensitive; the artist key only orders tracks that share a
     * title.
     */
    public static String getTrackSortOrder() {
        return "LOWER(title) ASC, LOWER(artist) ASC";
    }

    public static String getAlbumSortOrder() {
        return "LOWER(album) ASC, LOWER(artist) ASC";
    }

    /**
     * Orders an album's tracks by disc first, so disc 2 track 1 comes after disc 1 track 12.
     */
    public static String getAlbumTrackSortOrder() {
        return "disc_num ASC, track_num ASC";
    }

    /**
     * Sorts by album_artist, case-insensitively.
     */
    public static String getAlbumNameSortOrder() {
        return "LOWER(album_artist) ASC";
    }

    /**
     * Builds a LIKE search over the track, album or artist list. Tracks are returned as raw rows
     * from the joined track table. Albums and artists are grouped Track rows and come back wrapped
     * in ColumnMappedCursor. A caller's sortOrder overrides the one DbUtil derives from the filter
     * text.
     */
    private Cursor filter(Uri uri, String[] projection, String sortOrder) {
        // The filter text is the fifth path segment
        List<String> pathSegments = uri.getPathSegments();
        // When the uri does not have exactly five path segments, the empty string is passed to
        // DbUtil as the filter text.
        String filterText = "";
        if (pathSegments != null && pathSegments.size() == 5) {
            filterText = pathSegments.get(4);
        }

        String table;
        String[] criteriaColumns;
        HashMap<String, String> projectionMap = null;
        String groupBy = null;

        // Only the filterable track, album and artist lists are handled. Any other code throws.
        switch (DefaultUriMatcher.match(uri)) {
        case DefaultUriMatcher.TRACK_COLLECTION:
            table = JOINED_TRACK_TABLE;
            // Track search looks at title, album and album_artist, but does not group, so each
            // matching track is one row.
            criteriaColumns = new String[] {"title", "album",
                    "album_artist"};
            break;
        // Albums are Track rows grouped by album_id, so each album appears once with its counted
        // tracks.
        case DefaultUriMatcher.ALBUM_COLLECTION:
            table = "Track";
            projectionMap = ALBUMS_MAP;
            criteriaColumns = new String[] {"album", "album_artist"};
            groupBy = "album_id";
            break;
        // Artists are grouped by album_artist_id and searched on album_artist alone.
        case DefaultUriMatcher.ARTIST_COLLECTION:
            table = "Track";
            projectionMap = ARTISTS_MAP;
            criteriaColumns = new String[] {"album_artist"};
            groupBy = "album_artist_id";
            break;
        default:
            throw new IllegalArgumentException("search uri not recognized");
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // DISTINCT together with GROUP BY leaves one row per group even when joined columns
        // repeat.
        builder.setDistinct(true);
        if (projectionMap != null) {
            builder.setProjectionMap(projectionMap);
        }

        // Element 0 is used as the WHERE clause and element 1 as the default ORDER BY. The query
        // passes null selectionArgs, so the filter text must already be inside element 0.
        String[] criteriaAndSortOrder =
                DbUtil.buildLikeCriteriaAndSortOrderForFilter(filterText, criteriaColumns);
        if (sortOrder == null) {
            sortOrder = criteriaAndSortOrder[1];
        }

        final Cursor cursor = builder.query(mDb, projection, criteriaAndSortOrder[0], null,
                groupBy, null, sortOrder);

        if (cursor == null) {
            return null;
        }

        // Only the grouped album and artist queries have a projection map, and only they are
        // wrapped.
        if (projectionMap == null) {
            return cursor;
        }

        return new ColumnMappedCursor(cursor, projectionMap);
    }


    /**
     * Lists playlists whose name contains the fifth path segment. Database rows are matched with
     * SQL LIKE and sorted by lower-cased name. Smart rows are matched in Java. The smart rows come
     * first in the merged cursor.
     */
    private Cursor filterPlaylists(Uri uri) {
        Cursor smartPlaylistsCursor = null;
        Cursor playlistsCursor = null;
        int uriSize = uri.getPathSegments().size();
        String name = null;
        // With fewer than five segments, name stays null and no playlist is filtered out.
        if (uriSize >= 5) {
            name = uri.getPathSegments().get(4);
        }
        String selection = null;
        if (name != null && name.length() != 0) {
            // Single quotes are doubled so the name stays inside the SQL string literal, and the
            // surrounding % signs make LIKE match anywhere in the name.
            selection = "name LIKE '%" + name.replace("'", "''") + "%'";
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Playlist");
        playlistsCursor = builder.query(mDb,
                PLAYLISTS_PROJECTION,
                selection,
                null,
                null,
                null,
                "LOWER (name) ASC");
        // The filter uri becomes this cursor's notification uri, so a change to that uri refreshes
        // it.
        playlistsCursor.setNotificationUri(mContext.getContentResolver(), uri);

        // Smart playlists exist only in memory, so they are filtered here with a case-insensitive
        // substring match in Locale.US. Every smart playlist that matches is kept.
        if (name != null && name.length() != 0) {
            // A fresh two-row cursor is copied row by row, keeping the _id, name and type of each
            // match.
            Cursor allSmartPlaylists = querySmartPlaylists();
            smartPlaylistsCursor = new MatrixCursor(PLAYLISTS_PROJECTION);
            int idIndex = allSmartPlaylists.getColumnIndexOrThrow("_id");
            int nameIndex = allSmartPlaylists.getColumnIndexOrThrow("name");
            int typeIndex = allSmartPlaylists.getColumnIndexOrThrow("type");
            allSmartPlaylists.moveToPosition(-1);
            while (allSmartPlaylists.moveToNext()) {
                if (allSmartPlaylists.getString(nameIndex).toLowerCase(Locale.US)
                        .contains(name.toLowerCase(Locale.US))) {
                    ((MatrixCursor) smartPlaylistsCursor).addRow(new Object[] {
                        allSmartPlaylists.getLong(idIndex),
                        allSmartPlaylists.getString(nameIndex),
                        allSmartPlaylists.getString(typeIndex) });
                }
            }
        } else {
            // An empty or missing name keeps both smart playlists unfiltered.
            smartPlaylistsCursor = querySmartPlaylists();
        }
        return new SafeMergeCursor(new Cursor[] { smartPlaylistsCursor, playlistsCursor });
    }

    /**
     * Creates a playlist named by the "name" value. An id of -1 from PlaylistRequestUtil means
     * failure: the method then returns null and sends no notification. On success it notifies the
     * library root and returns the new playlist's content uri.
     */
    private Uri createUdoPlaylist(Uri uri, ContentValues values) {
        String udoPlaylistName = values.getAsString("name");
        long localPlaylistId = PlaylistRequestUtil.createPlaylist(mContext, udoPlaylistName);
        if (localPlaylistId != -1) {
            notifyChange();
            return MediaProvider.UdoPlaylists.getContentUri(ID, localPlaylistId);
        }
        return null;
    }

    private Uri addUdoPlaylistTrack(Uri uri, ContentValues values) {
        // Track edits are only allowed on the scratch copy; without scratch=true this throws
        // before anything is written.
        throwIfNotScratch(uri);

        // The last path segment is the playlist id; Long.valueOf throws NumberFormatException if
        // it is not numeric.
        Long playlistId = Long.valueOf(uri.getLastPathSegment());

        long rowId = rawAddUdoPlaylistTrack(playlistId, values);
        if (rowId != -1) {
            // Notifies only the playlist uri that was edited, and only after a row was written.
            mContext.getContentResolver().notifyChange(uri, null);
            return MediaProvider.UdoPlaylistTracks.getContentUri(ID, playlistId, rowId);
        }
        return null;
    }

    /**
     * @param values An array of values. The playlist ID is ignored and replaced with the
     *         playlist ID from the uri.
     * @return The number of tracks added.
     */
    private int addUdoPlaylistTracks(Uri uri, ContentValues[] values) {
        // Rejects non-scratch uris before the transaction starts, so nothing is written for them.
        throwIfNotScratch(uri);
        int numAdded = 0;

        Long playlistId = Long.valueOf(uri.getLastPathSegment());

        // All inserts share one transaction that commits even when some fail. With 3 values where
        // one insert returns -1, two rows are kept and 2 is returned.
        mDb.beginTransaction();
        try {
            int index = 0;
            while (index < values.length) {
                long rowId = rawAddUdoPlaylistTrack(playlistId, values[index]);
                if (rowId != -1) {
                    numAdded += 1;
                }
                index += 1;
            }

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        // No change is announced when nothing was added, including for an empty values array.
        if (numAdded > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return numAdded;
    }

    /**
     * Inserts the values into the scratch playlist track table under the given playlist.
     *
     * @return The new row id, or -1 on failure.
     */
    private long rawAddUdoPlaylistTrack(long playlistId, ContentValues values) {
        // Writes the playlist id into the caller's ContentValues object before inserting,
        // overwriting any udo_playlist_id it already held.
        values.put("udo_playlist_id", playlistId);
        return mDb.insert("PlaylistTrackScratch", "_id", values);
    }

    /**
     * Filterable uris go to filter(). Otherwise an id taken from path segment 3 is added as an
     * extra condition for single tracks, album tracks or artist tracks. Each extra condition is
     * joined to the caller's selection with AND. The query reads JOINED_TRACK_TABLE.
     */
    private Cursor queryTracks(int matchCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        if (MediaProvider.isFilterable(uri)) {
            return filter(uri, projection, sortOrder);
        }

        if (matchCode == DefaultUriMatcher.SINGLE_TRACK) {
            // Ids containing a dash are luids.
            if (uri.getPathSegments().get(3).contains("-")) {
                selection = DbUtil.applyBinaryOperator("luid=?", "AND", selection);
            } else {
                selection = DbUtil.applyBinaryOperator("_id=?", "AND", selection);
            }
            // The id is passed first to mergeColumnArrays, in step with the placeholder passed
            // first to applyBinaryOperator, so it binds to that "?".
            selectionArgs = DbUtil.mergeColumnArrays(new String[] { uri.getPathSegments().get(3) }, selectionArgs);
        }
        if (matchCode == DefaultUriMatcher.ALBUM_TRACK_COLLECTION) {
            selection = DbUtil.applyBinaryOperator("album_id=?",
                    "AND", selection);
            selectionArgs = DbUtil.mergeColumnArrays(
                    new String[] { uri.getPathSegments().get(3) }, selectionArgs);
        } else if (matchCode == DefaultUriMatcher.ARTIST_TRACK_COLLECTION) {
            selection = DbUtil.applyBinaryOperator("album_artist_id=?",
                    "AND", selection);
            selectionArgs = DbUtil.mergeColumnArrays(
                    new String[] { uri.getPathSegments().get(3) }, selectionArgs);
        }
        if (sortOrder == null) {
            // Without a caller sort, rows follow track_num.
            sortOrder = "track_num ASC";
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(JOINED_TRACK_TABLE);

        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Builds the track list for one of the two smart playlists from Track rows alone; path segment
     * 4 is the playlist id. The config key "amp_smart_playlists_version" selects the rule set.
     * Value 1 uses the purchased and uploaded flags, and any other value, including the default 0,
     * uses order_id alone.
     */
    private Cursor querySmartPlaylistTracks(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder;
        long playlistId = Long.valueOf(uri.getPathSegments().get(4));
        String smartPlaylistSelection = null;
        int smartPlaylistsVersion = Configuration.getInstance().getInteger(
                "amp_smart_playlists_version", 0);
        if (smartPlaylistsVersion == 1) {
            // Version 1 tells purchases and uploads apart by the purchased and uploaded flags.
            if (playlistId == SMART_PLAYLIST_LATEST_PURCHASES_ID) {
                // date_purchased and date_created are compared with "now minus 90 days" in epoch
                // seconds times 1000, that is, as milliseconds.
                smartPlaylistSelection = "((purchased = 1 AND date_purchased > (1000 * strftime('%s', 'now', '-90 days')))"
                        + " OR (purchased IS NULL AND uploaded IS NULL AND order_id NOT NULL"
                        + " AND date_created > (1000 * strftime('%s', 'now', '-90 days'))))";
            } else if (playlistId == SMART_PLAYLIST_LATEST_UPLOADS_ID) {
                smartPlaylistSelection = "(uploaded = 1 OR (order_id IS NULL AND purchased IS NULL"
                        + " AND uploaded IS NULL)) AND date_created > (1000 * strftime('%s', 'now', '-90 days'))";
            } else {
                throw new IllegalArgumentException("Unknown smart playlist queried!");
            }
        } else {
            if (playlistId == SMART_PLAYLIST_LATEST_PURCHASES_ID) {
                // Under the default rules, a track created within 90 days counts as a purchase if
                // it has an order_id and as an upload if it has none, so each such track lands in
                // exactly one list.
                smartPlaylistSelection = "order_id NOT NULL AND "
                            + "date_created"
                            + " > (1000 * strftime('%s', 'now', '-90 days'))";
            } else if (playlistId == SMART_PLAYLIST_LATEST_UPLOADS_ID) {
                smartPlaylistSelection = "order_id IS NULL AND "
                    + "date_created > (1000 * strftime('%s', 'now', '-90 days'))";
            } else {
                throw new IllegalArgumentException("Unknown smart playlist queried!");
            }
        }
        // The smart condition has no placeholders, so the caller's selectionArgs still line up
        // with the caller's own selection.
        selection = DbUtil.applyBinaryOperator(smartPlaylistSelection, "AND", selection);
        builder = new SQLiteQueryBuilder();
        builder.setTables(JOINED_TRACK_TABLE);

        if (sortOrder == null) {
            // Without a caller sort, the newest tracks come first.
            sortOrder = "date_created DESC";
        }

        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns albums as Track rows grouped by album_id and renamed through ALBUMS_MAP. It can
     * narrow to one album by id or to one artist by album_artist name. Filterable uris go to
     * filter() instead.
     */
    private Cursor queryAlbums(int matchCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (MediaProvider.isFilterable(uri)) {
             return filter(uri, projection, sortOrder);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setProjectionMap(ALBUMS_MAP);
        builder.setTables("Track");
        builder.setDistinct(true);

        if (sortOrder == null) {
            // Default order is the lower-cased album title, with no secondary key.
            sortOrder = "LOWER(album)";
        }
        if (matchCode == DefaultUriMatcher.SINGLE_ALBUM) {
            selection = DbUtil.applyBinaryOperator("album_id=?", "AND", selection);
            selectionArgs = DbUtil.mergeColumnArrays(
                    new String[] { uri.getPathSegments().get(3) }, selectionArgs);
        } else if (matchCode == DefaultUriMatcher.ARTIST_ALBUM_COLLECTION) {
            // Artist albums are matched on the album_artist name, not on album_artist_id as artist
            // tracks are.
            selection = DbUtil.applyBinaryOperator("album_artist=?", "AND", selection);
            String[] arg;
            // The empty artist uri is given an explicit "" argument instead of reading path
            // segment 3.
            if (uri.equals(EMPTY_ARTIST_ALBUMS_URI)) {
                arg = new String[] { "" };
            } else {
                arg = new String[] { uri.getPathSegments().get(3) };
            }
            selectionArgs = DbUtil.mergeColumnArrays(arg, selectionArgs);
        }


        // Grouping by album_id gives one row per album, and count(album) in ALBUMS_MAP counts that
        // album's tracks.
        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, "album_id",
                null, sortOrder);

        if (cursor == null) {
            return null;
        }

        return new ColumnMappedCursor(cursor, ALBUMS_MAP);
    }

    /**
     * Returns artists as Track rows grouped by album_artist_id and renamed through ARTISTS_MAP,
     * optionally narrowed to one artist id from path segment 3.
     */
    private Cursor queryArtists(int matchCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (MediaProvider.isFilterable(uri)) {
             return filter(uri, projection, sortOrder);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setProjectionMap(ARTISTS_MAP);
        builder.setTables("Track");
        builder.setDistinct(true);

        if (sortOrder == null) {
            sortOrder = "LOWER(album_artist)";
        }

        if (matchCode == DefaultUriMatcher.SINGLE_ARTIST) {
            selection = DbUtil.applyBinaryOperator("album_artist_id=?", "AND", selection);
            selectionArgs = DbUtil.mergeColumnArrays(
                    new String[] { uri.getPathSegments().get(3) }, selectionArgs);
        }

        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs,
                "album_artist_id", null, sortOrder);

        if (cursor == null) {
            return null;
        }

        return new ColumnMappedCursor(cursor, ARTISTS_MAP);
    }

    /**
     * Returns the artwork rows of the album whose id is path segment 3.
     */
    private Cursor queryArtwork(int matchCode, Uri uri, String[] projection) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setProjectionMap(ARTWORK_MAP);
        builder.setTables("Track");
        builder.setDistinct(true);
        // The selection and sort are fixed here. Ordering album_art_small DESC puts rows with
        // small art ahead of rows where it is NULL, because SQLite sorts NULLs lowest.
        Cursor cursor = builder.query(mDb, projection, "album_id=?",
                new String[] { uri.getPathSegments().get(3) }, null, null,
                "album_art_small DESC");

        return new ColumnMappedCursor(cursor, ARTWORK_MAP);
    }

    /**
     * Chooses playlists by the last path segment: "udo" gives database playlists only, "smart"
     * gives the two smart playlists only, and anything else merges both with the smart rows first.
     * Filterable uris go to filterPlaylists.
     */
    private Cursor queryPlaylists(Uri uri) {
        Cursor smartPlaylistsCursor = null;
        Cursor playlistsCursor = null;
        if (MediaProvider.isFilterable(uri)) {
            return filterPlaylists(uri);
        }
        boolean queryLocal = uri.getLastPathSegment().equals("udo");
        boolean querySmart = uri.getLastPathSegment().equals("smart");
        if (!queryLocal && !querySmart) {
            queryLocal = true;
            querySmart = true;
        }
        if (queryLocal) {
            // -1 selects every database playlist.
            playlistsCursor = queryUdoPlaylists(-1);
            playlistsCursor.setNotificationUri(mContext.getContentResolver(), uri);
            if (!querySmart) {
                return playlistsCursor;
            }
        }
        if (querySmart) {
            smartPlaylistsCursor = querySmartPlaylists();
            if (!queryLocal) {
                return smartPlaylistsCursor;
            }
        }
        return new SafeMergeCursor(new Cursor[] { smartPlaylistsCursor, playlistsCursor });
    }

    /**
     * Path segment 4 is the smart playlist id. The method copies the first in-memory row with that
     * id, and returns null for any other id, which makes query() throw.
     */
    private Cursor querySingleSmartPlaylist(Uri uri) {
        Cursor smartPlaylistCursor = querySmartPlaylists();

        MatrixCursor smartPlaylistsCursor = new MatrixCursor(PLAYLISTS_PROJECTION);
        long playlistId = Long.valueOf(uri.getPathSegments().get(4));
        int indexId = smartPlaylistCursor.getColumnIndexOrThrow("_id");
        int indexName = smartPlaylistCursor.getColumnIndexOrThrow("name");
        int indexType = smartPlaylistCursor.getColumnIndexOrThrow("type");
        smartPlaylistCursor.moveToPosition(-1);
        while (smartPlaylistCursor.moveToNext()) {
            if (smartPlaylistCursor.getLong(indexId) == playlistId) {
                smartPlaylistsCursor.addRow(new Object[] {
                        smartPlaylistCursor.getLong(indexId),
                        smartPlaylistCursor.getString(indexName),
                        smartPlaylistCursor.getString(indexType) });
                break;
            }
        }
        if (smartPlaylistsCursor.getCount() == 0) {
            return null;
        }
        return smartPlaylistsCursor;
    }

    /**
     * Builds a new cursor on each call with both smart playlists. Their names come from string
     * resources, so they follow the device language.
     */
    private MatrixCursor querySmartPlaylists() {
        MatrixCursor cursor = new MatrixCursor(PLAYLISTS_PROJECTION);
        cursor.addRow(new Object[] { SMART_PLAYLIST_LATEST_PURCHASES_ID,
                mContext.getString(R.string.dmusic_library_smart_playlist_latest_purchases),
                "vnd.android.cursor.item/vnd.amazonmp3.smartplaylist" });
        cursor.addRow(new Object[] { SMART_PLAYLIST_LATEST_UPLOADS_ID,
                mContext.getString(R.string.dmusic_library_smart_playlist_latest_uploads),
                "vnd.android.cursor.item/vnd.amazonmp3.smartplaylist" });
        return cursor;
    }

    private Cursor querySingleUdoPlaylist(Uri uri) {
        // Path segment 4 is the playlist id; the result holds at most the row with that _id.
        Long playlistId = Long.valueOf(uri.getPathSegments().get(4));
        return queryUdoPlaylists(playlistId);
    }

    /**
     * Query for all or one of the playlists in this source
     * @param playlistId the playlist to include, or -1 for all
     * @return the resulting cursor
     */
    private Cursor queryUdoPlaylists(long playlistId) {

        String selection = null;
        String selectionArgs[] = null;
        // Only -1 means all; any other value, including 0, is matched against _id.
        if (playlistId != -1) {
            // Get a specific playlist.
            selection = "_id=?";
            selectionArgs = new String[] { String.valueOf(playlistId) };
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Playlist");

        return builder.query(mDb, PLAYLISTS_PROJECTION, selection, selectionArgs, null, null,
                "LOWER(name) ASC");
    }

    /**
     * Lists the tracks of the playlist in path segment 4, from PlaylistTrackScratch when
     * scratch=true and from PlaylistTrack otherwise. The caller's selection is not used. The
     * projection must be non-null, since its length sizes the rewritten copy.
     */
    private Cursor queryUdoPlaylistTracks(Uri uri, String[] projection, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String selection = null;
        String[] selectionArgs = null;
        selection = "udo_playlist_id=?";
        selectionArgs = new String[] { uri.getPathSegments().get(4) };

        final boolean isScratchQuery = "true".equals(uri.getQueryParameter("scratch"));
        final String baseTable = isScratchQuery ?
                JOINED_PLAYLIST_TRACK_SCRATCH_TABLE :
                JOINED_PLAYLIST_TRACK_TABLE;
        builder.setTables(baseTable);

        final String udoPlaylistTrackIdColumn = "udo_playlist_track_id";
        final String baseTablePrimaryKey = "_id";
        final String baseTableName = isScratchQuery ?
                "PlaylistTrackScratch" :
                "PlaylistTrack";
        final String fullyQualifiedColumnName = baseTableName + "." + baseTablePrimaryKey +
                                                        " AS " + udoPlaylistTrackIdColumn;

        // The joined playlist table has its own _id, so "_id" is pinned to Track._id and the
        // playlist row id is exposed under an alias. For example, {"_id", "title",
        // "udo_playlist_track_id"} becomes {"Track._id", "title", "PlaylistTrack._id AS
        // udo_playlist_track_id"}.
        String[] modifiedProjection = new String[projection.length];
        for (int x = 0; x < projection.length; x++) {
            String columnName = projection[x];
            if (columnName.equals(udoPlaylistTrackIdColumn)) {
                columnName = fullyQualifiedColumnName;
            } else if (columnName.equals("_id")) {
                columnName = "Track._id";
            }
            modifiedProjection[x] = columnName;
        }

        if (sortOrder == null) {
            // udo is the entry's position in the playlist, which deleteUdoPlaylistTrack keeps
            // contiguous.
            sortOrder = "udo ASC";
        }

        return builder.query(mDb, modifiedProjection, selection, selectionArgs, null, null,
                sortOrder);
    }

    /**
     * Announces on the library root, which every cursor from query() watches.
     */
    private void notifyChange() {
        mContext.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Renames the playlist whose _id is the last path segment. Its luid is read from Playlist
     * first; when no row matches, 0 is returned and nothing is renamed. PlaylistRequestUtil does
     * the rename, and 1 is returned on success.
     */
    private int updateUdoPlaylist(Uri uri, ContentValues values) {
        final String playlistId = uri.getLastPathSegment();

        Cursor localPlaylistIdCursor = mDb.query("Playlist",
                new String[] { "luid" },
                "_id=?", new String[] { playlistId }, null, null, null);
        String localPlaylistId = DbUtil.stringFromCursor(localPlaylistIdCursor);

        if (localPlaylistId == null) {
            return 0;
        }

        // Rename the playlist.
        String name = values.getAsString("name");
        boolean success = PlaylistRequestUtil.renamePlaylist(mContext, localPlaylistId, name);
        if (success) {
            notifyChange();
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Looks up the playlist's luid by the _id in the last path segment and asks
     * PlaylistRequestUtil to delete it. It returns 1 and notifies on success, 0 otherwise.
     */
    private int deleteUdoPlaylist(Uri uri) {
        long playlistId = Long.valueOf(uri.getLastPathSegment());

        Cursor localPlaylistIdCursor = mDb.query("Playlist",
                new String[] { "luid" },
                "_id=?",
                new String[] { String.valueOf(playlistId) },
                null, null, null);
        String localPlaylistId = DbUtil.stringFromCursor(localPlaylistIdCursor);

        boolean success = PlaylistRequestUtil.deletePlaylist(mContext, localPlaylistId);
        if (success) {
            notifyChange();
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Delete a track from the scratch copy of a UDO playlist.
     *
     * @param uri A scratch udo playlist track uri.
     * @return The number of deleted playlist tracks.
     */
    private int deleteUdoPlaylistTrack(Uri uri) {
        // Only scratch rows may be removed; the check runs before the transaction begins.
        throwIfNotScratch(uri);

        int res;
        mDb.beginTransaction();
        try {
            // The last path segment is the PlaylistTrackScratch row id and the "udo" query
            // parameter is that row's position.
            String udo = uri.getQueryParameter("udo");
            String localTrackId = uri.getLastPathSegment();
            res = mDb.delete("PlaylistTrackScratch", "_id=?",
                    new String[] { localTrackId });
            if (res > 0) {
                // The deleted row's udo position comes from the "udo" query parameter. Every
                // remaining row of the same playlist (path segment 4) at or after that position
                // shifts down by one, so the positions stay contiguous: deleting 3 from 0..5 turns
                // 4 and 5 into 3 and 4. This only runs when a row was actually deleted, and it
                // shares the delete's transaction so both commit together.
                String sql = " UPDATE PlaylistTrackScratch SET udo=udo-1 WHERE udo>=?"
                        + " AND udo_playlist_id=?";
                mDb.execSQL(sql, new String [] { udo, uri.getPathSegments().get(4) });
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        // Notifies the library root even when no row was deleted and res is 0.
        notifyChange();

        return res;
    }

    /**
     * Only the exact string "true" passes; "TRUE", "1" or a missing parameter throws.
     */
    private void throwIfNotScratch(Uri uri) {
        if (!"true".equals(uri.getQueryParameter("scratch"))) {
            throw new IllegalArgumentException("Only scratch editing is supported for " +
                    "the uri: " + uri.toString());
        }
    }

    /**
     * Dispatches on the matcher code. Each returned cursor gets NOTIFICATION_URI as its
     * notification uri, which replaces any uri a helper set. A null result, from an unmatched code
     * or an unknown smart playlist id, ends in IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        Uri notificationUri = NOTIFICATION_URI;

        int match = DefaultUriMatcher.match(uri);
        switch (match) {
        case DefaultUriMatcher.TRACK_COLLECTION:
        case DefaultUriMatcher.SINGLE_TRACK:
        case DefaultUriMatcher.ALBUM_TRACK_COLLECTION:
        case DefaultUriMatcher.ARTIST_TRACK_COLLECTION:
            cursor = queryTracks(match, uri, projection, selection, selectionArgs, sortOrder);
            break;
        case DefaultUriMatcher.PLAYLIST_COLLECTION:
            cursor = queryPlaylists(uri);
            break;
        case DefaultUriMatcher.SINGLE_SMART_PLAYLIST:
            cursor = querySingleSmartPlaylist(uri);
            break;
        case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
            cursor = querySingleUdoPlaylist(uri);
            break;
        case DefaultUriMatcher.SMART_PLAYLIST_TRACK_COLLECTION:
            cursor = querySmartPlaylistTracks(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case DefaultUriMatcher.UDO_PLAYLIST_TRACK_COLLECTION:
            cursor = queryUdoPlaylistTracks(uri, projection, sortOrder);
            break;
        case DefaultUriMatcher.ALBUM_COLLECTION:
        case DefaultUriMatcher.SINGLE_ALBUM:
        case DefaultUriMatcher.ARTIST_ALBUM_COLLECTION:
            cursor = queryAlbums(match, uri, projection, selection, selectionArgs, sortOrder);
            break;
        case DefaultUriMatcher.ARTIST_COLLECTION:
        case DefaultUriMatcher.SINGLE_ARTIST:
            cursor = queryArtists(match, uri, projection, selection, selectionArgs, sortOrder);
            break;
        case DefaultUriMatcher.ALBUM_ARTWORK:
            cursor = queryArtwork(match, uri, projection);
            break;
        default:
            break;
        }

        // The empty artist albums uri is answered with an artist albums query for an empty artist.
        if (cursor == null && uri.equals(EMPTY_ARTIST_ALBUMS_URI)) {
            // This fallback only applies when no branch returned a cursor.
            cursor = queryAlbums(DefaultUriMatcher.ARTIST_ALBUM_COLLECTION, uri, projection,
                    selection, selectionArgs, sortOrder);
        }

        if (cursor != null) {
            cursor.setNotificationUri(mContext.getContentResolver(), notificationUri);
        } else {
            throw new IllegalArgumentException("Unrecognized URI passed to query(): " + uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        switch (DefaultUriMatcher.match(uri)) {
            case DefaultUriMatcher.PLAYLIST_COLLECTION:
                return createUdoPlaylist(uri, contentvalues);
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return addUdoPlaylistTrack(uri, contentvalues);
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        switch (DefaultUriMatcher.match(uri)) {
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return deleteUdoPlaylist(uri);
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST_TRACK:
                return deleteUdoPlaylistTrack(uri);
            default:
                throw new UnsupportedOperationException("Not implemented for URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        switch (DefaultUriMatcher.match(uri)) {
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return updateUdoPlaylist(uri,contentvalues);
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
    }

    @Override
    public void onRegistered(Context context) {
        mContext = context;
        mDb = CirrusDatabase.getWritableDatabase(mContext);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        switch (DefaultUriMatcher.match(uri)) {
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return addUdoPlaylistTracks(uri, values);
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
    }

}
