/*
 * Dialog helpers. One restyles an AlertDialog's buttons with the app's secondary button background
 * and primary text colour, and the other installs a shared key listener that swallows the search
 * key.
 */
package com.amazon.mp3.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;
import android.widget.Button;

import com.amazon.mp3.R;

public class DialogUtil {

    private static OnKeyListener sNoSearchOnKeyListener;

    static {
        // A single stateless listener is shared by all dialogs. Returning true consumes the event,
        // so only the search key is blocked and every other key passes through.
        sNoSearchOnKeyListener = new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
            }
        };
    }

    public static void applyTheme(Dialog dialog) {
        // Dialogs that are not AlertDialogs are left unchanged.
        if (!(dialog instanceof AlertDialog)) {
            return;
        }

        AlertDialog alertDlg = (AlertDialog) dialog;
        Context context = dialog.getContext();

        int[] buttonTypes = new int[] {
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE };
        for (int type : buttonTypes) {
            Button button = alertDlg.getButton(type);
            // getButton returns null for a button the dialog does not have, so that button is
            // skipped.
            if (button == null)
                continue;

            button.setBackgroundResource(R.drawable.btn_secondary);
            button.setTextColor(context.getResources().getColorStateList(R.color.primary_text_color));
        }
    }

    /**
     * Installs a key listener that consumes the search key
     * @param dialog the dialog to apply the key handler to
     */
    public static void installDefaultKeyListener(Dialog dialog) {
        // This replaces any key listener the dialog already had.
        dialog.setOnKeyListener(sNoSearchOnKeyListener);
    }
}
