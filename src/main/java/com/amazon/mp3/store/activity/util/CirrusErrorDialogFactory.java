/*
 * Builds non-cancelable AlertDialogs for cloud-account errors, choosing the title and message from
 * an exception type, an account lock status and reason, or the class of the activity that started
 * the flow. Every button uses one of four listener fields. Each listener ends by setting
 * RESULT_CANCELED on the activity given to the constructor and finishing it, so pressing any
 * button closes that activity. The two listeners used for the VCAC lock reason sign the user out
 * first, and the Contact Us listeners open a configured URL before finishing. Each factory method
 * passes the built dialog to DialogUtil.installDefaultKeyListener and returns it without showing
 * it.
 */
package com.amazon.mp3.store.activity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.signin.SignInBaseActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.cirrus.CirrusExceptions.AuthenticationException;
import com.amazon.mp3.net.cirrus.CirrusExceptions.CirrusException;
import com.amazon.mp3.net.cirrus.CirrusExceptions.CirrusGeneralException;
import com.amazon.mp3.net.cirrus.CirrusExceptions.InvalidParameterException;
import com.amazon.mp3.net.cirrus.CirrusExceptions.InvalidTermsOfServiceException;
import com.amazon.mp3.net.cirrus.CirrusExceptions.StorageException;
import com.amazon.mp3.store.activity.FulfillmentPreferenceActivity;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.DialogUtil;

public class CirrusErrorDialogFactory {
    /**
     * The activity every dialog is built on and every button listener finishes. It is set once in
     * the constructor and is never null-checked.
     */
    private Activity mActivity;

