/*
 * Defines every state a download item can be in, each tied to a fixed numeric id and to Android
 * string resource ids for a short state label, a description and a title. Static predicates such
 * as isErrorState, isFinished and isTerminalState sort a state into overlapping groups, and the
 * public arrays list several of the same groups for callers that need a collection. getState turns
 * a stored id back into a constant, and the Parcelable CREATOR uses it so that only the id crosses
 * a Parcel. getStateString reads an item's state and formats its label through the Context's
 * Resources, with extra handling for the expired and connectivity states.
 */
package com.amazon.mp3.library.download.item;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.OtaUtil;

/**
 * Enumeration of possible item states.
 */
public enum DownloadItemState implements Parcelable {
    /**
     * The error and problem constants pass a state label, a description and a title. Ids are
     * grouped in bands: 0 to 8 for the basic flow, 20 to 27 for local and account problems, and 50
     * to 65 for the CIRRUS errors. The gaps in between have no constant, so getState returns null
     * for them.
     */
    UNKNOWN_ERROR(0,
            R.string.dmusic_download_state_unknown,
            R.string.dmusic_download_desc_unknown,
            R.string.dmusic_download_title_unknown_error),
    /**
     * Progress states pass Integer.MIN_VALUE as their only extra resource id. The three-argument
     * constructor copies it into both mDescStringResId and mTitleStringResId, so none of these
     * constants holds a real description or title resource.
     */
    WAITING(1,
            R.string.dmusic_download_state_waiting,
            Integer.MIN_VALUE),
    DOWNLOADING(2,
            R.string.dmusic_download_state_downloading,
            Integer.MIN_VALUE),
    PAUSED(3,
            R.string.dmusic_download_state_paused,
            Integer.MIN_VALUE),
    PAUSING(4,
            R.string.dmusic_download_state_pausing,
            Integer.MIN_VALUE),
    CANCELED(5,
            R.string.dmusic_download_state_cancelled,
            Integer.MIN_VALUE),
    CANCELING(6,
            R.string.dmusic_download_state_cancelling,
            Integer.MIN_VALUE),
    RETRYING(7,
                R.string.dmusic_download_state_retrying,
                Integer.MIN_VALUE),
    DOWNLOADED(8,
            R.string.dmusic_download_state_downloaded,
            Integer.MIN_VALUE),
    /**
     * With three arguments, the second resource id here fills both the description and the title
     * fields, so both return the same string.
     */
    MULTIPLE_ERRORS(20,
            R.string.dmusic_download_state_multiple_errors,
            R.string.dmusic_download_desc_multiple_errors),
    INVALID_CONNECTIVITY(21,
            R.string.dmusic_download_state_no_connectivity_no_ota,
            R.string.dmusic_download_desc_no_connectivity_no_ota,
            R.string.dmusic_download_title_no_connectivity_no_ota),
    NETWORK_ERROR(22,
            R.string.dmusic_download_state_network_error,
            R.string.dmusic_download_desc_network_error,
            R.string.dmusic_download_title_network_error),
    WIFI_REQUIRED_ERROR(23,
            R.string.dmusic_download_state_wifi_required,
            R.string.dmusic_download_desc_wifi_required,
            R.string.dmusic_download_title_wifi_required),
    STORAGE_MEDIA_FULL(24,
            R.string.dmusic_download_state_storage_media_full_error,
            R.string.dmusic_download_desc_storage_media_full_error,
            R.string.dmusic_download_title_storage_media_full_error),
    STORAGE_MEDIA_UNAVAILABLE(25,
            R.string.dmusic_download_state_storage_media_unavailable,
            R.string.dmusic_download_desc_storage_media_unavailable,
            R.string.dmusic_download_title_storage_media_unavailable_error),
    EXPIRED(26,
            R.string.dmusic_download_state_expired,
            R.string.dmusic_download_desc_expired,
            R.string.dmusic_download_title_expired),
    EXPIRED_FULFILLMENT_MISMATCH(27,
            R.string.dmusic_download_state_expired_fulfillment_mismatch,
            R.string.dmusic_download_desc_expired_fulfillment_mismatch,
            R.string.dmusic_download_title_expired_fulfillment_mismatch),
    CIRRUS_UNKNOWN_ERROR(50,
            R.string.dmusic_download_state_cirrus_unknown_error,
            R.string.dmusic_download_desc_cirrus_unknown_error,
            R.string.dmusic_download_title_cirrus_unknown_error),
    /**
     * As with MULTIPLE_ERRORS, this constant passes one extra resource id, which becomes both its
     * description and its title.
     */
    CIRRUS_AUTHENTICATION_ERROR(51,
            R.string.dmusic_download_state_cirrus_authentication_error,
            R.string.dmusic_download_desc_cirrus_authentication_error),
    CIRRUS_INVALID_PARAMETER(52,
            R.string.dmusic_download_state_cirrus_invalid_parameter,
            R.string.dmusic_download_desc_cirrus_invalid_parameter,
            R.string.dmusic_download_title_cirrus_invalid_parameter),
    CIRRUS_STORAGE_ERROR(53,
            R.string.dmusic_download_state_cirrus_storage_error,
            R.string.dmusic_download_desc_cirrus_storage_error,
            R.string.dmusic_download_title_cirrus_storage_error),
    CIRRUS_GENERAL_ERROR(54,
            R.string.dmusic_download_state_cirrus_general_error,
            R.string.dmusic_download_desc_cirrus_general_error,
            R.string.dmusic_download_title_cirrus_general_error),
    CIRRUS_INVALID_TERMS_OF_SERVICE(55,
            R.string.dmusic_download_state_cirrus_invalid_terms_of_service,
            R.string.dmusic_download_desc_cirrus_invalid_terms_of_service,
            R.string.dmusic_download_title_cirrus_invalid_terms_of_service),
    CIRRUS_ACCOUNT_NOT_FOUND(56,
            R.string.dmusic_download_state_cirrus_account_not_found,
            R.string.dmusic_download_desc_cirrus_account_not_found,
            R.string.dmusic_download_title_cirrus_account_not_found),
    CIRRUS_ACCOUNT_LOCKED(57,
            R.string.dmusic_download_state_cirrus_account_locked,
            R.string.dmusic_download_desc_cirrus_account_locked,
            R.string.dmusic_download_title_cirrus_account_locked),
    CIRRUS_INVALID_CUSTOMER(58,
            R.string.dmusic_download_state_cirrus_invalid_customer,
            R.string.dmusic_download_desc_cirrus_invalid_customer),
    CIRRUS_FILE_BINARY_NOT_FOUND(59,
            R.string.dmusic_download_state_cirrus_file_binary_not_found,
            R.string.dmusic_download_desc_cirrus_file_binary_not_found,
            R.string.dmusic_download_title_cirrus_file_binary_not_found),
    CIRRUS_METADATA_NOT_FOUND(60,
            R.string.dmusic_download_state_cirrus_metadata_not_found,
            R.string.dmusic_download_desc_cirrus_metadata_not_found,
            R.string.dmusic_download_title_cirrus_metadata_not_found),
    CIRRUS_STORAGE_LIMIT_ERROR(61,
            R.string.dmusic_download_state_cirrus_storage_limit_error,
            R.string.dmusic_download_desc_cirrus_storage_limit_error,
            R.string.dmusic_download_title_cirrus_storage_limit_error),
    CIRRUS_DOWNLOAD_LIMIT_BREACH(62,
            R.string.dmusic_download_state_cirrus_download_limit_breach,
            R.string.dmusic_download_desc_cirrus_download_limit_breach,
            R.string.dmusic_download_title_cirrus_download_limit_breach),
    CIRRUS_PURCHASE_ERROR(63,
            R.string.dmusic_download_state_cirrus_purchase_error,
            R.string.dmusic_download_desc_cirrus_purchase_error,
            R.string.dmusic_download_title_cirrus_purchase_error),
    CIRRUS_ORDER_NOT_FOUND(64,
            R.string.dmusic_download_state_cirrus_order_not_found,
            R.string.dmusic_download_desc_cirrus_order_not_found,
            R.string.dmusic_download_title_cirrus_order_not_found),
    CIRRUS_ACCOUNT_MISMATCH(65,
            R.string.dmusic_download_state_cirrus_account_mismatch,
            R.string.dmusic_download_desc_cirrus_account_mismatch,
            R.string.dmusic_download_title_cirrus_account_mismatch),;

