/*
 * Owns the playback bar for one host activity: it binds to the playback service when constructed,
 * builds the bar once connected, and decides whether to show or hide it. The decision in
 * updateDisplay combines a per-instance show flag with a class-wide user mode, and is made on
 * connection, on resume, on the first window focus after resume and when the flag changes. A
 * receiver registered in onResume and removed in onPause re-evaluates the display only while the
 * bar is hidden. The host must forward onResume, onPause, onWindowFocusChanged and onDestroy in
 * lifecycle order.
 */
package com.amazon.mp3.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;
import com.amazon.mp3.util.Log;

public class PersistentPlayerWrapper {
    private static final String TAG = "PersistentPlayerWrapper";

    /**
     * Values for setDisplayFlag: FORCE_SHOW shows regardless of user mode, while AUTO_SHOW shows
     * only when the queue has songs unless a user mode overrides it.
     */
    public static final int FLAG_FORCE_SHOW = 1;
    public static final int FLAG_AUTO_SHOW = 2;
    private static final int FLAG_USER_MODE_OFF = 3;
    private static final int FLAG_USER_MODE_SHOW = 4;
    private static final int FLAG_USER_MODE_HIDE = 5;

    /**
     * Static, so a user-mode override applies to every wrapper at once.
     */
    private static int sUserMode = FLAG_USER_MODE_OFF;

    private Activity mHostActivity;
    private int mContentViewGroupId;
    private int mPersistentPlayerType;
    private int mShowFlag;
    private boolean mInitialWindowFocusHandled;
    private PersistentPlayer mPersistentPlayer;
    private IPlaybackService mPlaybackService;


    /**
     * Each connection replaces the bar, closing the old one first so its receiver is unregistered;
     * the new one is built against the content view found by id in the host.
     */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlaybackService = IPlaybackService.Stub.asInterface(service);

