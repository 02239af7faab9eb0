/*
 * Runs a store purchase that is always fulfilled to the device. Once no store sign-in is needed,
 * it starts a purchase job with repurchase off. When that job finishes, it either queues the
 * bought tracks for download and shows the thank-you view, or reports the failure. Events from any
 * other job go to the base class.
 */
package com.amazon.mp3.store.activity.purchase;

import android.os.Bundle;
import android.view.View;

import com.amazon.mp3.R;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.job.PurchaseJob;

public class PartnerServicePurchaseActivity extends PurchaseBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startPurchase() {
        // The job starts here only when no store sign-in is needed; otherwise
        // askUserForCredentials runs and no job is added.
        if (!mCredentials.storeAuthenticationRequired()) {
            mPurchaseActivityLayout.setVisibility(View.VISIBLE);
            startPurchaseJob(false);
        } else {
            askUserForCredentials();
        }
    }

    @Override
    protected void startPurchaseAfterExplicitSignIn() {
        mPurchaseActivityLayout.setVisibility(View.VISIBLE);
        startPurchaseJob(false);
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int result, Bundle extras) {
        if (mPurchaseJobId == jobId) {
            PurchaseJob purchaseJob = (PurchaseJob) job;

            // Result 3 takes the failure path. Fail cause -1 signs out with the message, -2 shows
            // it in a dialog, and any other cause shows nothing before onPurchaseFailed.
            if (result == 3) {
                switch (purchaseJob.getPurchaseFailCause()) {
                case -1:
                    signOutAndShowSignInActivity(purchaseJob.getPurchaseFailureMessage());
                    break;
                case -2:
                    showPurchaseErrorDialog(purchaseJob.getPurchaseFailureMessage());
                    break;
                }

                onPurchaseFailed();
            } else {
                // Purchase is complete, try to put purchase in queue to be downloaded.
                final boolean queued = queuePurchasedTracks(((PurchaseJob) job).getPurchaseResult());
                // Both status steps are marked done only after queueing succeeds.
                if (queued) {
                    setStatus(0, true);
                    setStatus(1, true);
                    onPurchaseSuccess();
                } else {
                    showPurchaseErrorDialog(R.string.dmusic_cirrus_error_73);
                    onPurchaseFailed();
                }
            }
        } else {
            super.onJobFinished(jobId, job, result, extras);
        }
    }

    /**
     * Every success here starts the download service with intent type 3 before the base class
     * runs.
     */
    @Override
    protected void onPurchaseSuccess() {
        // Start the downloads
        startService(DownloadServiceIntentTypes.createNewIntent(
                3));
        mThankYouViews.mListenNow.setVisibility(View.GONE);
        mViews.mThankYouView.setVisibility(View.VISIBLE);
        super.onPurchaseSuccess();
    }

}
