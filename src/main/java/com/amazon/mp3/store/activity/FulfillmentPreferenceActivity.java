package com.amazon.mp3.store.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.CirrusTermsOfUseActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.activity.util.CirrusErrorDialogFactory;
import com.amazon.mp3.store.dialog.NoConnectionDialogNoRetry;
import com.amazon.mp3.store.job.CirrusAccountDetailsJob;
import com.amazon.mp3.store.job.FulfillmentPreferenceJob;
import com.amazon.mp3.store.job.TermsOfUseJob;
import com.amazon.mp3.store.util.SettingsUtility;

public class FulfillmentPreferenceActivity extends BaseActivity {

    private static final String TAG = FulfillmentPreferenceActivity.class.getSimpleName();

    /* Which dialog do we show*/
    private static final int PROGRESS_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    private static final int SET_FULFILLMENT_ERROR_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    private static final int ACC_LOCKED_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();

    private static final int TOU_REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    private static final String SET_FULFILLMENT_PREF_JOB_ID = "SET_FULFILLMENT_PREF_JOB_ID";
    private static final String GET_FULFILLMENT_PREF_JOB_ID = "GET_FULFILLMENT_PREF_JOB_ID";
    private static final String TOU_JOB_ID = "TOU_JOB_ID";
    
    private long mSetFulfillmentPrefJobId = Job.INVALID;
    private long mGetFulfillmentPrefJobId = Job.INVALID;
    private long mTouJobId = Job.INVALID;

    /**
     * These are the string values stored under the per-account preference key that initialize()
     * reads.
     */
    public static final String FULFILLMENT_NONE = "NONE";
    public static final String FULFILLMENT_CIRRUS = "YES";
    public static final String FULFILLMENT_LOCAL = "NO";
    public static final String FULFILLMENT_LOCAL_TRANSIENT = "SEEN";

