/*
 * Maps each kind of client error to the fixed key string that CirrusErrorLogger sends as a
 * report's eventName. The getter is package-private, so only code in this package reads the keys.
 */
package com.amazon.mp3.service.error;

public enum CirrusError
{
    GENERIC_EXCEPTION("anampGenericException"),
    INVALID_DATA_ERROR("anampInvalidDataError"),
    UNEXPECTED_SHUTDOWN("anampUnexpectedShutdownException"),
    PURCHASE_ERROR("anampPurchaseError"),
    SIGNIN_ERROR("anampSignInError"),
    SYNC_UNRECOVERABLE_ERROR("anampSyncUnrecoverableError"),
    MEDIA_PLAYBACK_ERROR("anampMediaPlaybackError"),
    PLAYBACK_BUFFER_ERROR("anampPlaybackBufferError"),
    PREVIEW_ERROR("anampStorePreviewError"),
    STREAMING_DOWNLOAD_ERROR("anampStreamingDownloadError"),
    DOWNLOAD_ERROR("anampDownloadError"),
    DOWNLOAD_EXPIRED("anampDownloadExpired");

    private String mCirrusErrorKey = null;

    CirrusError(String cirrusErrorKey)
    {
        mCirrusErrorKey = cirrusErrorKey;
    }

    String getCirrusErrorKey()
    {
        return mCirrusErrorKey;
    }
}
