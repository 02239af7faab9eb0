/*
 * Holds one process-wide SQLite database that records cached playback streams, one row per content
 * URI, with state, local path, size, timestamp and downsampled bitrate. getWritableDatabase
 * creates the helper and the database under a class lock on first use and returns the same
 * instance after that. reset drops the table and rebuilds it through the helper's onCreate.
 * onUpgrade adds the bitrate column when moving from schema 1 to 2.
 */
package com.amazon.mp3.amp.service.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.SQLiteOpenHelper;

class CacheDatabase {
    private static final String LOGTAG = "CacheDatabase";
    private static final int SCHEMA_VERSION = 2;
    private static final String DATABASE_NAME = "PlaybackStreamCache.db";

    /**
     * Both fields are assigned together, once, inside the class lock. reset uses sOpenHelper,
     * which is non-null only after getWritableDatabase has run.
     */
    private static SQLiteDatabase sInstance;
    private static OpenHelper sOpenHelper;

    public static SQLiteDatabase getWritableDatabase(Context aContext) {
        synchronized (CacheDatabase.class) {
            if (sInstance == null) {
                // The application context is kept so that this static helper does not hold on to a
                // shorter-lived caller context.
                sOpenHelper = new OpenHelper(aContext.getApplicationContext());
                sInstance = sOpenHelper.getWritableDatabase();
            }
        }
        return sInstance;
    }

    public static void reset(Context aContext) {
        SQLiteDatabase db = getWritableDatabase(aContext.getApplicationContext());
        try {
            // Dropping the table and then running onCreate empties the cache by rebuilding it. A
            // SQLiteException from either step is only logged, so the caller gets no signal that
            // it failed.
            db.execSQL("DROP TABLE IF EXISTS " + CachedStream.TABLE_NAME);
            sOpenHelper.onCreate(db);
        }
        catch(SQLiteException ex) {
            Log.debug(LOGTAG, "SQLiteException on reset: %s", ex.getMessage());
        }
    }

    /** Helper class for opening and upgrading the database. */
    private static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context aContext) {
            super(aContext.getApplicationContext(), DATABASE_NAME, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(CachedStream.TABLE_NAME);
            // The content URI column is UNIQUE, so each stream has at most one row. _ID comes from
            // BaseColumns.
            sb.append(" ( ")
                .append(CachedStream._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(CachedStream.CONTENT_URI).append(" TEXT UNIQUE, ")
                .append(CachedStream.STATE).append(" INTEGER, ")
                .append(CachedStream.LOCAL_PATH).append(" TEXT, ")
                .append(CachedStream.SIZE).append(" INTEGER, ")
                .append(CachedStream.TIMESTAMP).append(" INTEGER, ")
                .append(CachedStream.DOWNSAMPLED_BITRATE).append(" INTEGER);");

            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 -> 2: Add DOWNSAMPLED_BITRATE column
            if (oldVersion == 1 && newVersion == 2) {
                // Only the step from version 1 to 2 is handled; any other version pair leaves the
                // schema unchanged.
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ").append(CachedStream.TABLE_NAME).append(" ADD ");
                sb.append(CachedStream.DOWNSAMPLED_BITRATE).append(" INTEGER;");

                Log.debug(LOGTAG, "Executing SQL upgrade: %s", sb.toString());
                db.execSQL(sb.toString());
            }
        }
    }

    /**
     * Column names for the cache table. CONTENT_URI here is a column-name string, not a Uri.
     */
    public static abstract class CachedStream implements BaseColumns {
        public static final String TABLE_NAME = "CachedItems";
        public static final String CONTENT_URI = "content_uri";
        public static final String STATE = "state";
        public static final String LOCAL_PATH = "local_path";
        public static final String SIZE = "size";
        public static final String TIMESTAMP = "timestamp";
        public static final String DOWNSAMPLED_BITRATE = "downsampled_bitrate";
    }

}
