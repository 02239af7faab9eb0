/*
 * Checked exception thrown when the fulfillment preference check fails after a purchase but before
 * fulfillment.
 */
package com.amazon.mp3.store.account.purchase;

public class FulfillmentPreferenceNotSetException extends Exception {
    private static final long serialVersionUID = 3992081963604333645L;
}
