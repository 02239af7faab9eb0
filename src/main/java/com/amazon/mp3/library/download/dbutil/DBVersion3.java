/*
 * Defines the version 3 download schema: a DownloadItems parent table and four child tables
 * (Albums, Artists, Playlists, Tracks), each of whose rows points at one DownloadItems row through
 * download_item_id. initializeSchema creates all five in turn. Triggers carry the parent/child
 * rule: BEFORE DELETE triggers on DownloadItems remove the matching child rows, and BEFORE INSERT
 * and BEFORE UPDATE triggers on each child table roll back any write whose download_item_id names
 * no existing DownloadItems row. Every statement uses IF NOT EXISTS, so a repeated call leaves
 * existing tables and triggers as they are, and it does not add columns to an older table.
 */
package com.amazon.mp3.library.download.dbutil;

import android.database.sqlite.SQLiteDatabase;

/**
 * Version 3 of the download db
 * Main item
 * -download item : single track/album per row, local uri, provider type, user name, state, purchase info, notification info
 * --can contain many tracks, artists, albums and playlists
 */
public abstract class DBVersion3
{
    /**
     * Because of IF NOT EXISTS, calling this on a database that already has these tables changes
     * nothing, even if an existing table's columns differ from the ones listed here.
     */
    public static void initializeSchema(SQLiteDatabase db)
    {
        createDownloadItemsTable(db);
        createAlbumsTable(db);
        createArtistsTable(db);
        createPlaylistsTable(db);
        createTracksTable(db);
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Downloads table creation
     * ---------------------------------------------------------------------------------------------
     */
    /**
     * Create the table DownloadItems
     * @param db The database to use
     */
    private static void createDownloadItemsTable(SQLiteDatabase db)
    {
        //Create download table
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadItems ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "provider_type INTEGER DEFAULT 0, "
                + "item_type INTEGER DEFAULT 0, "
                + "user_name STRING, "
                + "display_order INTEGER, "
                + "local_uri STRING, "
                + "local_uri_hash INTEGER DEFAULT 0, "
                + "retry_count INTEGER DEFAULT 0, "
                + "tracks_luid_hash INTEGER DEFAULT 0, "
                + "state INTEGER DEFAULT 0, "
                + "purchase_ASIN STRING, "
                + "purchase_device_token STRING, "
                + "purchase_time NUMBER DEFAULT 0, "
                + "purchase_user_name STRING, "
                + "purchase_last_retry_time NUMBER DEFAULT 0, "
                + "list_item_text STRING, "
                + "notify_status STRING, "
                + "status_asin STRING, "
                + "status_text1 STRING, "
                + "status_text2 STRING, "
                + "status_text3 STRING, "
                + "status_text4 STRING"
                + " );"
        );

        // The four BEFORE DELETE triggers below remove every child row whose download_item_id
        // equals the deleted item's _id. This happens whether or not SQLite foreign-key
        // enforcement is turned on, which the ON DELETE CASCADE clauses in the child tables would
        // otherwise depend on. For example, deleting DownloadItems row 7 first deletes every
        // Albums row with download_item_id 7.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_albums_with_download_item "
                + "BEFORE DELETE on DownloadItems FOR EACH ROW BEGIN "
                //Delete all albums of the deleted download item
                + "DELETE FROM Albums "
                + "WHERE Albums.download_item_id"
                + " = OLD._id; "
                + "END;");

