package com.amazon.mp3.service.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.library.download.dbutil.DBVersion3;

import host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.AccountRoutes;

/**
 * Set-up and checks shared by the download tests: the app's downloads run on threads of their
 * own, so a test waits for what the user would see next.
 */
public final class DownloadTests {
    /** Longest wait for a download to reach a state. */
    private static final long WAIT_MS = 60000;

    private DownloadTests() {
    }

    /** Lets the app run (and its time pass) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting until " + what + "; " + Host.screen()
                        + "; " + musicFiles());
            }
            Host.advance(250);
        }
    }

    /**
     * Downloads an album, artist or playlist of the cloud library: opens the row of a tab of the
     * library home, then its download button, and confirms.
     */
    public static void downloadFromDetail(String tab, String row) {
        CloudLibrary.click(tab);
        CloudLibrary.clickRow(row);
        Host.click(Host.top().findViewById(R.id.CirrusDownloadButton));
        CloudLibrary.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.pressBack();
    }

    /** The texts of the notification with this id, " | " between them, or null if none shows. */
    public static String notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        Notification notification = Shadows.shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        if (notification == null) {
            return null;
        }
        if (notification.contentView == null) {
            return String.valueOf(notification.tickerText);
        }
        List<String> texts = new ArrayList<String>();
        collectTexts(notification.contentView.apply(app, null), texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Stores the download of one song in the app's download database, as an earlier run of the
     * app left it; call it before the app starts.
     *
     * @param cloudId the song's id in the cloud library, or null for a purchase's download
     * @param state the item's DownloadItemState id
     * @param link where the song was last found, and when
     */
    public static void storeSong(String cloudId, String asin, String title, int number,
            String album, String artist, int size, int state, String link, long linkTime) {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("DownloadLibrary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        DBVersion3.initializeSchema(db);
        db.setVersion(3);
        String text = "Song: " + title;
        ContentValues item = new ContentValues();
        item.put("provider_type", cloudId == null ? 0 : 1);
        item.put("item_type", 4);
        item.put("state", state);
        item.put("purchase_ASIN", cloudId == null ? asin : null);
        item.put("purchase_device_token", AccountRoutes.token());
        item.put("purchase_user_name", AccountRoutes.account().optString("email"));
        item.put("purchase_time", System.currentTimeMillis());
        item.put("list_item_text", text);
        item.put("notify_status", text);
        item.put("status_text1", text);
        item.put("status_asin", asin);
        item.put("status_text2", artist);
        item.put("status_text3", album);
        long id = db.insert("DownloadItems", null, item);
        ContentValues track = new ContentValues();
        track.put("download_item_id", id);
        track.put("luid", cloudId == null ? null : cloudId.toLowerCase(java.util.Locale.US));
        track.put("asin", asin);
        track.put("title", title);
        track.put("album", album);
        track.put("artist", artist);
        track.put("album_artist", artist);
        track.put("track_num", number);
        track.put("disc_num", 1);
        track.put("size", size);
        track.put("remote_uri", link);
        track.put("last_uri_resolve_time", linkTime);
        track.put("state", 1);
        db.insert("Tracks", null, track);
        db.close();
    }

    /** Waits until the music folder holds just these files (see {@link #musicFiles()}). */
    public static void waitForFiles(String... files) {
        List<String> expected = java.util.Arrays.asList(files);
        waitUntil("the music folder holds " + expected, () -> musicFiles().equals(expected));
    }

    /** The music folder the app downloads into. */
    public static File musicFolder() {
        return new File(Environment.getExternalStorageDirectory(), "amazonmp3");
    }

    /** "artist/album/file (size)" of every file in the music folder, sorted. */
    public static List<String> musicFiles() {
        List<String> files = new ArrayList<String>();
        collect(musicFolder(), "", files);
        Collections.sort(files);
        return files;
    }

    private static void collect(File dir, String path, List<String> files) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.getName().startsWith(".") || entry.getName().endsWith(".txt")) {
                continue;
            }
            if (entry.isDirectory()) {
                collect(entry, path + entry.getName() + "/", files);
            } else {
                files.add(path + entry.getName() + " (" + entry.length() + ")");
            }
        }
    }
}
