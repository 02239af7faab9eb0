/*
 * Opens one shared SQLite database for the cloud music source, defines its table and column names,
 * and creates, upgrades or wipes its schema. The first call to getWritableDatabase builds the open
 * helper, which runs onCreate or onUpgrade as the file requires, then keeps the handle in static
 * state for every later caller. Each reset drops the five tables and rebuilds them through the
 * helper's onCreate, so creation, upgrade recovery and explicit resets all share one schema
 * definition. Opening the database also empties the playlist scratch table, so scratch edits from
 * an earlier process are discarded.
 */
package com.amazon.mp3.amp.provider.source.cirrus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.util.SQLiteOpenHelper;

/**
 * This class helps to open, create, and upgrade the database file.
 */
public class CirrusDatabase {
    /**
     * Single shared handle, created lazily under the class lock and never reopened once set.
     */
    private static SQLiteDatabase sInstance;
    /**
     * Kept so resetDB can reach onCreate; it is null until the first getWritableDatabase call, so
     * resetDB needs that call to have run first.
     */
    private static OpenHelper     sOpenHelper;

    private static final String DATABASE_NAME             = "CirrusMediaSource.db";
    /**
     * The helper compares this with the file's stored version; moving from 1 to 2 makes onUpgrade
     * add the three purchase and upload columns.
     */
    private static final int    SCHEMA_VERSION            = 2;

    private static final String TRACKS_TITLE_INDEX        = "TracksTitleIndex";
    private static final String TRACKS_TITLE_ARTIST_INDEX = "TracksTitleArtistIndex";
    private static final String TRACKS_ARTIST_INDEX       = "TracksArtistIndex";
    private static final String TRACKS_ALBUM_ARTIST_INDEX = "TracksAlbumArtistIndex";
    private static final String TRACKS_ALBUM_INDEX        = "TracksAlbumIndex";
    private static final String TRACKS_LUID_INDEX         = "TracksLuidIndex";
    private static final String PLAYLIST_TRACKS_LUID_INDEX = "PlaylistTracksLuidIndex";

    public static SQLiteDatabase getWritableDatabase(Context context) {
        synchronized (CirrusDatabase.class) {
            if (sInstance == null) {
                // The helper is stored before the database is opened because opening may run
                // onUpgrade, whose failure path calls resetDB and so reads sOpenHelper.
                sOpenHelper = new OpenHelper(context);
                sInstance = sOpenHelper.getWritableDatabase();
                // Keeps SQLite's temporary tables and indices in memory rather than in temporary
                // files.
                sInstance.execSQL("PRAGMA temp_store = MEMORY");

                // This call opens the database again through this method, but sInstance is already
                // set and the lock is reentrant, so it gets the same handle back; assigning
                // sInstance after this line would recurse without end.
                CirrusPlaylistScratch.removeAll(context);
            }
        }

        return sInstance;
    }

    /**
     * Drops all of the tables and re-creates them.
     */
    public static void reset(Context context) {
        resetDB(getWritableDatabase(context));
    }

    public static void resetDB(SQLiteDatabase db) {
        // Dropping a table also drops its indexes, so onCreate rebuilds both from nothing and all
        // stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + Tracks.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Playlists.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PlaylistTracks.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PlaylistTracks.SCRATCH_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LocalTrackUris.TABLE_NAME);

        // All of onCreate's statements use IF NOT EXISTS, so the same call serves a fresh file and
        // a rebuild after the drops above.
        sOpenHelper.onCreate(db);
    }

    public static abstract class Tracks extends MediaProvider.Tracks {
        public static final String TABLE_NAME = "Track";

        public static final String LUID_HASH = "luid_hash";
        public static final String EXISTS_FLAG = "exists_flag";
        public static final String ORDER_ID = "order_id";
        public static final String EXTENSION = "extension";
        public static final String ASIN = "asin";
        public static final String ALBUM_ASIN = "album_asin";
        public static final String ARTIST_ASIN = "artist_asin";
        public static final String DATE_UPDATED = "date_updated";
        public static final String VERSION = "version";
        public static final String ALBUM_ART_SMALL = "album_art_small";
        public static final String ALBUM_ART_MEDIUM = "album_art_medium";
        public static final String ALBUM_ART_LARGE = "album_art_large";
        public static final String DURATION = "duration";
        public static final String DATE_PURCHASED = "date_purchased";
        public static final String PURCHASED = "purchased";
        public static final String UPLOADED = "uploaded";

        /**
         * Builds the content URI of the cloud collection tracks for the given selector.
         *
         * @param selector The content URI string that corresponds to the target category in the
         *                 cloud collection.
         * @return The corresponding <code>Uri</code>
         */
        static Uri getCirrusTrackContentUri(String selector) {
            return Uri.parse("content://com.amazon.mp3.Media/library/cirrus/tracks/" + selector);
        }
    }

    public static abstract class Playlists extends MediaProvider.Playlists {
        public static final String TABLE_NAME = "Playlist";

        public static final String LUID = "luid";
        public static final String VERSION = "version";
        public static final String EXISTS_FLAG = "exists_flag";
    }

