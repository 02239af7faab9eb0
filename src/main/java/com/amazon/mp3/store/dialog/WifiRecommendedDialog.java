/*
 * Suggests using Wi-Fi, unless the user has turned this reminder off. The on/off state lives in
 * the default SharedPreferences, under a key read from resources, and defaults to on. A checkbox
 * in the dialog writes the inverse of its checked state there, so checking it stops later prompts.
 * show loads the prefs and key into fields that the checkbox listener uses, and dismiss clears
 * them.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.amazon.mp3.R;
import com.amazon.mp3.util.ConnectivityUtil;

public class WifiRecommendedDialog {
    private Dialog mDialog;
    private SharedPreferences mPrefs;
    private String mRememberKey;
    /**
     * Set once a dialog is actually shown and never reset, not even by dismiss. A skipped prompt
     * leaves it false.
     */
    private boolean mAlreadyPrompted = false;

    public boolean alreadyPrompted() {
        return mAlreadyPrompted;
    }

    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }

        mPrefs = null;
        mRememberKey = null;
    }

    public void show(Context context) {
        dismiss();

        Application app = (Application) context.getApplicationContext();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        mRememberKey = app.getString(R.string.setting_key_wifi_reminder_enabled);

        // Defaults to true, so with no stored value the reminder is shown.
        boolean shouldRemember = mPrefs.getBoolean(mRememberKey, true);

        if (shouldRemember) {
            View view = View.inflate(app, R.layout.store_recommend_wifi, null);
            CheckBox rememberCheckBox = (CheckBox) view.findViewById(R.id.RecommendWifiDisableCheckBox);
            rememberCheckBox.setOnCheckedChangeListener(mRememberCheckChanged);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dmusic_connectivity_recommend_wifi_title);
            builder.setView(view);
            // With a null listener, Continue just closes the dialog and triggers no callback.
            builder.setNegativeButton(R.string.dmusic_button_continue, null);
            builder.setPositiveButton(R.string.dmusic_button_configure_wifi, mConfigureWifiClickListener);
            mDialog = builder.show();
            mAlreadyPrompted = true;
        }
    }

    private DialogInterface.OnClickListener mConfigureWifiClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // dismiss runs first; the dialog argument still supplies its context afterwards.
            dismiss();
            Context context = ((Dialog)dialog).getContext();
            ConnectivityUtil.showConfigureWifiActivity(context);
        }
    };

    private CompoundButton.OnCheckedChangeListener mRememberCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = mPrefs.edit();
            // A checked box means the reminder is disabled, so false is stored; unchecking stores
            // true again. commit writes synchronously.
            editor.putBoolean(mRememberKey, !isChecked);
            editor.commit();
        }
    };
}
