package com.amazon.mp3.account.auth;

/**
 * Specifies the interface that a consumer must implement in order to receive
 * updates after an authentication request.
 *
 */
public interface AuthStatusListener {

    /**
     * Successfully authenticated or received a new device token.
     * 
     * @param deviceToken The new device's token.
     */
    void onAuthenticated(String deviceToken);

    /**
     * Failed to authenticate on this device.
     * 
     * @param errorCode The error code that indicates the reason for failure.
     */
    void onAuthenticationFailed(int errorCode);
}
