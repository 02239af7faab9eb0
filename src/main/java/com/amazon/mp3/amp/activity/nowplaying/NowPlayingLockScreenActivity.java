package com.amazon.mp3.amp.activity.nowplaying;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.amazon.mp3.R;

/**
 * This activity is a translucent version of NowPlayingActivity, displaying
 * a now playing screen on top of the lock screen.
 */
public class NowPlayingLockScreenActivity extends NowPlayingActivity {
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int getContentViewId() {
        return R.layout.amp_now_playing_lock_screen;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Show over the lock screen, with the wallpaper behind
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                           | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

        // The theme must be set before super.onCreate so the views created there use it.
        setTheme(R.style.Theme_AmazonMP3_Invisible);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Adds no items and skips super, so no options menu shows here. onPrepareOptionsMenu does
        // the same.
        return true;
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide anything but the album art.
        findViewById(R.id.PlayerCoverViewSwitcher).setVisibility(View.GONE);
        getCustomActionBar().setVisibility(View.GONE);
        findViewById(R.id.PlayerCoverViewHeader).setVisibility(View.GONE);
        findViewById(R.id.PlayerCoverViewSeekBar).setVisibility(View.GONE);
        findViewById(R.id.PlayerCoverViewDurations).setVisibility(View.GONE);
        // Removing the listener drops the long-press menu on the album art.
        findViewById(R.id.PlayerCoverViewAlbumArt).setOnCreateContextMenuListener(null);

        // Close button
        findViewById(R.id.LockScreenCloseButton).setOnClickListener(mCloseClickListener);

        // Solid background on this platform version
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
            findViewById(R.id.PlayerCoverViewRoot).setBackgroundColor(getResources()
                    .getColor(R.color.listview_item_normal_background));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When we lose/gain keyguard, onResume will be called.
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Losing the keyguard also resumes this activity, so it finishes as soon as the lock
        // screen is gone.
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            // No more lock screen, kill it now.
            finish();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
            // Re-show the player after a delay to fix up the layout.
            mHandler.postDelayed(mRequestLayoutOnResume, 1000);
        }
    }

    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            finish();
        }
    };

    // Delayed re-show of the persistent player after resume
    private Runnable mRequestLayoutOnResume = new Runnable() {
        @Override
        public void run() {
            // (Ensure this a safe operation by checking paused status)
            if (!isPaused() && mPersistentPlayerWrapper != null) {
                mPersistentPlayerWrapper.show(false);
            }
        }
    };
};
