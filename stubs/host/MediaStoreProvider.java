/*
 * Stands in for the device's media store (the platform's media provider, authority "media") and
 * its media scanner — not app code.
 *
 * Robolectric's own media provider knows no audio albums, artists or playlists. This provider
 * keeps the device's audio files, playlists and playlist members in SQLite and answers the URIs
 * and columns the app uses: audio media, albums, artists and an artist's albums (grouped over the
 * audio rows), playlists and their members with play order (inserts into playlists/<id>, member
 * moves as MediaStore.Audio.Playlists.Members.moveItem asks for them), and album art (an image
 * beside an album's files). The call "scan_file" that MediaScannerConnection makes adds the
 * scanned file as a track, its tags read from its path:
 * <music dir>/<artist>/<album>/[<asin>_][(disc_N)_][<track>_]-_<title>.<ext>. While external
 * storage is not mounted its volume is detached and queries answer null. Host.setUp() registers
 * it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The device's media store: audio, albums, artists, playlists and album art. */
public class MediaStoreProvider extends ContentProvider {
    /** The authority the platform's media provider answers. */
    public static final String AUTHORITY = "media";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUM_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTIST_ID = 6;
    private static final int ARTIST_ALBUMS = 7;
    private static final int PLAYLISTS = 8;
    private static final int PLAYLIST_ID = 9;
    private static final int MEMBERS = 10;
    private static final int MEMBER_ID = 11;
    private static final int ALBUM_ART = 12;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "*/audio/media", AUDIO);
        sMatcher.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        sMatcher.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        sMatcher.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists/#/members/#", MEMBER_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
    }

    /** Names the device's scanner looks for beside an album's files, in this order. */
    private static final String[] ALBUM_ART_NAMES = {
        "AlbumArt.jpg", "albumart.jpg", "cover.jpg", "folder.jpg"
    };

    /** Every cursor watches the whole store, as the device's change notifications reach it. */
    private static final Uri ROOT_URI = Uri.parse("content://" + AUTHORITY);

    /** The audio columns a playlist member row shows beside its own. */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title,"
            + " title_key, artist, artist_id, artist_key, album, album_id, album_key, track,"
            + " duration, year, is_music, date_added, date_modified";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
                        + " mime_type TEXT, title TEXT, title_key TEXT, artist TEXT,"
                        + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                        + " album_key TEXT, track INTEGER, duration INTEGER, year INTEGER,"
                        + " is_music INTEGER DEFAULT 1, date_added INTEGER,"
                        + " date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER,"
                        + " play_order INTEGER)");
                db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN DELETE"
                        + " FROM playlist_members WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                        + " DELETE FROM playlist_members WHERE playlist_id = old._id; END");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, album_key,"
                        + " MIN(artist) AS artist, artist_id, artist_key,"
                        + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
                        + " FROM audio WHERE is_music = 1 GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist,"
                        + " artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music = 1"
                        + " GROUP BY artist_id");
                db.execSQL("CREATE VIEW artist_albums AS SELECT album_id AS _id, album,"
                        + " album_key, artist, artist_id, artist_key, COUNT(*) AS numsongs,"
                        + " COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear,"
                        + " MAX(year) AS maxyear FROM audio WHERE is_music = 1"
                        + " GROUP BY artist_id, album_id");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                        + " m.playlist_id AS playlist_id, m.play_order AS play_order, "
                        + AUDIO_COLUMNS + " FROM playlist_members m JOIN audio a"
                        + " ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if ("external".equals(uri.getPathSegments().get(0))
                && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // As on the device, the external volume is detached while storage is not mounted.
            return null;
        }
        int match = sMatcher.match(uri);
        if (match == ALBUM_ART) {
            return albumArt(ContentUris.parseId(uri));
        }
        Cursor cursor = mHelper.getReadableDatabase().query(table(match, false, uri), projection,
                selection(match, selection), selectionArgs(match, uri, selectionArgs), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = insert(mHelper.getWritableDatabase(), sMatcher.match(uri), uri, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (insert(db, match, uri, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Inserts one row; as on the device, playlists/<id> adds a member to that playlist. */
    private long insert(SQLiteDatabase db, int match, Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        long now = System.currentTimeMillis() / 1000;
        switch (match) {
            case AUDIO:
                return insertAudio(db, values);
            case PLAYLISTS:
                values.put("date_added", now);
                values.put("date_modified", now);
                return db.insert("playlists", null, values);
            case PLAYLIST_ID:
            case MEMBERS:
                values.put("playlist_id", playlistId(uri));
                return db.insert("playlist_members", null, values);
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
    }

    /**
     * Inserts an audio row, filling what the scanner would: title from the file name, the sort
     * keys, the size, the dates, and the artist and album ids (an album is its name for one
     * artist).
     */
    private static long insertAudio(SQLiteDatabase db, ContentValues values) {
        String path = values.getAsString("_data");
        File file = new File(path);
        long now = System.currentTimeMillis() / 1000;
        if (!values.containsKey("title")) {
            String name = file.getName();
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.'))
                    : name);
        }
        values.put("_display_name", file.getName());
        values.put("title_key", key(values.getAsString("title")));
        values.put("artist_key", key(values.getAsString("artist")));
        values.put("album_key", key(values.getAsString("album")));
        if (!values.containsKey("_size")) {
            values.put("_size", file.length());
        }
        if (!values.containsKey("date_added")) {
            values.put("date_added", now);
        }
        if (!values.containsKey("date_modified")) {
            values.put("date_modified", file.isFile() ? file.lastModified() / 1000 : now);
        }
        values.put("artist_id", idFor(db, "artist_id", "artist_key = ?",
                values.getAsString("artist_key")));
        values.put("album_id", idFor(db, "album_id", "album_key = ? AND artist_key = ?",
                values.getAsString("album_key"), values.getAsString("artist_key")));
        return db.insert("audio", null, values);
    }

    /** The id the rows matching a selection share, or a new one. */
    private static long idFor(SQLiteDatabase db, String column, String selection,
            String... args) {
        try (Cursor cursor = db.query("audio", new String[] {column}, selection, args, null,
                null, null, "1")) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM audio",
                null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** The sort key of a name; an empty one for none. */
    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.US);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        if (match == MEMBER_ID && "true".equals(uri.getQueryParameter("move"))) {
            count = move(db, playlistId(uri), (int) ContentUris.parseId(uri),
                    values.getAsInteger("play_order"));
        } else {
            count = db.update(table(match, true, uri), values, selection(match, selection),
                    selectionArgs(match, uri, selectionArgs));
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Moves the member at play order from to play order to, shifting the ones between, as the
     * device does for members/<from>?move=true.
     *
     * @return the number of members whose play order changed
     */
    private static int move(SQLiteDatabase db, long playlist, int from, int to) {
        if (from == to) {
            return 0;
        }
        Object[] positions = {from, to, playlist};
        db.beginTransaction();
        try {
            db.execSQL("UPDATE playlist_members SET play_order = -1 WHERE play_order = ?"
                    + " AND playlist_id = ?", new Object[] {from, playlist});
            if (from < to) {
                db.execSQL("UPDATE playlist_members SET play_order = play_order - 1"
                        + " WHERE play_order > ? AND play_order <= ? AND playlist_id = ?",
                        positions);
            } else {
                db.execSQL("UPDATE playlist_members SET play_order = play_order + 1"
                        + " WHERE play_order < ? AND play_order >= ? AND playlist_id = ?",
                        positions);
            }
            db.execSQL("UPDATE playlist_members SET play_order = ? WHERE play_order = -1"
                    + " AND playlist_id = ?", new Object[] {to, playlist});
            db.setTransactionSuccessful();
            return Math.abs(to - from) + 1;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        int count = mHelper.getWritableDatabase().delete(table(match, true, uri),
                selection(match, selection), selectionArgs(match, uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Answers MediaStore.scanFile: "scan_file" with a path adds the file as a track (a file the
     * store holds keeps its row), or removes the row of a file that is gone, and returns the
     * track's URI under Intent.EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            throw new UnsupportedOperationException("Unsupported call: " + method);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri audio = Uri.parse("content://" + AUTHORITY + "/external/audio/media");
        File file = new File(arg);
        long id = -1;
        if (!file.isFile()) {
            db.delete("audio", "_data = ?", new String[] {arg});
        } else {
            try (Cursor cursor = db.query("audio", new String[] {"_id"}, "_data = ?",
                    new String[] {arg}, null, null, null)) {
                id = cursor.moveToFirst() ? cursor.getLong(0)
                        : insertAudio(db, tagsFromPath(file));
            }
        }
        Uri result = id < 0 ? null : ContentUris.withAppendedId(audio, id);
        notifyChange(audio);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.EXTRA_STREAM, result);
        return bundle;
    }

    /**
     * The tags of a file from its path: .../<artist>/<album>/[<asin>_][(disc_N)_][<track>_]
     * -_<title>.<ext>; a name without "-_" is the title.
     */
    private static ContentValues tagsFromPath(File file) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        int separator = base.indexOf("-_");
        String title = separator >= 0 ? base.substring(separator + 2) : base;
        if (separator > 0) {
            String[] fields = base.substring(0, separator).split("_");
            String last = fields[fields.length - 1];
            if (last.matches("\\d+")) {
                values.put("track", Integer.parseInt(last));
            }
        }
        File albumDir = file.getParentFile();
        File artistDir = albumDir == null ? null : albumDir.getParentFile();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("album", albumDir == null ? null : albumDir.getName());
        values.put("artist", artistDir == null ? null : artistDir.getName());
        values.put("mime_type", "audio/mpeg");
        values.put("is_music", 1);
        return values;
    }

    /** The album's art: an image the scanner finds beside the album's first file. */
    private Cursor albumArt(long albumId) {
        MatrixCursor result = new MatrixCursor(new String[] {"album_id", "_data"});
        File art = albumArtFile(albumId);
        if (art != null) {
            result.addRow(new Object[] {albumId, art.getAbsolutePath()});
        }
        return result;
    }

    /** The image beside an album's first file, or null. */
    private File albumArtFile(long albumId) {
        try (Cursor cursor = mHelper.getReadableDatabase().query("audio",
                new String[] {"_data"}, "album_id = ?", new String[] {String.valueOf(albumId)},
                null, null, "_id", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            File dir = new File(cursor.getString(0)).getParentFile();
            for (String name : ALBUM_ART_NAMES) {
                File art = new File(dir, name);
                if (art.isFile()) {
                    return art;
                }
            }
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = sMatcher.match(uri) == ALBUM_ART ? albumArtFile(ContentUris.parseId(uri))
                : null;
        if (file == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The table (or, to read, the view) a URI's rows are in. */
    private static String table(int match, boolean write, Uri uri) {
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case ALBUMS:
            case ALBUM_ID:
                if (!write) {
                    return "album_info";
                }
                break;
            case ARTISTS:
            case ARTIST_ID:
                if (!write) {
                    return "artist_info";
                }
                break;
            case ARTIST_ALBUMS:
                if (!write) {
                    return "artist_albums";
                }
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                return "playlists";
            case MEMBERS:
            case MEMBER_ID:
                return write ? "playlist_members" : "members";
            default:
                break;
        }
        throw new UnsupportedOperationException("Invalid URI " + uri);
    }

    /** The selection of the rows a URI names by its ids, then the caller's selection. */
    private static String selection(int match, String selection) {
        String where = null;
        if (match == ARTIST_ALBUMS) {
            where = "artist_id = ?";
        } else if (match == MEMBERS) {
            where = "playlist_id = ?";
        } else if (match == MEMBER_ID) {
            where = "playlist_id = ? AND _id = ?";
        } else if (match == AUDIO_ID || match == ALBUM_ID || match == ARTIST_ID
                || match == PLAYLIST_ID) {
            where = "_id = ?";
        }
        if (TextUtils.isEmpty(where)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /** The arguments of {@link #selection}: the URI's ids, then the caller's arguments. */
    private static String[] selectionArgs(int match, Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (match == ARTIST_ALBUMS || match == MEMBERS || match == MEMBER_ID) {
            args.add(uri.getPathSegments().get(3));
        }
        if (match == AUDIO_ID || match == ALBUM_ID || match == ARTIST_ID || match == PLAYLIST_ID
                || match == MEMBER_ID) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }

    /** The playlist id of a playlists/<id>/... URI. */
    private static long playlistId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
