/*
 * Checked exception declared by PurchaseClient.purchase; it carries no message.
 */
package com.amazon.mp3.store.account.purchase;

public class TermsOfUseUpdatedException extends Exception {
    private static final long serialVersionUID = -76709051446385549L;

    public TermsOfUseUpdatedException() {
    }
}
