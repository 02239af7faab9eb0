package com.amazon.mp3.store.account.purchase;

import com.amazon.mp3.account.auth.AuthStatusListener;

/**
 * Purchase progress callbacks, extending the authentication callbacks that precede the purchase.
 */
public interface PurchaseStatusListener extends AuthStatusListener {
    /**
     * Called to notify that purchase has started.
     */
    void onStarted();

    /**
     * Called when purchase has been completed.
     */
    void onCompleted(PurchaseResult result);

    /**
     * Called when purchase has failed.
     * 
     * @param errorMessage Description of error
     */
    void onPurchaseFailed(int errorMessage);

    /**
     * Called to notify that purchase has succeeded.
     */
    void onPurchased();

    /**
     * Called to notify that the purchase was made and fulfillment for the download has started.
     */
    void onFulfillmentStarted();
}
