package com.amazon.mp3.store.job;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.account.AccountRequestUtil;
import com.amazon.mp3.service.job.Job;

/**
 * Job used to grab the account details for an Cirrus user. This also includes the terms of use for the user.
 * See {@link AccountRequestUtil#refreshAndStoreAccountDetailsForCurrentUser(android.content.Context)}
 * and {@link AccountRequestUtil#refreshTermsOfUse(android.content.Context)}
 */
public class CirrusAccountDetailsJob extends Job {

	/**
	 * Exception thrown if the user is not signed in
	 */
	public static class UserNotSignedInException extends RuntimeException {};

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
		if (credentials.libraryAuthenticationRequired()) {
			// Thrown before any request, so neither refresh runs for a user who still needs
			// library authentication.
			throw new UserNotSignedInException();
		}

		// Grab the account details
		AccountRequestUtil.refreshAndStoreAccountDetailsForCurrentUser(getContext());

		// Get the terms of use
		AccountRequestUtil.refreshTermsOfUse(getContext());

		// Reached only when neither refresh throws.
		return Job.RESULT_SUCCESS;
	}

}
