package com.amazon.mp3.store.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.TabActivity;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test support: the store's screens as the user reaches, reads and taps them. */
final class StoreScreens {
    private StoreScreens() {
    }

    /**
     * Starts the app with the store as the last mode, so the start opens the storefront.
     *
     * @param firstRunDone whether the first-run data-plan notice was already answered
     */
    static StorefrontActivity openStore(boolean firstRunDone) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.setting_key_last_mode),
                        app.getString(R.string.setting_value_last_viewed_store))
                .putBoolean(app.getString(R.string.setting_key_first_run_finished), firstRunDone)
                .commit();
        Host.start(new Intent(app, LauncherActivity.class));
        Host.settle();
        return (StorefrontActivity) Host.top();
    }

    /** Opens the store, types a query into its search box and taps Search. */
    static SearchResultTabActivity search(String query) {
        openStore(true);
        ((TextView) Host.top().findViewById(R.id.HomeSearchEditText)).setText(query);
        tap(R.id.HomeSearchButton);
        return (SearchResultTabActivity) Host.top();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog showing, and settles. */
    static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.settle();
    }

    /** Taps a view of the top activity by id, and settles. */
    static void tap(int id) {
        Host.click(Host.top().findViewById(id));
    }

    /** Selects a tab of the tab screen on top by its label, and settles. */
    static void selectTab(String label) {
        Host.click(((TabActivity) Host.top()).getTabHost().getTabWidget()
                .getChildTabViewByTag(label));
    }

    /** The activity of a tab of the tab screen on top. */
    static Activity tab(String label) {
        return ((ActivityGroup) Host.top()).getLocalActivityManager().getActivity(label);
    }

    /**
     * The store list of a tab of the tab screen on top, once more settled: a job's first steps
     * on the job service's own thread can lag behind the first settle on a busy machine.
     */
    static ListView list(String label) {
        Host.settle();
        return (ListView) tab(label).findViewById(R.id.BrowseListView);
    }

    /** The text of a view in each row of a list, as the adapter draws the rows. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) row(list, i).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    /** Whether an image view shows the placeholder rather than art from the server. */
    static boolean showsPlaceholder(ImageView image) {
        return image.getDrawable().getConstantState() == image.getResources()
                .getDrawable(R.drawable.artwork_placeholder).getConstantState();
    }

    /** A row of a list as the adapter draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Scrolls a row into view and taps it with a finger, and settles. */
    static void tapRow(ListView list, int position) {
        list.setSelection(position);
        Host.settle();
        touch(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** Scrolls a row into view and clicks it as a list item, and settles. */
    static void clickItem(ListView list, int position) {
        list.setSelection(position);
        Host.settle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    /** A finger down and up in the middle of a view on screen, and settles. */
    static void touch(View view) {
        press(view, MotionEvent.ACTION_DOWN);
        press(view, MotionEvent.ACTION_UP);
        Host.settle();
    }

    /**
     * Holds a finger on a row and opens its context menu (the menu dialog of the platforms the
     * app was written for), lifts the finger, and picks an item of the menu by its title.
     */
    static void contextMenu(ListView list, int position, String item) {
        list.setSelection(position);
        Host.settle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        press(row, MotionEvent.ACTION_DOWN);
        row.showContextMenu();
        press(row, MotionEvent.ACTION_CANCEL);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, i);
            }
        }
        Host.settle();
    }

    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f,
                view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