    /**
     * Holds the downloaded and both expired states, so none of the three is left waiting for
     * further download work.
     */
    public static final DownloadItemState[] sNON_PENDING_STATES = {
        DOWNLOADED,
        EXPIRED,
        EXPIRED_FULFILLMENT_MISMATCH,
    };

    /**
     * Holds the same 25 states that isErrorState returns true for: every constant from 20 upward
     * plus UNKNOWN_ERROR. A state added to one should be added to the other so they stay in step.
     */
    public static final DownloadItemState[] sERROR_STATES = {
        UNKNOWN_ERROR,
        MULTIPLE_ERRORS,
        INVALID_CONNECTIVITY,
        NETWORK_ERROR,
        WIFI_REQUIRED_ERROR,
        STORAGE_MEDIA_FULL,
        STORAGE_MEDIA_UNAVAILABLE,
        EXPIRED,
        EXPIRED_FULFILLMENT_MISMATCH,
        CIRRUS_UNKNOWN_ERROR,
        CIRRUS_AUTHENTICATION_ERROR,
        CIRRUS_INVALID_PARAMETER,
        CIRRUS_STORAGE_ERROR,
        CIRRUS_GENERAL_ERROR,
        CIRRUS_INVALID_TERMS_OF_SERVICE,
        CIRRUS_ACCOUNT_NOT_FOUND,
        CIRRUS_ACCOUNT_LOCKED,
        CIRRUS_INVALID_CUSTOMER,
        CIRRUS_FILE_BINARY_NOT_FOUND,
        CIRRUS_METADATA_NOT_FOUND,
        CIRRUS_STORAGE_LIMIT_ERROR,
        CIRRUS_DOWNLOAD_LIMIT_BREACH,
        CIRRUS_PURCHASE_ERROR,
        CIRRUS_ORDER_NOT_FOUND,
        CIRRUS_ACCOUNT_MISMATCH,
    };

