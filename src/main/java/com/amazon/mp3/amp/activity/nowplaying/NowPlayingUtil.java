package com.amazon.mp3.amp.activity.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.util.Log;

public class NowPlayingUtil {
    private static final String LOGTAG = "NowPlayingUtil";
    private static final long ANIMATION_DURATION_IN_REGULAR_SCREEN = 450;
    private static final long ANIMATION_DURATION_IN_XLARGE_SCREEN = 350;
    private static final long ANIMATION_DURATION_OUT_REGULAR_SCREEN = 200;
    private static final long ANIMATION_DURATION_OUT_XLARGE_SCREEN = 500;
    private static final float Z_AXIS_DEPTH_CHANGE_REGULAR_SCREEN = 350;
    private static final float Z_AXIS_DEPTH_CHANGE_XLARGE_SCREEN = 350;
    /**
     * Same value as the platform's xlarge screen size.
     */
    private static final int SCREENLAYOUT_SIZE_XLARGE = 4;

    public static final String ACTION_FINISH_NOW_PLAYING = "com.amazon.mp3.amp.activity.nowplaying.finish";
    public static final String ACTION_CLEAR_AND_FINISH_NOW_PLAYING = "com.amazon.mp3.amp.activity.nowplaying.clear_and_finish";
    public static final String EXTRA_START_VIEW_FROM_ROTATED_POSITION = "start_view_from_rotated_position";

    public static void applyRotation(final Activity activity, final ViewGroup viewRoot,
            final float startDegree, final float endDegree,
            final boolean flipView, final Animation.AnimationListener listener) {
        // Extract the width and height of the display
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final float xCenter = display.getWidth() / 2f;
        // The pivot is centred horizontally and a quarter of the way down the display, measured on
        // the display, not the view.
        final float yCenter = display.getHeight() / 4f;

        final Configuration config = activity.getResources().getConfiguration();
        // The size bits hold 1 to 4, and masking with 4 matches only 4: large is 3 = 0b011, and 3
        // & 4 = 0.
        final boolean isTablet = (config.screenLayout & SCREENLAYOUT_SIZE_XLARGE)
                                     == SCREENLAYOUT_SIZE_XLARGE;
        final boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final float zAxisDepthChange = isTablet ? Z_AXIS_DEPTH_CHANGE_XLARGE_SCREEN
                                                : Z_AXIS_DEPTH_CHANGE_REGULAR_SCREEN;
        final Rotate3dAnimation rotationAnimation = new Rotate3dAnimation(startDegree, endDegree,
                xCenter, yCenter, zAxisDepthChange, flipView, isLandscape ? 1 : 2);

        // Determine animation duration
        if (isTablet) {
            rotationAnimation.setDuration(flipView ? ANIMATION_DURATION_OUT_XLARGE_SCREEN
                    : ANIMATION_DURATION_IN_XLARGE_SCREEN);
        } else {
            rotationAnimation.setDuration(
                    flipView ? ANIMATION_DURATION_OUT_REGULAR_SCREEN
                            : ANIMATION_DURATION_IN_REGULAR_SCREEN);
        }

        // Without fill-after the view snaps back to its unrotated state at the end. The listener
        // must hide or replace it, as DisplayOtherNowPlayingActivity does.
        rotationAnimation.setFillAfter(false);
        rotationAnimation.setAnimationListener(listener);

        viewRoot.startAnimation(rotationAnimation);
    }

    /**
     * Use this static method to clear out the now playing list and clear
     * the notification.  You should also pass whether you would like to go
     * to the library home activity.
     *
     * @param context the calling activity; passed in because this is used from all library activities
     * @param goToLibrary true to start library home activity
     */
    public static void clearAndFinishNowPlaying(Activity context, boolean goToLibrary) {
        // The caller finishes whether or not the library is opened.
        clearNowPlaying(context);
        context.finish();

        if (goToLibrary) {
            Log.debug(LOGTAG, "Starting library home");
            context.startActivity(LibraryHomeActivity.getStartIntent(context));
        }
    }

    public static void clearNowPlaying(Context context) {
        Log.debug(LOGTAG, "Clearing now playing list");

        // Send the stop command to the service
        Intent command = new Intent("com.amazon.mp3.playerservicecommand.stop");
        // sendBroadcast is asynchronous, so the list is cleared without waiting for playback to
        // stop.
        context.sendBroadcast(command);

        // Clear the np list
        NowPlaying np = NowPlaying.getInstance(context);
        np.clear();
    }

    /**
     * Saves the string of nowPlayingPrefsId as the now-playing mode, then asks the widget and
     * notification to refresh. service may be null.
     */
    public static void updateNowPlayingPrefs(Context context, int nowPlayingPrefsId, IPlaybackService service) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString(context.getString(R.string.setting_key_now_playing_mode), context.getString(nowPlayingPrefsId));
        // commit() writes synchronously, so the widget sees the new mode when the broadcast below
        // arrives.
        sharedPrefEditor.commit();

        // Tell appwidget to update itself
        Intent command = new Intent("com.amazon.mp3.playerservicecommand");
        command.putExtra("command", "appwidgetupdate");
        context.sendBroadcast(command);

        // Tell the player to update the "mode" of the notification
        if (service != null) {
            try {
                // The notification is refreshed only while playing.
                if (service.isPlaying()) {
                    service.showPlayingNotification();
                }
            } catch (RemoteException e) {
                // A failed service call is only logged; the preference and widget broadcast have
                // already gone out.
                Log.warning("NowPlayingUtil", "RemoteException on service call");
            }
        }
    }
}
