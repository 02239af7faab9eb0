/*
 * Runs the purchase of one item as a background job. The path it takes depends on the runtime type
 * of the client the factory returns for the activity. A full wake lock is held for the whole run.
 * Each path passes its own status listener to the client's purchase call; the listeners store the
 * failure cause and message, which the getters read later, and may broadcast progress bundles. The
 * stored purchase result is exposed by getPurchaseResult, and whether one was stored decides what
 * run returns.
 */
package com.amazon.mp3.store.job;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.account.AccountRequestUtil;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.account.purchase.CirrusPurchaseClient;
import com.amazon.mp3.store.account.purchase.FulfillmentPreferenceNotSetException;
import com.amazon.mp3.store.account.purchase.PartnerServicePurchaseClient;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.account.purchase.PurchaseClient;
import com.amazon.mp3.store.account.purchase.PurchaseClientFactory;
import com.amazon.mp3.store.account.purchase.PurchaseResult;
import com.amazon.mp3.store.account.purchase.PurchaseStatusListener;
import com.amazon.mp3.store.account.purchase.TermsOfUseUpdatedException;
import com.amazon.mp3.store.activity.purchase.PurchaseBaseActivity;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.WakeLockHelper;

public class PurchaseJob extends Job {

    /**
     * Failure causes written into mStatus by the listeners; mStatus stays 0 until a failure
     * callback fires.
     */
    public static final int PURCHASE_AUTHENTICATION_FAILED = -1;
    public static final int PURCHASE_FAILED = -2;

    /**
     * Keys for progress bundles; each broadcast carries exactly one of these keys, mapped to an
     * empty string.
     */
    public static final String PROGRESS_PURCHASED = "com.amazon.mp3.PROGRESS_PURCHASED";
    public static final String PROGRESS_FULFILLMENT_STARTED = "com.amazon.mp3.PROGRESS_FULFILLMENT_STARTED";

    private static final String TAG = "PurchaseJob";