    /**
     * Lists states in an order that puts local errors first, then CIRRUS errors, then WAITING and
     * RETRYING, and the expired states last. DOWNLOADING, PAUSED, PAUSING, CANCELED, CANCELING and
     * DOWNLOADED are not listed, so a lookup here finds no position for them.
     */
    public static final DownloadItemState[] sLIST_ORDER = {
        UNKNOWN_ERROR,
        MULTIPLE_ERRORS,
        INVALID_CONNECTIVITY,
        NETWORK_ERROR,
        WIFI_REQUIRED_ERROR,
        STORAGE_MEDIA_FULL,
        STORAGE_MEDIA_UNAVAILABLE,
        CIRRUS_UNKNOWN_ERROR,
        CIRRUS_AUTHENTICATION_ERROR,
        CIRRUS_INVALID_PARAMETER,
        CIRRUS_STORAGE_ERROR,
        CIRRUS_GENERAL_ERROR,
        CIRRUS_INVALID_TERMS_OF_SERVICE,
        CIRRUS_ACCOUNT_NOT_FOUND,
        CIRRUS_ACCOUNT_LOCKED,
        CIRRUS_INVALID_CUSTOMER,
        CIRRUS_FILE_BINARY_NOT_FOUND,
        CIRRUS_METADATA_NOT_FOUND,
        CIRRUS_STORAGE_LIMIT_ERROR,
        CIRRUS_DOWNLOAD_LIMIT_BREACH,
        CIRRUS_PURCHASE_ERROR,
        CIRRUS_ORDER_NOT_FOUND,
        CIRRUS_ACCOUNT_MISMATCH,
        WAITING,
        RETRYING,
        EXPIRED,
        EXPIRED_FULFILLMENT_MISMATCH,
    };

    /**
     * Holds the connectivity and storage-media errors. These are the three network states that
     * isNetworkErrorState accepts plus the two storage states that getStorageMediaState can
     * return.
     */
    public static final DownloadItemState[] sRETRY_RECEIVER_ERROR_STATES = {
        INVALID_CONNECTIVITY,
        NETWORK_ERROR,
        WIFI_REQUIRED_ERROR,
        STORAGE_MEDIA_FULL,
        STORAGE_MEDIA_UNAVAILABLE,
    };

    /**
     * Holds the same two states that isExpiredState accepts.
     */
    public static final DownloadItemState[] sEXPIRED_STATES = {
        EXPIRED,
        EXPIRED_FULFILLMENT_MISMATCH,
    };

    /**
     * Holds the same three states that isTerminalState accepts for a non-null argument.
     */
    public static final DownloadItemState[] sTERMINAL_STATES = {
        CANCELED,
        CANCELING,
        DOWNLOADED,
    };

    public static final String STR_STATE = "state";

