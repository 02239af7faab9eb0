/*
 * Wraps a single no-connection dialog, built once in the constructor, and reports its closing to
 * an OnDismissListener. The OK button and cancellation both call the listener. dismiss() cancels
 * the dialog, which runs the cancel path, so closing it from code also notifies the listener.
 * show() and dismiss() check isShowing, so redundant calls do nothing.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.mp3.R;

public class NoConnectionDialogNoRetry {
    private Context mContext;
    private Dialog mDialog;
    private DialogInterface.OnDismissListener mListener;

    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Calls the listener itself and then uses Dialog.dismiss, which does not run the
            // cancel listener, so the listener runs once per click.
            mListener.onDismiss(dialog);
            mDialog.dismiss();
        }
    };

    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mListener.onDismiss(dialog);
            dismiss();
        }
    };

    public NoConnectionDialogNoRetry(Context context) {
        mContext = context;
        // A no-op listener lets the click and cancel handlers call mListener without a null check.
        mListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        };
        mDialog = build();
    }

    public NoConnectionDialogNoRetry(Context context,
            DialogInterface.OnDismissListener listener) {
        mContext = context;
        // listener must not be null, because both handlers call it without checking.
        mListener = listener;
        mDialog = build();
    }

    private Dialog build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setOnCancelListener(mOnCancelListener);
        builder.setTitle(R.string.dmusic_no_connection_title);
        builder.setMessage(R.string.dmusic_no_connection_desc);
        builder.setPositiveButton(R.string.dmusic_button_ok, mOnClickListener);

        return builder.create();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }
}
