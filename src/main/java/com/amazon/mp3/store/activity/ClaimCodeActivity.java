/*
 * Lets the user type a claim code, redeems it in a background job, and shows the outcome.
 * initialize wires the views, fills in a code taken from the launch intent's data, and keeps Apply
 * enabled only while the field holds text. Apply adds a ClaimCodeJob and keeps its id, so
 * onJobStarted and onJobFinished react only to that job. The job gathers the claim client's
 * listener callbacks into a Bundle and returns error or success. A sign-in failure opens the
 * sign-in screen: an OK result starts redemption again, and a cancel closes this screen.
 */
package com.amazon.mp3.store.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.account.claimcode.ClaimCodeStatusListener;
import com.amazon.mp3.store.account.claimcode.DeviceMasterClaimCodeClient;
import com.amazon.mp3.util.DialogUtil;
import com.amazon.mp3.util.WakeLockHelper;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClaimCodeActivity extends BaseActivity {
    /**
     * Id passed to showDialog and dismissDialog, and matched in onCreateDialog to build the
     * progress dialog.
     */
    private static final int PROGRESS_DIALOG_ID = 987654;
    /**
     * Delay in milliseconds before the soft keyboard is requested for the code field.
     */
    private static final int SHOW_SOFT_KEYBOARD_DELAY = 500;

    public static final int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();
    /**
     * onActivityResult acts only on results that carry this code.
     */
    private static final int AUTHENTICATION_REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    private Views mViews = new Views();
    private WakeLockHelper mWakeLock;

    private AccountCredentials mCredentials;
    private Configuration mConfig = Configuration.getInstance();
    /**
     * Id of the latest claim job. Each redemption overwrites it, so job callbacks are handled only
     * for the most recent job.
     */
    private long mClaimCodeJobId = Job.INVALID;

    /**
     * Accepts every match, so each occurrence of the terms pattern becomes a link.
     */
    private Linkify.MatchFilter mGenericMatchFilter = new Linkify.MatchFilter() {

        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            return true;
        }
    };

    /**
     * Ignores the matched text, so every terms link opens the configured "url_claim_code_terms"
     * address.
     */
    private Linkify.TransformFilter mTermsOfServiceTransformFilter = new Linkify.TransformFilter() {

        @Override
        public String transformUrl(Matcher matcher, String url) {
            return mConfig.getString("url_claim_code_terms");
        }
    };

    /**
     * Looks up views by id, so it has to run after setContentView, as onCreate does.
     */
    private void initialize() {
        mWakeLock = new WakeLockHelper("ClaimCodeActivity");

        mCredentials = new AccountCredentials(this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(actionBar, getClass());

        mViews.mMessage = (TextView) findViewById(R.id.ClaimCodeMessage);
        mViews.mClaimCodeEditText = (EditText) findViewById(R.id.ClaimCodeEditText);
        // The watcher is added before the code is prefilled below, so a prefilled code also
        // enables Apply.
        mViews.mClaimCodeEditText.addTextChangedListener(mClaimCodeTextChangeListener);

        mViews.mTermsOfService = (TextView) findViewById(R.id.ClaimCodeTermsOfService);
        mViews.mApply = (Button) findViewById(R.id.ClaimCodeApply);
        // Starts disabled, and the text watcher enables it once the field is non-empty.
        mViews.mApply.setEnabled(false);
        mViews.mCancel = (Button) findViewById(R.id.ClaimCodeCancel);

        mViews.mApply.setOnClickListener(mApplyOnClickListener);
        mViews.mCancel.setOnClickListener(mCancelOnClickListener);

        // If the intent carries data with a non-empty "c" query parameter,
        // automatically fill in the EditText with that code.
        Uri claimCodeUri = getIntent().getData();
        if (claimCodeUri != null) {
            String codeParam = claimCodeUri.getQueryParameter("c");
            if (codeParam != null && codeParam.length() > 0) {
                mViews.mClaimCodeEditText.setText(codeParam);
            }
        }

        linkify();

        // Show the soft keyboard after a very slight delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(mViews.mClaimCodeEditText, 0);
            }
        }, SHOW_SOFT_KEYBOARD_DELAY);
    }

    /**
     * Treats the string resource as a regular expression over the terms text; the transform filter
     * supplies each link's target.
     */
    private void linkify() {
        String patternString = getString(R.string.dmusic_claim_code_entry_terms_link);
        Pattern pattern = Pattern.compile(patternString);
        Linkify.addLinks(mViews.mTermsOfService, pattern, "http://", mGenericMatchFilter,
        mTermsOfServiceTransformFilter);
    }

    /**
     * Puts the screen into a final error state. It hides the input and the terms, shows the
     * message, and relabels Apply as OK (which finishes) and Cancel as contact us. The new
     * listeners replace the originals, so Apply no longer redeems.
     */
    private void showContactUsErrorMessage(int errorStringId) {
        mViews.mMessage.setText(errorStringId);
        mViews.mMessage.setVisibility(View.VISIBLE);

        mViews.mApply.setText(R.string.dmusic_button_ok);
        mViews.mCancel.setText(R.string.dmusic_button_contact_us);

        mViews.mClaimCodeEditText.setVisibility(View.GONE);
        mViews.mTermsOfService.setVisibility(View.GONE);

        mViews.mApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mViews.mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the configured contact page in a viewer and then closes this screen.
                Intent contactUsIntent = new Intent(Intent.ACTION_VIEW);
                contactUsIntent.setData(Uri.parse(Configuration.getInstance().getString("url_contact_us")));

                startActivity(contactUsIntent);
                finish();
            }
        });
    }

    /**
     * Opens sign-in with no message. The result comes back through onActivityResult.
     */
    private void showSignInDialog() {
        startActivityForResult(new Intent(this, StoreSignInActivity.class),
                    AUTHENTICATION_REQUEST_CODE);
    }

    private void showSignInDialogWithMessage(int errorMessage) {
        Intent signInIntent = new Intent(this, StoreSignInActivity.class);
        // Passes the error string resource id so the sign-in screen can show why sign-in is
        // needed.
        signInIntent.putExtra("com.amazon.mp3.extra.MESSAGE_ID", errorMessage);
        startActivityForResult(signInIntent, AUTHENTICATION_REQUEST_CODE);
    }

    /**
     * Redeems whatever the field holds now. When called from onActivityResult, this does not
     * depend on whether Apply is enabled.
     */
    private void startRedeemingCode() {
        mClaimCodeJobId = addJob(new ClaimCodeJob(mWakeLock, mCredentials,
        mViews.mClaimCodeEditText.getText().toString()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If we are returning from the sign in activity and the user authenticated, start redeeming the code.
        // If the sign in activity was cancelled, close this activity.
        if (requestCode == AUTHENTICATION_REQUEST_CODE) {
            // After a successful sign-in, the same entered code is submitted again.
            if (resultCode == RESULT_OK) {
                startRedeemingCode();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_claim_code_activity);

        initialize();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the progress dialog is built here; other ids return null.
        if (id == PROGRESS_DIALOG_ID) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.dmusic_claim_code_progress));
            // Not cancelable, so it stays up until onJobFinished dismisses it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);

            DialogUtil.installDefaultKeyListener(dialog);

            return dialog;
        }

        return null;
    }

    @Override
    protected void onJobFinished(long id, Job job, int resultStatus, Bundle data) {
        // Results from any other job are ignored. The id stays Job.INVALID until the first job
        // is added.
        if (id == mClaimCodeJobId) {
            if (resultStatus == Job.RESULT_ERROR) {

                // Bundle.getInt returns 0 for a missing key, and that falls to the default branch
                // with the generic error.
                switch (data.getInt(ClaimCodeJob.EXTRA_FAILURE_CAUSE)) {
                    case ClaimCodeJob.FAILURE_SIGNIN_REQUIRED:
                        showSignInDialog();
                        break;
                    case ClaimCodeJob.FAILURE_GENERIC_FAILURE:
                        int failureMsg = data.getInt(ClaimCodeJob.EXTRA_FAILURE_MESSAGE_ID);
                        switch (failureMsg) {
                            // An invalid token sends the user to sign-in with that message. A
                            // missing parameter or not-secure error switches to the contact-us
                            // state. Any other message is shown inline so the user can edit the
                            // code and retry.
                            case R.string.dmusic_claim_code_devicemaster_error_invalid_token:
                                showSignInDialogWithMessage(R.string.dmusic_claim_code_devicemaster_error_invalid_token);
                                break;

                            case R.string.dmusic_claim_code_devicemaster_error_missing_parameter:
                            case R.string.dmusic_claim_code_devicemaster_error_not_secure:
                                showContactUsErrorMessage(failureMsg);
                                break;

                            default:
                                mViews.mMessage.setText(failureMsg);
                                mViews.mMessage.setVisibility(View.VISIBLE);
                        }

                        break;
                    default:
                        mViews.mMessage.setText(R.string.dmusic_claim_code_devicemaster_error_generic);
                        mViews.mMessage.setVisibility(View.VISIBLE);
                }
            } else if (resultStatus == Job.RESULT_SUCCESS) {
                String claimCodeAmount = data.getString(ClaimCodeJob.EXTRA_SUCCESS_AMOUNT);
                String dialogMessage;

                // A null or empty amount gives the generic completion text; otherwise the amount
                // is formatted into the credit message.
                if (claimCodeAmount == null || claimCodeAmount.length() == 0) {
                    dialogMessage = getString(R.string.dmusic_claim_code_entry_complete_generic);
                } else {
                    dialogMessage = String.format(getString(R.string.dmusic_claim_code_entry_complete_credit), claimCodeAmount);
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.dmusic_claim_code_entry_complete_title);
                // Not cancelable, so only OK dismisses it, and OK also finishes the activity.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(dialogMessage);
                dialogBuilder.setNeutralButton(R.string.dmusic_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        finish();
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = dialogBuilder.create();
                alert.show();
            }

            // Runs for every status of the tracked job, after any result UI has been set up.
            dismissDialog(PROGRESS_DIALOG_ID);
        }
    }

    @Override
    protected void onJobProgress(long id, Job job, Bundle data) {
        super.onJobProgress(id, job, data);
    }

    @Override
    protected void onJobStarted(long id, Job job) {
        // The progress dialog appears only for the tracked claim job.
        if (id == mClaimCodeJobId) {
            showDialog(PROGRESS_DIALOG_ID);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }

    private View.OnClickListener mApplyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startRedeemingCode();
        }
    };

    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports cancel to a caller that started this activity for a result, before closing.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private TextWatcher mClaimCodeTextChangeListener = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Guards the case where the text changes before the Apply button has been looked up.
            if (mViews.mApply != null) {
                mViews.mApply.setEnabled(s.length() > 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Holds the widgets found in initialize so handlers can reach them.
     */
    private static class Views {
        TextView mMessage;
        EditText mClaimCodeEditText;
        TextView mTermsOfService;
        Button mApply;
        Button mCancel;
    }

    /**
     * Background job that redeems one code. Its listener callbacks record the outcome in
     * mResultBundle and mFailed, and run publishes the bundle and maps mFailed to the result
     * status.
     */
    public static class ClaimCodeJob extends Job {
        public static final String EXTRA_SUCCESS_CODETYPE = "com.amazon.mp3.extra.CODE_TYPE";
        public static final String EXTRA_SUCCESS_AMOUNT = "com.amazon.mp3.extra.SUCCESS_AMOUNT";

        public static final String EXTRA_FAILURE_CAUSE = "com.amazon.mp3.extra.FAILURE_CAUSE";
        public static final String EXTRA_FAILURE_MESSAGE_ID = "com.amazon.mp3.extra.FAILURE_MESSAGE_ID";

        /**
         * Values stored under EXTRA_FAILURE_CAUSE. The activity switches on them.
         */
        public static final int FAILURE_SIGNIN_REQUIRED = -1;
        public static final int FAILURE_GENERIC_FAILURE = -2;

        private WakeLockHelper mWakeLock;
        private AccountCredentials mCredentials;
        private String mClaimCode;

        /**
         * Set only by the failure callbacks; a success callback leaves it false.
         */
        private boolean mFailed;
        /**
         * Filled by the listener callbacks, then passed to setResult at the end of run.
         */
        private Bundle mResultBundle;

        public ClaimCodeJob(WakeLockHelper wakeLock, AccountCredentials credentials, String claimCode) {
            mWakeLock = wakeLock;
            mClaimCode = claimCode;
            mCredentials = credentials;

            mResultBundle = new Bundle();
            mFailed = false;
        }

        /**
         * Failure callbacks mark the job failed and record the cause, plus a message id for
         * generic failures. The success callback stores the code type and the display string the
         * activity shows as the amount. The start and authenticating callbacks do nothing.
         */
        private ClaimCodeStatusListener mClaimCodeClientListener = new ClaimCodeStatusListener() {

            @Override
            public void onAuthenticating() {
            }

            @Override
            public void onFinishedFailed(int messageResourceId ) {
                mFailed = true;
                mResultBundle.putInt(EXTRA_FAILURE_CAUSE, FAILURE_GENERIC_FAILURE);
                mResultBundle.putInt(EXTRA_FAILURE_MESSAGE_ID, messageResourceId);
            }

            @Override
            public void onFinishedSuccess(int codeType, String displayFormat) {
                mResultBundle.putInt(EXTRA_SUCCESS_CODETYPE, codeType);
                mResultBundle.putString(EXTRA_SUCCESS_AMOUNT, displayFormat);
            }

            @Override
            public void onSignInRequired() {
                mFailed = true;
                mResultBundle.putInt(EXTRA_FAILURE_CAUSE, FAILURE_SIGNIN_REQUIRED);
            }

            @Override
            public void onStart() {
            }
        };

        @Override
        public void cancel() {
        }

        @Override
        public boolean restartable() {
            return true;
        }

        @Override
        public int run() throws Exception {
            // A full wake lock is held for the redemption. The finally block releases it even if
            // redeemCode throws; in that case the exception propagates and setResult is skipped.
            mWakeLock.acquireFull(getContext());
            try {
                DeviceMasterClaimCodeClient.getInstance(getContext()).addListener(mClaimCodeClientListener);
                DeviceMasterClaimCodeClient.getInstance(getContext()).redeemCode(mCredentials.getDeviceToken(), mClaimCode);
            }
            finally {
                mWakeLock.release();
            }

            setResult(mResultBundle);
            // Returns RESULT_ERROR on failure and RESULT_SUCCESS on success; onJobFinished relies
            // on exactly these two values. mFailed is read only after redeemCode returns, so only
            // listener callbacks delivered by then affect the outcome.
            return mFailed? Job.RESULT_ERROR : Job.RESULT_SUCCESS;
        }
    }
}
