package com.amazon.mp3.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.DashboardActivity;
import com.amazon.mp3.activity.InvalidLocaleActivity;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.store.util.SettingsUtility;

/**
 * Routing activity: it starts one target screen, starts the ping once, and finishes immediately.
 */
public class LauncherActivity extends Activity {

    /**
     * Called when first starting the application.
     *
     * @param savedInstanceState The Activity's previous state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear the low-memory flag for this activity
        BaseActivity.setLowMemory(LauncherActivity.class, false);

        // start the primary activity
        if (Configuration.getRegion().isDetectedLocaleSupported()) {
            startDefaultActivity();
        } else {
            InvalidLocaleActivity.start(this);
        }

        // start the ping thread if it hasn't run before
        PingThread pingThread = PingThread.getInstance();
        // A Thread can be started only once, so later launches in the same process skip the start
        // once run() has begun.
        if (!pingThread.hasRun()) {
            pingThread.start();
        }
        // Finishing here keeps the launcher off the back stack.
        finish();
    }

    // Starts the last viewed mode of the application.  For store mode, the STOREFRONT is loaded.
    // For player mode, the LibraryHome activity is loaded.
    private void startDefaultActivity() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // A mode that was never saved stays null. Neither comparison below matches null, so this
        // falls through to the dashboard.
        final String lastViewedMode = settings.getString(getString(R.string.setting_key_last_mode), null);
        final String lastViewedStore = getString(R.string.setting_value_last_viewed_store);
        final String lastViewedLibrary = getString(R.string.setting_value_last_viewed_library);

        // Sign out a registered device that has no fulfillment preference.
        if (Configuration.getRegion().isCirrusSupportedLocaleDetected() && SettingsUtility.deviceTokenExists(this)) {
            if (SettingsUtility.getFulfillmentPreference(this) == null) {
                SettingsUtility.signOut(this);
            }
        }

        // The store is checked before the library, so the store wins if both keys held the same
        // value.
        if (lastViewedStore.equals(lastViewedMode)) {
            StorefrontActivity.start(this);
        } else if (lastViewedLibrary.equals(lastViewedMode)) {
            startActivity(LibraryHomeActivity.getStartIntent(this));
        } else {
            // The backup for the last viewed mode
            Intent dashboard = new Intent(LauncherActivity.this, DashboardActivity.class);
            startActivity(dashboard);
        }
    }

}
