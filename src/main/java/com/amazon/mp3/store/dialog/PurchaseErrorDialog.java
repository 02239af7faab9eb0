/*
 * Builds, but does not show, an alert dialog for a purchase error, using the error code as the
 * string resource id of the message. From that code it also picks a category title and an optional
 * neutral help button. The help button's target URL comes from Configuration and is kept in
 * mNeutralButtonUrl for the shared click listener. A button press or a cancel ends in a single
 * OnDismissListener.onClose call that carries a button constant. Each generateDialog call first
 * drops the previous dialog and listener, so an instance holds at most one dialog.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.util.Log;

public class PurchaseErrorDialog {
    private static final String TAG = "PurchaseErrorDialog";
    private Dialog mDialog;
    private OnDismissListener mListener;
    /**
     * Set only when setNeutralButton adds a button, and read only when that neutral button is
     * clicked.
     */
    private String mNeutralButtonUrl;
    private Configuration mConfig = Configuration.getInstance();

    /**
     * Adds a neutral button only for the listed message ids, and records the configured URL that
     * matches it: Contact Us for the first group and Learn More (account setup) for the second.
     * Any other id, including 0, gets no neutral button. For example, dmusic_cirrus_error_73 gets
     * Contact Us, but dmusic_cirrus_error_63 gets none.
     */
    private void setNeutralButton(AlertDialog.Builder builder, int messageResId) {
        switch (messageResId) {
            case R.string.dmusic_purchase_partnersvc_error_06:
            case R.string.dmusic_purchase_partnersvc_error_07:
            case R.string.dmusic_purchase_partnersvc_error_08:
            case R.string.dmusic_purchase_partnersvc_error_09:
            case R.string.dmusic_purchase_partnersvc_error_10:
            case R.string.dmusic_purchase_partnersvc_error_11:
            case R.string.dmusic_purchase_partnersvc_error_13:
            case R.string.dmusic_purchase_partnersvc_error_14:
            case R.string.dmusic_purchase_partnersvc_error_15:
            case R.string.dmusic_purchase_partnersvc_error_16:
            case R.string.dmusic_purchase_partnersvc_error_17:
            case R.string.dmusic_purchase_partnersvc_error_27:
            case R.string.dmusic_purchase_partnersvc_error_28:
            case R.string.dmusic_purchase_partnersvc_error_29:
            case R.string.dmusic_cirrus_error_53:
            case R.string.dmusic_cirrus_error_54:
            case R.string.dmusic_cirrus_error_55:
            case R.string.dmusic_cirrus_error_56:
            case R.string.dmusic_cirrus_error_57:
            case R.string.dmusic_cirrus_error_58:
            case R.string.dmusic_cirrus_error_59:
            case R.string.dmusic_cirrus_error_60:
            case R.string.dmusic_cirrus_error_61:
            case R.string.dmusic_cirrus_error_62:
            case R.string.dmusic_cirrus_error_64:
            case R.string.dmusic_cirrus_error_65:
            case R.string.dmusic_cirrus_error_66:
            case R.string.dmusic_cirrus_error_68:
            case R.string.dmusic_cirrus_error_69:
            case R.string.dmusic_cirrus_error_71:
            case R.string.dmusic_cirrus_error_72:
            case R.string.dmusic_cirrus_error_73:
            case R.string.dmusic_cirrus_error_74:

                // provide a way for the user to get help
                builder.setNeutralButton(R.string.dmusic_button_contact_us, mDialogButtonClickListener);
                mNeutralButtonUrl = mConfig.getString("url_contact_us");
                break;

            case R.string.dmusic_purchase_partnersvc_error_12:
            case R.string.dmusic_purchase_partnersvc_error_18:
            case R.string.dmusic_purchase_partnersvc_error_19:
            case R.string.dmusic_purchase_partnersvc_error_20:
            case R.string.dmusic_purchase_partnersvc_error_21:
            case R.string.dmusic_purchase_partnersvc_error_22:
                builder.setNeutralButton(R.string.dmusic_button_learn_more, mDialogButtonClickListener);
                mNeutralButtonUrl = mConfig.getString("url_account_setup");
                break;

            default:
                break;
        }
    }

    /**
     * Maps message ids to a category title and falls back to the generic purchase error title. For
     * example, dmusic_cirrus_error_60 gives the authentication title, and an errorCode of 0 gives
     * the generic one. The title groups do not match the button groups: error_63 has a content
     * title but no help button, and error_73 has a help button but the generic title.
     */
    private void setTitle(AlertDialog.Builder builder, int messageResId) {
        switch (messageResId) {
            case R.string.dmusic_cirrus_error_53:
            case R.string.dmusic_cirrus_error_54:
            case R.string.dmusic_cirrus_error_64:
            case R.string.dmusic_cirrus_error_68:
                builder.setTitle(R.string.dmusic_purchase_error_title_signin);
                break;

            case R.string.dmusic_cirrus_error_57:
            case R.string.dmusic_cirrus_error_58:
            case R.string.dmusic_cirrus_error_59:
            case R.string.dmusic_cirrus_error_66:
            case R.string.dmusic_cirrus_error_69:
                builder.setTitle(R.string.dmusic_purchase_error_title_storage);
                break;

            case R.string.dmusic_cirrus_error_60:
                builder.setTitle(R.string.dmusic_purchase_error_title_authentication);
                break;

            case R.string.dmusic_cirrus_error_61:
            case R.string.dmusic_cirrus_error_63:
                builder.setTitle(R.string.dmusic_purchase_error_title_content);
                break;

            case R.string.dmusic_cirrus_error_62:
            case R.string.dmusic_cirrus_error_71:
            case R.string.dmusic_cirrus_error_72:
                builder.setTitle(R.string.dmusic_purchase_error_title_account);
                break;

            default:
                builder.setTitle(R.string.dmusic_purchase_error_title);
                break;
        }
    }

    /**
     * Closes the dialog only if it is still on screen, then forgets both the dialog and the
     * listener. Callbacks from an old dialog then find a null listener and notify nobody. With
     * nothing shown, the call does nothing.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mListener = null;
    }

    /**
     * Returns the created dialog unshown, so the caller must show it. errorCode must be a string
     * resource id or 0; 0 gives the literal "Unknown error" message and the generic title.
     */
    public Dialog generateDialog(Context context, int errorCode, OnDismissListener listener) {
        dismiss();

        mListener = listener;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, errorCode);
        if (errorCode == 0)
            builder.setMessage("Unknown error");
        else
            builder.setMessage(errorCode);
        builder.setOnCancelListener(mDialogCancelListener);
        // OK shares the click listener, so it reports BUTTON_POSITIVE through onClose.
        builder.setPositiveButton(R.string.dmusic_button_ok, mDialogButtonClickListener);
        setNeutralButton(builder, errorCode);
        mDialog = builder.create();
        return mDialog;
    }

    /**
     * For the neutral button, first opens mNeutralButtonUrl with ACTION_VIEW. For either button,
     * then calls onClose with the pressed button's constant.
     */
    private DialogInterface.OnClickListener mDialogButtonClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // launch a browser using the neutral button url, displaying help for the user
                try {
                    // A failure to start the activity, such as no app able to view the URL, is
                    // logged and swallowed. The listener is still notified afterwards.
                    Context context = ((Dialog)dialog).getContext();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mNeutralButtonUrl)));
                } catch (Exception e) {
                    Log.warning(TAG, "Exception: failed to launch browser", e);
                }
            }
            if (mListener != null) {
                mListener.onClose(which);
            }
        }
    };

    /**
     * The dialog has no negative button, so a cancel such as the back key is reported as
     * BUTTON_NEGATIVE.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if (mListener != null) {
                mListener.onClose(DialogInterface.BUTTON_NEGATIVE);
            }
        }
    };

    /**
     * Receives the constant that closed the dialog: BUTTON_POSITIVE, BUTTON_NEUTRAL, or
     * BUTTON_NEGATIVE for a cancel.
     */
    public interface OnDismissListener {
        public void onClose(int which);
    }
}
