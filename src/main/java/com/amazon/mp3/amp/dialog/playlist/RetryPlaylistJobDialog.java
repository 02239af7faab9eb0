package com.amazon.mp3.amp.dialog.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.mp3.R;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.util.DialogUtil;

/**
 * A dialog that prompts the user whether to retry a failed playlist job.
 */
public class RetryPlaylistJobDialog {
    /** The context. */
    private Context mContext;

    /** The dialog listener. */
    private Listener mListener;

    /** The playlist job. */
    private Job mJob;

    /** The created alert dialog. */
    private Dialog mDialog;

    /**
     *  The button click listener, retries the job on the positive button and cancels otherwise.
     */
    private final DialogInterface.OnClickListener mOnButtonClickListener = new DialogInterface.OnClickListener() {

        /**
         * Handles a button click.
         * @param dialog The dialog interface.
         * @param which The button.
         */
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Any button other than the positive one, including the negative "Cancel", reports
            // onCancel, the same callback as backing out.
            switch (which) {
                case DialogInterface.BUTTON1:
                    // Positive button is "Retry" button
                    mListener.onRetryJob(mJob);
                    break;
                default:
                    mListener.onCancel();
                    break;
            }
        }
    };

    /** The on cancel listener, notifies the listener that the dialog was cancelled. */
    private final DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        /**
         * OnCancelListener.
         * @param dialog The dialog interface.
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            // Fires when the dialog is cancelled rather than a button pressed; the listener gets
            // the same onCancel as for the Cancel button and cannot tell the two apart.
            mListener.onCancel();
        }
    };

    /**
     * Listener for the retry job dialog.
     */
    public interface Listener {
        /** Callback when the dialog is cancelled. */
        void onCancel();

        /**
         * Callback when the user chooses to retry the job.
         *
         * @param job The job to be retried.
         */
        void onRetryJob(Job job);
    }

    /**
     * Constructor.
     *
     * @param context  The context.
     * @param listener The dialog listener.
     * @param job The playlist job.
     */
    public RetryPlaylistJobDialog(final Context context, final Listener listener, final Job job) {
        // All three are required up front because create() and both listeners use them without
        // null checks.
        if (context == null || listener == null || job == null) {
            throw new IllegalArgumentException();
        }

        this.mContext = context;
        this.mListener = listener;
        this.mJob = job;
    }

    /**
     * Construct the dialog to be shown when an error occurs.
     *
     * @return The created dialog.
     */
    public Dialog create() {
        // Each instance builds one dialog for one job; a second call throws instead of creating
        // another dialog bound to the same listeners.
        if (this.mDialog != null) {
            throw new IllegalStateException("Dialog already created");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setOnCancelListener(mOnCancelListener);
        builder.setPositiveButton(R.string.dmusic_button_retry, mOnButtonClickListener);
        builder.setNegativeButton(R.string.dmusic_button_cancel, mOnButtonClickListener);

        // determine error by the type of exception returned
        final Exception ex = this.mJob.getFailureCause();
        // Only a CirrusException cause gets the service error text; any other cause, or no
        // recorded cause at all, is shown as a network error.
        if (ex != null && ex instanceof CirrusExceptions.CirrusException) {
            builder.setTitle(R.string.dmusic_playlist_retry_cirrus_error_title);
            builder.setMessage(R.string.dmusic_playlist_retry_cirrus_error_desc);
        } else {
            builder.setTitle(R.string.dmusic_playlist_retry_network_error_title);
            builder.setMessage(R.string.dmusic_playlist_retry_network_error_desc);
        }

        this.mDialog = builder.create();
        DialogUtil.installDefaultKeyListener(this.mDialog);
        return this.mDialog;
    }
}
