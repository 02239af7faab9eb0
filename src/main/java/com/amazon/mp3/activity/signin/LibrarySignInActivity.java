/*
 * Player sign-in screen: sets its title, enables the sign-in button only when both email and
 * password are filled, and queues a SignInJob.
 */
package com.amazon.mp3.activity.signin;

import android.os.Bundle;

import com.amazon.mp3.R;

public class LibrarySignInActivity extends SignInBaseActivity {
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBar.setTitleBar(R.string.dmusic_credentials_title_player);
	}

	@Override
	protected void setSignInButtonEnabled() {
		if (((mViews.mEmailView.getText().toString().length() > 0) &&
			(mViews.mPasswordView.getText().toString().length() > 0))) {
			// setEnabled is called only when the state actually changes, avoiding redundant
			// updates on every keystroke.
			if (!mViews.mSignInButton.isEnabled()) {
				mViews.mSignInButton.setEnabled(true);
			}
		} else {
			if (mViews.mSignInButton.isEnabled()) {
				mViews.mSignInButton.setEnabled(false);
			}
		}
	}

	@Override
	protected Views getViews() {
		return new Views();
	}

	@Override
	protected void doSignIn() {
		String email = mViews.mEmailView.getText().toString();

		// The password is copied into a char array from the field's text, so it is never built as
		// a String.
		char [] tmpPassword = new char[mViews.mPasswordView.getText().length()];
		mViews.mPasswordView.getText().getChars(0, tmpPassword.length, tmpPassword, 0);
		setWorkingStatus(true);
		// The returned job ID is kept so the base class can match the job's completion.
		mSignInJobId = addJob(new SignInJob(email, tmpPassword));
	}

}
