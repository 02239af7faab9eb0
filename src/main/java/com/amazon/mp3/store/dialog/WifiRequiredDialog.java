/*
 * Shows dialogs for when Wi-Fi is required. One is a purchase confirmation whose text depends on
 * OtaUtil.isEnabled(). The other is a download-failed prompt whose title and text depend on
 * whether Wi-Fi is on but unconnected, or off. The negative buttons cancel the dialog, so they and
 * the back key share mDialogCancelListener, which notifies the stored listener. Each show method
 * dismisses any current dialog and then stores its own listener.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.mp3.R;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.OtaUtil;

public class WifiRequiredDialog {
    private Dialog mDialog;
    private OnConfirmPurchaseListener mConfirmPurchaseListener;
    private OnDownloadFailedListener mDownloadFailedListener;

    public interface OnConfirmPurchaseListener {

        /**
         * Notify once "No" confirmation is received or the dialog otherwise cancelled.
         */
        public void onCancel();

        /**
         * Notify once "Yes" confirmation is received.
         */
        public void onYes();
    }

    public interface OnDownloadFailedListener {
        public void onClose();
    }

    /**
     * Clears only the download-failed listener. mConfirmPurchaseListener stays set, which
     * mConfirmPurchaseYesListener relies on to call onYes after dismissing.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mDownloadFailedListener = null;
    }

    /**
     * Prompt user to confirm the purchase and allow it if confirmed.
     * 
     * @param context - a valid Context
     * @param listener (nullable)
     */
    public void showConfirmPurchase(Context context, OnConfirmPurchaseListener listener) {
        dismiss();
        mConfirmPurchaseListener = listener;

        String message;
        if (OtaUtil.isEnabled()) {
            message = context.getString(R.string.dmusic_connectivity_invalid_purchase_ota_desc);
        } else {
            message = context.getString(R.string.dmusic_connectivity_invalid_purchase_no_ota_desc);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.dmusic_connectivity_download_delay_title);
        alert.setMessage(message);
        alert.setOnCancelListener(mDialogCancelListener);
        alert.setNegativeButton(R.string.dmusic_button_no, mCancelDialogClickListener);
        alert.setPositiveButton(R.string.dmusic_button_yes, mConfirmPurchaseYesListener);
        mDialog = alert.show();
    }

    /**
     * Notify user that a download is waiting and prompt for Wifi configuration,
     * depending on whether Wifi is disabled or has no connection.
     * 
     * @param context - a valid Context
     * @param listener (nullable)
     */
    public void showDownloadFailed(Context context, OnDownloadFailedListener listener) {
        dismiss();
        mDownloadFailedListener = listener;

        // True when Wi-Fi is on but has no connection, which selects the disconnected title and
        // text; false selects the disabled ones.
        boolean isConnected = ConnectivityUtil.isWifiEnabledButNotConnected();

        int title = isConnected ?
                R.string.dmusic_connectivity_wifi_disconnected_title :
                R.string.dmusic_connectivity_wifi_disabled_title;

        int message = isConnected ?
                R.string.dmusic_connectivity_wifi_disconnected_desc :
                R.string.dmusic_connectivity_wifi_disabled_desc;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setOnCancelListener(mDialogCancelListener);
        alert.setNegativeButton(R.string.dmusic_button_download_later, mCancelDialogClickListener);
        alert.setPositiveButton(R.string.dmusic_button_configure_wifi, mDownloadFailedConfigureWifiClickListener);
        mDialog = alert.show();
    }

    /**
     * Shared by both dialogs. A set confirm-purchase listener gets onCancel, and only when it is
     * null does the download-failed listener get onClose.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mConfirmPurchaseListener != null)
                    mConfirmPurchaseListener.onCancel();
                else if (mDownloadFailedListener != null)
                    mDownloadFailedListener.onClose();
            }
        };

    /**
     * No and Download Later both go through cancel, so the notification comes from
     * mDialogCancelListener rather than from the click itself.
     */
    private DialogInterface.OnClickListener mCancelDialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mDialog.cancel();
            }
        };

    private DialogInterface.OnClickListener mConfirmPurchaseYesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (mConfirmPurchaseListener != null)
                    mConfirmPurchaseListener.onYes();
            }
        };

    /**
     * Opens Wi-Fi settings and closes with dismiss, so neither listener gets a cancel
     * notification.
     */
    private DialogInterface.OnClickListener mDownloadFailedConfigureWifiClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context context = ((Dialog) dialog).getContext();
                ConnectivityUtil.showConfigureWifiActivity(context);
                mDialog.dismiss();
            }
        };
}
