package com.amazon.mp3.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.config.Region;
import com.amazon.mp3.service.LocaleService;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.service.job.JobSessionActivity;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.StorageInfo;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.PersistentPlayerWrapper;

/**
 * The BaseActivity class is the base class for the application's activities. It
 * provides common features such as the connection error dialog and the low storage check.
 */
public abstract class BaseActivity extends JobSessionActivity {
    // Constants
    public static final String STATE_LOCALE = "com.amazon.mp3.STATE_LOCALE";

    // Dialogs
    private static final int CONNECTION_ERROR_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();

    // Run-Time Helpers
    private Handler mHandler = new Handler();
    /**
     * Starts true, so isDestroyed() also reports true before onCreate has run.
     */
    private boolean mDestroyed = true;
    /**
     * Zero is Android's undefined orientation, so the first change to a real orientation also
     * hides the buy overlay.
     */
    private int mOrientation = 0;
    private static boolean sIsLowMemory = false;
    private Region mRegion = Configuration.getRegion();

    // Persistent player control.
    protected PersistentPlayerWrapper mPersistentPlayerWrapper;

    /**
     * This method should only be accessed by StorageInfo, LauncherActivity and IntentProxyActivity.
     * @param haltingClass the calling class
     * @param isLowMemory Boolean value of whether or not the activity should finish on resuming
     */
    public static void setLowMemory(Class<?> haltingClass, boolean isLowMemory) {
        // The caller passes its own class, and anything other than these three classes gets a
        // RuntimeException before the flag changes.
        if (!StorageInfo.class.equals(haltingClass)
                && !LauncherActivity.class.equals(haltingClass)
                && !IntentProxyActivity.class.equals(haltingClass))
            throw new RuntimeException(new IllegalAccessException("setLowMemory can only be accessed by StorageInfo, LaunchActivity, and IntentProxyActivity"));

        // The flag is static, so it applies to every BaseActivity, each of which finishes on its
        // next onResume.
        sIsLowMemory = isLowMemory;
    }

