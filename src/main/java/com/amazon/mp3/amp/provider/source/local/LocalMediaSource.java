package com.amazon.mp3.amp.provider.source.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.db.ColumnMappedCursor;
import com.amazon.mp3.amp.db.ContentTypeAppendedCursor;
import com.amazon.mp3.amp.db.SafeMergeCursor;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.ProviderSource;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocalMediaSource implements ProviderSource {

    private static final String TAG = "LocalMediaSource";
    public static final String ID = "local";

    /**
     * Set by onRegistered. Every query and write dereferences it, so registration must come first.
     */
    private Context mContext = null;

    /** The base tracks URI. */
    public static final Uri BASE_TRACK_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /** The base albums URI. */
    public static final Uri BASE_ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

    /** The base artists URI. */
    public static final Uri BASE_ARTIST_URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

    /** The base playlists URI. */
    public static final Uri BASE_PLAYLIST_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /** The ID of the recently added smart playlist. */
    public static final Long RECENTLY_ADDED_SMART_PLAYLIST_ID = 0L;

    /** The default storage disk. */
    private static final String DEFAULT_DISK = "external";

    /** The default URI for album art. */
    private static final String DEFAULT_ALBUM_ART_URI = "content://media/external/audio/albumart";

    /**
     * This method will return whether or not the URI should be handled by the LocalMediaSource
     *
     * @param uri
     *            The URI to inspect
     * @return True if the URI should be handled by this instance; otherwise false
     */
    public static boolean match(Uri uri) {
        // A null URI is never matched.
        return ((uri != null) && (ID.equals(MediaProvider.getSource(uri))));
    }

    /**
     * Keys are this provider's column names, and values are the MediaStore columns they read.
     * Several keys share one column: _id and luid both read the media id, disc_num reads the track
     * column, and the second album_id put leaves the value unchanged. album_art_id is replaced by
     * a synthetic value whenever AlbumArtIdCursor wraps the result.
     */
    private static final HashMap<String, String> TRACK_COLUMN_MAP = new HashMap<String, String>();
    static {
        TRACK_COLUMN_MAP.put("_id", MediaStore.Audio.Media._ID);
        TRACK_COLUMN_MAP.put("luid", MediaStore.Audio.Media._ID);
        TRACK_COLUMN_MAP.put("title", MediaStore.Audio.Media.TITLE);
        TRACK_COLUMN_MAP.put("album", MediaStore.Audio.Media.ALBUM);
        TRACK_COLUMN_MAP.put("album_id", MediaStore.Audio.Media.ALBUM_ID);
        TRACK_COLUMN_MAP.put("album_artist",
                MediaStore.Audio.Media.ARTIST);
        TRACK_COLUMN_MAP.put("album_artist_id",
                MediaStore.Audio.Media.ARTIST_ID);
        TRACK_COLUMN_MAP.put("artist", MediaStore.Audio.Media.ARTIST);
        TRACK_COLUMN_MAP.put("artist_id", MediaStore.Audio.Media.ARTIST_ID);
        TRACK_COLUMN_MAP.put("album_id", MediaStore.Audio.Media.ALBUM_ID);
        TRACK_COLUMN_MAP.put("album_art_id", MediaStore.Audio.Media.ALBUM_KEY);
        TRACK_COLUMN_MAP.put("track_num", MediaStore.Audio.Media.TRACK);
        TRACK_COLUMN_MAP.put("disc_num", MediaStore.Audio.Media.TRACK);
        TRACK_COLUMN_MAP.put("local_uri", MediaStore.Audio.Media.DATA);
        TRACK_COLUMN_MAP.put("date_created", MediaStore.Audio.Media.DATE_ADDED);
        TRACK_COLUMN_MAP.put("size", MediaStore.Audio.Media.SIZE);
    }

    private static final HashMap<String, String> ALBUM_COLUMN_MAP = new HashMap<String, String>();
    static {
        ALBUM_COLUMN_MAP.put("_id", MediaStore.Audio.Albums._ID);
        ALBUM_COLUMN_MAP.put("title", MediaStore.Audio.Albums.ALBUM);
        ALBUM_COLUMN_MAP
                .put("track_count", MediaStore.Audio.Albums.NUMBER_OF_SONGS);
        ALBUM_COLUMN_MAP.put("artist", MediaStore.Audio.Albums.ARTIST);
        ALBUM_COLUMN_MAP
                .put("album_art_id", MediaStore.Audio.Albums.ALBUM_KEY);
    }

    private static final HashMap<String, String> ARTIST_COLUMN_MAP = new HashMap<String, String>();
    static {
        ARTIST_COLUMN_MAP.put("_id", MediaStore.Audio.Artists._ID);
        ARTIST_COLUMN_MAP.put("name", MediaStore.Audio.Artists.ARTIST);
        ARTIST_COLUMN_MAP
                .put("album_count", MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
        ARTIST_COLUMN_MAP
                .put("track_count", MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
    }

    private static final HashMap<String, String> PLAYLIST_COLUMN_MAP = new HashMap<String, String>();
    static {
        PLAYLIST_COLUMN_MAP.put("_id", MediaStore.Audio.Playlists._ID);
        PLAYLIST_COLUMN_MAP.put("name", MediaStore.Audio.Playlists.NAME);
    }

    private static final HashMap<String, String> PLAYLIST_TRACK_COLUMN_MAP =
            new HashMap<String, String>();
    static {
        // Here _id, track_luid and luid all read the audio id of the member track. udo reads its
        // play order, and udo_playlist_track_id reads the member row's own id.
        PLAYLIST_TRACK_COLUMN_MAP.put("_id",
                MediaStore.Audio.Playlists.Members.AUDIO_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("udo",
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        PLAYLIST_TRACK_COLUMN_MAP.put("track_luid",
                MediaStore.Audio.Playlists.Members.AUDIO_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("udo_playlist_track_id",
                MediaStore.Audio.Playlists.Members._ID);

        PLAYLIST_TRACK_COLUMN_MAP.put("luid",
                MediaStore.Audio.Playlists.Members.AUDIO_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("title",
                MediaStore.Audio.Playlists.Members.TITLE);
        PLAYLIST_TRACK_COLUMN_MAP.put("album",
                MediaStore.Audio.Playlists.Members.ALBUM);
        PLAYLIST_TRACK_COLUMN_MAP.put("album_id",
                MediaStore.Audio.Playlists.Members.ALBUM_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("album_artist",
                MediaStore.Audio.Playlists.Members.ARTIST);
        PLAYLIST_TRACK_COLUMN_MAP.put("album_artist_id",
                MediaStore.Audio.Playlists.Members.ARTIST_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("album_art_id",
                MediaStore.Audio.Media.ALBUM_KEY);
        PLAYLIST_TRACK_COLUMN_MAP.put("artist",
                MediaStore.Audio.Playlists.Members.ARTIST);
        PLAYLIST_TRACK_COLUMN_MAP.put("artist_id",
                MediaStore.Audio.Playlists.Members.ARTIST_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("album_id",
                MediaStore.Audio.Playlists.Members.ALBUM_ID);
        PLAYLIST_TRACK_COLUMN_MAP.put("track_num",
                MediaStore.Audio.Playlists.Members.TRACK);
        PLAYLIST_TRACK_COLUMN_MAP.put("local_uri",
                MediaStore.Audio.Playlists.Members.DATA);
        PLAYLIST_TRACK_COLUMN_MAP.put("date_created",
                MediaStore.Audio.Playlists.Members.DATE_ADDED);
        PLAYLIST_TRACK_COLUMN_MAP.put("size",
                MediaStore.Audio.Playlists.Members.SIZE);
    }

    private static final HashMap<String, String> ALBUM_ART_COLUMN_MAP =
            new HashMap<String, String>();
    static {
        // All three sizes read the same DATA column, so every size returns one and the same file.
        ALBUM_ART_COLUMN_MAP.put("small_uri", MediaStore.MediaColumns.DATA);
        ALBUM_ART_COLUMN_MAP.put("medium_uri", MediaStore.MediaColumns.DATA);
        ALBUM_ART_COLUMN_MAP.put("large_uri", MediaStore.MediaColumns.DATA);
    }

    /**
     * Uses reflection to resolve the {@link MediaStore.Audio.Playlists.Members#moveItem} method.
     */
    private static Method sMovePlaylistTrackMethod;

    // Try to resolve the moveItem implementation for Playlist (Froyo+)
    static {
        try {
            Class<?>[] moveItemParameters = new Class<?>[] { ContentResolver.class, long.class, int.class,
                    int.class };
            // Looked up once at class load by its exact signature (ContentResolver, long, int,
            // int). When it is absent, the field stays null and every move uses the manual
            // reorder.
            sMovePlaylistTrackMethod = MediaStore.Audio.Playlists.Members.class.getMethod("moveItem", moveItemParameters);
        } catch (NoSuchMethodException e) {
            Log.warning(TAG, "Unable to resolve moveItem method, inefficient implementation in use.");
        }
    }

    /**
     * @see com.amazon.mp3.amp.provider.ProviderSource#onRegistered(android.content.Context)
     */
    @Override
    public void onRegistered(Context context) {
        mContext = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.amazon.mp3.amp.provider.ProviderSource#query(android.net.Uri, java.lang.String[],
     * java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any other code throws.
        int uriMatch = DefaultUriMatcher.match(uri);

        switch (uriMatch) {
            // tracks, a track, album tracks and artist tracks
            case DefaultUriMatcher.TRACK_COLLECTION:
            case DefaultUriMatcher.SINGLE_TRACK:
            case DefaultUriMatcher.ALBUM_TRACK_COLLECTION:
            case DefaultUriMatcher.ARTIST_TRACK_COLLECTION:
                return queryTracks(uriMatch, uri, projection, selection, selectionArgs, sortOrder);

            // albums, an album and artist albums
            case DefaultUriMatcher.ALBUM_COLLECTION:
            case DefaultUriMatcher.SINGLE_ALBUM:
            case DefaultUriMatcher.ARTIST_ALBUM_COLLECTION:
                return queryAlbums(uriMatch, uri, projection, selection, selectionArgs, sortOrder);

            // artists and an artist
            case DefaultUriMatcher.ARTIST_COLLECTION:
            case DefaultUriMatcher.SINGLE_ARTIST:
                return queryArtists(uriMatch, uri, projection, selection, selectionArgs, sortOrder);

            // playlists
            case DefaultUriMatcher.PLAYLIST_COLLECTION:
            case DefaultUriMatcher.SINGLE_SMART_PLAYLIST:
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return queryPlaylists(uriMatch, uri, projection, selection, selectionArgs, sortOrder);

            // album art
            case DefaultUriMatcher.ALBUM_ARTWORK:
                return queryArtwork(uriMatch, uri, projection);

            // udo playlist tracks and a udo playlist track
            case DefaultUriMatcher.UDO_PLAYLIST_TRACK_COLLECTION:
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST_TRACK:
                return queryUdoPlaylistTracks(uriMatch, uri, projection, selection, selectionArgs,
                        sortOrder);

            // smart playlist tracks
            case DefaultUriMatcher.SMART_PLAYLIST_TRACK_COLLECTION:
                return querySmartPlaylistTracks(uriMatch, uri, projection, selection,
                        selectionArgs, sortOrder);

            default:
                throw new IllegalArgumentException(
                        "Invalid content URI for LocalMediaSource: " + uri.toString());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.amazon.mp3.amp.provider.ProviderSource#bulkInsert(android.net.Uri,
     * android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriCode = DefaultUriMatcher.match(uri);

        // SINGLE_UDO_PLAYLIST addresses one playlist. bulkInsert and insert add members to it,
        // delete removes the playlist, and update renames it.
        switch (uriCode) {
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return addTracksToUdoPlaylist(uri, values);
        }

        throw new UnsupportedOperationException("Not implemented");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.mp3.amp.provider.ProviderSource#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriCode = DefaultUriMatcher.match(uri);

        switch (uriCode) {
            // Only udo playlists can be created in the playlist collection.
            case DefaultUriMatcher.PLAYLIST_COLLECTION:
                return createUdoPlaylist(uri, values);

            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return addTrackToUdoPlaylist(uri, values);
        }

        throw new UnsupportedOperationException("Not implemented");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.mp3.amp.provider.ProviderSource#delete(android.net.Uri, java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriCode = DefaultUriMatcher.match(uri);

        switch (uriCode) {
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return deleteUdoPlaylist(uri);

            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST_TRACK:
                return deleteUdoPlaylistTrack(uri);
        }

        throw new UnsupportedOperationException("Not implemented");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.mp3.amp.provider.ProviderSource#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriCode = DefaultUriMatcher.match(uri);

        switch (uriCode) {
            case DefaultUriMatcher.SINGLE_UDO_PLAYLIST:
                return updateUdoPlaylist(uri, values);
        }

        throw new UnsupportedOperationException("Not implemented");
    }

    private Cursor filter(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        HashMap<String, String> outputColumnMap;
        Uri baseUri;
        String[] remappedProjection;
        String[] searchColumns;

        // the search must occur on tracks, albums, or artists depending on the
        // filter URI's type
        switch (DefaultUriMatcher.match(uri)) {
            case DefaultUriMatcher.TRACK_COLLECTION:
                outputColumnMap = TRACK_COLUMN_MAP;
                baseUri = BASE_TRACK_URI;
                remappedProjection = transformTrackProjection(projection);
                searchColumns = new String[] {
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM
                };
                break;

            case DefaultUriMatcher.ALBUM_COLLECTION:
                outputColumnMap = ALBUM_COLUMN_MAP;
                baseUri = BASE_ALBUM_URI;
                remappedProjection = transformAlbumProjection(projection);
                searchColumns = new String[] {
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST
                };
                break;

            case DefaultUriMatcher.ARTIST_COLLECTION:
                outputColumnMap = ARTIST_COLUMN_MAP;
                baseUri = BASE_ARTIST_URI;
                remappedProjection = DbUtil.remapProjection(outputColumnMap, projection);
                searchColumns = new String[] {
                        MediaStore.Audio.Media.ARTIST
                };
                break;

            default:
                // not a filter URI to search
                throw new IllegalArgumentException("search uri not recognized");

        }

        // retrieve the filter text
        List<String> segments = uri.getPathSegments();
        String filterText = "";
        // Filter text is read only from a five-segment URI; otherwise it stays empty.
        if ((segments != null) && (segments.size() == 5)) {
            filterText = segments.get(4);
        }

        // use LIKE searching for filter results
        String[] filterLikeCriteria = DbUtil.buildLikeCriteriaAndSortOrderForFilter(filterText,
                searchColumns);
        // Index 1 of the helper's result is a sort order and index 0 is the LIKE clause. A sort
        // order passed by the caller takes precedence.
        if (sortOrder == null) {
            sortOrder = filterLikeCriteria[1];
        }

        // amend the selection and execute the query
        selection = DbUtil.applyBinaryOperator(selection, "AND", filterLikeCriteria[0]);

        Cursor cursor = this.mContext.getContentResolver().query(baseUri, remappedProjection,
                selection, selectionArgs, sortOrder);
        return transformResultCursor(cursor, outputColumnMap);
    }

    private Cursor queryAlbums(int uriCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (MediaProvider.isFilterable(uri)) {
            return filter(uri, projection, null, null, sortOrder);
        }

        // translate the projection to the content provider's internal column
        // names
        projection = transformAlbumProjection(projection);

        Uri baseUri = BASE_ALBUM_URI;

        // query for a specific album
        if (uriCode == DefaultUriMatcher.SINGLE_ALBUM) {
            List<String> segments = uri.getPathSegments();
            // Segment 3 is the album id, appended unparsed to the MediaStore URI.
            String id = segments.get(3);
            baseUri = BASE_ALBUM_URI.buildUpon().appendPath(id).build();

        }
        else if (uriCode == DefaultUriMatcher.ARTIST_ALBUM_COLLECTION) {
            List<String> segments = uri.getPathSegments();
            String id = segments.get(3);
            // passed in artist_id is actually a string,attempt to match by artist name instead
            String artist = id;
            String[] selectionArgsLocal = new String[] {
                artist
            };
            String selectionLocal = MediaStore.Audio.Media.ARTIST + "=?";
            //query tracks for artist
            Uri trackUri = MediaProvider.Tracks.getContentUri(ID);
            Cursor tCursor = queryTracks(DefaultUriMatcher.match(trackUri),
                    trackUri, new String[] {
                            "artist_id"
                    }, selectionLocal, selectionArgsLocal, null);

            //get the artist id from the first track in list
            long artistId = DbUtil.longFromCursor(tCursor);
            if (artistId == -1) {
                return null;
            }

            baseUri = MediaStore.Audio.Artists.Albums.getContentUri(DEFAULT_DISK, artistId);
            // The artist name test comes first and its argument is merged first, keeping
            // placeholders and arguments aligned.
            selection = DbUtil.applyBinaryOperator(MediaStore.Audio.Artists.ARTIST + "=?", "AND",
                    selection);
            selectionArgs = DbUtil.mergeColumnArrays(selectionArgsLocal, selectionArgs);
        }

        // apply a default album sort order
        if (sortOrder == null) {
            // ALBUM_KEY is a sort key derived from the album name. It applies only when the caller
            // gives no order.
            sortOrder = MediaStore.Audio.Albums.ALBUM_KEY + " asc";
        }

        Cursor cursor = this.mContext.getContentResolver().query(baseUri, projection, selection,
                selectionArgs, sortOrder);

        if (cursor == null) {
            return null;
        }

        // wrap the result cursor and return
        return transformResultCursor(cursor, ALBUM_COLUMN_MAP);
    }

    private Cursor queryArtists(int uriCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (MediaProvider.isFilterable(uri)) {
            return filter(uri, projection, null, null, sortOrder);
        }

        projection = DbUtil.remapProjection(ARTIST_COLUMN_MAP, projection);

        Uri baseUri = BASE_ARTIST_URI;

        // query for a specific artist
        if (uriCode == DefaultUriMatcher.SINGLE_ARTIST) {
            List<String> segments = uri.getPathSegments();
            String id = segments.get(3);
            baseUri = BASE_ARTIST_URI.buildUpon().appendPath(id).build();
        }

        Cursor cursor = this.mContext.getContentResolver().query(baseUri, projection, selection,
                selectionArgs, sortOrder);

        if (cursor == null) {
            return null;
        }

        // wrap the result cursor and return
        return transformResultCursor(cursor, ARTIST_COLUMN_MAP);
    }

    private Cursor queryPlaylists(int uriCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The smart and udo playlist views share a common set of columns
        String[] tempProjection = new String[] {
                "_id", "name"
        };

        // Parse the values from the URI
        String search = null;
        String playlistType = null;
        long playlistId = -1;
        // Filter URIs carry the search text at segment 4. Other URIs carry the playlist type at
        // segment 3 and its id at segment 4, and that id must be numeric.
        if (MediaProvider.isFilterable(uri)) {
            // There are 5 segments in a search
            if (uri.getPathSegments().size() > 4) {
                search = uri.getPathSegments().get(4);
            }
        } else {
            if (uri.getPathSegments().size() > 3) {
                playlistType = uri.getPathSegments().get(3);
            }

            if (uri.getPathSegments().size() > 4) {
                playlistId = Long.valueOf(uri.getPathSegments().get(4));
            }
        }

        // First query the smart playlist view
        Cursor smartResults = null;
        // With no type, both views are queried and merged; with a type, only that view is
        // returned. The id is not used for smart playlists, since only one smart row exists.
        if (((playlistType == null) || ("smart".equals(playlistType)))) {
            Cursor localSmartResults = buildSmartPlaylistsCursor(tempProjection, search);
            smartResults = new ContentTypeAppendedCursor(localSmartResults,
                    "type",
                    "vnd.android.cursor.item/vnd.amazonmp3.smartplaylist");
            if (null != playlistType) {
                return smartResults;
            }
        }

        // Query the UDO playlist view
        Cursor udoResults = null;
        if (((playlistType == null) || ("udo".equals(playlistType)))) {
            projection =
                    DbUtil.remapProjection(PLAYLIST_COLUMN_MAP, tempProjection);

            Uri udoUri = BASE_PLAYLIST_URI;
            if (playlistId != -1) {
                selection = DbUtil.applyBinaryOperator(MediaStore.Audio.Playlists._ID + "=?", "AND", selection);
                selectionArgs = DbUtil.mergeColumnArrays(new String[] {
                    String.valueOf(playlistId)
                }, selectionArgs);
            }

            // Searching by playlist name
            if (search != null) {
                String searchClause = null;
                // An empty search adds no clause and lists every udo playlist.
                if (search.length() == 0) {
                    searchClause = null;
                } else {
                    // Create the 'name' search clause
                    searchClause = MediaStore.Audio.Playlists.NAME + " LIKE '%"
                            + search.replace("'", "''") + "%'";
                }
                if (null != searchClause) {
                    selection = DbUtil.applyBinaryOperator(searchClause, "AND", selection);
                }
            }

            // The default playlist sort order
            if (sortOrder == null) {
                sortOrder = "LOWER(name)";
            }
            udoResults =
                    this.mContext.getContentResolver().query(udoUri, projection, selection,
                            selectionArgs, sortOrder);
            if (null != udoResults) {
                udoResults = transformResultCursor(udoResults, PLAYLIST_COLUMN_MAP);
                udoResults =
                        new ContentTypeAppendedCursor(udoResults,
                                "type",
                                "vnd.android.cursor.item/vnd.amazonmp3.udoplaylist");
            }
            if (null != playlistType) {
                return udoResults;
            }
        }

        // Merge the smart and udo results
        List<Cursor> cursors =
                Arrays.asList(smartResults, udoResults);
        // Smart rows come first. Either cursor may be null, for example when the udo query returns
        // none.
        return new SafeMergeCursor(cursors.toArray(new Cursor[cursors.size()]));
    }

    /**
     * Builds a cursor of smart playlists in order to conform to MediaStore
     * {@link MediaStore.Audio.Playlists}.
     * 
     * @param projection The projection.
     * @param search The filter text for search results, or <code>null</code>.
     * @return Returns the smart playlist cursor.
     */
    private Cursor buildSmartPlaylistsCursor(String[] projection, String search) {
        Object[] values;
        MatrixCursor cursor;

        // Create the cursor
        values = new Object[projection.length];
        cursor = new MatrixCursor(projection);

        // Construct the name of the smart playlist
        String playlistName = this.mContext
                .getString(R.string.dmusic_library_smart_playlist_recently_added);

        // Check to see if this is a filtered search
        if ((search != null) && (search.length() > 0)) {
            // The name and the search text are both lowercased with Locale.US before the contains
            // test.
            if (!playlistName.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) {
                // A non-matching search yields an empty cursor that still has the projection's
                // columns.
                return cursor;
            }
        }

        // Construct the smart playlist entry
        int i = 0;
        for (String columnName : projection) {
            // Populate out the 'name' of the smart playlist
            if (columnName.equals("name")) {
                values[i] = playlistName;
            }
            // Populate out the ID
            else if (columnName.equals("_id")) {
                values[i] = RECENTLY_ADDED_SMART_PLAYLIST_ID;
            }
            // Otherwise populate with a null due to a non-existent column
            else {
                // Unknown columns get null, so the row always has one value per projection column.
                values[i] = null;
            }
            i++;
        }
        cursor.addRow(values);

        // Return the resulting cursor
        return cursor;
    }

    private Cursor queryTracks(int uriCode, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only return actual music
        selection = DbUtil.applyBinaryOperator(MediaStore.Audio.Media.IS_MUSIC + "=1", "AND", selection);

        if (MediaProvider.isFilterable(uri)) {
            return filter(uri, projection, selection, selectionArgs, sortOrder);
        }

        projection = transformTrackProjection(projection);

        Uri baseUri = BASE_TRACK_URI;

        // query for a specific track
        if (uriCode == DefaultUriMatcher.SINGLE_TRACK) {
            List<String> segments = uri.getPathSegments();
            String id = segments.get(3);

            baseUri = BASE_TRACK_URI.buildUpon().appendPath(id).build();
        }

        // query for songs on an album
        else if (uriCode == DefaultUriMatcher.ALBUM_TRACK_COLLECTION) {
            List<String> segments = uri.getPathSegments();
            String id = segments.get(3);

            String[] local = new String[] {
                id
            };
            // The album clause goes before the caller's selection and its argument before the
            // caller's arguments, which keeps each ? paired with its value.
            selection = DbUtil.applyBinaryOperator(MediaStore.Audio.Media.ALBUM_ID + "=?", "AND",
                    selection);
            selectionArgs = DbUtil.mergeColumnArrays(local, selectionArgs);

            // default sort order of numerical track number
            if (sortOrder == null) {
                sortOrder = MediaStore.Audio.Media.TRACK + " asc";
            }
        }

        else if (uriCode == DefaultUriMatcher.ARTIST_TRACK_COLLECTION) {
            List<String> segments = uri.getPathSegments();
            String id = segments.get(3);
            String[] selectionArgsLocal = new String[] {
                    id
            };
            selection = DbUtil.applyBinaryOperator(MediaStore.Audio.Media.ARTIST_ID + "=?", "AND",
                    selection);
            selectionArgs = DbUtil.mergeColumnArrays(selectionArgsLocal, selectionArgs);

        }

        // default sort order
        if (sortOrder == null) {
            // Tracks default to TITLE_KEY order; album tracks already got track-number order
            // above.
            sortOrder = MediaStore.Audio.Media.TITLE_KEY + " asc";
        }

        Cursor trackCursor = this.mContext.getContentResolver().query(baseUri, projection,
                selection, selectionArgs, sortOrder);

        if (trackCursor == null) {
            return null;
        }

        // wrap the result cursor and return
        return transformResultCursor(trackCursor, TRACK_COLUMN_MAP);
    }

    /*
     * Returns album art.
     * @param uriCode
     * @param uri
     * @param projection
     * @return
     */
    private Cursor queryArtwork(int uriCode, Uri uri, String[] projection) {
        // translate the projection to the content provider's internal
        // column names
        projection = DbUtil.remapProjection(ALBUM_ART_COLUMN_MAP, projection);

        List<String> segments = uri.getPathSegments();
        String artId = segments.get(3);
        // Segment 3 is appended after a slash to the configured album art base.
        Uri baseUri =  Uri.parse(getAlbumArtUri() + "/" + artId);

        // Every column is requested; the size columns are exposed through ALBUM_ART_COLUMN_MAP
        // when the result is wrapped.
        Cursor cursor = this.mContext.getContentResolver().query(baseUri, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        return transformResultCursor(cursor, ALBUM_ART_COLUMN_MAP);
    }

    /**
     * Returns the udo playlist's tracks.
     * 
     * @param uriCode The Uri code.
     * @param uri The Uri query.
     * @param projection The projection for the query.
     * @param selection The selection for the query.
     * @param selectionArgs The selection arguments for the query.
     * @param sortOrder The sort order for the query.
     * @return Returns the tracks in the udo playlist.
     */
    private Cursor queryUdoPlaylistTracks(int uriCode, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // translate the projection to the content provider's internal column
        // names
        projection = transformPlaylistTrackProjection(projection);

        // Get the current segments
        List<String> segments = uri.getPathSegments();

        // query the udo playlists
        long id = Long.valueOf(segments.get(4));
        Uri baseUri =
                MediaStore.Audio.Playlists.Members.getContentUri(this.getDisk(), id);

        // query for a specific track
        if (segments.size() == 7) {
            String trackId = uri.getLastPathSegment();

            String whereClause = MediaStore.Audio.Media._ID + "=?";
            // The caller's clause comes first and the track id argument is appended last, so the
            // placeholders and arguments stay in the same order.
            selection = DbUtil.applyBinaryOperator(selection, "AND", whereClause);
            selectionArgs = DbUtil.mergeColumnArrays(selectionArgs, new String[] {
                trackId
            });
        }

        // default sort order to match play order
        if (sortOrder == null) {
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC";
        }

        // "udo" is mapped to the actual "play_order" column in the map,
        // but selections naming it have to be rewritten inline
        if (selection != null) {
            // The leading space lets a selection that starts with udo match. Only udo standing
            // between spaces is rewritten, so "udo > ?" becomes " play_order > ?" while "udo>?" is
            // left unchanged.
            selection = " " + selection;
            selection = selection.replace(" udo ", " " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ");
        }

        Cursor cursor = this.mContext.getContentResolver().query(baseUri, projection, selection,
                selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }

        // wrap and return the results
        return transformResultCursor(cursor, PLAYLIST_TRACK_COLUMN_MAP);
    }

    /**
     * Returns the smart playlist's tracks.
     * 
     * @param uriCode The Uri code.
     * @param uri The Uri query.
     * @param projection The projection for the query.
     * @param selection The selection for the query.
     * @param selectionArgs The selection arguments for the query.
     * @param sortOrder The sort order for the query.
     * @return Returns the tracks in the smart playlist.
     */
    private Cursor querySmartPlaylistTracks(int uriCode, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Get the smart playlist type
        long smartPlaylistId = Long.valueOf(uri.getPathSegments().get(4));

        // Match the smart playlist
        if (smartPlaylistId == RECENTLY_ADDED_SMART_PLAYLIST_ID) {
            // Apply the default sort order for tracks
            if (sortOrder == null) {
                sortOrder = "date_modified DESC";
            }

            // Obtain the base tracks URI
            Uri baseTracksUri = MediaProvider.Tracks.getContentUri(MediaProvider.getSource(uri));

            // Only tracks modified within the last 90 days
            selection = DbUtil.applyBinaryOperator(
                    "date_modified"
                            + " > strftime('%s', 'now', '-90 days')", "AND", selection);

            // Execute the query
            return queryTracks(DefaultUriMatcher.TRACK_COLLECTION, baseTracksUri, projection, selection,
                    selectionArgs, sortOrder);
        }

        // Otherwise this is an unsupported smart playlist
        else {
            throw new IllegalArgumentException("Unknown smart playlist: " + smartPlaylistId);
        }
    }

    private Cursor transformResultCursor(Cursor cursor, HashMap<String, String> outputColumnMap) {
        Cursor result = null;
        if (cursor == null) {
            return null;
        }

        // safely consume the cursor by wrapping and mapping it to the database
        // columns
        result = new ColumnMappedCursor(cursor, outputColumnMap);

        boolean isTracks = false;

        // The maps are compared by reference, so only the static track and playlist-track maps
        // count as tracks, never an equal copy.
        if ((outputColumnMap == TRACK_COLUMN_MAP) || (outputColumnMap == PLAYLIST_TRACK_COLUMN_MAP)) {
            isTracks = true;
        }

        // If tracks or playlist-items, wrap with AlbumArtIdCursor
        if (isTracks && (result.getColumnIndex("album_art_id") != -1)) {
            // Track rows hash album with album_artist, and album rows hash title with artist. Both
            // pairs read the MediaStore album and artist values, so a track and an album with the
            // same names get the same id.
            result = new AlbumArtIdCursor(result, "album",
                    "album_artist");
        }
        else if (outputColumnMap == ALBUM_COLUMN_MAP
                && (result.getColumnIndex("album_art_id") != -1)) {
            result = new AlbumArtIdCursor(result, "title",
                    "artist");
        }
        return result;
    }

    private static class AlbumArtIdCursor extends CursorWrapper {

        /**
         * Index handed out for album_art_id. No real column sits at Integer.MAX_VALUE, so getLong
         * can tell the synthetic column apart from every wrapped one.
         */
        private static final int DUMMY_COLUMN_INDEX = Integer.MAX_VALUE;

        private final int mAlbumIndex;
        private final int mAlbumArtistIndex;

        public AlbumArtIdCursor(Cursor cursor, String album, String artist) {
            super(cursor);

            // Resolved once against the wrapped cursor. This throws IllegalArgumentException if
            // either column is absent, which is why the projection transforms add these columns
            // whenever album_art_id is requested.
            mAlbumIndex = super.getColumnIndexOrThrow(album);
            mAlbumArtistIndex = super.getColumnIndexOrThrow(artist);
        }

        @Override
        public int getColumnIndex(String columnName) {
            // album_art_id always resolves to the synthetic index, even though the wrapped cursor
            // has a real column of that name.
            if ("album_art_id".equals(columnName)) {
                return DUMMY_COLUMN_INDEX;
            }
            else {
                return super.getColumnIndex(columnName);
            }
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            // Overridden so that lookups by name go through getColumnIndex above. CursorWrapper
            // alone would ask the wrapped cursor and return the real album_art_id index instead of
            // the synthetic one.
            int index = getColumnIndex(columnName);

            if (index == -1) {
                throw new IllegalArgumentException();
            }

            return index;
        }

        @Override
        public long getLong(int columnIndex) {
            if (columnIndex == DUMMY_COLUMN_INDEX) {
                String album = getString(mAlbumIndex);
                String albumArtist = getString(mAlbumArtistIndex);

                if (album == null) {
                    album = "";
                }

                if (albumArtist == null) {
                    albumArtist = "";
                }

                // A null album or artist hashes as an empty string, so null and "" yield the same
                // id. Equal album and artist pairs always give equal ids, and different pairs can
                // collide.
                int hashCode = album.hashCode();
                hashCode = 31 * hashCode + albumArtist.hashCode();

                // The synthetic id is Integer.MAX_VALUE plus a 31-based hash of album and artist,
                // added as a long so the sum cannot wrap. Example: album "A" and artist "" give 31
                // * 65 + 0 = 2015, so the id is 2147483647 + 2015 = 2147485662. Because the hash
                // is an int, the id always lies between -1 and 4294967294.
                return ((long) DUMMY_COLUMN_INDEX + hashCode);
            }
            else {
                return super.getLong(columnIndex);
            }
        }
    }

    private Uri addTrackToUdoPlaylist(Uri uri, ContentValues values) {
        // Convert to the MediaStore values
        ContentValues mediaStoreValues = toMediaStoreUdoPlaylistTrackContentValues(values);

        // Obtain the MediaStore playlist Uri
        Uri mediaStoreUri = toMediaStorePlaylistUri(uri);

        // Add this track to the playlist
        Uri newUri = mContext.getContentResolver().insert(mediaStoreUri, mediaStoreValues);
        mediaStoreValues.clear();

        // Return null if the item failed to insert
        if (newUri == null) {
            return null;
        }

        // Build the Uri of the inserted playlist track
        Uri result = ContentUris.withAppendedId(uri, Long.valueOf(newUri.getLastPathSegment()));
        if (result != null) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    private int addTracksToUdoPlaylist(Uri uri, ContentValues[] values) {
        // Convert to MediaStore values
        int index = 0;
        for (ContentValues udoValues : values) {
            // The caller's array is overwritten in place, so after this call it holds MediaStore
            // columns rather than the values passed in.
            values[index] = toMediaStoreUdoPlaylistTrackContentValues(udoValues);
            index += 1;
        }

        // Obtain the MediaStore playlist Uri
        Uri mediaStoreUri = toMediaStorePlaylistUri(uri);

        // Add these tracks to the playlist
        int result = mContext.getContentResolver().bulkInsert(mediaStoreUri, values);
        if (result > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Translates the content values to MediaStore values for inserting playlist items using a udo playlist track.
     * 
     * @param udoValues The udo playlist's content values.
     * @return Returns the translated MediaStore values for inserting playlist items.
     */
    private static ContentValues toMediaStoreUdoPlaylistTrackContentValues(
            ContentValues udoValues) {
        ContentValues result = new ContentValues();

        // Extract the track and play order
        long trackId = udoValues.getAsLong("track_luid");
        int playOrder = udoValues.getAsInteger("udo");

        // Build the MediaStore content values
        result.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackId);
        result.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);

        return result;
    }

    private Uri createUdoPlaylist(Uri uri, ContentValues values) {
        // Check that this item is a UDO playlist
        if (!uri.getLastPathSegment().equals("udo")) {
            throw new IllegalArgumentException("Only UDO playlists can be created");
        }

        // Extract the playlist name
        String playlistName = values.getAsString("name");

        // Build the MediaStore playlist ContentValues
        ContentValues mediaStoreValues = new ContentValues();
        mediaStoreValues.put(MediaStore.Audio.Playlists.NAME, playlistName);

        // Obtain the MediaStore playlist content Uri
        Uri mediaStoreUri = MediaStore.Audio.Playlists.getContentUri(DEFAULT_DISK);

        // Create the playlist entry
        Uri newUri = mContext.getContentResolver().insert(mediaStoreUri, mediaStoreValues);

        // Return null if no Uri was resolved
        if (newUri == null) {
            return null;
        }

        // Create the content Uri for this new udo playlist
        try {
            // MediaStore's new row id becomes the id in the udo playlist URI. A non-numeric id is
            // logged and yields null.
            long newId = Long.valueOf(newUri.getLastPathSegment());
            return MediaProvider.UdoPlaylists.getContentUri(ID, newId);
        }
        catch (NumberFormatException e) {
            Log.warning("PlaylistUtil", "invalid uri format detected");
            return null;
        }
    }

    /**
     * Converts a MediaProvider playlist Uri to a MediaStore playlist Uri.
     * 
     * @param uri The MediaProvider playlist Uri.
     * @return Returns the equivalent MediaStore playlist Uri.
     */
    private static Uri toMediaStorePlaylistUri(Uri uri) {
        // Obtain the MediaProvider playlist ID
        long playlistId = Long.valueOf(uri.getLastPathSegment());

        // Obtain the base MediaStore playlist content Uri
        Uri result = MediaStore.Audio.Playlists.getContentUri(DEFAULT_DISK);

        // Modify the result to point to the specific playlist
        result = ContentUris.withAppendedId(result, playlistId);

        return result;
    }

    private int deleteUdoPlaylist(Uri uri) {
        // Check that this item is a UDO playlist
        if (!uri.getPathSegments().get(3).equals("udo")) {
            throw new IllegalArgumentException("Only UDO playlists can be deleted");
        }

        // Extract the playlist ID from the Uri
        String deleteId = uri.getLastPathSegment();

        // Obtain the content Uri for MediaStore playlists
        Uri mediaStoreUri = MediaStore.Audio.Playlists.getContentUri(DEFAULT_DISK);
        String whereClause = MediaStore.Audio.Playlists._ID + "=?";

        // Delete the item
        return mContext.getContentResolver().delete(mediaStoreUri, whereClause,
                new String[] {
                    deleteId
                });
    }

    private int deleteUdoPlaylistTrack(Uri uri) {
        // Get the id of the udo playlist
        long playlistId = Long.valueOf(uri.getPathSegments().get(4));

        // Get the mediastore id of the track
        long trackLocalId = Long.valueOf(uri.getLastPathSegment());

        //
        // Adjust the ordering in the backing store
        //

        ContentResolver cr = mContext.getContentResolver();
        // The track's current position comes from the "udo" query parameter. Integer.valueOf
        // throws NumberFormatException when that parameter is absent or not a number.
        int targetPosition = Integer.valueOf(uri.getQueryParameter("udo"));

        Uri ptracksUri = MediaProvider.UdoPlaylistTracks.getContentUri(ID, playlistId);
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC";
        String[] projection = {
            "udo"
        };
        // The query is sorted by play order descending, so its first row holds the highest play
        // order in the playlist.
        int numTracksInPlaylist = DbUtil.intFromCursor(cr.query(ptracksUri, projection, null, null, sortOrder));

        // For the remove op, it has one more item than when move executed
        moveUdoPlaylistTrack(mContext.getContentResolver(), playlistId, targetPosition, numTracksInPlaylist + 1);

        //
        // Delete the item
        //

        // Obtain the content Uri for MediaStore playlist tracks
        Uri mediaStoreUri = MediaStore.Audio.Playlists.Members
                .getContentUri(DEFAULT_DISK, playlistId);

        // Build the delete Uri
        mediaStoreUri = ContentUris.withAppendedId(mediaStoreUri, trackLocalId);

        // Delete the item
        return mContext.getContentResolver().delete(mediaStoreUri, null, null);
    }

    private int updateUdoPlaylist(Uri uri, ContentValues values) {
        // Check that this item is a UDO playlist
        if (!uri.getPathSegments().get(3).equals("udo")) {
            throw new IllegalArgumentException("Only UDO playlists can be deleted");
        }

        // Extract the playlist ID from the Uri
        String deleteId = uri.getLastPathSegment();

        // Remap the values
        ContentValues remappedValues =
                DbUtil.remapContentValues(PLAYLIST_COLUMN_MAP, values);

        // Obtain the content Uri for MediaStore playlists
        Uri mediaStoreUri = MediaStore.Audio.Playlists.getContentUri(DEFAULT_DISK);
        String whereClause = MediaStore.Audio.Playlists._ID + "=?";

        // Update the item
        return mContext.getContentResolver().update(mediaStoreUri, remappedValues, whereClause,
                new String[] {
                    deleteId
                });
    }

    private String[] transformTrackProjection(String[] projection) {
        // we require the albumArtId, so switch to album/title
        Set<String> set = new HashSet<String>(Arrays.asList(projection));
        // album and album_artist are added because AlbumArtIdCursor needs them to compute
        // album_art_id. The projection must not be null, since Arrays.asList throws on a null
        // array. The returned column order follows the HashSet, not the caller.
        if (set.contains("album_art_id")) {
            set.add("album");
            set.add("album_artist");
            projection = set.toArray(new String[set.size()]);
        }
        return DbUtil.remapProjection(TRACK_COLUMN_MAP, projection);
    }

    private String[] transformPlaylistTrackProjection(String[] projection) {
        // we require the albumArtId, so switch to album/title
        Set<String> set = new HashSet<String>(Arrays.asList(projection));
        // Same as for tracks, but against the playlist-track column map.
        if (set.contains("album_art_id")) {
            set.add("album");
            set.add("album_artist");
            projection = set.toArray(new String[set.size()]);
        }
        return DbUtil.remapProjection(PLAYLIST_TRACK_COLUMN_MAP, projection);
    }

    private String[] transformAlbumProjection(String[] projection) {
        // we require the albumArtId, so switch to album/artist
        Set<String> set = new HashSet<String>(Arrays.asList(projection));
        // Album rows compute album_art_id from title and artist, so those columns are added; the
        // same null and ordering rules as for tracks apply.
        if (set.contains("album_art_id")) {
            set.add("title");
            set.add("artist");
            projection = set.toArray(new String[set.size()]);
        }
        return DbUtil.remapProjection(ALBUM_COLUMN_MAP, projection);
    }

    /**
     * These sort orders name provider columns, not MediaStore ones.
     */
    public static String getAlbumTrackSortOrder() {
        return "track ASC";
    }

    public static String getAlbumSortOrder() {
        return "LOWER(album) ASC, LOWER(artist) ASC";
    }

    public static String getTrackSortOrder() {
        return "LOWER(title) ASC, LOWER(artist) ASC";
    }

    private String getDisk() {
        // Only the playlist-track query reads this setting; the other MediaStore URIs here use
        // DEFAULT_DISK directly.
        return Configuration.getInstance().getString("library_local_default_disk", DEFAULT_DISK);
    }

    public static String getAlbumArtUri() {
        // Can be overridden through configuration; the default is the album art path on external
        // storage.
        return Configuration.getInstance().getString("library_local_album_art_uri", DEFAULT_ALBUM_ART_URI);
    }

    /**
     * Returns the number of tracks in the udo playlist.
     * 
     * @param contentResolver The content resolver.
     * @param playlistId The udo playlist ID.
     * @return Returns the number of tracks in the playlist.
     */
    public static int countUdoPlaylistTracks(ContentResolver contentResolver, long playlistId) {
        String[] projection = new String[] {
                "count(*)"
        };
        // Using count(*) as the projection asks for one row holding the number of member rows.
        return DbUtil.intFromCursor(contentResolver.query(MediaStore.Audio.Playlists.Members
                .getContentUri(DEFAULT_DISK, playlistId), projection,
                null, null, null));
    }

    /**
     * Move udo playlist track.
     * 
     * @param contentResolver The active content resolver.
     * @param playlistId The udo playlist ID.
     * @param from The original position.
     * @param to The target position.
     */
    public static boolean moveUdoPlaylistTrack(ContentResolver contentResolver, long playlistId, int from, int to) {
        
        // If the moveItem method was resolved, invoke it
        if (sMovePlaylistTrackMethod != null) {
            // Invoke the moveItem method
            try {
                // moveItem is static, so the receiver is null, and its boolean result is unboxed
                // here. An invocation failure is only logged, and the manual reorder runs instead.
                return (Boolean)sMovePlaylistTrackMethod.invoke(null, contentResolver, playlistId, from, to);
            }
            catch (InvocationTargetException e) {
                Log.verbose(TAG, "Unable to invoke moveUdoPlaylistTrack", e);
            }
            catch (IllegalAccessException e) {
                Log.verbose(TAG, "Unable to invoke moveUdoPlaylistTrack", e);
            }
        }

        return moveUdoPlaylistTrackPreFroyo(contentResolver, playlistId, from, to);
    }

    /**
     * Reorders the playlist by rewriting play_order one row at a time. Rows are read in play
     * order. The moved row takes the target row's play order, and each row in between is given its
     * new position, so this assumes play orders run 0, 1, 2 and so on. Example: five rows at 0..4
     * with from 1 and to 3 end as rows 0, 2, 3, 1, 4 holding play orders 0 to 4.
     */
    private static boolean moveUdoPlaylistTrackPreFroyo(ContentResolver contentResolver, long playlistId, int from, int to) {
        final String idString = "_id";
        final String playOrderString = "play_order";

        // Construct the playlist Uri
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri(DEFAULT_DISK, playlistId);
        ContentValues values = new ContentValues();
        Cursor c = null;
        String[] modifyWhereArgs = new String[] {
            ""
        };

        // Query all the tracks in the playlist
        c = contentResolver.query(playlistUri, new String[] {
                idString, playOrderString
        }, null, null, playOrderString + " ASC");
        // A missing or empty playlist reports false and writes nothing.
        if (c == null || c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            return false; // nothing to move
        }

        // Make sure indices are in bounds
        if (to >= c.getCount()) {
            to = c.getCount() - 1;
        }

        // Try the moving the track
        try {
            // Obtain the appropriate column indices
            int idCol = c.getColumnIndexOrThrow(idString);
            int playOrderCol = c.getColumnIndexOrThrow(playOrderString);

            if (from < to) {
                // Read the play order of the 'to' item
                c.moveToPosition(to);
                long toPlayOrderValue = c.getLong(playOrderCol);
                
                // Move the __from__ item to the 'to' item
                c.moveToPosition(from);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, toPlayOrderValue);
                modifyWhereArgs[0] = c.getString(idCol);
                contentResolver.update(playlistUri, values, idString + "=?", modifyWhereArgs);

                // Modify the order of items in-between
                for (int i = from + 1; i <= to; i++) {
                    c.moveToPosition(i);
                    // i - 1 is the row's new position, not its old play order minus one. The two
                    // agree only when play orders are contiguous from 0.
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (i - 1));
                    modifyWhereArgs[0] = c.getString(idCol);
                    contentResolver.update(playlistUri, values, idString + "=?", modifyWhereArgs);
                }
            }
            else if (from > to) {
                // Read the play order of the 'to' item
                c.moveToPosition(to);
                long toPlayOrderValue = c.getLong(playOrderCol);
                
                // Move the __from__ item to the 'to' item
                c.moveToPosition(from);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, toPlayOrderValue);
                modifyWhereArgs[0] = c.getString(idCol);
                contentResolver.update(playlistUri, values, idString + "=?", modifyWhereArgs);
                
                // Modify the order of items in-between
                for (int i = from - 1; i >= to; i--) {
                    c.moveToPosition(i);
                    // Each row from to up to from - 1 moves one place later and takes position i +
                    // 1.
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (i + 1));
                    modifyWhereArgs[0] = c.getString(idCol);
                    contentResolver.update(playlistUri, values, idString + "=?", modifyWhereArgs);
                }
            }
        } 
        finally {
            // The cursor is closed even if one of the updates throws.
            DbUtil.closeCursor(c);
        }

        // Also returns true when from equals to, in which case nothing is written.
        return true;
    }

}
