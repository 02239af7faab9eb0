/*
 * Runs a sign-in screen whose subclasses supply the view holder, the rule for enabling the sign-in
 * button and the actual sign-in call. This base class wires up the email and password fields, the
 * buttons and the two help links, and reacts to finished jobs. A sign-in click shows a progress
 * dialog, hides the keyboard and calls doSignIn. onJobFinished then matches the job id against
 * mSignInJobId; in Cirrus-supported locales it chains a CirrusAccountDetailsJob, whose outcome
 * leads to a locked-account dialog, an error message or success. Job ids, the message id and the
 * account status are written in onSaveInstanceState and read back in initialize, so pending work
 * and messages survive recreation.
 */
package com.amazon.mp3.activity.signin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.ClearCacheActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.activity.util.CirrusErrorDialogFactory;
import com.amazon.mp3.store.dialog.NoConnectionDialogNoRetry;
import com.amazon.mp3.store.job.CirrusAccountDetailsJob;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.DialogUtil;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses must call setContentView-dependent setup through onCreate, which inflates the shared
 * layout before initialize looks up every view by id.
 */
public abstract class SignInBaseActivity extends BaseActivity {
    private static final String TAG = "SignInBaseActivity";

    /**
     * Intent extra holding a string resource id, read only when EXTRA_MESSAGE is absent; the same
     * key also stores mExtendedMessageId in the saved state.
     */
    public static final String EXTRA_MESSAGE_ID =
            "com.amazon.mp3.extra.MESSAGE_ID";
    /**
     * Intent extra holding literal message text; it takes precedence over EXTRA_MESSAGE_ID and is
     * also shown as a toast.
     */
    public static final String EXTRA_MESSAGE =
            "com.amazon.mp3.extra.MESSAGE";
    private static final String EXTRA_ACCOUNT_STATUS =
            "com.amazon.mp3.extra.ACCOUNT_STATUS";
    /**
     * Stores isFinishing() at save time; onCreate reads it back so a recreated activity that was
     * finishing does not pop the no-connection dialog again.
     */
    private static final String EXTRA_IS_FINISHING =
            "com.amazon.mp3.extra.WORKING_STATUS";
    private static final String EXTRA_ACCOUNT_STATUS_REASON =
            "com.amazon.mp3.extra.ACCOUNT_STATUS_REASON";
    private static final String EXTRA_SIGNIN_JOB_ID =
            "com.amazon.mp3.extra.SIGNIN_JOB_ID";
    private static final String EXTRA_ACC_DETAIL_JOB_ID =
            "com.amazon.mp3.extra.ACC_DETAIL_JOB_ID";

    public static final int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * Managed dialog ids passed to showDialog and dismissDialog and routed in onCreateDialog; they
     * come from UniqueCodeUtil, like REQUEST_CODE.
     */
    private static final int PROGRESS_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    private static final int ACCOUNT_LOCKED_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    private static final int GENERIC_ERROR_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();

    /**
     * Plain holder filled in by initialize; the subclass creates the instance through getViews, so
     * it can subclass it to carry extra views.
     */
    protected class Views {
        EditText mEmailView;
        EditText mPasswordView;
        Button mSignInButton;
        Button mCancelButton;
        TextView mForgotPassword;
        TextView mNewCustomerView;
        TextView mMessageView;
    }

    protected Views mViews;
    protected ActionBar mActionBar;
    /**
     * -1 means no message; setMessage(int) hides the message view for that value, and the current
     * id is written to saved state.
     */
    protected int mExtendedMessageId = -1;
    protected Configuration mConfig;
    protected NoConnectionDialogNoRetry mNoConnectionDialogNoRetry;
    /**
     * Job.INVALID means no job is pending. onJobFinished compares incoming job ids against these
     * fields, and onSessionResumed tests mSignInJobId.
     */
    protected long mSignInJobId;
    protected long mAccountDetailsTosJobId;
    /**
     * Only gates the no-connection dialog; it is false unless restored from saved state in
     * onCreate.
     */
    private boolean mIsFinishing;