    /**
     * Check if the data partition is full. If so, present the user with an error message that they
     * will not be able to use the application without some space.
     */
    protected void checkStorageSpace() {
        // The dialog cannot be cancelled, so the only way out is the OK button, which shuts the
        // app down.
        if (StorageInfo.isDataPartitionFull()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.dmusic_lowspace_error_title);
            alert.setMessage(R.string.dmusic_lowspace_error);
            alert.setCancelable(false);
            alert.setNeutralButton(R.string.dmusic_button_ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NotificationManager notiMan = (NotificationManager)BaseActivity.this.getSystemService(NOTIFICATION_SERVICE);
                    notiMan.cancel(1);

                    // Stop the download service
                    Intent intent = new Intent(BaseActivity.this, DownloadService.class);
                    BaseActivity.this.stopService(intent);

                    // Also stop the locale service
                    intent = new Intent(BaseActivity.this, LocaleService.class);
                    BaseActivity.this.stopService(intent);

                    // This makes every other BaseActivity finish when it next resumes, not just
                    // this one.
                    sIsLowMemory = true;
                    BaseActivity.this.finish();
                }
            });
            alert.show();
        }
    }

    /**
     * This method allows subclasses to specify whether or not they want this base class
     * to check for updates automatically.
     *
     * @return whether update should be checked, or not
     */
    protected boolean automaticallyCheckForUpdates()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDestroyed = false;
    }

    @Override
    protected void onDestroy()
    {
        // The player and action bar are torn down before super.onDestroy(), while the views still
        // exist.
        if (mPersistentPlayerWrapper != null)
            mPersistentPlayerWrapper.onDestroy();

        ActionBar custom_action_bar = getCustomActionBar();
        if (custom_action_bar != null)
            custom_action_bar.onActivityDestroyed();

        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPersistentPlayerWrapper != null)
            mPersistentPlayerWrapper.onPause();
    }

    @Override
    protected void onResume() {

        // finish() only requests closing, so the rest of onResume still runs.
        if (sIsLowMemory) {
            finish();
        }

        checkStorageSpace();

        if (mPersistentPlayerWrapper != null)
            mPersistentPlayerWrapper.onResume();

        super.onResume();

        // Activities also close when the detected locale is not supported by the current region.
        if (!mRegion.isDetectedLocaleSupported()) {
            finish();
        }

        if (automaticallyCheckForUpdates())
            UpdateCheckActivity.showIfUpdateIsAvailable(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mPersistentPlayerWrapper != null)
            mPersistentPlayerWrapper.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop()
    {
        hideBuyOverlayView();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The overlay is hidden only when the orientation actually changes, not on other
        // configuration changes.
        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;
            hideBuyOverlayView();
        }
    }

    /**
     * The retry throttle duration determines how long we should throttle retries initiated
     * by connection errors.
     *
     * @return the throttle duration in milliseconds
     */
    protected long getRetryThrottleDuration()
    {
    	return 10000;
    }

    /**
     * This method should be called to dismiss the connection error dialog,
     * if one is being shown.
     */
    protected void dismissConnectionErrorDialog()
    {
    	// Pairs with showConnectionErrorDialog, which shows the dialog through showDialog with the
    	// same id.
    	try {
    	    dismissDialog(CONNECTION_ERROR_DIALOG_ID);
    	} catch (IllegalArgumentException e) {
    	    // No connection error dialog has been shown yet, so there is nothing to dismiss.
    	}
    }

    /**
     * This method should be called by Activities to get the current
     * ActionBar view.
     *
     * @return the ActionBar, or null if the layout has none
     */
    protected ActionBar getCustomActionBar()
    {
    	// Returns null when the current layout has no ActionBar, which onDestroy checks for.
    	return (ActionBar)findViewById(R.id.ActionBar);
    }

    /**
     * This method should be called by Activities to get the current
     * application SharedPreferences.
     *
     * @return the preferences.
     */
    protected SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Returns whether this activity has been destroyed.
     * @return true if it was destroyed
     */
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == CONNECTION_ERROR_DIALOG_ID)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                onConnectionErrorDialogCancel();
              }
            });

            builder.setTitle(R.string.dmusic_no_connection_title);
            builder.setMessage(R.string.dmusic_no_connection_desc);
            builder.setPositiveButton(R.string.dmusic_button_retry, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Retry is ignored while isPaused() reports true.
                    if (!isPaused())
                        onRetryConnection();
                }
            });

            builder.setNegativeButton(R.string.dmusic_button_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            return builder.create();
        }
        else
        {
            return super.onCreateDialog(id);
        }
    }

    /**
     * This method should be overridden by subclasses to handle a user "retry"
     * request via the connection error dialog.
     */
    protected void onRetryConnection()
    {
    }

    /**
     * This method should be overridden by subclasses to handle a user "dismiss"
     * request via the connection error dialog.
     */
    protected void onConnectionErrorDialogCancel()
    {
    	finish();
    }

    /**
     * This runnable shows the connection error dialog without throttle.
     */
    private long mLastRetryTime = 0;
    private final Runnable mShowConnectionErrorDialogRunnable = new Runnable() {

		@Override
		public void run() {

			if (!isPaused())
			{
				// The time is recorded when the dialog is shown, and it is the base for the next
				// throttle delay.
				mLastRetryTime = System.currentTimeMillis();
				showDialog(CONNECTION_ERROR_DIALOG_ID);
			}
		}

    };

    /**
     * This method shows the connection error dialog with throttle. Subclasses
     * usually call this method to display the connection error dialog when there
     * is a connection error.
     *
     * The throttle prevents multiple dialogs from colliding if launched in quick
     * succession.
     */
    protected void showConnectionErrorDialog()
    {
    	long now = System.currentTimeMillis();
    	long delta = now - mLastRetryTime;

    	// The delay is the throttle minus the time since the last showing. With 10000 and 3000 ms
    	// elapsed it waits 7000 ms. When more time than the throttle has passed, as on the first
    	// call with mLastRetryTime 0, the delay is negative and the runnable runs at once.
    	mHandler.postDelayed(mShowConnectionErrorDialogRunnable, getRetryThrottleDuration() - delta);
    }

    /**
     * This method hides the buy overlay view if there is one.
     */
    public void hideBuyOverlayView()
    {
    	View overlayView = findViewById(R.id.BuyOverlayView);
    	if (overlayView != null)
    		overlayView.setVisibility(View.GONE);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Unregistering a receiver that is not registered throws; log it instead
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalStateException e) {
            Log.error("BaseActivity", "IllegalStateException is thrown when unregisterReceiver() is called");
        } catch (IllegalArgumentException e) {
            Log.error("BaseActivity", "IllegalArgumentException is thrown when unregisterReceiver() is called");
        }
    }
}