    /**
     * Numeric id that is written to a Parcel and read back through getState. It must be unique and
     * must match a case in getState, or a parcel round trip yields null.
     */
    public final int mId;
    /**
     * Decimal text of mId, built once in the constructor; for example, MULTIPLE_ERRORS holds "20".
     */
    public final String mIdString;

    /**
     * Resource id of the short label that getStateString formats. EXPIRED and
     * EXPIRED_FULFILLMENT_MISMATCH fill it with the purchase user name as a format argument.
     */
    public final int mStateStringResId;
    public final int mDescStringResId;
    public final int mTitleStringResId;

    private static final String sTAG = "DownloadItemState";

    /**
     * Used by constants that give a single extra resource id; that id is stored as both
     * description and title, so the two fields are always equal for these constants.
     */
    private DownloadItemState(int id, int stateStringResId, int titleStringResId) {
        mId = id;
        mIdString = Integer.toString(mId);

        mStateStringResId = stateStringResId;
        mDescStringResId = titleStringResId;
        mTitleStringResId = titleStringResId;
    }

    /**
     * Used by constants that give separate description and title resource ids.
     */
    private DownloadItemState(int id, int stateStringResId, int descStringResId, int titleStringResId) {
        mId = id;
        mIdString = Integer.toString(mId);

        mStateStringResId = stateStringResId;
        mDescStringResId = descStringResId;
        mTitleStringResId = titleStringResId;
    }

    /**
     * Returns false only for CANCELED, CANCELING, DOWNLOADED and PAUSING, and true for every other
     * constant, error states included. A null state makes the enum switch throw
     * NullPointerException, unlike the is-methods below, which check for null first.
     */
    public static boolean canCancel(DownloadItemState state) {
        switch (state) {
            case CANCELED:
            case CANCELING:
            case DOWNLOADED:
            case PAUSING:
                return false;
            default:
                return true;
        }
    }

    /**
     * Only DOWNLOADED is refused; any other value, null included, gives true.
     */
    public static boolean canDownload(DownloadItemState state) {
        return state != DOWNLOADED;
    }

    /**
     * Only DOWNLOADING can be paused. Like canCancel, it switches without a null check, so a null
     * state throws NullPointerException.
     */
    public static boolean canPause(DownloadItemState state) {
        switch (state) {
            case DOWNLOADING:
                return true;
            default:
                return false;
        }
    }

    public int getId() {
        return mId;
    }

    /**
     * Reverse lookup from a stored id to its constant, written as an explicit switch rather than
     * derived from mId. A new constant therefore needs its own case here. For example, 26 gives
     * EXPIRED, while 9 or 28 fall to the default and give null.
     */
    public static DownloadItemState getState(int stateId) {
        switch (stateId) {
            case 0:
                return UNKNOWN_ERROR;
            case 1:
                return WAITING;
            case 2:
                return DOWNLOADING;
            case 3:
                return PAUSED;
            case 4:
                return PAUSING;
            case 5:
                return CANCELED;
            case 6:
                return CANCELING;
            case 7:
                return RETRYING;
            case 8:
                return DOWNLOADED;
            case 20:
                return MULTIPLE_ERRORS;
            case 21:
                return INVALID_CONNECTIVITY;
            case 22:
                return NETWORK_ERROR;
            case 23:
                return WIFI_REQUIRED_ERROR;
            case 24:
                return STORAGE_MEDIA_FULL;
            case 25:
                return STORAGE_MEDIA_UNAVAILABLE;
            case 26:
                return EXPIRED;
            case 27:
                return EXPIRED_FULFILLMENT_MISMATCH;
            case 50:
                return CIRRUS_UNKNOWN_ERROR;
            case 51:
                return CIRRUS_AUTHENTICATION_ERROR;
            case 52:
                return CIRRUS_INVALID_PARAMETER;
            case 53:
                return CIRRUS_STORAGE_ERROR;
            case 54:
                return CIRRUS_GENERAL_ERROR;
            case 55:
                return CIRRUS_INVALID_TERMS_OF_SERVICE;
            case 56:
                return CIRRUS_ACCOUNT_NOT_FOUND;
            case 57:
                return CIRRUS_ACCOUNT_LOCKED;
            case 58:
                return CIRRUS_INVALID_CUSTOMER;
            case 59:
                return CIRRUS_FILE_BINARY_NOT_FOUND;
            case 60:
                return CIRRUS_METADATA_NOT_FOUND;
            case 61:
                return CIRRUS_STORAGE_LIMIT_ERROR;
            case 62:
                return CIRRUS_DOWNLOAD_LIMIT_BREACH;
            case 63:
                return CIRRUS_PURCHASE_ERROR;
            case 64:
                return CIRRUS_ORDER_NOT_FOUND;
            case 65:
                return CIRRUS_ACCOUNT_MISMATCH;
            // Callers and CREATOR receive null for an id with no case, so a null result has to be
            // handled after any lookup from stored or parcelled data.
            default:
                return null;
        }
    }