    public static abstract class PlaylistTracks extends MediaProvider.UdoPlaylistTracks {
        public static final String TABLE_NAME = "PlaylistTrack";
        /**
         * Has the same columns as the main playlist track table, so CirrusPlaylistScratch can copy
         * a playlist's rows in with one INSERT ... SELECT.
         */
        public static final String SCRATCH_TABLE_NAME = "PlaylistTrackScratch";
    }

    public static class LocalTrackUris {
        public static final String TABLE_NAME = "LocalTrackUri";
        
        public static final String TRACK_LUID = "track_luid";
        public static final String LOCAL_URI = "local_uri";
    }
    
    private static class OpenHelper extends SQLiteOpenHelper {

        private Context mContext;

        public OpenHelper(Context context) {
            // Uses the application context, so the helper held in a static field does not keep a
            // caller's shorter-lived context.
            super(context.getApplicationContext(), DATABASE_NAME, null, SCHEMA_VERSION);
            mContext = context.getApplicationContext();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // luid is UNIQUE, so inserting a second row with the same luid fails with a constraint
            // error; luid_hash and duration default to -1 when no value is given.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tracks.TABLE_NAME + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, luid TEXT UNIQUE, "
                    + "asin TEXT, album_asin TEXT, artist_asin TEXT, title TEXT, album TEXT, album_id INTEGER, album_art_id INTEGER, album_artist TEXT, album_artist_id INTEGER, album_art_small TEXT, "
                    + "album_art_medium TEXT, album_art_large TEXT, artist TEXT, artist_id INTEGER, "
                    + "track_num INTEGER, disc_num INTEGER, exists_flag INTEGER, remote_uri TEXT, order_id TEXT, "
                    + "date_created NUMBER, date_updated NUMBER, date_purchased NUMBER, purchased INTEGER, uploaded INTEGER, extension TEXT, "
                    + "size INTEGER DEFAULT 0, duration INTEGER DEFAULT -1, bookmark INTEGER DEFAULT 0, "
                    + "is_podcast INTEGER DEFAULT 0, version TEXT, luid_hash INTEGER DEFAULT -1);");

            // Without AUTOINCREMENT, SQLite may give a new playlist the _id of a deleted one; luid
            // must be present and distinct.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Playlists.TABLE_NAME + " ( _id INTEGER PRIMARY KEY, "
                    + "luid TEXT UNIQUE NOT NULL, version TEXT, exists_flag INTEGER DEFAULT 0, name TEXT, type TEXT);");

            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, udo_playlist_id INTEGER, "
                      + "track_luid TEXT, udo INTEGER);", PlaylistTracks.TABLE_NAME));

            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, udo_playlist_id INTEGER, "
                      + "track_luid TEXT, udo INTEGER);", PlaylistTracks.SCRATCH_TABLE_NAME));

            // track_luid is UNIQUE, so each track has at most one local URI row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LocalTrackUris.TABLE_NAME + " ( "
                      + LocalTrackUris.TRACK_LUID + " TEXT UNIQUE, "
                      + LocalTrackUris.LOCAL_URI + " TEXT);");
            
            createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // migrate the database; the last sync time is cleared so the app resyncs
            if (oldVersion == 1) {
                try {
                    // These three columns are the ones version 2 added; onCreate already declares
                    // them, so fresh installs need no migration.
                    db.execSQL("ALTER TABLE " + Tracks.TABLE_NAME + " ADD COLUMN " + Tracks.DATE_PURCHASED + " NUMBER");
                    db.execSQL("ALTER TABLE " + Tracks.TABLE_NAME + " ADD COLUMN " + Tracks.PURCHASED + " INTEGER");
                    db.execSQL("ALTER TABLE " + Tracks.TABLE_NAME + " ADD COLUMN " + Tracks.UPLOADED + " INTEGER");
                    if (mContext != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Setting the last-update time to 0 makes the next sync treat every track
                        // as changed, which fills in the new columns on existing rows.
                        editor.putLong(mContext.getString(R.string.setting_key_sync_last_updated_time), 0);
                        editor.commit();
                    }
                } catch (SQLException ex) {
                    // bail and reset DB - this will destroy all of the data and will require an initial sync
                    resetDB(db);
                }
            }
        }

        private void createIndexes(SQLiteDatabase db) {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + TRACKS_TITLE_INDEX
                    + " ON Track(title)");

            // The two-column index on title then artist serves queries that sort by title and
            // break ties by artist.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + TRACKS_TITLE_ARTIST_INDEX
                    + " ON Track(title ASC,artist ASC)");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TRACKS_ARTIST_INDEX
                    + " ON Track(artist)");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TRACKS_ALBUM_ARTIST_INDEX
                    + " ON Track(album_artist)");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TRACKS_ALBUM_INDEX
                    + " ON Track(album)");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TRACKS_LUID_INDEX
                    + " ON Track(luid)");

            // Indexes only the main playlist track table; the scratch table is looked up by
            // udo_playlist_id and gets no index here.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + PLAYLIST_TRACKS_LUID_INDEX
                    + " ON PlaylistTrack(track_luid)");
        }
    }
}