            if (mPersistentPlayer != null) {
                mPersistentPlayer.close();
            }
            mPersistentPlayer = PersistentPlayer.createPersistentPlayer(mPersistentPlayerType,
                    mHostActivity, mPlaybackService,
                    (ViewGroup)mHostActivity.findViewById(mContentViewGroupId));
            updateDisplay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the wrapper's reference is cleared; the existing bar stays in place until a
            // later connection replaces it.
            Log.warning(TAG, "disconnected from PlayerService");
            mPlaybackService = null;
        }
    };

    // helper listener just to show or hide the player if playback stops
    private BroadcastReceiver mPlaybackStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // we don't need to do anything if the persistent player is drawn
            if (!PersistentPlayer.isVisible()) {
                // Reached only while the bar is hidden; the redisplay is animated so the bar
                // slides in when playback starts or loads.
                String action = intent.getAction();
                int playState;

                // see if we have a playstate change action
                if (action.equals("com.amazon.mp3.playstatechanged")) {
                    playState = intent.getIntExtra("com.amazon.mp3.playstate", 0);
                    if (playState == PlaybackService.PLAYSTATE_PLAYING || playState == PlaybackService.PLAYSTATE_LOADING) {
                        // a new song is playing or loading
                        updateDisplay(true);
                    }
                // see whether now playing list is being modified
                } else if (action.equals(
                        "com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED")) {
                    // A missing extra reads as 0 and is ignored; only FLAG_LIST_SET and
                    // FLAG_TRACKS_INSERTED lead to a redisplay.
                    int queueState = intent.getIntExtra(
                            "com.amazon.mp3.amp.provider.NowPlaying.EXTRA_MUTATION_FLAGS", 0);
                    // show only for these kinds of queue mutation
                    if (queueState == NowPlaying.FLAG_LIST_SET || queueState == NowPlaying.FLAG_TRACKS_INSERTED) {
                        updateDisplay(true);
                    }
                }
            }
        }

    };

    /**
     * Uses the generic player type.
     */
    public PersistentPlayerWrapper(Activity hostActivity, int contentViewGroupId) {
        this(hostActivity, contentViewGroupId, PersistentPlayer.PLAYER_TYPE_GENERIC);
    }

    public PersistentPlayerWrapper(Activity hostActivity,
                                   int contentViewGroupId,
                                   int playerType) {
        mHostActivity = hostActivity;
        mContentViewGroupId = contentViewGroupId;
        mPersistentPlayerType = playerType;
        mShowFlag = FLAG_AUTO_SHOW;

        // The bar is created only in onServiceConnected; until then mPersistentPlayer is null,
        // updateDisplay, show and hide do nothing, and getPlayPauseButton returns null.
        PlaybackServiceUtil.bindToService(mHostActivity, mPlayerServiceConnection);
    }

    private void updateDisplay() {
        updateDisplay(false);
    }

    /**
     * Precedence is FORCE_SHOW first, then user mode SHOW or HIDE, then AUTO_SHOW's queue check.
     * Example: with mShowFlag = AUTO_SHOW and sUserMode = OFF, showIfRequired decides; a flag of
     * any other value that reaches the last branch throws.
     */
    private void updateDisplay(boolean animate) {
        synchronized (this) {
            if (mPersistentPlayer != null) {
                if (mShowFlag == FLAG_FORCE_SHOW) {
                    mPersistentPlayer.show(animate);
                } else if (sUserMode == FLAG_USER_MODE_SHOW) {
                    mPersistentPlayer.show(animate);
                } else if (sUserMode == FLAG_USER_MODE_HIDE) {
                    mPersistentPlayer.hide(animate);
                } else if (mShowFlag == FLAG_AUTO_SHOW) {
                    mPersistentPlayer.showIfRequired(animate);
                } else {
                    throw new IllegalArgumentException("mFlags value is unknown!");
                }
            }
        }
    }

    public ImageButton getPlayPauseButton() {
        if (mPersistentPlayer != null) {
            return mPersistentPlayer.getPlayPauseButton();
        } else {
            return null;
        }
    }

    public IPlaybackService getPlaybackService() {
        return mPlaybackService;
    }
    
    public void hide(boolean animate) {
        if (mPersistentPlayer != null) {
            mPersistentPlayer.hide(animate);
        }
    }

    /**
     * Reads the class-wide flag, so it reflects whichever bar last showed or hid itself.
     */
    public boolean isVisible() {
        return PersistentPlayer.isVisible();
    }

    public void onDestroy() {
        if (mPersistentPlayer != null) {
            mPersistentPlayer.close();
        }

        PlaybackServiceUtil.unbindFromService(mHostActivity, mPlayerServiceConnection);
    }

    /**
     * Must be paired with a prior onResume, since unregistering a receiver that was never
     * registered throws.
     */
    public void onPause() {
        // unregister the receiver; it is registered again in onResume
        mHostActivity.getApplicationContext().unregisterReceiver(mPlaybackStateChanged);
    }

    public void onResume() {
        // Reset so that the first focus gain after this resume triggers one more updateDisplay.
        mInitialWindowFocusHandled = false;

        // register a receiver to see when we want to show or hide the player
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.mp3.playstatechanged");
        filter.addAction("com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED");
        mHostActivity.getApplicationContext().registerReceiver(mPlaybackStateChanged, filter);

        updateDisplay();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // we ignore our window losing focus, but the first time we gain it after resuming
        // we update the display
        if (hasFocus && !mInitialWindowFocusHandled) {
            updateDisplay();
            mInitialWindowFocusHandled = true;
        }
    }

    /**
     * Non-animated variant; the nested lock on this is reentrant, so calling the two-argument form
     * inside it is fine.
     */
    public void setDisplayFlag(int flag) {
        synchronized (this) {
            setDisplayFlag(flag, false);
        }
    }

    public void setDisplayFlag(int flag, boolean animate) {
        synchronized (this) {
            // Passing the current flag again does nothing, so it cannot be used to force a
            // redisplay.
            if (flag != mShowFlag) {
                mShowFlag = flag;
                updateDisplay(animate);
            }
        }
    }

    public void show(boolean animate) {
        if (mPersistentPlayer != null) {
            mPersistentPlayer.show(animate);
        }
    }
}
