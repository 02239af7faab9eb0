package com.amazon.mp3.account;

/**
 * <p>Provides account credentials.</p>
 */
public interface Credentials {

    /**
     * @return
     *      affiliation token for purchases or store browsing.
     */
    String getAssociateTag();

    /**
     * @return
     *      the device id
     */
    String getDeviceId();

    /**
     * @return
     *      the Device's playback request token
     */
    String getDeviceToken();

    /**
     * @return
     *      email address used for sign-in
     */
    String getEmailAddress();

    /**
     * @return
     *      password for sign-in
     */
    String getPassword();
}
