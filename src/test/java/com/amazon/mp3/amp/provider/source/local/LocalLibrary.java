package com.amazon.mp3.amp.provider.source.local;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.TabActivity;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps the device-library tests share: tracks placed on the device and in its media store,
 * the library opened from the start, and the taps on tabs, rows and context menus.
 */
public final class LocalLibrary {
    /** Bytes of a placed audio file: one second at 128 kbit/s. */
    private static final int AUDIO_BYTES = 16000;

    private LocalLibrary() {
    }

    /** The device's content resolver. */
    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The folder the app keeps the device's music in, as downloads name it. */
    public static File musicDir() {
        return new File(Environment.getExternalStorageDirectory(), "amazonmp3");
    }

    /** Writes a track's file under the music folder and adds it to the media store. */
    public static File track(String artist, String album, int number, String title)
            throws IOException {
        File dir = new File(musicDir(), artist + "/" + album);
        dir.mkdirs();
        File file = new File(dir, String.format("%02d_-_%s.mp3", number, title));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[AUDIO_BYTES]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.TRACK, number);
        resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Adds a playlist with the given tracks (media store ids) to the media store. */
    public static long playlist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        for (int i = 0; i < audioIds.length; i++) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver().insert(uri, values);
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The titles of a playlist's tracks in play order. */
    public static List<String> playlistTitles(long playlistId) {
        return column(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    /** One column of a media store query's rows. */
    public static List<String> column(Uri uri, String column, String sortOrder) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver().query(uri, new String[] {column}, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** Starts the app and taps Listen: a new user's library opens on the device source. */
    public static void open() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        Host.click(((ViewGroup) Host.top().findViewById(R.id.DashboardButtonLayout))
                .getChildAt(0));
    }

    /** Taps a tab of the top tabbed screen. */
    public static void tab(String name) {
        Host.click(((TabActivity) Host.top()).getTabHost().getTabWidget()
                .getChildTabViewByTag(name));
    }

    /** The list of the top screen, or of its current tab. */
    public static ListView list() {
        Activity activity = Host.top();
        if (activity instanceof ActivityGroup) {
            activity = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
        }
        return (ListView) activity.findViewById(R.id.ListView);
    }

    /** Taps a row of the list (positions count the list's own rows, not its headers). */
    public static void clickRow(int position) {
        ListView list = list();
        position += list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    /** Long-presses a row of the list and picks an item of its context menu. */
    public static void contextMenu(int position, int itemId) {
        ListView list = list();
        position += list.getHeaderViewsCount();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        Host.settle();
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + itemId);
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
