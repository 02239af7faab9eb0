/*
 * Shows terms of use in a WebView, loading the page address stored in default shared preferences,
 * and reports the user's decision to the calling activity through setResult. Continue's enabled
 * state follows the checkbox. When the caller passed EXTRA_DISABLE_JOB, Continue returns
 * EXTRA_OPTED_IN at once. Otherwise it queues a FulfillmentPreferenceJob and locks the controls
 * until onJobFinished reports that job's outcome. A page load error finishes with
 * RESULT_NETWORK_ERROR, and Cancel finishes with RESULT_CANCELED.
 */
package com.amazon.mp3.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.job.FulfillmentPreferenceJob;
import com.amazon.mp3.store.util.SettingsUtility;

public class CirrusTermsOfUseActivity extends BaseActivity 
{
	public static final String EXTRA_OPTED_IN = "com.amazon.mp3.extra.EXTRA_OPTED_IN"; 
	public static final String EXTRA_DISABLE_JOB = "com.amazon.mp3.extra.EXTRA_DISABLE_JOB";
	public static final int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();
	/**
	 * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
	 * tell a failed page load from a cancel.
	 */
	public static final int RESULT_NETWORK_ERROR = -99;
	
	private CheckBox mTouCheckBox;
	private Button mContinue;
	private Button mCancel;

	private WebView mTouView;
	private LinearLayout mLoading;
	/**
	 * Holds the id returned by addJob for the opt-in job. It stays Job.INVALID until Continue
	 * queues one.
	 */
	private long mCirrusOptInJobId = Job.INVALID;
	/**
	 * Read from EXTRA_DISABLE_JOB. When true, Continue reports the opt-in directly instead of
	 * queuing a job.
	 */
	private boolean mDisableJob;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.common_tou_activity);
	    
	    intialize();
	}

	private void intialize()
	{
		mTouCheckBox = (CheckBox)findViewById(R.id.CirrusTermsOfUseCheckBox);
		mTouCheckBox.setOnCheckedChangeListener(mOnTouCheckedChangeListener);
		
		mContinue = (Button)findViewById(R.id.CirrusTermsOfUseContinue);
		mContinue.setOnClickListener(mContinueOnClickListener);
		
		mCancel = (Button)findViewById(R.id.CirrusTermsOfUseCancel);
		mCancel.setOnClickListener(mCancelOnClickListener);
		
		mLoading = (LinearLayout)findViewById(R.id.CirrusTermsOfUseLoading);
		// Hidden until the WebView reports a page start; onPageFinished hides it again.
		mLoading.setVisibility(View.GONE);
		
		mTouView = (WebView)findViewById(R.id.CirrusTermsOfUseWebView);
		mTouView.setWebViewClient(new WebViewClient() 
		{
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				mLoading.setVisibility(View.VISIBLE);
		    }
			
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				mLoading.setVisibility(View.GONE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Returning false keeps every link loading inside this WebView.
				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Any reported load error ends the screen at once with the custom result code.
				setResult(RESULT_NETWORK_ERROR);
				finish();
			}
		});
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The page address is whatever is stored under the terms-of-use URL preference key, with
		// null as the default when nothing is stored.
		String touUrl = prefs.getString(getString(R.string.setting_key_cirrus_player_tou_url), null);
	    mTouView.loadUrl(touUrl);
	    
	    Bundle extras = getIntent().getExtras();
		// Without extras, mDisableJob keeps its default of false, so Continue takes the job path.
		if (extras != null) 
		{
			mDisableJob = extras.getBoolean(EXTRA_DISABLE_JOB, false);
		}
	}
	
	private OnCheckedChangeListener mOnTouCheckedChangeListener = new OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			mContinue.setEnabled(isChecked);
		}
	};
	
	private View.OnClickListener mContinueOnClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{	
			if (mDisableJob)
			{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_OPTED_IN, true);
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				// The job carries the fulfillment preference currently held in settings.
				FulfillmentPreferenceJob job = new FulfillmentPreferenceJob(SettingsUtility.getFulfillmentPreference(CirrusTermsOfUseActivity.this));
				mCirrusOptInJobId  = addJob(job);
				
				// Every control is disabled while the job runs, so Continue cannot queue a second
				// job and Cancel cannot close the screen mid-request.
				mContinue.setEnabled(false);
				mCancel.setEnabled(false);
				mTouCheckBox.setEnabled(false);
				mTouView.setEnabled(false);
			}
		}
	};
	
	private View.OnClickListener mCancelOnClickListener = new OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	protected void onJobFinished(long sessionId, Job job, int status, Bundle params)
	{
		// Only the job started by Continue counts, and mCirrusOptInJobId stays Job.INVALID until
		// one is added.
		if (mCirrusOptInJobId == sessionId)
		{
			if (status == Job.RESULT_SUCCESS)
			{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_OPTED_IN, true);
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				// On any status other than success, the controls are re-enabled so the user can
				// retry or cancel; the activity stays open.
				mContinue.setEnabled(true);
				mCancel.setEnabled(true);
				mTouCheckBox.setEnabled(true);
				mTouView.setEnabled(true);
			}
		}
	}
}
