/*
 * Lets the user choose which networks streaming may use: all networks, Wi-Fi or 3G/4G, or Wi-Fi
 * only. onCreate inflates the layout and then calls initialize, which finds the three checked
 * views, gives them one shared click listener and checks the one that matches the stored setting.
 * A click maps the clicked view to its preference string, saves it through SettingsUtility and
 * closes the activity.
 */
package com.amazon.mp3.amp.service.player;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

public class StreamingNetworkPreferenceActivity extends BaseActivity {
    private static final String LOGTAG = StreamingNetworkPreferenceActivity.class.getSimpleName();

    /**
     * These strings are the values that get stored. initialize compares the saved setting to them
     * exactly, so changing one makes any value saved earlier throw.
     */
    public static final String STREAMING_NETWORK_ALL = "ALL_NETWORKS";
    public static final String STREAMING_NETWORK_WIFI_OR_3G4G = "WIFI_OR_3G4G";
    public static final String STREAMING_NETWORK_WIFI_ONLY = "WIFI_ONLY";

    CheckedTextView mCheckAll;
    CheckedTextView mCheck3g4gWifi;
    CheckedTextView mCheckWifiOnly;

    View.OnClickListener mNetworkSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is attached only to the three views in initialize, so one branch always
            // replaces this null.
            String selectedPref = null;

            // Determine which option has been selected
            if(v == mCheckAll) {
                selectedPref = STREAMING_NETWORK_ALL;
            }
            else if(v == mCheck3g4gWifi) {
                selectedPref = STREAMING_NETWORK_WIFI_OR_3G4G;
            }
            else if(v == mCheckWifiOnly) {
                selectedPref = STREAMING_NETWORK_WIFI_ONLY;
            }

            // Write to settings
            SettingsUtility.setStreamingNetworkPreference(StreamingNetworkPreferenceActivity.this, selectedPref);
            Log.debug(LOGTAG, "Streaming network preference set to: %s", selectedPref);

            // Close dialog
            finish();
        }
    };

    /**
     * Must run after setContentView, because findViewById looks up views in the inflated layout;
     * onCreate keeps that order.
     */
    public void initialize() {
        // Retrieve all appropriate handles
        mCheckAll = (CheckedTextView)findViewById(R.id.StreamingNetworkPrefAll);
        mCheck3g4gWifi = (CheckedTextView)findViewById(R.id.StreamingNetworkPref3g4gWifi);
        mCheckWifiOnly = (CheckedTextView)findViewById(R.id.StreamingNetworkPrefWifiOnly);

        // Set up handler for selection
        mCheckAll.setOnClickListener(mNetworkSelectedListener);
        mCheck3g4gWifi.setOnClickListener(mNetworkSelectedListener);
        mCheckWifiOnly.setOnClickListener(mNetworkSelectedListener);

        // Retrieve current setting and preselect
        String selectedNetwork = SettingsUtility.getStreamingNetworkPreference(this);
        if(STREAMING_NETWORK_ALL.equals(selectedNetwork)) {
            mCheckAll.setChecked(true);
        }
        else if(STREAMING_NETWORK_WIFI_OR_3G4G.equals(selectedNetwork)) {
            mCheck3g4gWifi.setChecked(true);
        }
        else if(STREAMING_NETWORK_WIFI_ONLY.equals(selectedNetwork)) {
            mCheckWifiOnly.setChecked(true);
        }
        else {
            // Any other stored value, null included, stops activity creation here instead of
            // showing no option checked.
            throw new IllegalArgumentException("Unknown streaming network pref value");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amp_settings_streaming_network_prefs);
        initialize();
    }
}
