/*
 * Gives an error's display message as an Android string resource id.
 */
package com.amazon.mp3.account;

public interface ErrorResponse {

    public abstract int getErrorCode();

}
