/*
 * Shows a warning dialog that names the device model and build and offers to open the dialer. A
 * checkbox on the dialog stores whether the warning should be suppressed. createDialog builds the
 * dialog from a checkbox layout. Both buttons share one click listener that closes the activity.
 * The checkbox listener writes the flag that EvoProxyCheckService reads before it posts its
 * notification.
 */
package com.amazon.mp3.amp.service.player;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.util.Log;

import java.util.HashMap;

public class EvoProxyCheckActivity extends DialogActivity {

    private static final String TAG = "EvoProxyCheckActivity";

    private static final String USER_FRIENDLY_EVO_MODEL = "HTC EVO";
    private static final String USER_FRIENDLY_EVO_SHIFT_MODEL = "HTC EVO Shift";

    /**
     * Maps raw Build.MODEL values to display names; any model not in the map is shown by its raw
     * value.
     */
    private static final HashMap<String, String> sUserFriendlyModelMap = new HashMap<String, String>();
    static {
        sUserFriendlyModelMap.put(EvoProxyCheckService.EVO_MODEL, USER_FRIENDLY_EVO_MODEL);
        sUserFriendlyModelMap.put(EvoProxyCheckService.EVO_SHIFT_MODEL, USER_FRIENDLY_EVO_SHIFT_MODEL);
    }

    /**
     * Looks up Build.MODEL in the map and falls back to Build.MODEL unchanged when there is no
     * entry.
     */
    private static String getUserFriendlyDeviceModel() {
        String deviceModel = Build.MODEL;
        String userFriendlyDeviceModel = sUserFriendlyModelMap.get(deviceModel);
        if (userFriendlyDeviceModel == null) {
            userFriendlyDeviceModel = deviceModel;
        }
        return userFriendlyDeviceModel;
    }

    @Override
    protected Dialog createDialog() {
        super.createDialog();

        Builder b = new Builder(this);
        b.setTitle(R.string.dmusic_playback_evo_proxy_dialog_title);
        // Both buttons use the same listener, which tells them apart by its which argument.
        b.setNegativeButton(R.string.dmusic_button_ok, mButtonClicked);
        b.setPositiveButton(R.string.dmusic_playback_evo_proxy_call_sprint, mButtonClicked);

        View root = View.inflate(this, R.layout.amp_library_dialog_checkbox, null);

        b.setView(root);

        // Set the description with the current build number and user-friendly device name
        String desc = getString(R.string.dmusic_playback_evo_proxy_dialog_desc,
                getUserFriendlyDeviceModel(), Build.DISPLAY);

        // The layout is expected to provide views with ids TextView and Checkbox; findViewById
        // returns null if either is missing, and the next call would then fail.
        TextView tv = (TextView) root.findViewById(R.id.TextView);
        tv.setText(desc);

        CheckBox cb = (CheckBox) root.findViewById(R.id.Checkbox);
        cb.setText(R.string.dmusic_playback_evo_proxy_dialog_suppress);
        cb.setOnCheckedChangeListener(mCheckBoxChanged);

        b.setView(root);

        return b.create();
    }

    /**
     * The positive button opens the dialer with a preset tel: URI. If no activity handles it, the
     * error is logged instead of crashing. Either button then finishes the activity, so the
     * activity closes along with its dialog.
     */
    private OnClickListener mButtonClicked = new OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("tel:888-211-4727"));
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Log.error(TAG, "Unable to start dialer");
                }
            }
            finish();
        }

    };

    /**
     * Writes every check-state change straight to the default preferences under the suppression
     * key, so unchecking turns the notification back on. commit() writes synchronously.
     */
    private OnCheckedChangeListener mCheckBoxChanged = new OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            SharedPreferences key = PreferenceManager.getDefaultSharedPreferences(EvoProxyCheckActivity.this);
            Editor editor = key.edit();
            editor
                    .putBoolean(
                            EvoProxyCheckActivity.this.getString(R.string.setting_key_suppress_evo_proxy_check),
                            isChecked).commit();
        }

    };

}
