/*
 * Callbacks that report a claim code redemption's progress: it started, it succeeded with a type
 * label and amount, it failed with a message id, or sign-in is needed.
 */
package com.amazon.mp3.store.account.claimcode;

public interface ClaimCodeStatusListener {
    public void onStart();

    public void onFinishedSuccess(int entryTypeStringId, String amount);
    public void onFinishedFailed(int errorStringId);

    public void onSignInRequired();
    public void onAuthenticating();
}
