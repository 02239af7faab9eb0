/*
 * Shows a one-time data-plan notice that includes the carrier name and links to an upsell page,
 * and records in default shared preferences that the notice was handled. showIfFirstRun checks the
 * stored flag and the configured URL before building the dialog. The Learn More button, the
 * Continue button and cancellation all set the flag, so once any of them runs the dialog is not
 * shown again.
 */
package com.amazon.mp3.store.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.Log;

public class FirstRunDialog {

    private static final String TAG = "FirstRunDialog";

    private Context mContext;
    private SharedPreferences mPrefs;
    private Configuration mConfig;

    /**
     * Cancelling the dialog also counts as completing first run.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            setFirstRunAsCompleted();
        }
    };

    private DialogInterface.OnClickListener mOnLearnMoreClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // launch the upsell page and then complete
            try {
                // A NullPointerException or a missing activity for the view intent is only logged.
                // The flag is still set after the try block, so a failed launch does not bring the
                // dialog back.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mConfig.getString("url_upsell", "")));
                mContext.startActivity(intent);
            } catch (NullPointerException e) {
                Log.warning(TAG, "onClick could not parse URL", e);
            } catch (ActivityNotFoundException e) {
                Log.warning(TAG, "onClick could not start activity", e);
            }
            setFirstRunAsCompleted();
        }
    };

    private DialogInterface.OnClickListener mOnFirstRunContinueListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setFirstRunAsCompleted();
        }
    };

    public FirstRunDialog(Context ctx) {
        mContext = ctx;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mConfig = Configuration.getInstance();
    }

    /**
     * commit() writes synchronously. The key comes from a string resource and must match the key
     * read in showIfFirstRun.
     */
    private void setFirstRunAsCompleted() {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(mContext.getString(R.string.setting_key_first_run_finished), true);
        edit.commit();
    }

    public void showIfFirstRun() {
        if (!mPrefs.getBoolean(mContext.getString(R.string.setting_key_first_run_finished), false)) {
            final String url = mConfig.getString("url_upsell");
            // Returning here leaves the flag unset, so the check repeats on every later call until
            // a non-empty URL is configured.
            if (url == null || url.length() <= 0) {
                // Nothing to launch so bail out
                return;
            }

            String carrier = ConnectivityUtil.getCarrierName();
            // The carrier name is passed twice because the format string takes two arguments.
            String message = String.format(mContext.getString(R.string.dmusic_first_run_data_plan_desc),
                    carrier, carrier);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.dmusic_first_run_data_plan_title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.dmusic_button_learn_more,
                    mOnLearnMoreClickListener);
            builder.setPositiveButton(R.string.dmusic_button_continue,
                    mOnFirstRunContinueListener);
            builder.setOnCancelListener(mOnCancelListener);
            // The dialog is shown straight from the builder and no reference is kept, so this
            // class cannot dismiss it later.
            builder.show();
        }
    }
}
