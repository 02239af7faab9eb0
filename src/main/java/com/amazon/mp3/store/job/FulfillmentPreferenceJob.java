package com.amazon.mp3.store.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.account.AccountRequestUtil;
import com.amazon.mp3.service.job.Job;

/**
 * Job to set the fulfillment preference for an Cirrus user
 */
public class FulfillmentPreferenceJob extends Job {
	/**
	 * Compared against "YES" and "NONE". Any other value, including null, takes the accepted-terms
	 * branch.
	 */
	private String mFulfillmentPref;

	/**
	 * Create an instance of the job
	 *
	 * @param fulfillmentPref the fulfillment preference to set
	 */
	public FulfillmentPreferenceJob(String fulfillmentPref) {
		mFulfillmentPref = fulfillmentPref;
	}

	/*
	 * (non-Javadoc)
	 * @see com.amazon.mp3.service.job.Job#cancel()
	 */
	@Override
	public void cancel() { }

	/*
	 * (non-Javadoc)
	 * @see com.amazon.mp3.service.job.Job#restartable()
	 */
	@Override
	public boolean restartable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.amazon.mp3.service.job.Job#run()
	 */
	@Override
	public int run() throws Exception {
		AccountCredentials credentials = new AccountCredentials(getContext());
		int result;

		Context context = getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String driveLatestTermsOfUseVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_drive_tou_latest_version), null);
		String playerLatestTermsOfUseVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_player_tou_latest_version), null);

		// Enabling downloads needs both latest terms versions stored in preferences. If either is
		// missing, the job returns 3 without calling setFulfillmentPreference.
		if ("YES".equals(mFulfillmentPref) &&
				(driveLatestTermsOfUseVersion == null || playerLatestTermsOfUseVersion == null)) {
			// Downloads can't be enabled while a latest terms of use version is unknown
			result = 3;
		} else if ("YES".equals(mFulfillmentPref) ||
				"NONE".equals(mFulfillmentPref)) {
			// If the user is enabling or disabling all downloads, then use the latest terms of use versions from their prefs
			if (AccountRequestUtil.setFulfillmentPreference(credentials, playerLatestTermsOfUseVersion,
					driveLatestTermsOfUseVersion, mFulfillmentPref, context)) {
				result = 1;
			} else {
				result = 3;
			}
		} else {
			// For any other preference, use the currently accepted terms of use
			String driveCurrentTermsOfUseVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_drive_tou_accepted_version), null);
			String playerCurrentTermsOfUseVersion = prefs.getString(context.getString(R.string.setting_key_cirrus_player_tou_accepted_version), null);

			// The player version goes first and the drive version second, the reverse of the order
			// they are read in. The accepted versions are passed as read, null included.
			if (AccountRequestUtil.setFulfillmentPreference(credentials, playerCurrentTermsOfUseVersion,
					driveCurrentTermsOfUseVersion, mFulfillmentPref, context)) {
				result = 1;
			} else {
				result = 3;
			}
		}
		// 1 means the preference was set. 3 means it was refused locally or
		// setFulfillmentPreference returned false.
		return result;
	}
}
