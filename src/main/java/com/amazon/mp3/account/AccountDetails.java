package com.amazon.mp3.account;

/**
 * Contains Account View details for Cirrus.
 * 
 */
public final class AccountDetails {
    /**
     * Set once in the constructor. Any field may be null, because AccountRequestUtil maps "null"
     * and empty strings to null.
     */
    private String mDriveTouVersion;
    private String mPlayerTouVersion;
    private String mFulfillmentPref;
    private String mAccountStatus;
    private String mAccountStatusReason;
    
    /**
     * Package-private, so only this package builds instances from a server response.
     */
    AccountDetails(String driveTou, String playerTou, String fulfillmentPref, String accountStatus, String accountStatusReason) {
        mDriveTouVersion = driveTou;
        mPlayerTouVersion = playerTou;
        mFulfillmentPref = fulfillmentPref;
        mAccountStatus = accountStatus;
        mAccountStatusReason = accountStatusReason;
    }
    
    /**
     * @return cloud player terms of service accepted version
     */
    public String getCirrusPlayerTouVersion() {
        return mPlayerTouVersion;
    }
    
    /**
     * @return cloud drive terms of service accepted version
     */
    public String getCirrusDriveTouVersion() {
        return mDriveTouVersion;
    }
    
    /**
     * @return fulfillment preference setting
     */
    public String getFulfillmentPreference() {
        return mFulfillmentPref;
    }
    
    /**
     * @returns Account status, one of:
     * ACTIVE - Account is active
     * LOCKED - Account is locked
     * RESTRICTED - Account is restricted
     */
    public String getAccountStatus() {
        return mAccountStatus;
    }
    
    /**
     * @returns
     * the reason for the account status
     */
    public String getAccountStatusReason() {
        return mAccountStatusReason;
    }
}
