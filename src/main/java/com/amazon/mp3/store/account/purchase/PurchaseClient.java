package com.amazon.mp3.store.account.purchase;

import com.amazon.mp3.account.Credentials;
import com.amazon.mp3.net.cirrus.CirrusExceptions;

/**
 * Performs a purchase for one item. Progress is reported through the listener, and the result, or
 * null on failure, is returned.
 */
public interface PurchaseClient {

  /**
   * Initiates a purchase through authentication with the given {@link PurchaseStatusListener}.
   * @param purchasable the item to be purchased.
   * @param credentials credentials with which to authenticate the purchase.
   * @param purchaseStatusListener listener for status updates
   * @return the {@link PurchaseResult} resulting from the purchase operation.
   * @throws TermsOfUseUpdatedException 
   */
  PurchaseResult purchase(Purchasable purchasable,
                          Credentials credentials,
                          PurchaseStatusListener purchaseStatusListener)
      throws FulfillmentPreferenceNotSetException, CirrusExceptions.CirrusException,
      TermsOfUseUpdatedException;

}
