/*
 * Shows a storage-error dialog in one of two modes: confirming a purchase or offering to retry a
 * download. Each show method first calls dismiss(), which cancels any open dialog and clears both
 * listener fields, and then stores its own listener. The shared cancel and button handlers route
 * to whichever listener is set, checking the download listener first. Cancelling counts as "no"
 * for a purchase and as "close" for a download.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.mp3.R;

public class NoStorageDialog {

    /**
     * Callback for purchase mode; one of its methods runs for a button press or a cancel.
     */
    public static interface OnConfirmPurchaseListener {
        public void onYes();
        public void onNo();
    }

    /**
     * Callback for download mode: Retry maps to onRetry, and both Cancel and cancellation map to
     * onClose.
     */
    public static interface OnRetryDownloadListener {
        public void onRetry();
        public void onClose();
    }

    private Dialog mDialog;
    private OnRetryDownloadListener mDownloadListener;
    private OnConfirmPurchaseListener mPurchaseListener;

    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mDownloadListener != null) {
                mDownloadListener.onClose();
            } else if (mPurchaseListener != null) {
                mPurchaseListener.onNo();
            }
        }
    };

    private DialogInterface.OnClickListener mButtonClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // In purchase mode the positive button is labelled No and the negative button Yes, so
            // positive maps to onNo and negative to onYes. In download mode positive is Retry and
            // negative is Cancel. Any other button value is ignored.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if (mDownloadListener != null) {
                        mDownloadListener.onRetry();
                    } else if (mPurchaseListener != null) {
                        mPurchaseListener.onNo();
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    if (mDownloadListener != null) {
                        mDownloadListener.onClose();
                    } else if (mPurchaseListener != null) {
                        mPurchaseListener.onYes();
                    }
                    break;
                }
            }
        }
    };

    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.cancel();
            }

            mDialog = null;
        }

        // Both fields are cleared even when no dialog exists, so a new show call starts with
        // neither listener set.
        mDownloadListener = null;
        mPurchaseListener = null;
    }

    public void showConfirmPurchase(Context ctx, OnConfirmPurchaseListener l) {
        dismiss();

        // Only the purchase listener is set after dismiss(), so the shared handlers take their
        // purchase branches.
        mPurchaseListener = l;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setOnCancelListener(mDialogCancelListener);
        builder.setPositiveButton(R.string.dmusic_button_no, mButtonClickListener);
        builder.setNegativeButton(R.string.dmusic_button_yes, mButtonClickListener);
        builder.setTitle(R.string.dmusic_storage_error_title);
        builder.setMessage(R.string.dmusic_storage_purchase_error_desc);
        mDialog = builder.show();
    }

    public void showDownloadError(Context ctx, OnRetryDownloadListener l) {
        dismiss();

        // Only the download listener is set after dismiss(), so the shared handlers take their
        // download branches.
        mDownloadListener = l;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setOnCancelListener(mDialogCancelListener);
        builder.setPositiveButton(R.string.dmusic_button_retry, mButtonClickListener);
        builder.setNegativeButton(R.string.dmusic_button_cancel, mButtonClickListener);
        builder.setTitle(R.string.dmusic_storage_error_title);
        builder.setMessage(R.string.dmusic_storage_download_error_desc);
        mDialog = builder.show();
    }
}
