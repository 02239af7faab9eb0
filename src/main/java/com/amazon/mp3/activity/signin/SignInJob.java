package com.amazon.mp3.activity.signin;

import android.content.Context;
import android.content.Intent;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.account.auth.AuthClient;
import com.amazon.mp3.activity.ClearCacheActivity;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.util.SettingsUtility;

import java.util.Arrays;

/**
 * The job responsible for registering the device.
 */
final class SignInJob extends Job {
    private String mEmail;
    /**
     * A char array is used so the password can be overwritten once run finishes.
     */
    private char[] mPassword;

    public SignInJob(String email, char[] password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * The new username is stored as the last username before comparing, so the next sign-in
     * compares against this one.
     */
    private void clearCacheAndRestartDownloadsIfSignedInUserChanged() {
        final Context context = getContext();
        String newUserName = SettingsUtility.getAccountUsername(context);
        String oldUserName = SettingsUtility.getLastAccountUsername(context);
        SettingsUtility.setLastAccountUsername(context, newUserName);
        
        // A null or empty previous username counts as a first sign-in, so nothing is cleared.
        // Signing in again as the same user also leaves the cache intact.
        if (oldUserName != null && oldUserName.length() > 0 && !oldUserName.equals(newUserName)) {
            // user name got changed, need to start by clearing cache
            ClearCacheActivity.clearCacheOnCurrentThread(context,
                    ClearCacheActivity.FLAG_CLEAR_STREAM_CACHE
                    | ClearCacheActivity.FLAG_CLEAR_CIRRUS_IMAGE_CACHE
                    | ClearCacheActivity.FLAG_CLEAR_CIRRUS_DATABASE);
           
            // reset the automatic download tracking
            SettingsUtility.setLastAutoDownloadDate(context, -1);

            // The download preference is reset together with the auto-download date so the new
            // user starts from defaults.
            SettingsUtility.setCirrusDownloadPreference(context, false);

            // now that we've cleared out old cache data, submit downloads for the new user
            Intent intentSubmitDownloads = DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_RESET_ALL_AND_QUEUE_PENDING_DOWNLOADS);
            context.startService(intentSubmitDownloads);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.mp3.service.job.Job#cancel()
     */
    public void cancel() {
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.mp3.service.job.Job#restartable()
     */
    public boolean restartable() {
        // Not restartable: the password is overwritten once run finishes, so a rerun cannot sign in.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.mp3.service.job.Job#run()
     */
    @Override
    public int run() throws Exception {
        boolean success = false;
        // Captured before linking so the previous account can be put back if authentication fails.
        final String oldEmail = SettingsUtility.getAccountUsername(getContext());

        try {
            AccountCredentials credentials = new AccountCredentials(getContext());
            credentials.setEmailAddress(mEmail);
            // This copies the password into an immutable String, which the later Arrays.fill does
            // not clear.
            credentials.setPassword(new String(mPassword));

            String authToken = AuthClient.getInstance().linkDevice(credentials);
            credentials.saveDeviceToken(authToken);

            success = true;
            // The finally block still runs afterwards to clear the password and check for a user
            // change.
            return Job.RESULT_SUCCESS;
        } catch (AuthClient.AuthenticationFailedException e) {
            // restore the previously signed-in account
            AccountCredentials credentials = new AccountCredentials(getContext());
            credentials.setEmailAddress(oldEmail);
            // Rethrowing makes this exception the job's failure cause. The activity parses its
            // message as a string resource id. Exceptions other than AuthenticationFailedException
            // propagate without restoring the email.
            throw e;
        } finally {
            // The login process is async to the caller, so we need to overwrite
            // the cached password in memory.
            Arrays.fill(mPassword, '\0');

            // if the signed-in user changed, clear the cache and restart downloads
            if (success) {
                // This runs only after a successful link, and after the password array has been
                // zeroed.
                clearCacheAndRestartDownloadsIfSignedInUserChanged();
            }
        }
    }
}
