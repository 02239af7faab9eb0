/*
 * Shows at most one dialog saying a download is delayed on the current connection; its text
 * depends on OtaUtil.isEnabled, and a button opens Wi-Fi settings. The shown dialog is held in
 * mDialog so that show can replace it and dismiss can cancel it.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.mp3.R;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.OtaUtil;

public class InvalidConnectionDialog {

    private Dialog mDialog;

    private DialogInterface.OnClickListener mConfigureWifiClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Context ctx = ((Dialog) dialog).getContext();
            ConnectivityUtil.showConfigureWifiActivity(ctx);
            // mDialog is dismissed here but not nulled. A later dismiss() call sees that it is not
            // showing and only clears the field.
            mDialog.dismiss();
        }
    };

    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.cancel();
            }

            mDialog = null;
        }
    }

    public void show(Context ctx) {
        // Cancels any dialog already open, so repeated calls never stack dialogs.
        dismiss();

        String desc;
        if (OtaUtil.isEnabled()) {
            desc = ctx.getString(R.string.dmusic_connectivity_invalid_download_ota_desc);
        } else {
            desc = ctx.getString(R.string.dmusic_connectivity_download_no_ota_desc);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.dmusic_connectivity_download_delay_title);
        builder.setMessage(desc);
        // A null listener means this button only closes the dialog.
        builder.setNegativeButton(R.string.dmusic_button_download_later, null);
        builder.setPositiveButton(R.string.dmusic_button_configure_wifi,
                mConfigureWifiClickListener);

        mDialog = builder.show();
    }
}