    /**
     * getViews is called from the superclass constructor, so a subclass override runs before the
     * subclass's own field initializers and must not rely on them.
     */
    public SignInBaseActivity() {
        mViews = getViews();
        mConfig = Configuration.getInstance();
        mSignInJobId = Job.INVALID;
        mAccountDetailsTosJobId = Job.INVALID;
    }

    private String mAccountStatus;
    private String mAccountStatusReason;

    /**
     * A MatchFilter for the linkify matches. This must be implemented to allow the default click 
     * handler to work e.g. can be set to return true in all cases, or a check against the protocol
     * portion of the URL can be made.
     */
    protected MatchFilter mGenericMatchFilter = new MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            // Accepting every match lets Linkify turn all pattern hits into links; the URL comes
            // from the transform filters below.
            return true;
        }
    };

    /**
     * A regex pattern and transform filter for the "New to Amazon MP3?" matches. This allows a core
     * part of the link (account domain) to be switched based on translated strings.
     */
    private TransformFilter mNewCustomerTransformFilter = new TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            // Ignores the matched text entirely; every new-customer link points to the configured
            // URL, whatever the visible wording.
            return mConfig.getString("url_new_customer");
        }
    };

    /**
     * A regex pattern and transform filter for the "Forgot your password?" matches. This allows a 
     * core part of the link (account domain) to be switched based on translated strings.
     */
    private TransformFilter mForgotPasswordTransformFilter = new TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return mConfig.getString("url_forgot_password");
        }
    };

    /**
     * A listener which dismisses the keyboard when the user chooses to sign-in while editing the
     * password.
     */
    private OnEditorActionListener mPasswordActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            final Context context = SignInBaseActivity.this;
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returns true so the editor action counts as handled; it only hides the keyboard and
            // does not start sign-in.
            inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            return true;
        }
    };

    /**
     * Called once, from the constructor, before any view exists; initialize fills the returned
     * holder.
     */
    protected abstract Views getViews();

    private TextWatcher mTextChangeListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // The email watcher is attached before the sign-in button is looked up in initialize,
            // so this guard keeps the subclass rule from running without a button.
            if (mViews.mSignInButton != null) {
                setSignInButtonEnabled();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) { }

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) { }
    };

    /**
     * Called after every edit of either field once the button exists; initialize starts the button
     * disabled until this enables it.
     */
    protected abstract void setSignInButtonEnabled();

    /**
     * Handles the authentication check when the user wants to sign in with
     * credentials
     */
    private OnClickListener mCredentialsSignInClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The progress dialog is non-cancelable and stays up until onJobFinished dismisses it.
            showDialog(PROGRESS_DIALOG_ID);

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            doSignIn();
        }
    };

    /**
     * onJobFinished only handles a result whose job id equals mSignInJobId, so the work started
     * here must be recorded in that field for its outcome to be processed.
     */
    protected abstract void doSignIn();

    private void showNoConnectionDialog(OnDismissListener listener) {
        // The dialog object is created and stored on every call, even when it is not shown.
        mNoConnectionDialogNoRetry = new NoConnectionDialogNoRetry(this, listener);
        // The dialog appears only when there is no connection and the restored state does not say
        // the activity was finishing. Its dismiss listener decides what happens next.
        if (!ConnectivityUtil.hasAnyInternetConnection()) {
            if (!mIsFinishing) {
                mNoConnectionDialogNoRetry.show();
            }
        }
    }

    /**
     * Initialize this activity. Subclasses should override this to customize anything
     * according to the type of activity, but should always call this
     * superclass implementation first.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     * shut down then this Bundle contains the data it most recently supplied in
     * onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    protected void initialize(Bundle savedInstanceState) {
        // Dismissing the no-connection dialog finishes the activity without setting a result.
        showNoConnectionDialog(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        // Views must be looked up before the message handling below, because both setMessage
        // variants write to mMessageView.
        mViews.mEmailView = (EditText) findViewById(R.id.UserCredentailsEmail);
        mViews.mEmailView.addTextChangedListener(mTextChangeListener);

        mViews.mPasswordView = (EditText) findViewById(R.id.UserCredentailsPassword);
        mViews.mPasswordView.setOnEditorActionListener(mPasswordActionListener);
        mViews.mPasswordView.addTextChangedListener(mTextChangeListener);

        mViews.mNewCustomerView = (TextView) findViewById(R.id.UserCredentailsNewCustomer);
        mViews.mForgotPassword = (TextView) findViewById(R.id.UserCredentailsForgotPassword);
        mViews.mMessageView = (TextView) findViewById(R.id.UserCredentailsMessage);

        mViews.mSignInButton = (Button) findViewById(R.id.UserCredentialsSignIn);
        // Starts disabled; only setSignInButtonEnabled, driven by text changes, turns it on.
        mViews.mSignInButton.setEnabled(false);
        mViews.mSignInButton.setOnClickListener(mCredentialsSignInClickListener);

        mViews.mCancelButton = (Button) findViewById(R.id.UserCredentialsCancel);
        mViews.mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // A string message wins over an id; a missing id defaults to -1, which hides the message
        // view.
        if (getIntent().getExtras() != null) {
            String message = getIntent().getExtras().getString(EXTRA_MESSAGE);
            if (message != null) {
                this.setMessage(message);
            } else {
                setMessage(getIntent().getExtras().getInt(EXTRA_MESSAGE_ID, -1));
            }
        }

        // The restored message id is applied after the intent message, so it decides what the
        // message view finally shows after recreation.
        if (savedInstanceState != null) {
            mSignInJobId = savedInstanceState.getLong(EXTRA_SIGNIN_JOB_ID, Job.INVALID);
            mAccountDetailsTosJobId = savedInstanceState.getLong(EXTRA_ACC_DETAIL_JOB_ID, Job.INVALID);
            mExtendedMessageId = savedInstanceState.getInt(EXTRA_MESSAGE_ID, -1);
            setMessage(mExtendedMessageId);
            mAccountStatus = savedInstanceState.getString(EXTRA_ACCOUNT_STATUS);
            mAccountStatusReason = savedInstanceState.getString(EXTRA_ACCOUNT_STATUS_REASON);
        }

        // Runs last, because it needs the two link views found above.
        linkify();
    }

    /**
     * Sets up the "New to Amazon MP3?" and "Forgot your password?" links. By default these links 
     * are set up as web links and require regex matches to apply links correctly. If your
     * application does not use this design, this method should be overridden.
     */
    protected void linkify() {
        // These localized strings are compiled as regexes, so the visible link text is itself the
        // pattern, and regex metacharacters in a translation would change what matches.
        final String newCustomerText = getString(R.string.dmusic_credentials_new_customer_link);
        final String forgotPasswordText = getString(R.string.dmusic_credentials_forgot_password_link);

        Linkify.addLinks(mViews.mNewCustomerView, Pattern.compile(newCustomerText),
                "http://", // a PREFIX to the url where the regex matches without a scheme
                mGenericMatchFilter, // a filter to optionally reject a match
                mNewCustomerTransformFilter); // a filter to transform the URL based on the regex
        // The forgot-password link uses an https scheme, while the new-customer link above uses
        // http.
        Linkify.addLinks(mViews.mForgotPassword, Pattern.compile(forgotPasswordText),
                "https://", 
                mGenericMatchFilter, 
                mForgotPasswordTransformFilter); 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from ClearCacheActivity, whatever its resultCode, ends this screen with
        // RESULT_OK.
        if (requestCode == ClearCacheActivity.REQUEST_CODE) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back behaves exactly like the cancel button: RESULT_CANCELED, then finish.
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    /* (non-Javadoc)
     * @see com.amazon.mp3.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_sign_in_activity);

        mActionBar = (ActionBar) findViewById(R.id.ActionBar);
        // Must be restored before initialize, because showNoConnectionDialog checks it.
        if (savedInstanceState != null) {
            mIsFinishing = savedInstanceState.getBoolean(EXTRA_IS_FINISHING, false);
        }
        initialize(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG_ID) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dmusic_setting_sign_in_waiting));
            // Not cancelable, so the user cannot back out of a pending sign-in through this
            // dialog.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            DialogUtil.installDefaultKeyListener(progressDialog);

            return progressDialog;
        } else if (id == ACCOUNT_LOCKED_DIALOG_ID) {
            // The activity creates a managed dialog once per id, so this dialog reflects the
            // status and reason stored when it was first built; those fields are restored from
            // saved state for recreation.
            return new CirrusErrorDialogFactory(this).newCirrusAccountLockedDialog(getClass(),
                   mAccountStatus, mAccountStatusReason);
        } else if (id == GENERIC_ERROR_DIALOG_ID) {
            return new CirrusErrorDialogFactory(this).newCirrusGetFulfillmentPrefFailedDialog();
        }

        // Ids not handled here get no dialog.
        return null;
    }

    @Override
    protected void onJobFinished(long jobId, Job aJob, int result, Bundle resultData) {
        // Sign-in succeeds either straight from the sign-in job or, in Cirrus locales, only after
        // the account-details job also succeeds.
        boolean signInSuccessfull = false;

        // Sign-in in a Cirrus locale takes two jobs: a successful sign-in job starts the
        // account-details job, and only that second job's success counts.
        if (jobId == mSignInJobId) {
            if (result == Job.RESULT_SUCCESS) {
                if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
                    CirrusAccountDetailsJob job = new CirrusAccountDetailsJob();
                    mAccountDetailsTosJobId = addJob(job);
                    // Clearing the id keeps later callbacks and onSessionResumed from treating the
                    // sign-in as still pending. The progress dialog stays up while the
                    // account-details job runs, and the early return skips the success handling at
                    // the end of the method.
                    mSignInJobId = Job.INVALID;
                    return;
                } else {
                    signInSuccessfull = true;
                    dismissDialog(PROGRESS_DIALOG_ID);
                }
            } else {
                // A failed sign-in re-enables all widgets so the user can retry.
                setWorkingStatus(false);

                int messageId = -1;
                try {
                    if (aJob.getFailureCause() != null) {
                        // The failure message is parsed as a string resource id. For example, a
                        // cause whose message is "timeout" throws NumberFormatException and falls
                        // back to the network-error text, as does a null cause. The finally block
                        // always clears the id, shows the message and dismisses the progress
                        // dialog.
                        messageId = Integer.parseInt(aJob.getFailureCause().getMessage());
                    } else {
                        messageId = R.string.dmusic_auth_network_error;
                    }
                } catch (NumberFormatException nfe) {
                    messageId = R.string.dmusic_auth_network_error;
                } finally {
                    mSignInJobId = Job.INVALID;
                    setMessage(messageId);
                    dismissDialog(PROGRESS_DIALOG_ID);
                }
            }

        } else if (jobId == mAccountDetailsTosJobId) {
            // Widgets are re-enabled whatever the account-details outcome; on success the activity
            // finishes anyway.
            setWorkingStatus(false);

            if (result == Job.RESULT_SUCCESS) {

                mAccountStatus =
                    SettingsUtility.getAccountStatus(getApplicationContext());
                mAccountStatusReason =
                    SettingsUtility.getAccountStatusReason(getApplicationContext());

                // A null status counts as not locked and therefore as success. Only the exact
                // string "LOCKED" blocks sign-in.
                if (mAccountStatus != null && mAccountStatus.equals("LOCKED")) {
                    CirrusErrorLogger.getInstance().log(CirrusError.SIGNIN_ERROR,
                            "User account is locked: " + mAccountStatusReason);
                    dismissDialog(PROGRESS_DIALOG_ID);
                    showDialog(ACCOUNT_LOCKED_DIALOG_ID);
                    // The account is signed out after the locked dialog is shown; the activity
                    // stays open behind the dialog.
                    SettingsUtility.signOut(this);
                } else {
                    signInSuccessfull = true;
                }
            } else {
                // Each known Cirrus exception type maps to its own message; any other cause,
                // including null, leaves the current message unchanged. The account is signed out
                // in every failure case.
                final Exception exception = aJob.getFailureCause();
                if (exception instanceof CirrusExceptions.StorageException) {
                    setMessage(R.string.dmusic_cirrus_error_99);
                } else if (exception instanceof CirrusExceptions.AuthenticationException) {
                    setMessage(R.string.dmusic_cirrus_error_100);
                } else if (exception instanceof CirrusExceptions.AccountNotFoundException) {
                    setMessage(R.string.dmusic_cirrus_error_101);
                } else if (exception instanceof CirrusExceptions.InvalidParameterException) {
                    setMessage(R.string.dmusic_cirrus_error_102);
                } else if (exception instanceof CirrusExceptions.CirrusGeneralException) {
                    setMessage(R.string.dmusic_cirrus_error_103);
                }

                SettingsUtility.signOut(this);
            }
            dismissDialog(PROGRESS_DIALOG_ID);
        }

        // Success is broadcast before the activity returns RESULT_OK and closes.
        if (signInSuccessfull) {
            AccountCredentials.broadcastNewUserSignedIn(this);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBarUtil.setupActionBar(mActionBar, this.getClass());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(EXTRA_SIGNIN_JOB_ID, mSignInJobId);
        outState.putLong(EXTRA_ACC_DETAIL_JOB_ID, mAccountDetailsTosJobId);
        outState.putInt(EXTRA_MESSAGE_ID, mExtendedMessageId);
        outState.putString(EXTRA_ACCOUNT_STATUS, mAccountStatus);
        outState.putString(EXTRA_ACCOUNT_STATUS_REASON, mAccountStatusReason);
        // Records whether the activity was finishing, which onCreate uses to decide whether to
        // show the no-connection dialog on recreation.
        outState.putBoolean(EXTRA_IS_FINISHING, isFinishing());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search UI from opening on this screen.
        return false;
    }

    /* (non-Javadoc)
     * @see com.amazon.mp3.activity.BaseActivity#onSessionResumed(long)
     */
    @Override
    protected void onSessionResumed(long startedAt) {
        super.onSessionResumed(startedAt);

        // Only the sign-in job id is checked; during the account-details phase mSignInJobId is
        // already INVALID, so nothing is shown again here.
        if (mSignInJobId != Job.INVALID) {
            setWorkingStatus(true);
            showDialog(PROGRESS_DIALOG_ID);
        }
    }

    public void setMessage(int messageId) {
        mExtendedMessageId = messageId;

        // -1 hides the view; any other value is treated as a string resource id, shown, and the
        // scroll view is reset so the message is visible at the top.
        mViews.mMessageView.setVisibility(mExtendedMessageId == -1 ? View.GONE : View.VISIBLE);

        if (mExtendedMessageId != -1) {
            mViews.mMessageView.setText(mExtendedMessageId);
            View mainScrollView = findViewById(R.id.UserCredentialsScrollView);
            mainScrollView.scrollTo(0, 0);
        }
    }

    /**
     * Unlike the id variant, this leaves mExtendedMessageId and the view's visibility as they are,
     * and it also shows the text as a long toast. A null message does nothing.
     */
    public void setMessage(String message) {
        if (message != null) {
            mViews.mMessageView.setText(message);
            View mainScrollView =
                findViewById(R.id.UserCredentialsScrollView);
            mainScrollView.scrollTo(0, 0);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void hideMessage() {
        // Resetting the id also keeps the message from coming back after a save and restore.
        mExtendedMessageId = -1;
        mViews.mMessageView.setVisibility(View.GONE);
    }

    /** Updates the enabled state of all the widgets involved in the sign-in process. */
    protected void setWorkingStatus(boolean working) {
        // Each widget's enabled state is the inverse of working; the message view and the action
        // bar are left unchanged.
        mViews.mEmailView.setEnabled(!working);
        mViews.mPasswordView.setEnabled(!working);

        mViews.mSignInButton.setEnabled(!working);
        mViews.mCancelButton.setEnabled(!working);

        mViews.mForgotPassword.setEnabled(!working);
        mViews.mNewCustomerView.setEnabled(!working);
    }
}
