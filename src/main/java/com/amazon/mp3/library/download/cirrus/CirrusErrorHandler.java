/*
 * Maps an exception raised during a download to the DownloadItemState that item should take. A
 * single static method tests the exception against a fixed chain of instanceof checks, in order,
 * and returns the state for the first type that matches; nothing is kept between calls. JSON parse
 * failures and HTTP client failures are grouped together as network errors, while each listed
 * Cirrus exception type gets its own state. Any other exception, and a null one, falls through to
 * the unknown-error default.
 */
package com.amazon.mp3.library.download.cirrus;

import android.content.Context;

import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.cirrus.CirrusExceptions;

import org.json.JSONException;

/**
 * This class maps download exceptions to download item states.
 */
public class CirrusErrorHandler {

    /**
     * This method determines the proper error state of a download item
     * for the given exception.
     *
     * @param context the context
     * @param error the exception to handle
     * @return the item's state as indicated the exception provided
     */
    public static DownloadItemState handleException(Context context, Exception error) {
        // default error state if specific error is unknown
        DownloadItemState downloadItemState = DownloadItemState.CIRRUS_UNKNOWN_ERROR;

        // first check for Json/Network exceptions
        if (error instanceof JSONException || error instanceof AbstractHttpClient.HttpClientException) {
            // A malformed JSON response is treated the same as an HTTP failure, so both report
            // NETWORK_ERROR rather than a service-specific state.
            downloadItemState = DownloadItemState.NETWORK_ERROR;

        } else if (error instanceof CirrusExceptions.AuthenticationException) {
            // The first branch that matches wins, so if one Cirrus exception type extended
            // another, a subclass tested below its parent would never reach its own state.
            downloadItemState = DownloadItemState.CIRRUS_AUTHENTICATION_ERROR;

        } else if (error instanceof CirrusExceptions.InvalidParameterException) {
            downloadItemState = DownloadItemState.CIRRUS_INVALID_PARAMETER;

        } else if (error instanceof CirrusExceptions.StorageException) {
              downloadItemState = DownloadItemState.CIRRUS_STORAGE_ERROR;

        } else if (error instanceof CirrusExceptions.CirrusGeneralException) {
              downloadItemState = DownloadItemState.CIRRUS_GENERAL_ERROR;

        } else if (error instanceof CirrusExceptions.InvalidTermsOfServiceException) {
            downloadItemState = DownloadItemState.CIRRUS_INVALID_TERMS_OF_SERVICE;

        } else if (error instanceof CirrusExceptions.AccountNotFoundException) {
            downloadItemState = DownloadItemState.CIRRUS_ACCOUNT_NOT_FOUND;

        } else if (error instanceof CirrusExceptions.AccountLockedException) {
            downloadItemState = DownloadItemState.CIRRUS_ACCOUNT_LOCKED;

        } else if (error instanceof CirrusExceptions.InvalidCustomerException) {
            downloadItemState = DownloadItemState.CIRRUS_INVALID_CUSTOMER;

        } else if(error instanceof CirrusExceptions.FileBinaryDataNotFoundException) {
            downloadItemState = DownloadItemState.CIRRUS_FILE_BINARY_NOT_FOUND;

        } else if (error instanceof CirrusExceptions.MetadataNotFoundException) {
            downloadItemState = DownloadItemState.CIRRUS_METADATA_NOT_FOUND;

        } else if (error instanceof CirrusExceptions.StorageLimitException) {
            downloadItemState = DownloadItemState.CIRRUS_STORAGE_LIMIT_ERROR;

        } else if (error instanceof CirrusExceptions.DownloadLimitationBreachException) {
            downloadItemState = DownloadItemState.CIRRUS_DOWNLOAD_LIMIT_BREACH;

        } else if (error instanceof CirrusExceptions.PurchaseException) {
            downloadItemState = DownloadItemState.CIRRUS_PURCHASE_ERROR;

        } else if (error instanceof CirrusExceptions.OrderNotFoundException) {
            // An exception matching none of the checks, such as a plain RuntimeException, keeps
            // CIRRUS_UNKNOWN_ERROR.
            downloadItemState = DownloadItemState.CIRRUS_ORDER_NOT_FOUND;
        }

        // For a null error every instanceof test is false, so the default unknown state comes back
        // here.
        return downloadItemState;
    }
}