    private PurchaseResult mPurchaseResult;
    /**
     * Listener for the Cirrus path: on a repurchase it sends no progress broadcasts, and on
     * failure it records both the cause and the message.
     */
    private PurchaseStatusListener mCirrusPurchaseStatusListener = new PurchaseStatusListener() {

        @Override
        public void onCompleted(PurchaseResult result) {
        }

        @Override
        public void onFulfillmentStarted() {
            if (!mRepurchase) {
                Bundle progress = new Bundle();
                progress.putString(PROGRESS_FULFILLMENT_STARTED, "");
                broadcastProgress(progress);
            }
        }

        @Override
        public void onAuthenticated(String token) {
        }

        @Override
        public void onPurchased() {
            if (!mRepurchase) {
                Bundle progress = new Bundle();
                progress.putString(PROGRESS_PURCHASED, "");
                broadcastProgress(progress);
            }
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onAuthenticationFailed(int failureMessage) {
            mStatus = PURCHASE_AUTHENTICATION_FAILED;
            mFailureMessage = failureMessage;

        }

        @Override
        public void onPurchaseFailed(int failureMessage) {
            mStatus = PURCHASE_FAILED;
            mFailureMessage = failureMessage;
        }
    };

    /**
     * Listener for the partner service path: it saves the token from a successful authentication
     * into the credentials and records failures, but never broadcasts fulfillment progress.
     */
    private PurchaseStatusListener mPartnerServicePurchaseStatusListener = new PurchaseStatusListener() {

        @Override
        public void onCompleted(PurchaseResult result) {
        }

        @Override
        public void onFulfillmentStarted() {
        }

        @Override
        public void onAuthenticated(String token) {
            mCredentials.saveDeviceToken(token);
        }

        @Override
        public void onPurchased() {
            if (mPurchaseClient instanceof CirrusPurchaseClient) {
                Bundle progress = new Bundle();
                progress.putString(PROGRESS_PURCHASED, "");
                broadcastProgress(progress);
            }
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onAuthenticationFailed(int failureMessage) {
            mStatus = PURCHASE_AUTHENTICATION_FAILED;
            mFailureMessage = failureMessage;
        }

        @Override
        public void onPurchaseFailed(int failureMessage) {
            mStatus = PURCHASE_FAILED;
            mFailureMessage = failureMessage;
        }
    };


    private WakeLockHelper mWakeLock;

    private PurchaseClient mPurchaseClient;
    private Purchasable mPurchasable;

    private AccountCredentials mCredentials;

    private int mStatus;
    private int mFailureMessage;

    /**
     * Fixed at construction; on the Cirrus path it is handed to the client and also suppresses
     * that listener's progress broadcasts.
     */
    private boolean mRepurchase;

    public PurchaseJob(PurchaseBaseActivity activity,
                       WakeLockHelper wakeLock,
                       Purchasable purchasable,
                       AccountCredentials credentials,
                       boolean isRepurchase) {
        mWakeLock = wakeLock;
        mPurchasable = purchasable;
        // The client type created here decides which branch run takes.
        mPurchaseClient = PurchaseClientFactory.createPurchaseClient(activity);
        mCredentials = credentials;

        mRepurchase = isRepurchase;
    }

    @Override
    public boolean restartable() {
        return true;
    }

    @Override
    public void cancel() {

    }

    /**
     * Returns one of the two failure constants, or 0 when no failure callback has run.
     */
    public int getPurchaseFailCause() {
        return mStatus;
    }

    public int getPurchaseFailureMessage() {
        return mFailureMessage;
    }

    public PurchaseResult getPurchaseResult() {
        return mPurchaseResult;
    }

    @Override
    public int run() throws Exception {
        // Releasing in the finally block means the lock is let go even when a purchase call
        // throws.
        mWakeLock.acquireFull(getContext());
        try {
            // A client of neither type runs no purchase and leaves the result null.
            if (mPurchaseClient instanceof CirrusPurchaseClient) {
                doCirrusPurchase();
            } else if (mPurchaseClient instanceof PartnerServicePurchaseClient) {
                doPartnerServicePurchase();
            }

        } finally {
            mWakeLock.release();
        }
        // Returns 1 when a purchase result was stored and 3 otherwise, including when neither
        // branch ran.
        return (mPurchaseResult == null) ? 3 : 1;
    }


    private void doCirrusPurchase()
            throws FulfillmentPreferenceNotSetException, CirrusExceptions.CirrusException, TermsOfUseUpdatedException {
        // Refresh the Terms of Use if we don't have a current copy
        final Context context = getContext();
        // The refresh is attempted only when the newest terms are not yet accepted, and a failed
        // refresh does not stop the purchase.
        if (!SettingsUtility.isMostRecentTermsOfUseAccepted(context)) {
            try {
                AccountRequestUtil.refreshTermsOfUse(context);
            } catch (Exception e) {
                // This is not fatal, so log the failure and attempt to continue.
                Log.warning(TAG, "Failed to refresh terms of use. This is not fatal.");
            }
        }

        ((CirrusPurchaseClient)mPurchaseClient).setRepurchase(mRepurchase);
        // setRepurchase on the line above must come before this call so that the client sees the
        // flag.
        mPurchaseResult = mPurchaseClient.purchase(mPurchasable, mCredentials, mCirrusPurchaseStatusListener);
    }

    private void doPartnerServicePurchase()
            throws FulfillmentPreferenceNotSetException, CirrusExceptions.CirrusException, TermsOfUseUpdatedException {
        // Retry the purchase once if it failed while a network is connected
        partnerServicePurchaseTrack();
        // A null result after the first attempt triggers at most one retry, and only while an
        // active network reports connected. An exception from the first attempt propagates
        // instead, so no retry happens.
        if (mPurchaseResult == null) {
            ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this returns null, and the check below then skips the retry.
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                partnerServicePurchaseTrack();
            }
        }
    }

    private void partnerServicePurchaseTrack()
            throws FulfillmentPreferenceNotSetException, CirrusExceptions.CirrusException, TermsOfUseUpdatedException {
        // Each call overwrites mPurchaseResult, so after a retry only the second attempt's result
        // is kept.
        mPurchaseResult = mPurchaseClient.purchase(mPurchasable, mCredentials,
                mPartnerServicePurchaseStatusListener);

    }
}
