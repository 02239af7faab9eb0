/*
 * Shows a fixed screen while the detected locale is unsupported, and checks again on each resume
 * so that, once the locale is supported, it opens the dashboard and finishes.
 */
package com.amazon.mp3.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;

public class InvalidLocaleActivity extends Activity {
    public static void start(Activity parent) {
        Intent dashboardIntent = new Intent();
        dashboardIntent.setClass(parent, InvalidLocaleActivity.class);
        dashboardIntent.setAction("android.intent.action.VIEW");
        // Clear-top removes any screens above an existing instance of this screen.
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.startActivity(dashboardIntent);
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.common_invalid_locale_activity);
    }

    protected void onResume() {
        super.onResume();
        if (Configuration.getRegion().isDetectedLocaleSupported()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        }
    }
}
