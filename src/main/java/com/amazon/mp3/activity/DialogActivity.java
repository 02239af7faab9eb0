/*
 * Shows one warning-style alert dialog whose title and message come from the launching intent, and
 * closes the activity once that dialog is cancelled. getStartIntent packs the two strings as
 * extras, onCreate copies them into fields and restores the visible flag, and onPostCreate then
 * shows the dialog only if it is not already visible. Pressing OK or back cancels the dialog, and
 * the cancel listener calls finish. A new intent rereads the extras and rebuilds the dialog, and
 * subclasses can swap the builder, the dialog content or the key listener through the protected
 * hooks.
 */
package com.amazon.mp3.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.service.job.JobSessionActivity;
import com.amazon.mp3.util.DialogUtil;

public class DialogActivity extends JobSessionActivity {
    protected static final String EXTRA_DIALOG_TEXT = "com.amazon.mp3.activity.EXTRA_DIALOG_TEXT";
    protected static final String EXTRA_DIALOG_TITLE = "com.amazon.mp3.activity.EXTRA_DIALOG_TITLE";
    private static final String EXTRA_DIALOG_VISIBLE = "com.amazon.mp3.activity.EXTRA_DIALOG_VISIBLE";
    private static int MAIN_DIALOG_ID = 0;
    /**
     * Reached from the OK button and from any other cancel, such as the back key, so every
     * dismissal path ends the activity.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            DialogActivity.this.onDialogCancel();
        }
    };
    private DialogInterface.OnClickListener mOnOkClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Cancelling instead of dismissing routes the OK press through mOnCancelListener,
            // which finishes the activity.
            dialog.cancel();
        }
    };
    private String mText;
    private String mTitle;
    /**
     * True while dialog id 0 is shown through the managed-dialog API; it is saved across
     * recreation so the dialog is not shown twice.
     */
    private boolean mVisible = false;

    public static Intent getStartIntent(Context parent, int titleResId, int textResId) {
        Intent intent = new Intent(parent, DialogActivity.class);
        // Strings are resolved against the caller's context here, so the new activity receives
        // plain text, not resource ids.
        intent.putExtra(EXTRA_DIALOG_TITLE, parent.getString(titleResId));
        intent.putExtra(EXTRA_DIALOG_TEXT, parent.getString(textResId));
        return intent;
    }

    public static Intent getStartIntent(Context parent, String title, String text) {
        Intent intent = new Intent(parent, DialogActivity.class);
        intent.putExtra(EXTRA_DIALOG_TITLE, title);
        intent.putExtra(EXTRA_DIALOG_TEXT, text);
        return intent;
    }

    private void init() {
        this.mTitle = getIntent().getStringExtra(EXTRA_DIALOG_TITLE);
        this.mText = getIntent().getStringExtra(EXTRA_DIALOG_TEXT);
    }

    private void onDialogCancel() {
        finish();
    }

    /**
     * Removing first drops the cached dialog, so showDialog calls onCreateDialog again and the
     * dialog picks up the current title and text instead of reusing an old instance.
     */
    private void reshow() {
        hide();
        showDialog(0);
        this.mVisible = true;
    }

    protected Dialog createDialog() {
        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setIcon(R.drawable.icon_dialog_warning);
        builder.setTitle(this.mTitle);
        builder.setMessage(this.mText);
        // The negative slot carries the single OK button, and its listener cancels rather than
        // dismisses.
        builder.setNegativeButton(getString(R.string.dmusic_button_ok), this.mOnOkClickListener);
        return builder.create();
    }

    protected String getDialogText() {
        return this.mText;
    }

    protected String getDialogTitle() {
        return this.mTitle;
    }

    /**
     * removeDialog is only called when the flag says the dialog is up, so calling hide twice is
     * harmless.
     */
    protected void hide() {
        if (this.mVisible) {
            removeDialog(0);
            this.mVisible = false;
        }
    }

    /**
     * Subclasses return false to leave the shared default key handling off the dialog.
     */
    protected boolean installDefaultDialogKeyListener() {
        return true;
    }

    protected AlertDialog.Builder newAlertDialogBuilder() {
        return new AlertDialog.Builder(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog_activity);
        init();
        // Without saved state the flag starts false, so onPostCreate shows the dialog; after a
        // rotation with the dialog up it stays true and the system restores the managed dialog
        // itself.
        this.mVisible = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_DIALOG_VISIBLE, false);
    }

    protected Dialog onCreateDialog(int id) {
        // Only id 0 is built here; any other id goes to the superclass.
        if (id != 0) {
            return super.onCreateDialog(id);
        }
        Dialog dialog = createDialog();
        dialog.setOnCancelListener(this.mOnCancelListener);
        if (installDefaultDialogKeyListener()) {
            DialogUtil.installDefaultKeyListener(dialog);
        }
        return dialog;
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        hide();
        // Passing null rereads the new intent's extras and leaves mVisible false, so the following
        // reshow shows only the rebuilt dialog.
        onCreate(null);
        reshow();
    }

    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);
        if (!this.mVisible) {
            reshow();
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_DIALOG_VISIBLE, this.mVisible);
    }

    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search over this dialog.
        return false;
    }
}
