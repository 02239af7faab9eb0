/*
 * Drives the player widget end to end under the host runner. Setup stores two device songs, and
 * the test creates a widget through Robolectric's shadow AppWidgetManager, then reads the widget's
 * views and clicks its buttons. The helpers share the manager shadow and the widget id, so
 * createWidget must set the id before widget, press or playImage is called.
 */
package com.amazon.mp3.amp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.amp.service.player.PlayerTests;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the playing track and its buttons control the player. */
@RunWith(HostRunner.class)
public class PlayerWidgetProviderTest {
    private ShadowAppWidgetManager mWidgets;
    /**
     * Set by createWidget in the test. The helpers read the view for this id on each call, so none
     * of them may run before it is set.
     */
    private int mWidgetId;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Two songs by one artist on one album, numbered 1 and 2, so next and previous each have a
        // neighbour to move to.
        PlayerTests.deviceSong("Artist", "Album", 1, "One", 30);
        PlayerTests.deviceSong("Artist", "Album", 2, "Two", 30);
        mWidgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private View widget() {
        return mWidgets.getViewFor(mWidgetId);
    }

    private void press(int id) {
        Host.click(widget().findViewById(id));
    }

    /**
     * Returns the resource id that the play button's current drawable was created from, which is
     * how the pause image is told apart from the play image.
     */
    private int playImage() {
        return shadowOf(((ImageView) widget().findViewById(R.id.WidgetPlayerPlayButton))
                .getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsTheTrackAndItsButtonsControlThePlayer() {
        mWidgetId = mWidgets.createWidget(PlayerWidgetProvider.class, R.layout.amp_player_widget);
        // Runs pending work so the provider's first update has reached the widget view before it
        // is inspected.
        Host.settle();
        assertEquals(View.VISIBLE, widget().findViewById(R.id.WidgetBanner).getVisibility());
        press(R.id.WidgetBanner);
        assertEquals(LibraryHomeActivity.class, Host.top().getClass());

        CloudLibrary.click("Songs");
        CloudLibrary.clickRow("One");
        // Leaving the library returns to the home screen with a track now playing, so the banner
        // is hidden and the track line shows.
        Host.pressBack();
        assertEquals(View.GONE, widget().findViewById(R.id.WidgetBanner).getVisibility());
        assertEquals("One | Artist", PlayerTests.texts(widget()));
        assertEquals(R.drawable.widget_pause_button, playImage());
        press(R.id.WidgetPlayerNextButton);
        assertEquals("Two | Artist", PlayerTests.texts(widget()));
        // The same button toggles: while playing it pauses, and its image switches back to the
        // play drawable.
        press(R.id.WidgetPlayerPlayButton);
        assertFalse(PlayerTests.service().isPlaying());
        assertEquals(R.drawable.widget_play_button, playImage());
        press(R.id.WidgetPlayerPrevButton);
        assertEquals("One | Artist", PlayerTests.texts(widget()));

        press(R.id.WidgetTextViewGroup);
        assertEquals(NowPlayingActivity.class, Host.top().getClass());
    }
}
