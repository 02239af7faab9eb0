/*
 * Builds and shows the alert and progress dialogs of the download screen and carries out the
 * actions behind their buttons. It takes the activity and its model at construction and builds the
 * shared listeners once; button actions reach back into the list control, the download library and
 * the download service. The refresh-expired progress dialog is shown and dismissed through a
 * Handler, so both run on the thread that built this object, and showing is skipped while the
 * model reports the activity paused. After dispose clears the references, listeners see null and
 * do nothing, but the refresh methods dereference mHandler and so expect to run before dispose.
 */
package com.amazon.mp3.activity.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.signin.LibrarySignInActivity;
import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemCancelType;

class Dialogs {
    /**
     * Request code for sign-in activities started from these dialogs;
     * DownloadActivity.onActivityResult matches it to requeue downloads.
     */
    public final static int SIGN_IN_REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    private DownloadActivity           mActivity;
    private DownloadActivityModel      mModel;
    private Handler                    mHandler;
    /**
     * The single refresh-expired progress dialog, or null; it is read and written only inside
     * posted runnables.
     */
    private ProgressDialog             mRefreshExpiredDialog;
    private DialogInterface.OnClickListener   mClearExpiredYesListener;
    private DialogInterface.OnCancelListener  mDefaultCancelListener;
    private DialogInterface.OnClickListener   mDefaultNoListener;
    private DialogInterface.OnClickListener   mContactUsListener;

    Dialogs(DownloadActivity activity) {
        mActivity = activity;
        mModel    = mActivity.getModel();
        // Created on the constructing thread, so posted runnables run on that thread's looper.
        mHandler  = new Handler();

        initialize(activity);
    }

