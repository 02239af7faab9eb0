/*
 * Base for purchase clients that delivers progress to a single status listener. A no-op listener
 * stands in whenever none is set. Each post method wraps its callback in a Runnable and posts it
 * to a Handler created in the constructor. Callbacks therefore run in post order on the thread
 * whose Looper was current at construction, whichever thread calls the post method. Failure posts
 * are routed so that certain partner service errors arrive as authentication failures.
 */
package com.amazon.mp3.store.account.purchase;

import android.os.Handler;

import com.amazon.mp3.R;

public abstract class AbstractPurchaseClient implements PurchaseClient {

    /**
     * No-op listener, so the post methods never need a null check.
     */
    protected static final PurchaseStatusListener NULL_STATUS_LISTENER = new PurchaseStatusListener() {
        @Override
        public void onAuthenticated(final String deviceToken) {};

        @Override
        public void onAuthenticationFailed(final int errorStringId) {};

        @Override
        public void onCompleted(final PurchaseResult result) {}

        @Override
        public void onFulfillmentStarted() {}

        @Override
        public void onPurchaseFailed(final int errorStringId) {};

        @Override
        public void onPurchased() {}

        @Override
        public void onStarted() {};
    };

    private PurchaseStatusListener mPurchaseStatusListener;
    private Handler mHandler;

    protected AbstractPurchaseClient() {
        mPurchaseStatusListener = NULL_STATUS_LISTENER;
        // The Handler binds to the constructing thread's Looper; constructing on a thread without
        // a Looper throws.
        mHandler = new Handler();
    }

    protected final void postOnAuthenticated(final String deviceToken) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                // The listener field is read when the Runnable runs, not when it is posted, so a
                // listener swapped in between receives the callback.
                mPurchaseStatusListener.onAuthenticated(deviceToken);
            }
        };
        mHandler.post(runable);
    }

    protected final void postOnAuthenticationFailed(final int errorStringId) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                mPurchaseStatusListener.onAuthenticationFailed(errorStringId);
            }
        };
        mHandler.post(runable);
    }

    protected final void postOnCompleted(final PurchaseResult result) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                mPurchaseStatusListener.onCompleted(result);
            }
        };
        mHandler.post(runable);
    }

    protected final void postOnFulfillmentStarted() {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                mPurchaseStatusListener.onFulfillmentStarted();
            }
        };
        mHandler.post(runable);
    }

    protected final void postOnPurchaseFailed(final int errorStringId) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                // Partner service errors 01 to 05, 10 and 11 go to onAuthenticationFailed; any
                // other id, for example a cirrus error, goes to onPurchaseFailed.
                switch (errorStringId) {
                    case R.string.dmusic_purchase_partnersvc_error_02:
                    case R.string.dmusic_purchase_partnersvc_error_01:
                    case R.string.dmusic_purchase_partnersvc_error_03:
                    case R.string.dmusic_purchase_partnersvc_error_04:
                        mPurchaseStatusListener.onAuthenticationFailed(errorStringId);
                        break;

                    case R.string.dmusic_purchase_partnersvc_error_05:
                    case R.string.dmusic_purchase_partnersvc_error_10:
                    case R.string.dmusic_purchase_partnersvc_error_11:
                        mPurchaseStatusListener.onAuthenticationFailed(errorStringId);
                        break;

                    default:
                        mPurchaseStatusListener.onPurchaseFailed(errorStringId);
                        break;
                }
            }
        };
        mHandler.post(runable);
    }

    protected final void postOnPurchased() {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                mPurchaseStatusListener.onPurchased();
            }
        };
        mHandler.post(runable);
    }

    protected final void postOnStarted() {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                mPurchaseStatusListener.onStarted();
            }
        };
        mHandler.post(runable);
    }

    protected final void setPurchaseStatusListener(final PurchaseStatusListener statusListener) {
        // Passing null restores the no-op listener.
        if (statusListener == null) {
            mPurchaseStatusListener = NULL_STATUS_LISTENER;
        } else {
            mPurchaseStatusListener = statusListener;
        }
    }
}
