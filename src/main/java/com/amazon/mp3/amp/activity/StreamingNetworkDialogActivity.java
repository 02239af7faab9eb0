package com.amazon.mp3.amp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.store.util.SettingsUtility;

/**
 * Asks about streaming on the current network. RESULT_OK is returned only through the OK button.
 */
public class StreamingNetworkDialogActivity extends DialogActivity {
    private CheckBox mCheckBox;

    /**
     * This listener is called when the 'OK' button is touched in the dialog.
     */
    private final DialogInterface.OnClickListener mOnOkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The opt-out is saved before the activity finishes.
            updateDontShowState();
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * This listener is called when the 'Settings' button is touched in the dialog.
     */
    private DialogInterface.OnClickListener mOnSettingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            updateDontShowState();
            // The result stays RESULT_CANCELED from onCreate, and Settings is opened after this
            // dialog finishes.
            finish();
            SettingsActivity.start(StreamingNetworkDialogActivity.this);
        }
    };

    public static Intent getStartIntent(Context context) {
        return new Intent(context, StreamingNetworkDialogActivity.class);
    }

    /**
     * Update the don't show state preference if the checkbox is checked.
     */
    private void updateDontShowState() {
        // An unchecked box leaves the preference unchanged; this never turns the dialog back on.
        if (mCheckBox.isChecked()) {
            SettingsUtility.setShowStreamingNetworkDialog(this, false);
        }
    }

    @Override
    protected Dialog createDialog() {
        // The superclass dialog is not used; only the builder's dialog is returned.
        super.createDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dmusic_library_streaming_network_dialog_title);

        // Set the OK and Settings buttons text and callbacks
        builder.setPositiveButton(R.string.dmusic_button_ok, mOnOkClickListener);
        builder.setNegativeButton(R.string.dmusic_menu_main_settings, mOnSettingsClickListener);

        // Set the custom view for the checkbox
        View view = View.inflate(this, R.layout.amp_library_streaming_network_dialog, null);
        // Both button listeners read mCheckBox, so it must be assigned before the dialog can be
        // clicked.
        mCheckBox = (CheckBox) view.findViewById(R.id.StreamingNetworkCheckBox);
        builder.setView(view);

        return builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the default activity result to cancel. This will get overwritten if the
        // dialog is dismissed via the 'OK' button.
        setResult(RESULT_CANCELED);
    }
}
