package com.amazon.mp3.amp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.AccountRoutes;

/**
 * Set-up shared by the cloud library tests: the state sign-in and the terms screens store (they
 * are tested on their own), and the start of the app on the library.
 */
public final class CloudLibrary {
    private CloudLibrary() {
    }

    /**
     * Stores the stand-in's account as signed in, with both terms of use accepted and purchases
     * saved to the cloud.
     */
    public static void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        String email = AccountRoutes.account().optString("email");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.setting_key_account_username), email)
                .putString(app.getString(R.string.setting_key_fulfillment_preference) + "." + email,
                        "YES")
                .putString(app.getString(R.string.setting_key_device_token), AccountRoutes.token())
                .putString(app.getString(
                        R.string.setting_key_cirrus_drive_tou_accepted_version), "2.0")
                .putString(app.getString(
                        R.string.setting_key_cirrus_player_tou_accepted_version), "3.0")
                .commit();
    }

    /** Starts the app where it was left last: the cloud library home. */
    public static Activity startOnLibrary() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.setting_key_last_mode),
                        app.getString(R.string.setting_value_last_viewed_library))
                .putString(app.getString(R.string.setting_key_last_library_source), "cirrus")
                .commit();
        return Host.start(new Intent(app, LauncherActivity.class));
    }

    /** The id of the cloud playlist with this name in the app's library, or -1. */
    public static long playlistId(String name) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaProvider.Playlists.getContentUri("cirrus"), null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }
            }
        }
        return -1;
    }

    /** The visible library list of the top screen (in the current tab on a tab screen). */
    public static ListView list() {
        return (ListView) find(Host.top().getWindow().getDecorView(), null, ListView.class);
    }

    /** The row of the visible list that shows the text, or null. */
    public static View row(String text) {
        return find(list(), text, null);
    }

    /** Clicks the row of the visible list that shows the text. */
    public static void clickRow(String text) {
        ListView list = list();
        View row = row(text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    /** Clicks the visible view that shows exactly this text. */
    public static void click(String text) {
        Host.click(find(Host.top().getWindow().getDecorView(), text, null));
    }

    /** Long-presses a row of the visible list and picks an item of its context menu. */
    public static void contextMenu(String text, String item) {
        row(text).performLongClick();
        Host.settle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View choice = find(items, item, null);
        int position = items.getPositionForView(choice);
        items.performItemClick(choice, position, items.getItemIdAtPosition(position));
        Host.settle();
    }

    /** Clicks a button (AlertDialog.BUTTON_POSITIVE...) of the dialog showing. */
    public static void dialogButton(int which) {
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    /**
     * The first visible view under a view that shows the text (a TextView showing exactly it, or
     * the list row holding it), or that is of the class.
     */
    private static View find(View view, String text, Class<?> cls) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((cls != null && cls.isInstance(view)) || (text != null && view instanceof TextView
                && text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, cls);
                if (found != null) {
                    return group instanceof ListView ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }
}