        // Same cascade for Artists rows of the deleted item.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_artists_with_download_item "
                + "BEFORE DELETE on DownloadItems FOR EACH ROW BEGIN "
                //Delete all artists of the deleted download item
                + "DELETE FROM Artists "
                + "WHERE Artists.download_item_id"
                + " = OLD._id; "
                + "END;");

        // Same cascade for Playlists rows of the deleted item.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_playlists_with_download_item "
                + "BEFORE DELETE on DownloadItems FOR EACH ROW BEGIN "
                //Delete all playlists of the deleted download item
                + "DELETE FROM Playlists "
                + "WHERE Playlists.download_item_id"
                + " = OLD._id; "
                + "END;");

        // Same cascade for Tracks rows, so deleting a download item removes all of its tracks
        // before the item row itself goes.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_tracks_with_download_item "
                + "BEFORE DELETE on DownloadItems FOR EACH ROW BEGIN "
                //Delete all tracks of the deleted download item
                + "DELETE FROM Tracks "
                + "WHERE Tracks.download_item_id"
                + " = OLD._id; "
                + "END;");
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Albums table creation
     * ---------------------------------------------------------------------------------------------
     */
    /**
     * Create the table Albums
     * @param db The database to use
     */
    private static void createAlbumsTable(SQLiteDatabase db)
    {
        // Each child table pairs its REFERENCES clause with two triggers that enforce the link
        // themselves. Before every insert or update, the subquery looks up NEW.download_item_id in
        // DownloadItems. If no row matches, the result IS NULL and RAISE(ROLLBACK) aborts the
        // statement and rolls back the enclosing transaction. The update trigger checks on any
        // update, even one that leaves download_item_id unchanged. The NOT NULL constraint rejects
        // a missing id outright. Declared types such as STRING and NUMBER give the columns NUMERIC
        // affinity under SQLite's type rules.
        db.execSQL("CREATE TABLE IF NOT EXISTS Albums ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "download_item_id"
                + " INTEGER NOT NULL CONSTRAINT fk_download_item_id REFERENCES "
                + "DownloadItems(_id"
                + ") ON DELETE CASCADE, "
                + "title STRING, "
                + "artist STRING, "
                + "album_art_id INTEGER, "
                + "processing_track_id INTEGER DEFAULT -1, "
                + "track_count INTEGER DEFAULT 0"
                + " );");

        //create fk insert trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_insert_albums"
                + " BEFORE INSERT on Albums FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'insert on table \"Albums"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");

        //create fk update trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_update_albums"
                + " BEFORE UPDATE on Albums FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'update on table \"Albums"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Artists table creation
     * ---------------------------------------------------------------------------------------------
     */
    /**
     * Create the table Artists
     * @param db The database to use
     */
    private static void createArtistsTable(SQLiteDatabase db)
    {
        // Same layout and the same pair of insert and update triggers as Albums, checking each new
        // or changed Artists row against DownloadItems.
        db.execSQL("CREATE TABLE IF NOT EXISTS Artists ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "download_item_id"
                + " INTEGER NOT NULL CONSTRAINT fk_download_item_id REFERENCES "
                + "DownloadItems(_id"
                + ") ON DELETE CASCADE, "
                + "name STRING, "
                + "album_count INTEGER DEFAULT 0, "
                + "processing_track_id INTEGER DEFAULT -1, "
                + "track_count INTEGER DEFAULT 0"
                + " );");

        //create fk insert trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_insert_artists"
                + " BEFORE INSERT on Artists FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'insert on table \"Artists"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");

        //create fk update trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_update_artists"
                + " BEFORE UPDATE on Artists FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'update on table \"Artists"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Playlists table creation
     * ---------------------------------------------------------------------------------------------
     */
    /**
     * Create the table Playlists
     * @param db The database to use
     */
    private static void createPlaylistsTable(SQLiteDatabase db)
    {
        // Same trigger pair as Albums. In addition, luid is UNIQUE, so inserting a second playlist
        // with the same luid fails with a constraint error, even when it belongs to a different
        // download item.
        db.execSQL("CREATE TABLE IF NOT EXISTS Playlists ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "download_item_id"
                + " INTEGER NOT NULL CONSTRAINT fk_download_item_id REFERENCES "
                + "DownloadItems(_id"
                + ") ON DELETE CASCADE, "
                + "name STRING, "
                + "type STRING, "
                + "luid STRING UNIQUE, "
                + "version STRING, "
                + "exists_flag INTEGER DEFAULT 0, "
                + "processing_track_id INTEGER DEFAULT -1, "
                + "track_count INTEGER DEFAULT 0"
                + " );");

        //create fk insert trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_insert_playlists"
                + " BEFORE INSERT on Playlists FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'insert on table \"Playlists"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");

        //create fk update trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_update_playlists"
                + " BEFORE UPDATE on Playlists FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'update on table \"Playlists"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Tracks table creation
     * ---------------------------------------------------------------------------------------------
     */
    /**
     * Create the table Tracks
     * @param db The database to use
     */
    private static void createTracksTable(SQLiteDatabase db)
    {
        // Same insert and update triggers as Albums, so every Tracks row must name an existing
        // DownloadItems row. Several columns default to -1 (duration, luid_hash) or to NULL
        // (local_uri, remote_uri, local_filepath) until set. state has no default, so a row
        // inserted without it leaves it NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS Tracks ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "download_item_id"
                + " INTEGER NOT NULL CONSTRAINT fk_download_item_id REFERENCES "
                + "DownloadItems(_id"
                + ") ON DELETE CASCADE, "
                + "luid STRING, "
                + "title STRING, "
                + "album_art_id INTEGER, "
                + "album STRING, "
                + "album_id INTEGER, "
                + "album_artist STRING, "
                + "album_artist_id INTEGER, "
                + "artist STRING, "
                + "artist_id INTEGER, "
                + "track_num INTEGER, "
                + "disc_num INTEGER, "
                + "local_uri STRING DEFAULT NULL, "
                + "remote_uri STRING DEFAULT NULL, "
                + "last_uri_resolve_time NUMBER DEFAULT 0, "
                + "retry_count INTEGER DEFAULT 0, "
                + "last_played NUMBER, "
                + "date_created NUMBER, "
                + "size INTEGER DEFAULT 0, "
                + "bookmark INTEGER DEFAULT 0, "
                + "is_podcast INTEGER DEFAULT 0, "
                + "asin STRING, "
                + "album_asin STRING, "
                + "artist_asin STRING, "
                + "album_art_small STRING, "
                + "album_art_medium STRING, "
                + "album_art_large STRING, "
                + "date_updated NUMBER, "
                + "extension STRING, "
                + "order_id STRING, "
                + "version STRING, "
                + "exists_flag INTEGER DEFAULT 0, "
                + "duration INTEGER DEFAULT -1, "
                + "luid_hash INTEGER DEFAULT -1, "
                + "local_filepath STRING DEFAULT NULL, "
                + "state INTEGER"
                + " );");

        //create fk insert trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_insert_tracks"
                + " BEFORE INSERT on Tracks FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'insert on table \"Tracks"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");

        //create fk update trigger
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fk_update_tracks"
                + " BEFORE UPDATE on Tracks FOR EACH ROW BEGIN "
                //Make sure the foreign key exists
                + "SELECT RAISE(ROLLBACK, 'update on table \"Tracks"
                + "\" violates foreign key constraint \"fk_download_item_id\"') "
                + "WHERE (SELECT _id FROM DownloadItems"
                + " WHERE _id"
                + " = NEW.download_item_id) IS NULL; END;");
    }
}
