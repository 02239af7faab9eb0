/*
 * Store-side sign-in screen that adds a remember-me checkbox and a required terms-of-use checkbox
 * to the base sign-in flow. initialize binds these extra views into the StoreViews holder and then
 * runs the base setup. The terms checkbox's listener re-runs setSignInButtonEnabled, so Sign In
 * stays off until email, password and terms are all filled. doSignIn either shows a non-cancelable
 * remember-me notice whose Continue button queues the SignInJob, or saves remember-me as off and
 * queues the job at once. When that job succeeds, onJobFinished stores the checkbox state.
 */
package com.amazon.mp3.activity.signin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.DialogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreSignInActivity extends SignInBaseActivity
{

    // extra which controls whether you can really turn off "remember me" in store
    public static final String EXTRA_START_FROM_SETTING = "com.amazon.mp3.extra.EXTRA_START_FROM_SETTING";
	/**
	 * Taken from the process-wide counter in UniqueCodeUtil, which starts at 10000 and increments
	 * on each call, so it never equals another id drawn from that counter; onCreateDialog hands
	 * any other id to the base class.
	 */
	private static final int REMEMBER_ME_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    private CheckedChangeListener mTermsAgreedListener = new CheckedChangeListener();
            
    // Provides the terms-of-use URL from the configuration for the linkified text
    private Linkify.TransformFilter mAgreeTosTransformFilter = new Linkify.TransformFilter(){
    	@Override
    	public String transformUrl(Matcher aMatch, String aUrl)
    	{
    		// Ignores both the matched text and the URL, so every match of the terms pattern links
    		// to the one address configured under url_tos.
    		return mConfig.getString("url_tos");
    	}
    };
    
	/**
	 * Runs when the user presses Continue on the remember-me notice. It reads the email and
	 * password at click time and starts the same SignInJob as the unchecked path of doSignIn. The
	 * password is copied into a char array rather than a String, and the job id is kept so
	 * onJobFinished can recognise this job.
	 */
	private DialogInterface.OnClickListener mAboutRememberMeOKClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	String aUsername = mViews.mEmailView.getText().toString();
        	int aPasswordLength = mViews.mPasswordView.getText().length();
        	char[] aPassword = new char[aPasswordLength];
        	mViews.mPasswordView.getText().getChars(0,aPasswordLength, aPassword, 0);
        	setWorkingStatus(true);
            SignInJob aSignInJob = new SignInJob(aUsername, aPassword);
            mSignInJobId = addJob(aSignInJob);
        }
    };
        
    @Override
    protected void initialize(Bundle savedInstanceState)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to checked when the preference has never been written; doSignIn writes false
        // here when the user signs in with the box cleared.
        boolean rememberMe = prefs.getBoolean(getString(R.string.setting_key_remember_me_selected),true);
        
    	mViews.mRememberMeView = (CheckBox)findViewById(R.id.UserCredentialsRememberMe);
    	mViews.mRememberMeView.setChecked(rememberMe);
    	mViews.mRememberMeView.setVisibility(View.VISIBLE);
 
    	// if we're starting from settings, force remember me on and hide the option
    	boolean startFromSettings = false;
    	
    	
        // Extras may be absent, so startFromSettings stays false unless the intent carries
        // EXTRA_START_FROM_SETTING set to true.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	startFromSettings = extras.getBoolean(EXTRA_START_FROM_SETTING,false);
        }

        if(startFromSettings) {
      		mViews.mRememberMeView.setChecked(true);
        	mViews.mRememberMeView.setVisibility(View.GONE);
        }
    	
    	findViewById(R.id.UserCredentialsTermsOfUse).setVisibility(View.VISIBLE);
    	mViews.mAcceptTermsCheckBox = (CheckBox)findViewById(R.id.UserCredentialsAcceptTerms);
    	mViews.mAcceptTermsCheckBox.setOnCheckedChangeListener(mTermsAgreedListener);
    	mViews.mAcceptTermsText = (TextView)findViewById(R.id.UserCredentialsAcceptTermsText);
    	mViews.mAcceptTermsCheckBox.setVisibility(View.VISIBLE);
    	mViews.mAcceptTermsText.setVisibility(View.VISIBLE);

    	super.initialize(savedInstanceState);
    	
        // Populate fields based on account settings
        String username = SettingsUtility.getAccountUsername( this );
        // Prefills the email only when the saved username has non-whitespace content; for example
        // "  " is ignored.
        if ( username != null && !"".equals( username.trim() ) )
            mViews.mEmailView.setText( username );
    }
    
    @Override
    protected void setSignInButtonEnabled() {
    	// Enabled only when email and password are non-empty and terms are accepted; for example,
    	// with both fields filled but terms unchecked, the button is turned off. setEnabled is
    	// called only when the state actually changes.
    	if (mViews.mEmailView.getText().toString().length() > 0 && mViews.mPasswordView.getText().toString().length() > 0 
    			&& mViews.mAcceptTermsCheckBox.isChecked()) {
    		if (!mViews.mSignInButton.isEnabled())
    			mViews.mSignInButton.setEnabled(true);
    	}
    	else if (mViews.mSignInButton.isEnabled())
    		mViews.mSignInButton.setEnabled(false);
    	
    }
    
    /**
     * Attached to the terms checkbox so that toggling it re-evaluates the Sign In button.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	setSignInButtonEnabled();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        if(REMEMBER_ME_DIALOG_ID == id) {
            return getAboutRememberMeDialog(this);
        }
        else {
            return super.onCreateDialog(id);        
        }
    }

    private Dialog getAboutRememberMeDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dmusic_credentials_about_remember_me_title);
        builder.setMessage(R.string.dmusic_credentials_about_remember_me_desc);
        builder.setPositiveButton(R.string.dmusic_button_continue, mAboutRememberMeOKClickListener);
        // Not cancelable, and Continue is its only button, so leaving the notice that way always
        // starts sign-in.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        DialogUtil.installDefaultKeyListener(dialog);
        return dialog;
    }

    @Override
    protected void doSignIn()
    {
    	// With remember-me checked, sign-in waits until the notice is acknowledged; this path does
    	// not write the remember-me preference itself.
    	if(mViews.mRememberMeView.isChecked()){
    		showDialog(REMEMBER_ME_DIALOG_ID);
    	}
    	else {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	SharedPreferences.Editor editor = prefs.edit();
        	// Recording false makes initialize show the box unchecked the next time the screen
        	// opens.
        	editor.putBoolean(getString(R.string.setting_key_remember_me_selected),false);
        	editor.commit();
        	
        	String aUsername = mViews.mEmailView.getText().toString();
        	int aPasswordLength = mViews.mPasswordView.getText().length();
        	char[] aPassword = new char[aPasswordLength];
        	mViews.mPasswordView.getText().getChars(0,aPasswordLength, aPassword, 0);
        	setWorkingStatus(true);
            SignInJob aSignInJob = new SignInJob(aUsername, aPassword);
            mSignInJobId = addJob(aSignInJob);
    	}
    }
    
    @Override
    protected void linkify() { 
        super.linkify();
        
        String tosLinkRegex = getString(R.string.dmusic_credentials_accept_tos_link);
        Linkify.addLinks(mViews.mAcceptTermsText, Pattern.compile(tosLinkRegex), "http://",
            mGenericMatchFilter,  mAgreeTosTransformFilter);
        
    }
    
    @Override
    protected void onJobFinished(long id, Job job, int status, Bundle parameters)
    {
    	// The remember-me setting is saved only for this activity's own sign-in job and only on
    	// success. The base class is notified of every job.
    	if ((mSignInJobId == id) && (status == Job.RESULT_SUCCESS)) {
    		SettingsUtility.setRememberMeEnabled(this, mViews.mRememberMeView.isChecked());
    	}
    	super.onJobFinished( id, job, status, parameters);
    }
    
    
    /**
     * Enables or disables work indicator
     * @param enable Should we enable the work indicator.
     */
    @Override
    protected void setWorkingStatus(boolean enable)
    {
    	super.setWorkingStatus(enable);
    	
        // Locks the store-only controls while a job is in progress and unlocks them when it ends,
        // in addition to whatever the base class changes.
        mViews.mRememberMeView.setEnabled(!enable);
        mViews.mAcceptTermsCheckBox.setEnabled(!enable);
        mViews.mAcceptTermsText.setEnabled(!enable);
    }

    /**
     * Extends the base view holder with the three store-only controls, which initialize fills in.
     */
    protected class StoreViews extends SignInBaseActivity.Views {
        CheckBox mRememberMeView;
        CheckBox mAcceptTermsCheckBox;
        TextView mAcceptTermsText;

        protected StoreViews() {
            super();
        }
    }

    @Override
    protected SignInBaseActivity.Views getViews() {
        // Supplies the store-specific holder that the cast in the mViews field below expects.
        return new StoreViews();
    }

    /**
     * Shadows the base field with the store type; the cast throws ClassCastException if
     * super.mViews is not a StoreViews.
     */
    private StoreViews mViews = (StoreViews)super.mViews;
    
    

}
