/*
 * Starts the launcher activity through the host runner and checks which activity ends up on top:
 * on a first run, with a remembered last mode, in a Japanese locale, and for each dashboard button
 * and the search key. The helpers all read the host's activity stack, so each assertion reflects
 * the screen left by the clicks and back presses before it.
 */
package com.amazon.mp3.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DashboardActivity;
import com.amazon.mp3.activity.InvalidLocaleActivity;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.activity.StorefrontActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start routes to the right screen, and the dashboard opens the app's parts. */
@RunWith(HostRunner.class)
public class LauncherActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private static void start() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    /**
     * Buttons are picked by their position in the dashboard layout: index 0 opens the library and
     * index 1 the store, as the tests below show.
     */
    private static View dashboardButton(int index) {
        return ((ViewGroup) Host.top().findViewById(R.id.DashboardButtonLayout)).getChildAt(index);
    }

    private static Class<?> top() {
        return Host.top().getClass();
    }

    @Test
    public void firstRunShowsDashboard() {
        start();
        assertEquals(DashboardActivity.class, top());
        assertTrue(Host.screen(), Host.screen().contains("Listen | Shop"));
    }

    @Test
    public void lastModeOpensStoreOrLibrary() {
        start();
        Host.click(dashboardButton(1));
        // The two back presses leave the store and then the dashboard, so the next start is a
        // fresh launch that must rely on the remembered mode.
        Host.pressBack();
        Host.pressBack();
        // A new start after using the store opens the storefront.
        start();
        assertEquals(StorefrontActivity.class, top());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void unsupportedLocaleShowsInvalidLocale() {
        start();
        assertEquals(InvalidLocaleActivity.class, top());
    }

    @Test
    public void dashboardOpensLibraryStoreAndSearch() {
        start();
        Host.click(dashboardButton(0));
        // With no music yet, the library home shows its empty screen on top of it.
        assertEquals(LibraryHomeActivity.class, Host.activities().get(1).getClass());
        Host.pressBack();
        Host.click(dashboardButton(1));
        assertEquals(StorefrontActivity.class, top());
        // Back from the storefront leaves the dashboard on top, and its search request is invoked
        // next.
        Host.pressBack();
        // The search key: the window hands it to the activity's onSearchRequested.
        Host.top().onSearchRequested();
        // Runs pending work so the search screen has started before the top activity is read.
        Host.settle();
        assertEquals(SearchResultTabActivity.class, top());
    }
}