    private void initialize(DownloadActivity activity) {
        mClearExpiredYesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mModel != null && mActivity != null) {
                    // Deletes every expired item from the download library, then requeries the
                    // list so the removed rows disappear.
                    mModel.getDownloadLibrary().removeByDownloadState(DownloadItemState.EXPIRED);
                    mActivity.getListControl().requeryAdapter();
                }
            }
        };

        mDefaultCancelListener =  new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mActivity != null) {
                    // Runs on any cancel of a dialog that sets it, including No, which calls
                    // cancel, and requeries the list adapter.
                    mActivity.getListControl().requeryAdapter();
                }
            }
        };

        mDefaultNoListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Calling cancel rather than dismiss routes No through the dialog's cancel
                // listener, where one is set, so it also requeries the list.
                dialog.cancel();
            }
        };

        mContactUsListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mActivity == null) {
                    return;
                }
                // Opens the configured contact-us URL, then finishes the activity with
                // RESULT_CANCELED.
                String url = Configuration.getInstance().getString("url_contact_us");
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        };
    }

    // dismiss protected methods in DownloadActivity that can be safely called
    void dismissConnectionErrorDialog()
    {
        if (mActivity != null) {
            mActivity.protectedDismissConnectionErrorDialog();
        }
    }

    void dismissRefreshExpiredDialog()
    {
        // Posting keeps the dismissal queued after any show that showRefreshExpiredDialog has
        // already posted.
        mHandler.post(new Runnable() {
            public void run() {
                if (mRefreshExpiredDialog != null) {
                    mRefreshExpiredDialog.dismiss();
                    mRefreshExpiredDialog = null;
                }
            }
        });
    }

    boolean dispose() 
    {
        // Drops the references so later listener callbacks find null and do nothing; it always
        // returns true.
        mActivity = null;
        mModel    = null;
        mHandler  = null;
        return(true);
    }

    /**
     * The yes handler passes the captured id, cancel type and active flag to the list control, and
     * the shown dialog is returned to the caller.
     */
    Dialog showCancelDirectDownload(final long itemId,
                                    final DownloadItemCancelType cancelType,
                                    final boolean cancelActive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dmusic_download_dialog_direct_download_cancel_title);
        builder.setMessage(R.string.dmusic_download_dialog_direct_download_cancel_desc);
        builder.setNegativeButton(R.string.dmusic_button_no, mDefaultNoListener);
        builder.setPositiveButton(R.string.dmusic_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mModel != null && mActivity != null) {
                    mActivity.getListControl().handleCancelItem(itemId, cancelType, cancelActive);
                }
            }
        });
        builder.setOnCancelListener(mDefaultCancelListener);

        return(builder.show());
    }

    void showClearExpiredDownloads()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dmusic_download_confirm_clear_title);
        builder.setMessage(R.string.dmusic_download_confirm_clear_desc);
        builder.setNegativeButton(R.string.dmusic_button_no, mDefaultNoListener);
        builder.setPositiveButton(R.string.dmusic_button_yes, mClearExpiredYesListener);
        builder.setOnCancelListener(mDefaultCancelListener);
        builder.show();
    }

    Dialog showDownloadErrorDialog(DownloadLibraryType.DownloadItems errorItem,
                                          DownloadItemState errorState) {
        // An authentication error shows no dialog: it opens a sign-in screen directly and returns
        // null, so callers must accept a null result.
        if (errorState == DownloadItemState.CIRRUS_AUTHENTICATION_ERROR) {
            Intent i = null;
            // The library sign-in screen is used where the region reports a supported locale, and
            // the store sign-in screen otherwise.
            if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
                i = new Intent(mActivity, LibrarySignInActivity.class);
            } else {
                i = new Intent(mActivity, StoreSignInActivity.class);
            }
            mActivity.startActivityForResult(i, SIGN_IN_REQUEST_CODE);
            return null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Each state carries its own title and description resources; the account mismatch
            // case below replaces the message with a formatted one.
            builder.setTitle(mActivity.getString(errorState.mTitleStringResId));
            builder.setMessage(errorState.mDescStringResId);
    
            final long itemId = errorItem.getId();
            switch(errorState)
            {
            case EXPIRED:
            case CIRRUS_ACCOUNT_LOCKED:
            case CIRRUS_ACCOUNT_NOT_FOUND:
            case CIRRUS_UNKNOWN_ERROR:
            case CIRRUS_PURCHASE_ERROR:
            case UNKNOWN_ERROR:
            case CIRRUS_METADATA_NOT_FOUND:
            case CIRRUS_INVALID_CUSTOMER:
            case WIFI_REQUIRED_ERROR:
            case CIRRUS_STORAGE_ERROR:
            case CIRRUS_GENERAL_ERROR:
            case CIRRUS_INVALID_PARAMETER:
            case CIRRUS_INVALID_TERMS_OF_SERVICE:
            case CIRRUS_ORDER_NOT_FOUND:
                // These states offer OK plus a contact-us button that leaves the screen.
                builder.setPositiveButton(R.string.dmusic_button_ok, mDefaultNoListener);
                builder.setNegativeButton(R.string.dmusic_button_contact_us, mContactUsListener);
                break;
            case STORAGE_MEDIA_FULL:
            case STORAGE_MEDIA_UNAVAILABLE:
                builder.setPositiveButton(R.string.dmusic_button_ok, mDefaultNoListener);
                // Retry resets the retry count for this one item and asks the download service to
                // queue pending downloads again.
                builder.setNegativeButton(R.string.dmusic_button_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mModel != null && mActivity != null) {
                            mModel.getDownloadLibrary().resetRetryCount(itemId);
                            mActivity.startService(DownloadServiceIntentTypes.createNewIntent(
                                    DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
                        }
                    }
                });
                break;
            case CIRRUS_ACCOUNT_MISMATCH:
                String s = mActivity.getString(errorState.mDescStringResId);
                // The description resource is a format string that takes the purchasing user's
                // name.
                builder.setMessage(String.format(s, errorItem.getPurchaseUserName()));
                builder.setPositiveButton(R.string.dmusic_button_cancel, mDefaultNoListener);
                // Sign-in makes the same screen choice as the authentication case and uses the
                // shared request code.
                builder.setNegativeButton(R.string.dmusic_button_sign_in, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mModel != null && mActivity != null) {
                            Intent i = null;
                            if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
                                i = new Intent(mActivity, LibrarySignInActivity.class);
                            } else {
                                i = new Intent(mActivity, StoreSignInActivity.class);
                            }
                            mActivity.startActivityForResult(i, SIGN_IN_REQUEST_CODE);
                        }
                    }
                });
                break;
            default:
                // Any other state gets only an OK button.
                builder.setPositiveButton(R.string.dmusic_button_ok, mDefaultNoListener);
                break;
            }
    
            return(builder.show());
        }
    }

    void showRefreshExpiredDialog() {
        mHandler.post(new Runnable() {
            public void run() {
                // Skipped once disposed or while paused; an older progress dialog is dismissed
                // first, so mRefreshExpiredDialog holds only the newest.
                if (mModel != null && mActivity != null && mModel.getActivityPaused() == false) {
                    if (mRefreshExpiredDialog != null) {
                        mRefreshExpiredDialog.dismiss();
                    }
                    // The final true makes the progress indeterminate.
                    mRefreshExpiredDialog =
                            ProgressDialog.show(mActivity,
                                                mActivity.getString(R.string.dmusic_download_refresh_expired_title),
                                                mActivity.getString(R.string.dmusic_download_refresh_expired_desc),
                                                true);
                }
            }
        });
    }
}
