package com.amazon.mp3.amp.service.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.signin.LibrarySignInActivity;
import com.amazon.mp3.amp.service.sync.SyncService;

/**
 * Creates a simple dialog with display text and an OK button.
 *
 * Further knobs for customizing the dialog are provided as optional intent parameters:
 * an optional positive button text and the id of the runnable it triggers.
 */
public class PlaybackErrorDialogActivity extends DialogActivity {

    /**
     * A collection of integers mapping to the runnables that get triggered if one of the
     * buttons are clicked on the Dialog.
     */
    public static final int RUNNABLE_RESYNC = 1,
                            RUNNABLE_SIGN_IN = 2,
                            RUNNABLE_CONTACT_CUSTOMER_SUPPORT = 3,
                            RUNNABLE_SETTINGS = 4;

    private static final String EXTRA_BUTTON_TEXT = "com.amazon.mp3.activity.EXTRA_BUTTON_TEXT";
    private static final String EXTRA_BUTTON_RUNNABLE_ID = "com.amazon.mp3.activity.EXTRA_BUTTON_RUNNABLE_ID";

    private String mButtonText;
    private int mButtonRunnableId;

    /**
     * Call to create an intent that can be used to start an instance of this activity.  The
     * intent creator is responsible for properly using the intent, e.g. via startActivity()
     * or via PendingIntents.
     *
     * @param context the context creating the intent
     * @param dialogTitle the title of the dialog window
     * @param dialogText the text of the dialog window body
     * @param buttonText optional parameter, if not null is the positive button of the dialog
     * for handling the specified action, no positive button is shown if null
     * @param runnableId the runnable to call as a positive button press for the dialog,
     * must match one of the PlaybackErrorDialogActivity.RUNNABLE_* constants
     * @return an intent which starts this activity
     */
    public static Intent getStartIntent(Context context,
                                        String dialogTitle,
                                        String dialogText,
                                        String buttonText,
                                        int runnableId) {

        Intent intent = new Intent(context, PlaybackErrorDialogActivity.class);
        intent.putExtra("com.amazon.mp3.activity.EXTRA_DIALOG_TITLE", dialogTitle);
        intent.putExtra("com.amazon.mp3.activity.EXTRA_DIALOG_TEXT", dialogText);
        intent.putExtra(EXTRA_BUTTON_TEXT, buttonText);
        // The runnable id is stored even when buttonText is null; in that case no positive button
        // exists and it is never read.
        intent.putExtra(EXTRA_BUTTON_RUNNABLE_ID, runnableId);
        return intent;
    }

    private void init() {
        // Init member variables
        mButtonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        // A missing id reads as -1. If button text was given, clicking the button then throws from
        // the default branch.
        mButtonRunnableId = getIntent().getIntExtra(EXTRA_BUTTON_RUNNABLE_ID, -1);
    }

    /**
     * Creates a basic OK dialog
     */
    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = newAlertDialogBuilder();

        builder.setIcon(R.drawable.icon_dialog_warning);
        builder.setTitle(getDialogTitle());
        builder.setMessage(getDialogText());

        // The positive button is only shown when button text was passed in.
        if (mButtonText != null) {
            builder.setPositiveButton(mButtonText, mOnPositiveButtonClickListener);
        }

        // The OK button is always present and only cancels the dialog.
        builder.setNegativeButton(getString(R.string.dmusic_button_ok), mOnOkClickListener);

        return builder.create();
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        // init() runs first so mButtonText and mButtonRunnableId are already set if createDialog()
        // is reached from super.onCreate().
        init();
        super.onCreate(icicle);
    }

    /**
     * Handles the OK button
     */
    private final OnClickListener mOnOkClickListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    private final OnClickListener mOnPositiveButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Posting runs the action after this click handler returns and the dialog has been
            // cancelled, on the thread that handled the click.
            final Handler handler = new Handler();
            switch (mButtonRunnableId) {
                case RUNNABLE_RESYNC:
                    handler.post(mRunnableResync);
                    break;
                case RUNNABLE_SIGN_IN:
                    handler.post(mRunnableSignIn);
                    break;
                case RUNNABLE_CONTACT_CUSTOMER_SUPPORT:
                    handler.post(mRunnableContactCustomerSupport);
                    break;
                case RUNNABLE_SETTINGS:
                    handler.post(mRunnableSettings);
                    break;
                default:
                    // An unknown id throws before dialog.cancel(), so the dialog is not dismissed.
                    throw new IllegalArgumentException("Invalid runnable ID specified: " + mButtonRunnableId);
            }

            dialog.cancel();
        }
    };

    private final Runnable mRunnableResync = new Runnable() {
        @Override
        public void run() {
            SyncService.startSync(PlaybackErrorDialogActivity.this, SyncService.FLAG_PLAYLISTS
                    | SyncService.FLAG_UPDATES | SyncService.FLAG_DELETIONS
                    | SyncService.FLAG_SHOW_NOTIFICATION | SyncService.FLAG_ENQUEUE_IF_SYNCING);
        }
    };

    private final Runnable mRunnableSignIn = new Runnable() {
        @Override
        public void run() {
            Intent signInIntent = new Intent(PlaybackErrorDialogActivity.this, LibrarySignInActivity.class);
            startActivity(signInIntent);
        }
    };

    private final Runnable mRunnableContactCustomerSupport = new Runnable() {
        @Override
        public void run() {
            Context context = PlaybackErrorDialogActivity.this;
            AccountCredentials accountCredentials = new AccountCredentials(context);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            String[] recpt = new String[] {"music-support@mail.example"};
            intent.putExtra(Intent.EXTRA_EMAIL, recpt);
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dmusic_playback_error_tou_vcac_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.dmusic_playback_error_tou_vcac_email_body,
                accountCredentials.getEmailAddress()));
            // The chooser lets the user pick the mail app. A null title leaves the default chooser
            // heading.
            context.startActivity(Intent.createChooser(intent, null));
        }
    };

    private final Runnable mRunnableSettings = new Runnable() {
        @Override
        public void run() {
            SettingsActivity.start(PlaybackErrorDialogActivity.this);
        }
    };
}