    /**
     * Returns null when either argument is null. A null state on the item yields the generic
     * unknown label rather than null.
     */
    public static String getStateString(Context context, DownloadLibraryType.DownloadItems downloadItem) {
        if (context == null || downloadItem == null) {
            return null;
        }

        Resources resources = context.getResources();
        DownloadItemState state = downloadItem.getDownloadItemState();
        if (state == null) {
            return resources.getString(R.string.dmusic_download_state_unknown);
        }

        switch (state) {
            case CANCELED:
            case CANCELING:
            case DOWNLOADED:
            case DOWNLOADING:
            case PAUSED:
            case PAUSING:
            case RETRYING:
            case UNKNOWN_ERROR:
            case MULTIPLE_ERRORS:
            case NETWORK_ERROR:
            case WIFI_REQUIRED_ERROR:
            case STORAGE_MEDIA_FULL:
            case STORAGE_MEDIA_UNAVAILABLE:
            case CIRRUS_UNKNOWN_ERROR:
            case CIRRUS_AUTHENTICATION_ERROR:
            case CIRRUS_INVALID_PARAMETER:
            case CIRRUS_STORAGE_ERROR:
            case CIRRUS_GENERAL_ERROR:
            case CIRRUS_INVALID_TERMS_OF_SERVICE:
            case CIRRUS_ACCOUNT_NOT_FOUND:
            case CIRRUS_ACCOUNT_LOCKED:
            case CIRRUS_INVALID_CUSTOMER:
            case CIRRUS_FILE_BINARY_NOT_FOUND:
            case CIRRUS_METADATA_NOT_FOUND:
            case CIRRUS_STORAGE_LIMIT_ERROR:
            case CIRRUS_DOWNLOAD_LIMIT_BREACH:
            case CIRRUS_PURCHASE_ERROR:
            case CIRRUS_ORDER_NOT_FOUND:
            case CIRRUS_ACCOUNT_MISMATCH:
            case WAITING:
                return resources.getString(state.mStateStringResId);

            // The expired labels are format strings, so the item's purchase user name is passed as
            // their argument.
            case EXPIRED:
                return resources.getString(state.mStateStringResId, downloadItem.getPurchaseUserName());

            case EXPIRED_FULFILLMENT_MISMATCH:
                return resources.getString(state.mStateStringResId, downloadItem.getPurchaseUserName());

            // Ignores this constant's mStateStringResId and picks one of two labels each time it
            // is called, based on OtaUtil.isEnabled().
            case INVALID_CONNECTIVITY:
                if (OtaUtil.isEnabled()) {
                    return resources.getString(R.string.dmusic_download_state_no_connectivity_ota);
                } else {
                    return resources.getString(R.string.dmusic_download_state_no_connectivity_no_ota);
                }

            // Every current constant has a case above, so this default is reached only by a
            // constant that is added without a matching case.
            default:
                return resources.getString(R.string.dmusic_download_state_unknown);
        }
    }

