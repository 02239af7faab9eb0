package com.amazon.mp3.library.download;

import android.app.Application;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import com.amazon.mp3.library.download.dbutil.DBMigrateVersion1And2ToVersion3;
import com.amazon.mp3.library.download.dbutil.DBVersion3;
import com.amazon.mp3.util.SQLiteOpenHelper;

/**
 * Helper class that creates and upgrades the download database.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private Resources mResources;

    /**
     * Constructor.
     *
     * @param context the context
     * @param name the database name
     * @param factory the database cursor factory
     * @param version the database version
     */
    public DatabaseHelper(Application context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Resources are kept because the migration from version 1 or 2 to 3 needs them.
        mResources = context.getResources();
    }

    /**
     * Tables from an older schema may still exist in the database.
     * Delete them.
     */
    private void handle14DropTables(SQLiteDatabase db) {
        // Each drop is tried on its own and any failure is ignored, so one failing drop neither
        // blocks the other nor stops schema creation.
        try {
            db.execSQL("DROP TABLE IF EXISTS tracks;");
        } catch (SQLiteException ex) {
            // we don't care
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS orders;");
        } catch (SQLiteException ex) {
            // we don't care
        }
    }

    /**
     * Creates the DownloadLibraryType database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Leftover tables are removed before the version 3 schema is built.
        handle14DropTables(db);
        // create database at version 3
        DBVersion3.initializeSchema(db);
    }

    /**
     * Upgrades DownloadLibraryType database to a new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only upgrades from 1 or 2 to 3 are handled; any other version pair leaves the database
        // unchanged. The version 3 schema is created before the migration is applied.
        if (newVersion == 3 && (oldVersion == 1 || oldVersion == 2)) {
            // create the version 3 schema
            DBVersion3.initializeSchema(db);
            // now apply the upgrade from 1 or 2 to 3
            DBMigrateVersion1And2ToVersion3.applyUpgrade(mResources, db);
        }
    }
}