    private Exception mSetFulfillmentPrefException;
    private String mAccountStatus;
    private String mAccountStatusReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_settings_purchase_prefs);

        initialize();
    }

    public void initialize() {
        CheckedTextView cirrusTextView = (CheckedTextView) findViewById(R.id.PurchasePrefCirrus);
        CheckedTextView phoneTextView = (CheckedTextView) findViewById(R.id.PurchasePrefPhone);
        cirrusTextView.setOnClickListener(mOnCirrusSelectedListener);
        phoneTextView.setOnClickListener(mOnLocalSelectedListener);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // figure out what the setting is for the current user
        AccountCredentials credentials = new AccountCredentials(this);
        // The key is the base setting key plus "." plus the account email, so each account keeps
        // its own choice. An unset key gives null, and then neither option is checked.
        String settingKey = getString(R.string.setting_key_fulfillment_preference) 
                    + "." + credentials.getEmailAddress();
        // checking the currently selected value
        String value = prefs.getString(settingKey, null);

        if (FULFILLMENT_CIRRUS.equals(value)) {
            cirrusTextView.setChecked(true);
        }else if (FULFILLMENT_LOCAL.equals(value)) {
            phoneTextView.setChecked(true);
        }
    }

    View.OnClickListener mOnCirrusSelectedListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Tapping the option that is already checked closes the screen without starting a job.
            if (v instanceof CheckedTextView && ((CheckedTextView) v).isChecked()) {
                //nothing to change
                finish();
            }else {
                // Users not opted in go to the terms screen first. Opted-in users fetch the terms
                // with a job, and the preference is set only if the most recent terms are
                // accepted.
                if (!SettingsUtility.isUserOptedInToCirrusPlayer(FulfillmentPreferenceActivity.this)) {
                    startTermsOfUseActivity();
                }else {
                    showDialog(PROGRESS_DIALOG_ID);
                    mTouJobId = addJob(new TermsOfUseJob());
                }
            }
        }
    };

    private void startTermsOfUseActivity() {
        Intent intent = new Intent(FulfillmentPreferenceActivity.this, CirrusTermsOfUseActivity.class);
        intent.putExtra("com.amazon.mp3.extra.EXTRA_DISABLE_JOB", true);
        startActivityForResult(intent, TOU_REQUEST_CODE);
    }

    View.OnClickListener mOnLocalSelectedListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Same rule as the cloud option: re-selecting the current choice just closes.
            if (v instanceof CheckedTextView && ((CheckedTextView) v).isChecked()) {
                //nothing to change
                finish();
            }else {
                showDialog(PROGRESS_DIALOG_ID);

                // Persist setting
                mSetFulfillmentPrefJobId = addJob(new FulfillmentPreferenceJob(FULFILLMENT_LOCAL));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (TOU_REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }else if (resultCode == RESULT_OK) {
                // Only RESULT_OK starts the cloud preference job. Any other result code leaves the
                // activity open with nothing pending.
                mSetFulfillmentPrefJobId = addJob(new FulfillmentPreferenceJob(FULFILLMENT_CIRRUS));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    
        // Progress dialog for setting fulfillment
        if (id == PROGRESS_DIALOG_ID) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Not cancelable, so the user cannot dismiss the progress dialog while a job is still
            // running.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.dmusic_set_fulfillment_pref_progress));
            dialog.setIndeterminate(true);
            return dialog;
        }

        // dialog to show if an error occurred setting the fulfillment preference
        if (id == SET_FULFILLMENT_ERROR_DIALOG_ID) {
            CirrusErrorDialogFactory cirrusErrorDialogFactory = 
                    new CirrusErrorDialogFactory(FulfillmentPreferenceActivity.this);

            // A Cirrus exception gets an account-specific dialog. Any other cause, including null,
            // falls through to the generic dialog.
            if (mSetFulfillmentPrefException instanceof CirrusExceptions.CirrusException) {
                return cirrusErrorDialogFactory.newCirrusAccountDetailsErrorDialog(
                        (CirrusExceptions.CirrusException) mSetFulfillmentPrefException);
            }
            //unknown general error
            return cirrusErrorDialogFactory.newGenericErrorDialog(getClass());
        }

        if (id == ACC_LOCKED_DIALOG_ID) {
            CirrusErrorDialogFactory cirrusErrorDialogFactory = 
                    new CirrusErrorDialogFactory(FulfillmentPreferenceActivity.this);
            return cirrusErrorDialogFactory.newCirrusAccountLockedDialog(
                    getClass(), mAccountStatus, mAccountStatusReason);
        }

        // Any other dialog id yields no dialog.
        return null;
    }

    @Override
    public boolean onSearchRequested() {
        // Consume the search key without opening search
        return true;
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int resultCode, Bundle resultData) {
        
        // Each job id is Job.INVALID while no job of that kind is pending, and is reset to
        // Job.INVALID once its result is handled, so a later callback can never match a finished
        // job.
        if (mSetFulfillmentPrefJobId == jobId) {
            if (resultCode == Job.RESULT_SUCCESS) {

                // Start a job to re-read the account details that may have changed
                // on the backend when you change the fulfillment preference
                mGetFulfillmentPrefJobId = addJob(new CirrusAccountDetailsJob());

                // Reset the cirrus download preference
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // A successful preference change always turns the cloud download setting off.
                editor.putBoolean(getString(R.string.setting_key_cirrus_download_pref), false);
                editor.commit();

            }else {
                // There was an error setting the preference
                // Remove the dialog and display an error message
                setResult(RESULT_CANCELED);
                removeDialog(PROGRESS_DIALOG_ID);

                // onCreateDialog reads this field to choose the error dialog, so it must be set
                // before showDialog.
                mSetFulfillmentPrefException = job.getFailureCause();
                showDialog(SET_FULFILLMENT_ERROR_DIALOG_ID);
            }
            mSetFulfillmentPrefJobId = Job.INVALID;
        }else if (mGetFulfillmentPrefJobId == jobId) {
            if (resultCode == Job.RESULT_SUCCESS) {
                // Account details have been saved, we can close the activity
                mAccountStatus = SettingsUtility.getAccountStatus(getApplicationContext());
                mAccountStatusReason = SettingsUtility.getAccountStatusReason(getApplicationContext());
                // Locked status with reason VCAC, TOU_VIOLATION or TOU_VIOLATION_FINAL_WARNING
                // always ends the session. TOU_VIOLATION_PERMANENT_SUSPENSION does so only when
                // the refreshed preference is cloud (YES).
                String fullfillmentPref = SettingsUtility.getFulfillmentPreference(getApplicationContext());
                // if the account is locked, show a dialog and sign out
                if ((mAccountStatus != null)
                        && (mAccountStatus.equals("LOCKED"))
                        && (("VCAC".equals(mAccountStatusReason))
                                || ("TOU_VIOLATION".equals(mAccountStatusReason))
                                || ("TOU_VIOLATION_FINAL_WARNING".equals(mAccountStatusReason))
                                || (("TOU_VIOLATION_PERMANENT_SUSPENSION".equals(mAccountStatusReason)) &&
                                        FULFILLMENT_CIRRUS.equals(fullfillmentPref)))) {
                    removeDialog(PROGRESS_DIALOG_ID);
                    showDialog(ACC_LOCKED_DIALOG_ID);
                    SettingsUtility.signOut(this);
                    // Returning here skips setResult and finish(), so the activity stays open to
                    // host the locked dialog after sign-out.
                    return;
                }else {
                    //the account is in good standing
                    setResult(RESULT_OK);
                }

            }else {
                // There was an error getting the details
                // Remove the dialog 
                setResult(RESULT_CANCELED);
                mGetFulfillmentPrefJobId = Job.INVALID;
                removeDialog(PROGRESS_DIALOG_ID);
                // The activity finishes once the error dialog is dismissed.
                showNoConnectionDialogThenFinish();
                return;
            }
            // The success path reaches this point, so the details job ends with the progress
            // dialog removed and the activity finished.
            mGetFulfillmentPrefJobId = Job.INVALID;
            removeDialog(PROGRESS_DIALOG_ID);
            finish();
        }else if (mTouJobId == jobId) {
            if (resultCode == Job.RESULT_SUCCESS) {
                // TOU job complete
                if (!SettingsUtility.isMostRecentTermsOfUseAccepted(this)) {
                    // if TOU was not accepted, then we open the TOU activity
                    removeDialog(PROGRESS_DIALOG_ID);
                    // The terms are still unaccepted, so the terms screen takes over. Its
                    // RESULT_OK starts the preference job in onActivityResult.
                    startTermsOfUseActivity();
                }else {
                    // start job to set the fullfillment preference
                    mSetFulfillmentPrefJobId = addJob(new FulfillmentPreferenceJob(FULFILLMENT_CIRRUS));
                }
            }else {
                // Error downloading TOU
                removeDialog(PROGRESS_DIALOG_ID);
                setResult(RESULT_CANCELED);
                showNoConnectionDialogThenFinish();
            }
            mTouJobId = Job.INVALID;
        }
    }

    private void showNoConnectionDialogThenFinish() {
        NoConnectionDialogNoRetry dialog = new NoConnectionDialogNoRetry(this,
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        finish();
                    }
                });
        dialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Ids are restored so results for jobs started before the activity was recreated are
            // still routed. A missing key reads as no job.
            mSetFulfillmentPrefJobId = savedInstanceState.getLong(SET_FULFILLMENT_PREF_JOB_ID, Job.INVALID);
            mGetFulfillmentPrefJobId = savedInstanceState.getLong(GET_FULFILLMENT_PREF_JOB_ID, Job.INVALID);
            mTouJobId = savedInstanceState.getLong(TOU_JOB_ID, Job.INVALID);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // All three pending job ids are saved so onRestoreInstanceState can match results from
            // jobs that outlive this instance.
            outState.putLong(GET_FULFILLMENT_PREF_JOB_ID, mGetFulfillmentPrefJobId);
            outState.putLong(SET_FULFILLMENT_PREF_JOB_ID, mSetFulfillmentPrefJobId);
            outState.putLong(TOU_JOB_ID, mTouJobId);
        }
        super.onSaveInstanceState(outState);
    }
}