    /**
     * Returns STORAGE_MEDIA_FULL only when external storage reports MEDIA_MOUNTED. Any other
     * storage state, such as removed or unmounted, gives STORAGE_MEDIA_UNAVAILABLE.
     */
    public static DownloadItemState getStorageMediaState() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return STORAGE_MEDIA_FULL;
        } else {
            return STORAGE_MEDIA_UNAVAILABLE;
        }
    }

    /**
     * True only for DOWNLOADING. Null is logged and gives false.
     */
    public static boolean isActive(DownloadItemState state) {
        if (state == null) {
            Log.debug(sTAG, "isActive - state is null!");
            return false;
        }

        switch (state) {
            case DOWNLOADING:
                return true;
            default:
                return false;
        }
    }

    /**
     * An unknown id makes getState return null, so the overload below logs it and returns false.
     * For example, 9 gives false while 8 (DOWNLOADED) gives true.
     */
    public static boolean isCompletedState(int stateId) {
        return isCompletedState(getState(stateId));
    }

    /**
     * True for all 25 error states plus CANCELED, CANCELING, DOWNLOADED and WAITING. DOWNLOADING,
     * PAUSED, PAUSING and RETRYING give false, so WAITING counts as completed here even though
     * isFinished treats it as not finished.
     */
    public static boolean isCompletedState(DownloadItemState state) {
        if (state == null) {
            Log.debug(sTAG, "isCompletedState - state is null!");
            return false;
        }

        switch (state) {
            case CANCELED:
            case CANCELING:
            case DOWNLOADED:
            case EXPIRED:
            case EXPIRED_FULFILLMENT_MISMATCH:
            case INVALID_CONNECTIVITY:
            case UNKNOWN_ERROR:
            case MULTIPLE_ERRORS:
            case NETWORK_ERROR:
            case WIFI_REQUIRED_ERROR:
            case STORAGE_MEDIA_FULL:
            case STORAGE_MEDIA_UNAVAILABLE:
            case CIRRUS_UNKNOWN_ERROR:
            case CIRRUS_AUTHENTICATION_ERROR:
            case CIRRUS_INVALID_PARAMETER:
            case CIRRUS_STORAGE_ERROR:
            case CIRRUS_GENERAL_ERROR:
            case CIRRUS_INVALID_TERMS_OF_SERVICE:
            case CIRRUS_ACCOUNT_NOT_FOUND:
            case CIRRUS_ACCOUNT_LOCKED:
            case CIRRUS_INVALID_CUSTOMER:
            case CIRRUS_FILE_BINARY_NOT_FOUND:
            case CIRRUS_METADATA_NOT_FOUND:
            case CIRRUS_STORAGE_LIMIT_ERROR:
            case CIRRUS_DOWNLOAD_LIMIT_BREACH:
            case CIRRUS_PURCHASE_ERROR:
            case CIRRUS_ORDER_NOT_FOUND:
            case CIRRUS_ACCOUNT_MISMATCH:
            case WAITING:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for CANCELED and PAUSED, the two states matched here that can end a download before it
     * completes. Null gives false.
     */
    public static boolean isDownloadEarlyExitState(DownloadItemState state) {
        if (state == null) {
            Log.debug(sTAG, "isDownloadEarlyExitState - state is null!");
            return false;
        }

        switch (state) {
            case CANCELED:
            case PAUSED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches exactly the members of sERROR_STATES, including both expired states. Null is logged
     * and gives false.
     */
    public static boolean isErrorState(DownloadItemState state) {
        if (state == null) {
            Log.debug(sTAG, "isErrorState - state is null!");
            return false;
        }

        switch (state) {
            case EXPIRED:
            case EXPIRED_FULFILLMENT_MISMATCH:
            case INVALID_CONNECTIVITY:
            case UNKNOWN_ERROR:
            case MULTIPLE_ERRORS:
            case NETWORK_ERROR:
            case WIFI_REQUIRED_ERROR:
            case STORAGE_MEDIA_FULL:
            case STORAGE_MEDIA_UNAVAILABLE:
            case CIRRUS_UNKNOWN_ERROR:
            case CIRRUS_AUTHENTICATION_ERROR:
            case CIRRUS_INVALID_PARAMETER:
            case CIRRUS_STORAGE_ERROR:
            case CIRRUS_GENERAL_ERROR:
            case CIRRUS_INVALID_TERMS_OF_SERVICE:
            case CIRRUS_ACCOUNT_NOT_FOUND:
            case CIRRUS_ACCOUNT_LOCKED:
            case CIRRUS_INVALID_CUSTOMER:
            case CIRRUS_FILE_BINARY_NOT_FOUND:
            case CIRRUS_METADATA_NOT_FOUND:
            case CIRRUS_STORAGE_LIMIT_ERROR:
            case CIRRUS_DOWNLOAD_LIMIT_BREACH:
            case CIRRUS_PURCHASE_ERROR:
            case CIRRUS_ORDER_NOT_FOUND:
            case CIRRUS_ACCOUNT_MISMATCH:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same set as sEXPIRED_STATES. Null gives false.
     */
    public static boolean isExpiredState(DownloadItemState state) {
        if (state == null) {
            Log.debug(sTAG, "isExpiredState - state is null!");
            return false;
        }

        switch (state) {
            case EXPIRED:
            case EXPIRED_FULFILLMENT_MISMATCH:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for CANCELED and CANCELING. Null is logged and gives false.
     */
    public static boolean isCancelState(DownloadItemState state) {
        if (state == null) {
            Log.debug(sTAG, "isCompletedState - state is null!");
            return false;
        }

        switch (state) {
            case CANCELED:
            case CANCELING:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for all 25 error states plus CANCELED, DOWNLOADED and PAUSED. False for WAITING,
     * DOWNLOADING, PAUSING, CANCELING and RETRYING.
     */
    public static boolean isFinished(DownloadItemState state) {
        boolean result;

        // Unlike most checks here, a null state counts as finished and returns true.
        if (state == null) {
            Log.debug(sTAG, "isFinished - state is null!");
            result = true;
        } else {
            switch (state) {
                case CANCELED:
                case UNKNOWN_ERROR:
                case MULTIPLE_ERRORS:
                case DOWNLOADED:
                case EXPIRED:
                case EXPIRED_FULFILLMENT_MISMATCH:
                case INVALID_CONNECTIVITY:
                case NETWORK_ERROR:
                case WIFI_REQUIRED_ERROR:
                case STORAGE_MEDIA_FULL:
                case STORAGE_MEDIA_UNAVAILABLE:
                // PAUSED counts as finished, while PAUSING, the state on the way to it, does not.
                case PAUSED:
                case CIRRUS_UNKNOWN_ERROR:
                case CIRRUS_AUTHENTICATION_ERROR:
                case CIRRUS_INVALID_PARAMETER:
                case CIRRUS_STORAGE_ERROR:
                case CIRRUS_GENERAL_ERROR:
                case CIRRUS_INVALID_TERMS_OF_SERVICE:
                case CIRRUS_ACCOUNT_NOT_FOUND:
                case CIRRUS_ACCOUNT_LOCKED:
                case CIRRUS_INVALID_CUSTOMER:
                case CIRRUS_FILE_BINARY_NOT_FOUND:
                case CIRRUS_METADATA_NOT_FOUND:
                case CIRRUS_STORAGE_LIMIT_ERROR:
                case CIRRUS_DOWNLOAD_LIMIT_BREACH:
                case CIRRUS_PURCHASE_ERROR:
                case CIRRUS_ORDER_NOT_FOUND:
                case CIRRUS_ACCOUNT_MISMATCH:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * True only for the three connectivity and network errors. The storage errors in
     * sRETRY_RECEIVER_ERROR_STATES give false here. Null gives false.
     */
    public static boolean isNetworkErrorState(DownloadItemState state) {
        boolean result;

        if (state == null) {
            Log.debug(sTAG, "isNetworkErrorState - state is null!");
            result = false;
        } else {
            switch (state) {
                case INVALID_CONNECTIVITY:
                case NETWORK_ERROR:
                case WIFI_REQUIRED_ERROR:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Counts both PAUSED and the transitional PAUSING. Null logs and leaves the initial false.
     */
    public static boolean isPaused(DownloadItemState state) {
        boolean result = false;

        if (state == null) {
            Log.debug(sTAG, "isPaused - state is null!");
        } else {
            switch (state) {
                case PAUSED:
                case PAUSING:
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Same set as sTERMINAL_STATES for a non-null state. A null state returns true, like
     * isFinished does.
     */
    public static boolean isTerminalState(DownloadItemState state) {
        boolean result = false;

        if (state == null) {
            Log.debug(sTAG, "isTerminalState - state is null!");
            result = true;
        } else {
            switch (state) {
                case CANCELED:
                case CANCELING:
                case DOWNLOADED:
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Returns 0 because the parcel holds only an int and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only mId is written; the flags are not used. The reader must rebuild the constant through
     * getState.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
    }

    /**
     * Reading a Parcel must consume the same single int that writeToParcel wrote.
     */
    public static final Parcelable.Creator<DownloadItemState> CREATOR
            = new Parcelable.Creator<DownloadItemState>() {
        @Override
        public DownloadItemState createFromParcel(Parcel source) {
            // An id with no case in getState, such as one from a constant missing from the switch,
            // comes back as null instead of raising an error.
            return DownloadItemState.getState(source.readInt());
        }

        @Override
        public DownloadItemState[] newArray(int size) {
            return new DownloadItemState[size];
        }
   };
}
