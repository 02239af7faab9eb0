package com.amazon.mp3.store.activity.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.CirrusTermsOfUseActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.account.purchase.FulfillmentPreferenceNotSetException;
import com.amazon.mp3.store.account.purchase.TermsOfUseUpdatedException;
import com.amazon.mp3.store.job.CirrusAccountDetailsJob;
import com.amazon.mp3.store.job.FulfillmentPreferenceJob;
import com.amazon.mp3.store.job.PurchaseJob;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.DbUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CirrusPurchaseActivity extends PurchaseBaseActivity {
    /**
     * Request code for the TermsOfUseActivity voluntary opt-in.
     */
    private static final int CIRRUS_TOU_REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * Request code for the TermsOfUseActivity mandatory opt-in.
     */
    private static final int CIRRUS_FORCE_TOU_REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * Request code for the Learn More dialog.
     */
    private static final int LEARN_MORE_DIALOG_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * Request code for the Terms of Use cancelled dialog.
     */
    private static final int CIRRUS_TOU_CANCELLED_DIALOG_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * True if its an Cirrus Purchase.
     */
    private boolean mCirrusPurchase;

    /**
     * Account details job id.
     */
    private long mAccountDetailJobId = -1;

    /**
     * The opt in job id.
     */
    private long mCirrusOptInJobId = -1;

    /**
     * The receiver for sync events.
     */
    private BroadcastReceiver mSyncEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which matches no case, so the receiver stays registered
            // and waits for a later event.
            int type = intent.getIntExtra("com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE", 0);
            switch (type) {
                case 3:
                    CirrusPurchaseActivity.this.setStatus(2, true);
                    // Unregistering before onPurchaseSuccess means a repeated event cannot report
                    // success twice. Event types other than 3 and 5 leave the receiver registered.
                    CirrusPurchaseActivity.this.unregisterReceiver(mSyncEventReceiver);
                    CirrusPurchaseActivity.this.onPurchaseSuccess();
                    break;
                case 5:
                    CirrusPurchaseActivity.this.setStatus(2, true);
                    CirrusPurchaseActivity.this.unregisterReceiver(mSyncEventReceiver);

                    // Start the downloader for the track we just purchased
                    if (SettingsUtility.getCirrusDownloadPreference(CirrusPurchaseActivity.this)) {
                        // Status 3 is only advanced when the user's download preference is on;
                        // otherwise the Cloud copy stays remote.
                        CirrusPurchaseActivity.this.setStatus(3, true);
                    }

                    CirrusPurchaseActivity.this.onPurchaseSuccess();
                    break;
             }
        }
    };

    private View.OnClickListener mListenNowOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Navigate to MyMusic
            String column = "asin";
            // Album purchases store the album ASIN in album_asin, so matching on asin would find
            // no row.
            if (mPurchasable.isAlbumPurchase()) {
                column = "album_asin";
            }

            // Lookup the album id of the purchased ASIN
            ContentResolver resolver = getContentResolver();
            Cursor cursor = resolver.query(MediaProvider.Tracks.getContentUri(
                    "cirrus"),
                    new String[] {"album_id"},
                    column + " = ?", new String[] {mPurchasable.getASIN()}, null);

            // Open the album, or the latest purchases if it isn't known yet
            long albumId = DbUtil.longFromCursor(cursor);
            // -1 is taken to mean no cirrus track row matched the ASIN yet, so the user is sent to
            // the latest purchases list and a sync is started instead.
            if (albumId == -1) {
                startLastestPurchasesLibraryActivityAndSync();
            } else {
                Uri uri = MediaProvider.Albums.getContentUri("cirrus", albumId);
                Intent intent = LibraryActivityFactory.getIntentForContentUri(
                        CirrusPurchaseActivity.this, uri);
                intent.putExtra("com.amazon.mp3.EXTRA_STARTED_FROM_PURCHASE", true);
                CirrusPurchaseActivity.this.startActivity(intent);
            }

            // Both branches close this activity, and the no-album branch calls finish() itself;
            // the two calls are harmless.
            CirrusPurchaseActivity.this.finish();
        }
    };

    private View.OnClickListener mLearnMore = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDialog(LEARN_MORE_DIALOG_CODE);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CIRRUS_TOU_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onCirrusTermsOfUseAccepted();
            } else if (resultCode == -99) {
                // Display the offline error after a short delay.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPurchaseErrorDialog(R.string.dmusic_purchase_network_error);
                    }
                }, 100);
            }
        } else if (requestCode == CIRRUS_FORCE_TOU_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onCirrusTermsOfUseAccepted();
            } else {
                // inform the user about what he/she is missing out on
                showDialog(CIRRUS_TOU_CANCELLED_DIALOG_CODE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows CirrusTermsOfUseActivity unless the most recent terms of use
     * were already accepted.
     */
    private void displayTermsOfUseDialog() {
        // the user might have accessed the Terms of Use via a prefs screen
        if (SettingsUtility.isMostRecentTermsOfUseAccepted(this)) {
            // Skipping the screen still records the opt-in, so the flow continues just as if the
            // user had accepted.
            onCirrusTermsOfUseAccepted();
            return;
        }

        if (ConnectivityUtil.isAvailable()) {
            Intent intent = new Intent(this, CirrusTermsOfUseActivity.class);
            // Only the voluntary path sets this flag. The forced launches from onCreateDialog and
            // processPurchase do not.
            intent.putExtra("com.amazon.mp3.extra.EXTRA_DISABLE_JOB", true);
            startActivityForResult(intent, CIRRUS_TOU_REQUEST_CODE);
        } else {
            showPurchaseErrorDialog(R.string.dmusic_purchase_network_error);
        }
    }

    /**
     * A ViewStub inflates only once, so this must run only once per activity instance.
     */
    private void setupCirrusOptInViewStub() {
        // First we need to hide the first status item.
        findViewById(R.id.PurchaseStatusDetailFirst).setVisibility(View.GONE);
        ViewStub stub = (ViewStub) findViewById(R.id.PurchaseCirrusOptInViewStub);
        stub.setLayoutResource(R.layout.store_purchase_fulfillment_pref);

        final View optInView = stub.inflate();
        final CheckBox mDoNotAsk = (CheckBox) optInView.findViewById(R.id.PurchaseDoNotAskAgain);

        optInView.findViewById(R.id.PurchaseSaveToCirrusLearnMoreLink).setOnClickListener(
                mLearnMore);

        // The checkbox will only appear if the user already saw this page.
        if ("SEEN".equals(
                SettingsUtility.getFulfillmentPreference(this))) {
            mDoNotAsk.setVisibility(View.VISIBLE);
        }

        // Setup Click Handlers
        optInView.findViewById(R.id.PurchaseSaveToCirrusButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayTermsOfUseDialog();
                    }
                });

        optInView.findViewById(R.id.PurchaseSaveToLocalButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optInView.setVisibility(View.GONE);
                        // Checked stores a permanent NO. Unchecked stores SEEN, so the question is
                        // asked again next time with the checkbox visible.
                        if (mDoNotAsk.isChecked()) {
                            startCirrusOptInJob(false);
                        } else {
                            startCirrusOptInJob(null);
                        }

                        findViewById(R.id.PurchaseStatusDetailFirst).setVisibility(View.VISIBLE);
                        setStatus(1, false);
                    }
                });

        MetricsLogger.ampOptInSeen();
    }

    /**
     * Takes three states. null stores SEEN, true stores YES and false stores NO.
     */
    private void startCirrusOptInJob(Boolean preference) {
        // null records that the choice was seen but not made permanent
        if (preference == null) {
            mCirrusOptInJobId = addJob(new FulfillmentPreferenceJob(
                    "SEEN"));
        } else {
            mCirrusOptInJobId = addJob(new FulfillmentPreferenceJob(preference ?
                    "YES" :
                        "NO"));
        }
    }

    private void startLastestPurchasesLibraryActivityAndSync() {
        // Start Latest Purchases so users can interact with what they've just bought...
        startActivity(LibraryActivityFactory.getIntentForContentUri(this,
                MediaProvider.SmartPlaylists.Tracks.getContentUri(
                        "cirrus",
                        0L)));
        SyncService.startSync(this, 2);
        finish();
    }

    /**
     * Start the purchase activity.
     */
    @Override
    protected void startPurchase() {
        if (!mCredentials.storeAuthenticationRequired()) {
            mPurchaseActivityLayout.setVisibility(View.VISIBLE);

            // Get the account details like locked state and fulfillment_preference.
            mAccountDetailJobId = addJob(new CirrusAccountDetailsJob());
        } else {
            // This point is only reached when the user wasn't
            // signed in at all when starting the purchase activity.
            askUserForCredentials();
        }
    }

    @Override
    protected void startPurchaseAfterExplicitSignIn() {
        mPurchaseActivityLayout.setVisibility(View.VISIBLE);

        // Get the account details like locked state and fulfillment_preference.
        mAccountDetailJobId = addJob(new CirrusAccountDetailsJob());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == CIRRUS_TOU_CANCELLED_DIALOG_CODE) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.dmusic_cirrus_refuse_opt_in_title);
            dialog.setMessage(R.string.dmusic_cirrus_refuse_opt_in_msg);
            dialog.setPositiveButton(R.string.dmusic_button_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onSaveToLocalDevice();
                        }
                    });
            dialog.setNegativeButton(R.string.dmusic_button_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(
                                    new Intent(CirrusPurchaseActivity.this,
                                            CirrusTermsOfUseActivity.class),
                                    CIRRUS_FORCE_TOU_REQUEST_CODE);
                        }
                    });
            return dialog.create();
        } else if (LEARN_MORE_DIALOG_CODE == id) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Learn More");
            dialog.setMessage("This is learn more about Cloud Drive");
            dialog.setPositiveButton(R.string.dmusic_button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(LEARN_MORE_DIALOG_CODE);
                        }
                    });
            return dialog.create();
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Process the result when a job finish.
     * @param jobId The finished job id.
     * @param job The finished job.
     * @param result The job's result.
     * @param extras The job's extra information.
     */
    @Override
    protected void onJobFinished(long jobId, Job job, int result, Bundle extras) {
        if (mCirrusOptInJobId == jobId) {
            // mCirrusPurchase is re-read from the stored preference instead of the button pressed.
            // This keeps the purchase type matched to what the job saved.
            if (result == 1) {
                mCirrusPurchase = "YES".equals(
                        SettingsUtility.getFulfillmentPreference(this));
                // The purchase is retried as a repurchase. onJobStarted then skips re-marking the
                // purchase in progress.
                mRepurchase = true;
                startPurchaseJob(mRepurchase);
            } else {
                showPurchaseErrorDialog(R.string.dmusic_cirrus_error_69);
            }
            // Cleared in both branches so a later job with a recycled id is not mistaken for the
            // opt-in job.
            mCirrusOptInJobId = -1;
        } else if (mAccountDetailJobId == jobId) {
            // If our account is in trouble we should warn the user.
            processAccountDetails(result);
        } else if (mPurchaseJobId == jobId) {
            // Process the purchase job.
            PurchaseJob purchaseJob = (PurchaseJob) job;
            processPurchase(purchaseJob, result);
        } else {
            super.onJobFinished(jobId, job, result, extras);
        }
    }

    /**
     * Process the result of the account details job.
     * @param result the result of the job.
     */
    private void processAccountDetails(int result) {
        if (result == 1) {
            String state = SettingsUtility.getAccountStatus(this);
            String subState = SettingsUtility.getAccountStatusReason(this);

            // Locked accounts stop the purchase with an error for every sub-state except
            // TOU_VIOLATION with a NO preference.
            if (state != null && state.equals("LOCKED")) {
                if ("VCAC".equals(subState)) {
                    showPurchaseErrorDialog(R.string.dmusic_cirrus_error_53);
                } else if ("TOU_VIOLATION".equals(subState)) {
                    // violated ToU but still opted in to Cirrus? show an error
                    if ("NO".equals(
                            SettingsUtility.getFulfillmentPreference(this))) {
                        // not opted in, so a local purchase can still go ahead
                        mCirrusPurchase = false;
                        // Not opted in, so the purchase goes ahead as a local purchase even though
                        // the account is locked.
                        startPurchaseJob(mRepurchase);
                    } else {
                        showPurchaseErrorDialog(R.string.dmusic_cirrus_error_56);
                    }
                } else if ("TOU_VIOLATION_FINAL_WARNING"
                        .equals(subState)) {
                    showPurchaseErrorDialog(R.string.dmusic_cirrus_error_105);
                } else if ("TOU_VIOLATION_PERMANENT_SUSPENSION"
                        .equals(subState)) {
                    showPurchaseErrorDialog(R.string.dmusic_cirrus_error_106);
                } else {
                    // handle any other locked state
                    showPurchaseErrorDialog(R.string.dmusic_cirrus_error_109);
                }
            } else {
                // Figure out the current preference regarding cirrus fulfillment.
                String cirrusPref = SettingsUtility.getFulfillmentPreference(this);
                // A preference that is none of YES, NO or SEEN, such as null, leaves
                // mCirrusPurchase as it was; the job still starts.
                if ("YES".equals(cirrusPref)) {
                    mCirrusPurchase = true;
                } else if ("NO".equals(cirrusPref)) {
                    mCirrusPurchase = false;
                } else if ("SEEN".equals(cirrusPref)) {
                    mCirrusPurchase = false;
                }

                startPurchaseJob(mRepurchase);
            }
        } else {
            showPurchaseErrorDialog(R.string.dmusic_cirrus_error_73);
        }
        // Reset on success and failure alike so later job callbacks cannot match this id.
        mAccountDetailJobId = -1;
    }

    /**
     * Process a purchase job.
     * @param purchase The purchase job.
     * @param result The result of the purchase.
     */
    private void processPurchase(PurchaseJob purchase, int result) {
        // Result 3 is the failure result. Any other result is handled as a completed purchase.
        if (result == 3) {
            Exception failureCause = purchase.getFailureCause();
            if (failureCause instanceof FulfillmentPreferenceNotSetException) {
                // If the purchase failed because the user
                // hasn't set the fulfillment pref yet, show the view stub.
                setStatus(0, true);
                // This branch and the next two return early. They skip onPurchaseFailed, and
                // mPurchaseJobId keeps its value until the retry replaces it.
                setupCirrusOptInViewStub();
                return;
            } else if (failureCause instanceof TermsOfUseUpdatedException) {
                startActivityForResult(new Intent(this, CirrusTermsOfUseActivity.class),
                        CIRRUS_FORCE_TOU_REQUEST_CODE);
                return;
            } else if (failureCause instanceof CirrusExceptions.AuthenticationException) {
                showPurchaseErrorDialog(R.string.dmusic_cirrus_error_64);
                // The sign-out comes before startPurchase so the restart goes through the
                // credential check again.
                SettingsUtility.signOut(this);
                startPurchase();
                return;
            } else if (failureCause instanceof CirrusExceptions.CirrusException) {
                showPurchaseErrorDialog(purchase.getPurchaseFailureMessage());
            } else if (purchase.getPurchaseFailCause() == -1) {
                signOutAndShowSignInActivity(purchase.getPurchaseFailureMessage());
            } else if (purchase.getPurchaseFailCause() == -2) {
                showPurchaseErrorDialog(purchase.getPurchaseFailureMessage());
            } else {
                showPurchaseErrorDialog(R.string.dmusic_cirrus_error_73);
            }

            onPurchaseFailed();
        } else {
            // Local purchases are queued for download here. Cloud purchases instead wait for the
            // sync event before success is reported.
            if (!mCirrusPurchase) {
                // Purchase is complete, try to put purchase in queue to be downloaded.
                final boolean queued = queuePurchasedTracks(purchase.getPurchaseResult());
                if (queued) {
                    setStatus(0, true);
                    setStatus(1, true);
                    onPurchaseSuccess();
                } else {
                    showPurchaseErrorDialog(R.string.dmusic_cirrus_error_73);
                    onPurchaseFailed();
                }
            } else {
                // Registered before sync starts so the completion event is not missed. For a Cloud
                // purchase, success is reported by mSyncEventReceiver, not here.
                registerReceiver(mSyncEventReceiver, new IntentFilter("com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT"));
                SyncService.startSync(this, 2);
                setStatus(0, true);
            }
        }

        mPurchaseJobId = -1;
    }

    /**
     * Called when the user accepts the terms of use.
     */
    private void onCirrusTermsOfUseAccepted() {
        startCirrusOptInJob(true);
        // Status 2 is set instead of 1 because the purchase will be fulfilled to the cloud.
        setStatus(2, false);
        findViewById(R.id.PurchaseStatusDetailFirst).setVisibility(View.VISIBLE);
        findViewById(R.id.PurchaseCirrusOptInViewStub).setVisibility(View.GONE);
    }

    /**
     * Called when the user doesn't want to store the track in the cloud.
     */
    private void onSaveToLocalDevice() {
        startCirrusOptInJob(false);

        findViewById(R.id.PurchaseStatusDetailFirst).setVisibility(View.VISIBLE);
        setStatus(1, false);
    }

    @Override
    protected void onPurchaseSuccess() {
        // The subclass views are set up before super.onPurchaseSuccess runs.
        if (!mCirrusPurchase) {
            onNonCirrusPurchaseSuccess();
        } else {
            onCirrusPurchaseSuccess();
        }
        super.onPurchaseSuccess();
    }

    private void onCirrusPurchaseSuccess() {
        mThankYouViews.mPurchaseDescription.setText(
                R.string.dmusic_purchase_music_cirrus_downloaded);
        mThankYouViews.mViewDownloads.setVisibility(View.GONE);
        mThankYouViews.mListenNow.setOnClickListener(mListenNowOnClickListener);
        mViews.mThankYouView.setVisibility(View.VISIBLE);
    }

    private void onNonCirrusPurchaseSuccess() {
        // Start the downloads
        startService(DownloadServiceIntentTypes.createNewIntent(
                3));
        MetricsLogger.purchaseFulfilledToDevice();

        mThankYouViews.mListenNow.setVisibility(View.GONE);
        mViews.mThankYouView.setVisibility(View.VISIBLE);
        mThankYouViews.mPurchaseDescription.setText(R.string.dmusic_purchase_success_upsell_cirrus);
        // Each match of the resource pattern is linked. The transform filter swaps every match for
        // the configured learn-more URL, with a fallback default.
        Linkify.addLinks(
                mThankYouViews.mPurchaseDescription, // TextView to search
                Pattern.compile(getString(R.string.dmusic_purchase_success_upsell_cirrus_link)), // pattern
                "http://", // protocol: prepended to url
                // MatchFilter
                new Linkify.MatchFilter() { public boolean acceptMatch(CharSequence s, int start, int end) { return true; } },
                // TransformFilter custom filtering for External Config
                new Linkify.TransformFilter() { public String transformUrl(Matcher match, String url) { return Configuration.getInstance().getString("url_cirrus_learn_more", "http://www.amazon.com/#"); } });
    }

    /**
     * Process the progress of a job.
     * @param jobId The job's id.
     * @param job The job.
     * @param progress The current progress of the job.
     */
    @Override
    protected void onJobProgress(long jobId, Job job, Bundle progress) {
        if (mPurchaseJobId == jobId) {
            // Progress is read only for the purchase job; other jobs' progress is ignored.
            if (progress.getString("com.amazon.mp3.PROGRESS_PURCHASED") != null) {
                setStatus(0, true);
            } else if (progress.getString("com.amazon.mp3.PROGRESS_FULFILLMENT_STARTED") != null) {
                // If this is a Cirrus purchase the download and sync start now, otherwise
                // we're just starting the sync
                if (mCirrusPurchase) {
                    setStatus(2, false);
                } else {
                    setStatus(1, false);
                }
            }
        }
    }

    /**
     * Process the started status of a job.
     * @param jobId The job's id.
     * @param job The started job.
     */
    @Override
    protected void onJobStarted(long jobId, Job job) {
        // Status is shown when the account details job starts, but only for a first purchase. A
        // repurchase already set it.
        if (jobId == mAccountDetailJobId && !mRepurchase) {
            /* if the purchase before this was a re-purchase
             * it has already set the mPurchaseInProgress to true
             */
            mPurchaseInProgress = true;
            mViews.mStatusView.setVisibility(View.VISIBLE);
            setStatus(0, false);
        } else {
            super.onJobStarted(jobId, job);
        }
    }
}
