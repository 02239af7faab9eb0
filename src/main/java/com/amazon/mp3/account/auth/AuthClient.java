package com.amazon.mp3.account.auth;

import com.amazon.mp3.account.Credentials;

/**
 * Entry point for linking a device; failures are reported through AuthenticationFailedException.
 */
public abstract class AuthClient {

    /**
     * Exception that indicates a problem with authentication
     */
    public static class AuthenticationFailedException extends Exception {
        private static final long serialVersionUID = 1573179175026326059L;

        public AuthenticationFailedException() {
            super();
        }

        public AuthenticationFailedException(String message) {
            super(message);
        }

    }

    /**
     * Get the authentication client.
     * 
     * @return An AuthClient singleton
     */
    public static AuthClient getInstance() {
        // Always delegates, so every caller gets the one DeviceMasterAuthClient instance.
        return DeviceMasterAuthClient.getInstance();
    }

    /**
     * Authenticate and register a new device with the specified credentials.
     * 
     * @param credentials The credentials to authenticate with.
     * @return The device token for the newly registered device.
     */
    public abstract String linkDevice(Credentials credentials)
        throws AuthenticationFailedException;

}
