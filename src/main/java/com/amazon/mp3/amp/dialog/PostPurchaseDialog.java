/*
 * Shows a yes/no prompt after a purchase, with a do-not-remind checkbox, and records the answer in
 * the default shared preferences. create() builds the dialog and binds the checkbox. Every button
 * press and every cancel then goes through updateSettings, which writes the suppression flag and,
 * on Yes, turns on automatic download of purchases. create() must run before any listener fires,
 * and only once per instance.
 */
package com.amazon.mp3.amp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.service.download.AutoDownloadPurchaseReceiver;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.DialogUtil;

/**
 * A dialog shown after a purchase that asks the user whether to enable automatic download of purchases.
 */
public class PostPurchaseDialog {

    private Context mContext;
    private CheckBox mDoNotRemindMeCheckBox = null;
    private AlertDialog mDialog;
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(final DialogInterface dialog) {
            updateSettings(false);
        }
    };

    private void updateSettings(final boolean autoDownloadEnabled) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        // The dialog is suppressed once auto download is enabled or the user asked not to be reminded
        final boolean checkboxChecked = autoDownloadEnabled || this.mDoNotRemindMeCheckBox.isChecked();

        // Yes stores true whatever the box shows. No or cancel with the box unchecked stores
        // false, so the prompt can appear again; with the box checked it stores true.
        editor.putBoolean(this.mContext.getString(R.string.setting_key_suppress_post_purchase_dialog), checkboxChecked);
        if (autoDownloadEnabled) {
            // All three steps run only on Yes; No and cancel leave the download settings as they
            // are.
            SettingsUtility.setCirrusDownloadPreference(this.mContext, autoDownloadEnabled);
            AutoDownloadPurchaseReceiver.setComponentEnabled(this.mContext, true);
            SettingsUtility.setLastAutoDownloadDateToLastPurchaseDate(this.mContext);
        }

        // commit() writes synchronously, so the flag is stored before the click handler dismisses
        // the dialog.
        editor.commit();
    }

    private DialogInterface.OnClickListener mOnButtonClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // BUTTON1 is the positive (Yes) button and BUTTON2 the negative (No), so only Yes
            // passes true here.
            updateSettings(which == DialogInterface.BUTTON1);

            if (which == DialogInterface.BUTTON2) {
                MetricsLogger.localDownloadRefused();
            }

            // The cancel path needs no dismiss call, because cancelling already closes the dialog.
            mDialog.dismiss();
        }
    };

    public PostPurchaseDialog(final Context context) {
        this.mContext = context;
    }

    public Dialog create() {
        // Each instance builds one dialog; a second call throws instead of building another dialog
        // and rebinding the checkbox field.
        if (this.mDialog != null) {
            throw new IllegalStateException("Dialog already created");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setOnCancelListener(this.mOnCancelListener);
        builder.setPositiveButton(R.string.dmusic_button_yes, mOnButtonClickListener);
        builder.setNegativeButton(R.string.dmusic_button_no, mOnButtonClickListener);
        builder.setTitle(R.string.dmusic_library_post_purchase_title);

        final View layout = View.inflate(this.mContext, R.layout.amp_library_dialog_checkbox, null);
        builder.setView(layout);
        ((TextView) layout.findViewById(R.id.TextView)).setText(R.string.dmusic_library_post_purchase_msg);
        this.mDoNotRemindMeCheckBox = (CheckBox) layout.findViewById(R.id.Checkbox);
        this.mDoNotRemindMeCheckBox.setText(R.string.dmusic_library_post_purchase_checkbox);

        this.mDialog = builder.create();
        DialogUtil.installDefaultKeyListener(this.mDialog);

        return this.mDialog;
    }

}
