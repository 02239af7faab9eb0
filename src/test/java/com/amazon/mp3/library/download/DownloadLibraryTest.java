/*
 * Checks the app's download database by opening its file directly with SQLiteDatabase. A normal
 * start must leave the version and table list that schema() reports. A hand-built old-format
 * database must be upgraded at launch, and its pending songs fetched from the stub server. migrate
 * writes the old tables and rows before the app starts, so the app finds an existing file with an
 * older version number rather than none.
 */
package com.amazon.mp3.library.download;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.service.download.DownloadTests;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.AudioRoutes;
import server.StubServer;

/**
 * The download database is created at version 3, and a version 1 or 2 database left by an
 * older install is migrated at the start: its unfinished purchases are downloaded.
 */
@RunWith(HostRunner.class)
public class DownloadLibraryTest {
    private static final String DATABASE = "DownloadLibrary.db";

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

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void start() {
        Host.start(new Intent(app(), LauncherActivity.class));
    }

    /** The version and the tables of the app's download database. */
    private static String schema() {
        // The file is opened read-only and closed before returning, so the check does not keep it
        // open alongside the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(DATABASE).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> tables = new ArrayList<String>();
        // SQLite's own tables and the platform's android_metadata table are left out, and names
        // are sorted so the result compares as one fixed string.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name",
                null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // The version is read before close, since it comes from the open handle.
        String schema = db.getVersion() + " " + tables;
        db.close();
        return schema;
    }

    @Test
    public void createdAtVersion3() {
        start();
        assertEquals("3 [Albums, Artists, DownloadItems, Playlists, Tracks]", schema());
    }

    @Test
    public void migratesVersion1() throws Exception {
        migrate(1);
    }

    @Test
    public void migratesVersion2() throws Exception {
        migrate(2);
    }

    /**
     * An older install's database: one album purchase with a song still waiting, one paused and
     * one already downloaded, and a purchase whose device token was never stored.
     */
    private void migrate(int version) throws Exception {
        // The account is stored before the database is written and the app started, so it is
        // already in place at launch.
        SignedInAccount.store(app());
        File file = app().getDatabasePath(DATABASE);
        // The databases folder may not exist yet on a fresh test device, and creating the file
        // inside it would fail.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 2 layout differs only in Purchase's extra lastRetryTime column and the
        // StateSortOrder table below.
        db.execSQL("CREATE TABLE Purchase (_id INTEGER PRIMARY KEY, purchaseASIN TEXT,"
                + " purchaseDeviceToken TEXT" + (version == 2 ? ", lastRetryTime INTEGER)" : ")"));
        db.execSQL("CREATE TABLE Track (_id INTEGER PRIMARY KEY, creator TEXT, ASIN TEXT,"
                + " title TEXT, trackNum INTEGER, album TEXT, albumPrimaryArtist TEXT,"
                + " location TEXT, image TEXT, discNum INTEGER, purchaseId INTEGER,"
                + " stateId INTEGER, timestamp REAL, displayOrder INTEGER)");
        if (version == 2) {
            db.execSQL("CREATE TABLE StateSortOrder (stateId INTEGER, sortOrder INTEGER)");
        }
        purchase(db, 1, "B00OLD0100", "old-device-token");
        purchase(db, 2, "B00OLD0200", null);
        // Of the four tracks, only Old Pier and Old Quay are expected to become files; Old Mooring
        // and Lost Token produce none.
        track(db, 1, "Old Pier", 1, 1);
        track(db, 1, "Old Quay", 2, 2);
        track(db, 1, "Old Mooring", 3, 11);
        track(db, 2, "Lost Token", 1, 1);
        // The stored version is what tells the app, when it opens the file, that the file is older
        // than version 3.
        db.setVersion(version);
        db.close();

        start();
        // Waits for exactly two files, since the downloads carry on after start returns.
        DownloadTests.waitUntil("both songs are downloaded",
                () -> DownloadTests.musicFiles().size() == 2);
        assertEquals(Arrays.asList(
                "Old Harbour Band/Old Harbour/B00OLD0101_(disc_1)_01_-_Old Pier.mp3 (3000)",
                "Old Harbour Band/Old Harbour/B00OLD0102_(disc_1)_02_-_Old Quay.mp3 (3000)"),
                DownloadTests.musicFiles());
        assertEquals("3 [Albums, Artists, DownloadItems, Playlists, Tracks]", schema());
    }

    private static void purchase(SQLiteDatabase db, int id, String asin, String token) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("purchaseASIN", asin);
        values.put("purchaseDeviceToken", token);
        db.insert("Purchase", null, values);
    }

    /** A song of a purchase; its file is served by the stub server. */
    private static void track(SQLiteDatabase db, int purchase, String title, int number,
            int state) {
        // Builds the ASIN from the purchase and track numbers. For example, purchase 1 and track 2
        // give B00OLD0 + 1 + 0 + 2 = B00OLD0102, matching the expected file name.
        String asin = "B00OLD0" + purchase + "0" + number;
        // The stub server serves 3000 bytes under this ASIN, the size shown in brackets in each
        // expected file entry.
        AudioRoutes.FILES.put(asin, 3000);
        ContentValues values = new ContentValues();
        values.put("creator", "Old Harbour Band");
        values.put("ASIN", asin);
        values.put("title", title);
        values.put("trackNum", number);
        values.put("discNum", 1);
        values.put("album", "Old Harbour");
        values.put("albumPrimaryArtist", "Old Harbour Band");
        // The link stays valid for an hour from now, so it has not expired when the app uses it.
        values.put("location", AudioRoutes.url(asin, System.currentTimeMillis() + 3600000L));
        values.put("purchaseId", purchase);
        values.put("stateId", state);
        values.put("timestamp", 0f);
        values.put("displayOrder", number);
        db.insert("Track", null, values);
    }
}
