/*
 * Shows two roaming prompts: one asks whether to go ahead with a purchase, and one reports a
 * failed download and offers Wi-Fi setup or a later download. In both, the message wording depends
 * on OtaUtil.isEnabled(). Each show method first calls dismiss, which closes any current dialog
 * and clears both listeners. It then stores the new listener, which the button and cancel handlers
 * read from the field. An instance therefore holds one dialog and one active listener at a time.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.mp3.R;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.OtaUtil;

public class RoamingDialog {
    private Dialog mDialog;
    private OnConfirmPurchaseListener mConfirmPuchaseListener;
    private OnDownloadFailedListener mDownloadFailedListener;

    public interface OnConfirmPurchaseListener {
        void onCancel();
        void onYes();
    }

    public interface OnDownloadFailedListener {
        void onClose();
    }

    /**
     * Closes with cancel and does not check isShowing, unlike the other dialog classes here. Both
     * listeners are cleared whichever prompt was shown.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }

        mConfirmPuchaseListener = null;
        mDownloadFailedListener = null;
    }

    /**
     * Shows the dialog at once and keeps it in mDialog. The listener may be null, in which case
     * the buttons notify nobody.
     */
    public void showConfirmPurchase(Context context, OnConfirmPurchaseListener listener) {
        dismiss();

        mConfirmPuchaseListener = listener;
        String message;

        // Which wording appears depends only on OtaUtil.isEnabled() at the time of this call.
        if (OtaUtil.isEnabled()) {
            message = context.getString(R.string.dmusic_connectivity_roaming_purchase_ota_desc);
        } else {
            message = context.getString(R.string.dmusic_connectivity_roaming_purchase_no_ota_desc);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dmusic_connectivity_download_delay_title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.dmusic_button_no, mConfirmPurchaseNoClick);
        builder.setPositiveButton(R.string.dmusic_button_yes, mConfirmPurchaseYesClick);
        builder.setOnCancelListener(mConfirmPurchaseCancel);
        mDialog = builder.show();
    }

    /**
     * Same sequence as showConfirmPurchase, with Download Later as the negative button and
     * Configure Wi-Fi as the positive one.
     */
    public void showDownloadFailedDialog(Context context, OnDownloadFailedListener listener) {
        dismiss();
        mDownloadFailedListener = listener;

        String message;

        if (OtaUtil.isEnabled()) {
            message = context.getString(R.string.dmusic_connectivity_roaming_download_ota_desc);
        } else {
            message = context.getString(R.string.dmusic_connectivity_download_no_ota_desc);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dmusic_connectivity_download_delay_title);
        builder.setMessage(message);
        builder.setOnCancelListener(mDownloadFailedCancel);
        builder.setNegativeButton(R.string.dmusic_button_download_later, mDownloadFailedTryLaterClick);
        builder.setPositiveButton(R.string.dmusic_button_configure_wifi, mDownloadFailedConfigureWifiClick);
        mDialog = builder.show();
    }

    private DialogInterface.OnClickListener mConfirmPurchaseNoClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // dismiss() clears the listener, so keep it for the notification
            OnConfirmPurchaseListener listener = mConfirmPuchaseListener;
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    };

    /**
     * Does not call dismiss, so the listener stays set after onYes; the AlertDialog closes itself
     * after the button click.
     */
    private DialogInterface.OnClickListener mConfirmPurchaseYesClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (mConfirmPuchaseListener != null) {
                mConfirmPuchaseListener.onYes();
            }
        }
    };

    /**
     * A back-key cancel reports the same onCancel as the No button.
     */
    private DialogInterface.OnCancelListener mConfirmPurchaseCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if (mConfirmPuchaseListener != null) {
                mConfirmPuchaseListener.onCancel();
            }
        }
    };

    private DialogInterface.OnCancelListener mDownloadFailedCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if (mDownloadFailedListener != null) {
                mDownloadFailedListener.onClose();
            }
        }
    };

    /**
     * Opens Wi-Fi settings, then closes with dismiss rather than cancel, so mDownloadFailedCancel
     * does not fire and the listener gets no onClose.
     */
    private DialogInterface.OnClickListener mDownloadFailedConfigureWifiClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Context context = ((Dialog) dialog).getContext();
            ConnectivityUtil.showConfigureWifiActivity(context);
            mDialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener mDownloadFailedTryLaterClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // dismiss() clears the listener, so keep it for the notification
            OnDownloadFailedListener listener = mDownloadFailedListener;
            dismiss();
            if (listener != null) {
                listener.onClose();
            }
        }
    };
}
