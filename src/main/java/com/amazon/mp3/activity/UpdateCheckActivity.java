/*
 * Tells the user that a newer client version exists and offers to open its market URL. The static
 * refreshUpdateInformation keeps the latest UpdateCheck result only when its latest version is
 * greater than the client version, and showIfUpdateIsAvailable starts this activity from that
 * stored result. Once running, the activity calls UpdateCheck.check() again in onCreate and
 * decides whether the update is critical. That choice picks the dialog text and makes finishing
 * also send the task to the back. If opening the market URL throws, an error dialog replaces the
 * prompt.
 */
package com.amazon.mp3.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.config.UpdateCheck;
import com.amazon.mp3.util.DialogUtil;

/**
 * The purpose of this class is to notify the user if a client update is
 * available.  The user can select to open the market URL of the update so
 * that a newer version can be downloaded and installed.
 */
public class UpdateCheckActivity extends DialogActivity {
    /**
     * Request id for the market-error dialog, taken from UniqueCodeUtil so it does not clash with
     * other dialog ids; onCreateDialog matches on it.
     */
    private static final int MARKET_ERROR_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    /**
     * Result of the last refreshUpdateInformation call, or null when no newer version was found or
     * a suggested update was already shown; one value shared by all callers in the process.
     */
    private static UpdateCheck.Result sLastUpdateCheckResult;
    /**
     * Set once a non-critical update has been shown, so later calls skip suggested updates;
     * nothing in this class resets it.
     */
    private static boolean sAlreadyDisplayed = false;

    /**
     * Fetched in onCreate and read by createDialog and showUpdateInMarket.
     */
    private UpdateCheck.Result mResult;
    /**
     * True when the client version is below the critical version; it chooses the dialog text and
     * makes finish also move the task to the back.
     */
    private boolean mCritical;

    private DialogInterface.OnClickListener mCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Finishes only when showUpdateInMarket reports success, so on failure the activity stays open
     * to host the error dialog.
     */
    private DialogInterface.OnClickListener mYesClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (showUpdateInMarket()) {
                finish();
            }
        }
    };

    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Pull latest update information from UpdateCheck facility.
     */
    public static void refreshUpdateInformation() {
        // Cleared first so that a failed or up-to-date check leaves no stale result for
        // showIfUpdateIsAvailable to display.
        sLastUpdateCheckResult = null;
        UpdateCheck.Result checkResult = UpdateCheck.check();
        if (checkResult != null) {
            UpdateCheck.Version maxVersion = checkResult.getLatestVersion();
            UpdateCheck.Version curVersion = checkResult.getClientVersion();

            // Only a strictly newer latest version is kept; an equal version or a missing latest
            // version leaves the stored result null.
            if (maxVersion != null && maxVersion.greaterThan(curVersion)) {
                sLastUpdateCheckResult = checkResult;
            }
        }
    }

    /**
     * Show the update check dialog if there are updates available.
     * 
     * @param context
     */
    public static void showIfUpdateIsAvailable(Context context) {
        if (sLastUpdateCheckResult != null) {
            boolean critical = updateIsCritical(sLastUpdateCheckResult);
            if (critical || !sAlreadyDisplayed) {
                // A critical update is shown every time, a suggested one only once.
                Intent intent = new Intent(context, UpdateCheckActivity.class);
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of
                // stacking another copy when this is called repeatedly.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

                // Clearing the stored result and setting the flag makes a suggested update show
                // once per process, while a critical result stays stored so the next call shows it
                // again.
                if (!critical) {
                    sLastUpdateCheckResult = null;
                    sAlreadyDisplayed = true;
                }
            }
        }
    }

    /**
     * Returns false only when starting the view intent throws; with no result, or a null or empty
     * URL, it does nothing and returns true, so the yes handler simply finishes.
     */
    private boolean showUpdateInMarket() {
        if (mResult != null) {
            String marketUrl = mResult.getMarketUrl();
            if (marketUrl != null && marketUrl.length() > 0) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mResult.getMarketUrl()));
                    startActivity(intent);
                } catch (Exception e) {
                    // The prompt is hidden, and the cached error dialog is removed before it is
                    // shown, so onCreateDialog builds it fresh each time.
                    hide();
                    removeDialog(MARKET_ERROR_DIALOG_ID);
                    showDialog(MARKET_ERROR_DIALOG_ID);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Critical means a critical version is present and the client version is below it; a null
     * result or a missing critical version gives false.
     */
    private static boolean updateIsCritical(UpdateCheck.Result result) {
        if (result != null) {
            UpdateCheck.Version curVersion = result.getClientVersion();
            UpdateCheck.Version minVersion = result.getCriticalVersion();
            if (minVersion != null && curVersion.lessThan(minVersion)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog createDialog() {
        // The chosen format string gets the latest version's text inserted, so it expects mResult
        // from onCreate to be non-null with a latest version.
        int resId = mCritical ?
                R.string.dmusic_update_check_critical_desc :
                R.string.dmusic_update_check_suggested_desc;
        String desc = String.format(
                getString(resId),
                mResult.getLatestVersion().toString());

        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setTitle(R.string.dmusic_update_check_title);
        builder.setMessage(desc);

        builder.setNegativeButton(R.string.dmusic_button_no, mCancelClickListener);
        builder.setPositiveButton(R.string.dmusic_button_yes, mYesClickListener);
        return builder.create();
    }

    /**
     * Offers only OK, and both OK and backing out finish the activity through the shared
     * listeners.
     */
    protected Dialog createMarketErrorDialog() {
        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setTitle(R.string.dmusic_update_check_market_missing_title);
        builder.setMessage(R.string.dmusic_update_check_market_missing_desc);
        builder.setOnCancelListener(mCancelListener);
        builder.setPositiveButton(R.string.dmusic_button_ok, mCancelClickListener);

        AlertDialog dialog = builder.create();
        DialogUtil.installDefaultKeyListener(dialog);
        DialogUtil.applyTheme(dialog);
        return dialog;
    }

    @Override
    public void finish() {
        super.finish();
        // For a critical update, leaving the prompt also moves the whole task to the back.
        if (mCritical) {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-runs the check rather than reading the static result, and mCritical is derived from
        // this fresh result.
        mResult = UpdateCheck.check();
        mCritical = updateIsCritical(mResult);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the market-error id is handled here; any other id goes to DialogActivity.
        if (id == MARKET_ERROR_DIALOG_ID) {
            return createMarketErrorDialog();
        }
        return super.onCreateDialog(id);
    }
}