    /**
     * Shared OK handler: reports cancellation to whatever started the activity and closes it, with
     * no other side effect.
     */
    private DialogInterface.OnClickListener mErrorDialogPositiveButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }
    };

    /**
     * Shared Contact Us handler: opens the "url_contact_us" configuration value with a view
     * intent, then finishes the activity in the same way as the OK handler.
     */
    private DialogInterface.OnClickListener mErrorDialogNeutralButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Configuration cfg = Configuration.getInstance();
            String url = cfg.getString("url_contact_us");
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }
    };

    /**
     * OK handler used only for the LOCKED plus VCAC case. Unlike the shared OK handler, it signs
     * out before finishing.
     */
    private DialogInterface.OnClickListener mVcacPositiveButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Log the user out
            SettingsUtility.signOut(mActivity);
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }
    };

    /**
     * Contact Us handler for the same VCAC lock. It signs out, then opens the contact URL, then
     * finishes.
     */
    private DialogInterface.OnClickListener mVcacNeutralButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Log the user out
            SettingsUtility.signOut(mActivity);

            Configuration cfg = Configuration.getInstance();
            String url = cfg.getString("url_contact_us");
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }
    };

    public CirrusErrorDialogFactory(Activity activity) {
        mActivity = activity;
    }

    /**
     * The instanceof checks run in order and the first match wins, so a type that extends one
     * tested earlier gets that earlier branch's text. Any other type, including null, reaches the
     * last branch.
     */
    public Dialog newCirrusAccountDetailsErrorDialog(CirrusException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Set the positive default button to OK
        builder.setPositiveButton(R.string.dmusic_button_ok,
                mErrorDialogPositiveButtonListener);
        builder.setNeutralButton(R.string.dmusic_button_contact_us,
                mErrorDialogNeutralButtonListener);
        // Not cancelable, so Back does not close the dialog. The only way out is a button, and
        // each button finishes the activity.
        builder.setCancelable(false);

        if (e instanceof StorageException) {
            builder.setTitle(R.string.dmusic_purchase_error_title_storage);
            builder.setMessage(R.string.dmusic_cirrus_error_57);
        } else if (e instanceof AuthenticationException) {
            builder.setTitle(R.string.dmusic_purchase_error_title_signin);
            builder.setMessage(R.string.dmusic_cirrus_error_64);
        } else if (e instanceof CirrusGeneralException) {
            builder.setTitle(R.string.dmusic_purchase_error_title_storage);
            builder.setMessage(R.string.dmusic_cirrus_error_58);
        } else if (e instanceof InvalidParameterException) {
            builder.setTitle(R.string.dmusic_purchase_error_title_storage);
            builder.setMessage(R.string.dmusic_cirrus_error_59);
        } else if (e instanceof InvalidTermsOfServiceException) {
            builder.setTitle(R.string.dmusic_purchase_error_title_signin);
            builder.setMessage(R.string.dmusic_cirrus_error_68);
        } else {
            // Assume no connection or fatal internal error
            builder.setTitle(R.string.dmusic_no_connection_title);
            builder.setMessage(R.string.dmusic_cirrus_error_49);
            // Clears the Contact Us button set above, so the fallback dialog offers only OK.
            builder.setNeutralButton(null, null);
        }

        AlertDialog dialog = builder.create();
        DialogUtil.installDefaultKeyListener(dialog);
        return dialog;
    }

    /**
     * Defaults are chosen first, then overridden by the caller's class. SignInBaseActivity or any
     * subclass of it gets the sign-in title and messages; exactly FulfillmentPreferenceActivity
     * gets its own pair; anything else keeps the defaults. For example, a SignInBaseActivity
     * subclass with "LOCKED" and "TOU_VIOLATION" shows error_54 under the sign-in title.
     * startActivityClass must not be null, because isAssignableFrom is called on it.
     */
    public Dialog newCirrusAccountLockedDialog(Class<?> startActivityClass,
            String accountStatus, String lockReason) {
        int messageId = R.string.dmusic_cirrus_error_55;
        int touMessageId = R.string.dmusic_cirrus_error_56;
        int titleId = R.string.dmusic_purchase_error_title_account;
        if (SignInBaseActivity.class.isAssignableFrom(startActivityClass)) {
            messageId = R.string.dmusic_cirrus_error_53;
            touMessageId = R.string.dmusic_cirrus_error_54;
            titleId = R.string.dmusic_purchase_error_title_signin;
        } else if (startActivityClass.equals(FulfillmentPreferenceActivity.class)) {
            messageId = R.string.dmusic_cirrus_error_71;
            touMessageId = R.string.dmusic_cirrus_error_72;
            titleId = R.string.dmusic_purchase_error_title_account;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(titleId);

        // Each comparison puts the literal on the left, so a null status or reason simply fails to
        // match. Only the VCAC reason uses the sign-out listeners; the three TOU reasons use the
        // shared ones.
        if ("LOCKED".equals(accountStatus) && "VCAC".equals(lockReason)) {
            builder.setMessage(messageId);
            // Set the positive default button to OK
            builder.setPositiveButton(R.string.dmusic_button_ok,
                    mVcacPositiveButtonListener);
            builder.setNeutralButton(R.string.dmusic_button_contact_us,
                    mVcacNeutralButtonListener);
        } else if ("LOCKED".equals(accountStatus) && "TOU_VIOLATION".equals(lockReason)) {
            builder.setMessage(touMessageId);
            // Set the positive default button to OK
            builder.setPositiveButton(R.string.dmusic_button_ok,
                    mErrorDialogPositiveButtonListener);
            builder.setNeutralButton(R.string.dmusic_button_contact_us,
                    mErrorDialogNeutralButtonListener);
        } else if ("LOCKED".equals(accountStatus)
                && "TOU_VIOLATION_FINAL_WARNING".equals(lockReason)) {
            builder.setMessage(R.string.dmusic_cirrus_error_107);
            // Set the positive default button to OK
            builder.setPositiveButton(R.string.dmusic_button_ok,
                    mErrorDialogPositiveButtonListener);
            builder.setNeutralButton(R.string.dmusic_button_contact_us,
                    mErrorDialogNeutralButtonListener);
        } else if ("LOCKED".equals(accountStatus)
                && "TOU_VIOLATION_PERMANENT_SUSPENSION".equals(lockReason)) {
            builder.setMessage(R.string.dmusic_cirrus_error_108);
            // Set the positive default button to OK
            builder.setPositiveButton(R.string.dmusic_button_ok,
                    mErrorDialogPositiveButtonListener);
            builder.setNeutralButton(R.string.dmusic_button_contact_us,
                    mErrorDialogNeutralButtonListener);
        }
        // If the status is not "LOCKED" or the reason matches none of the four branches, no
        // message or buttons are set and the dialog carries only the title.
        AlertDialog dialog = builder.create();
        DialogUtil.installDefaultKeyListener(dialog);
        return dialog;
    }

    /**
     * Fixed dialog for a failed fulfillment-preference fetch: it has the no-connection title and
     * one OK button that finishes the activity.
     */
    public Dialog newCirrusGetFulfillmentPrefFailedDialog() {
        // Create an OK dialog, the OK button will finish this activity
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Set the positive default button to OK
        builder.setPositiveButton(R.string.dmusic_button_ok,
                mErrorDialogPositiveButtonListener);
        builder.setCancelable(false);
        builder.setTitle(R.string.dmusic_no_connection_title);
        builder.setMessage(R.string.dmusic_cirrus_error_70);
        AlertDialog dialog = builder.create();
        DialogUtil.installDefaultKeyListener(dialog);
        return dialog;
    }

    public Dialog newGenericErrorDialog(Class<?> startActivityClass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setPositiveButton(R.string.dmusic_button_ok,
                mErrorDialogPositiveButtonListener);
        builder.setCancelable(false);

        builder.setTitle(R.string.dmusic_no_connection_title);
        // Unlike the locked-account method, equals is called on the constant, so a null
        // startActivityClass is accepted and gets error_73. Only an exact
        // FulfillmentPreferenceActivity match gets error_67.
        if (FulfillmentPreferenceActivity.class.equals(startActivityClass)) {
            builder.setMessage(R.string.dmusic_cirrus_error_67);
        } else {
            builder.setMessage(R.string.dmusic_cirrus_error_73);
        }

        AlertDialog dialog = builder.create();
        DialogUtil.installDefaultKeyListener(dialog);
        return dialog;
    }

}
