/*
 * Drives the purchase of one Purchasable and shows its progress; concrete subclasses supply
 * startPurchase and startPurchaseAfterExplicitSignIn. On the first onResume the subclass starts
 * the purchase, typically through startPurchaseJob, which queues a PurchaseJob and keeps its id.
 * onJobStarted matches that id, shows the status panel and sets mPurchaseInProgress, which blocks
 * menus, search and the Back and Home keys until onPurchaseSuccess or onPurchaseFailed clears it.
 * Sign-in goes through StoreSignInActivity, whose result either resumes the purchase or finishes
 * the activity. Errors are shown through showDialog, with the message id stored in a field
 * beforehand so onCreateDialog can read it.
 */
package com.amazon.mp3.store.activity.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.download.DownloadActivity;
import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.config.Region;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.account.purchase.PurchaseResult;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.dialog.PurchaseErrorDialog;
import com.amazon.mp3.store.intents.purchase.PurchaseIntentTypes;
import com.amazon.mp3.store.job.PurchaseJob;
import com.amazon.mp3.store.job.SingleImageLoaderJob;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.WakeLockHelper;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

public abstract class PurchaseBaseActivity extends BaseActivity {
    /**
     * Sizes mStatusDetailViews at three rows; the STATUS_ constants below are switch keys for
     * setStatus, not array indexes, so STATUS_ENQUEUE_DOWNLOADS (3) still maps to row index 2.
     */
    protected static final int MAX_STATUS = 3;

    protected static final int STATUS_ENQUEUE_DOWNLOADS = MAX_STATUS;
    protected static final int STATUS_PREPARING_DOWNLOADS = 1;
    protected static final int STATUS_PROCESSING_ORDER = 0;
    /**
     * Uses the same second row as STATUS_PREPARING_DOWNLOADS, so only one of the two is visible at
     * a time.
     */
    protected static final int STATUS_SAVING_CIRRUS = 2;

    protected static final String LOGTAG = "PurchaseActivity";

    public static final String EXTRA_PURCHASABLE = "com.amazon.mp3.EXTRA_PURCHASABLE";

    /**
     * Drawn from UniqueCodeUtil and used as the id for both showDialog and onCreateDialog.
     */
    protected static final int PURCHASE_ERROR_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();

    /**
     * Makes onResume call startPurchase only once per activity instance, not on every return to
     * the foreground.
     */
    protected boolean mIsFirstResume = true;
    protected View mPurchaseActivityLayout;
    protected Handler mHandler = new Handler();
    /**
     * When true, onJobStarted leaves the status panel hidden and does not set mPurchaseInProgress.
     */
    protected boolean mRepurchase = false;

    protected WakeLockHelper mWakeLock;

    protected AccountCredentials mCredentials;

    protected Purchasable mPurchasable;

    protected Views mViews = new Views();
    protected ThankYouViews mThankYouViews = new ThankYouViews();
    protected StatusDetailView[] mStatusDetailViews = new StatusDetailView[MAX_STATUS];

    protected PurchaseErrorDialog mPurchaseErrorDialog;

    /**
     * Written by showPurchaseErrorDialog just before showDialog, then read by onCreateDialog to
     * build the dialog text.
     */
    private    int                            mErrorMessageId;
    protected int                             mOrientation;

    /**
     * -1 means no matching job is outstanding; onJobFinished resets the album art id to -1 once
     * its job reports back.
     */
    protected long                            mAlbumArtJobId      = -1;
    protected long                            mPurchaseJobId      = -1;
    /**
     * While true, the options menu, search, Back and Home are all blocked so the user cannot leave
     * mid-order.
     */
    protected boolean                         mPurchaseInProgress = false;

    /**
     * Must run after setContentView, because every lookup here goes through findViewById on the
     * purchase layout.
     */
    private void initialize() {
        mPurchaseActivityLayout = findViewById(R.id.PurchaseActivityLayout);

        mCredentials = new AccountCredentials(this);
        mWakeLock = new WakeLockHelper("PurchaseBaseActivity");

        // start() always puts this extra in the intent, which is why the extras are read here
        // without a null check.
        mPurchasable = getIntent().getExtras().getParcelable(EXTRA_PURCHASABLE);

        mOrientation = getResources().getConfiguration().orientation;

        mPurchaseErrorDialog = new PurchaseErrorDialog();

        ActionBar actionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(actionBar, this.getClass());

        mViews.mAlbumArt = (ImageView) findViewById(R.id.PurchaseStatusInfoImageView);
        mViews.mTitle    = (TextView)  findViewById(R.id.PurchaseStatusInfoTitleView);
        mViews.mArtist   = (TextView)  findViewById(R.id.PurchaseStatusInfoAlbumArtistView);
        mViews.mOptionalAlbumTitle =
                (TextView) findViewById(R.id.PurchaseStatusInfoOptionalAlbumTitleView);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.PurchaseStatusDetailView);

        // Inflated with no parent and then added to the frame by hand; it stays GONE until
        // onJobStarted reveals it.
        mViews.mStatusView = (LinearLayout) getLayoutInflater().
                inflate(R.layout.store_purchase_status, null);
        mViews.mStatusView.setVisibility(View.GONE);
        frameLayout.addView(mViews.mStatusView);

        LinearLayout layout;

        // All three rows reuse the same child ids, so each lookup is scoped to its own row layout
        // rather than to the activity.
        layout = (LinearLayout) findViewById(R.id.PurchaseStatusDetailFirst);
        mStatusDetailViews[0]       = new StatusDetailView();
        mStatusDetailViews[0].mProgressBar =
                (ProgressBar) layout.findViewById(R.id.PurchaseStatusProgressBar);
        mStatusDetailViews[0].mCheckIcon =
                (ImageView)   layout.findViewById(R.id.PurchaseStatusCheckIcon);
        mStatusDetailViews[0].mStatus   =
                (TextView)    layout.findViewById(R.id.PurchaseStatusText);

        layout = (LinearLayout) findViewById(R.id.PurchaseStatusDetailSecond);
        mStatusDetailViews[1]       = new StatusDetailView();
        mStatusDetailViews[1].mProgressBar =
                (ProgressBar) layout.findViewById(R.id.PurchaseStatusProgressBar);
        mStatusDetailViews[1].mCheckIcon =
                (ImageView)   layout.findViewById(R.id.PurchaseStatusCheckIcon);
        mStatusDetailViews[1].mStatus   =
                (TextView)    layout.findViewById(R.id.PurchaseStatusText);

        layout = (LinearLayout) findViewById(R.id.PurchaseStatusDetailThird);
        mStatusDetailViews[2]       = new StatusDetailView();
        mStatusDetailViews[2].mProgressBar =
                (ProgressBar) layout.findViewById(R.id.PurchaseStatusProgressBar);
        mStatusDetailViews[2].mCheckIcon =
                (ImageView)   layout.findViewById(R.id.PurchaseStatusCheckIcon);
        mStatusDetailViews[2].mStatus   =
                (TextView)    layout.findViewById(R.id.PurchaseStatusText);

        // The thank-you block sits inside the status view and starts hidden apart from it.
        mViews.mThankYouView = (RelativeLayout) mViews.mStatusView.
                findViewById(R.id.PurchaseStatusDetailThankyou);
        mViews.mThankYouView.setVisibility(View.GONE);

        mThankYouViews.mViewDownloads = (Button) mViews.mThankYouView.
                findViewById(R.id.PurchaseStatusViewDownloads);
        mThankYouViews.mContinueShopping = (Button) mViews.mThankYouView.
                findViewById(R.id.PurchaseStatusContinueShopping);
        mThankYouViews.mPurchaseDescription = (TextView) mViews.mThankYouView.
                findViewById(R.id.PurchaseStatusThankYouDescription);
        mThankYouViews.mListenNow = (Button) mViews.mThankYouView.
                findViewById(R.id.PurchaseStatusListenNow);

        mThankYouViews.mViewDownloads.setOnClickListener(mViewDownloadOnClickListener);
        mThankYouViews.mContinueShopping.setOnClickListener(mContinueShoppingOnClickListener);
    }

    /**
     * Sends the message id as an extra so the sign-in screen can explain why it appeared; its
     * result comes back to onActivityResult.
     */
    private void showSignInActivity(int messageId) {
        Intent intent = new Intent(this, StoreSignInActivity.class);
        intent.putExtra("com.amazon.mp3.extra.MESSAGE_ID", messageId);
        startActivityForResult(intent, StoreSignInActivity.REQUEST_CODE);
    }

    /**
     * Picks the concrete subclass by region: CirrusPurchaseActivity where a Cirrus-supported
     * locale is detected, otherwise PartnerServicePurchaseActivity. The purchasable rides in
     * EXTRA_PURCHASABLE and the request code is 0.
     */
    public static void start(Activity activity, Purchasable purchasable) {
        Region region = Configuration.getRegion();
        Intent intent = new Intent();
        if (region.isCirrusSupportedLocaleDetected()) {
            intent.setClass(activity, CirrusPurchaseActivity.class);
        } else {
            intent.setClass(activity, PartnerServicePurchaseActivity.class);
        }
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_PURCHASABLE, purchasable);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Does nothing while paused; otherwise the sign-in launch is posted to mHandler, so it runs on
     * a later pass of the main loop instead of inside the current callback.
     */
    protected void askUserForCredentials() {
        if (!isPaused()) {
            Runnable signInActivity = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(PurchaseBaseActivity.this, StoreSignInActivity.class);
                    startActivityForResult(intent, StoreSignInActivity.REQUEST_CODE);
                }
            };
    
            mHandler.post(signInActivity);
        }
    }

    /**
     * Only sign-in results are handled. RESULT_OK hands back to the subclass to retry the
     * purchase. Cancel or any other code finishes the activity, so no purchase goes ahead without
     * credentials.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == StoreSignInActivity.REQUEST_CODE) {
            switch (resultCode) {
            case Activity.RESULT_OK:
                startPurchaseAfterExplicitSignIn();
                break;

            case Activity.RESULT_CANCELED:
                Log.verbose("PurchaseBaseActivity", "Result Canceled");
                finish();
                break;

            default:
                Log.verbose("PurchaseBaseActivity", "Unknown error");
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts intent type 1 when the activity is created; onPurchaseSuccess and
        // onPurchaseFailed broadcast type 2 when the order ends.
        sendBroadcast(PurchaseIntentTypes.createNewIntent(1));

        // Android requires window features to be requested before setContentView, and initialize
        // needs the content view in place.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.store_purchase_activity);

        initialize();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is built from whatever mErrorMessageId holds at the moment it is created.
        if (PURCHASE_ERROR_DIALOG_ID == id) {
            return mPurchaseErrorDialog.
                    generateDialog(this, mErrorMessageId, mPurchaseErrorDialogDismissListener);
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mPurchaseInProgress) {
            return MainMenu.onCreateOptionsMenu(this, menu);
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock on every destroy. The error dialog is dismissed only when the
        // activity is finishing, not when it is torn down for recreation.
        mWakeLock.release();

        if (isFinishing()) {
            mPurchaseErrorDialog.dismiss();
        }

        SettingsUtility.signOutIfCredentialsIncomplete(this);

        super.onDestroy();
    }

    @Override
    protected void onJobFinished(long requestId, Job job, int resultCode, Bundle data) {
        // A result code of 1 counts as a loaded image. The job id is cleared whatever the result,
        // so a late duplicate callback is ignored.
        if (mAlbumArtJobId == requestId) {
            if (resultCode == 1) {
                mViews.mAlbumArt.
                        setImageDrawable(((SingleImageLoaderJob) job).getDrawableResult());
            }

            mAlbumArtJobId = -1;
        }
    }

    @Override
    protected void onJobStarted(long requestId, Job job) {
        // Matches only the purchase job id saved by startPurchaseJob. It marks the first row as in
        // progress and turns on the navigation lock.
        if ((requestId == mPurchaseJobId) && !mRepurchase) {
            mPurchaseInProgress = true;

            mViews.mStatusView.setVisibility(View.VISIBLE);
            setStatus(STATUS_PROCESSING_ORDER, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming HOME and BACK here keeps the user on this screen until the purchase finishes
        // or fails; all other keys fall through.
        if (mPurchaseInProgress) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes this activity before delegating to MainMenu, so picking a main-menu item always
        // leaves the purchase screen.
        if (!mPurchaseInProgress) {
            finish();
            return MainMenu.onOptionsItemSelected(this, item);
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu while an order is running.
        if (!mPurchaseInProgress) {
            MainMenu.onPrepareOptionsMenu(this, menu);
            return true;
        }

        return false;
    }

    /**
     * Also turns off the title-bar progress spinner, then clears the lock so navigation works
     * again.
     */
    protected void onPurchaseFailed() {
        setProgressBarIndeterminateVisibility(false);
        mPurchaseInProgress = false;
        sendBroadcast(PurchaseIntentTypes.createNewIntent(2));
    }

    protected void onPurchaseSuccess() {
        mPurchaseInProgress = false;
        sendBroadcast(PurchaseIntentTypes.createNewIntent(2));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before startPurchase so a later resume cannot start a second
        // purchase.
        if (mIsFirstResume) {
            mIsFirstResume = false;

            startPurchase();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // If we're processing an order, don't start a search activity.
        // Otherwise, open the store search.
        if (!this.mPurchaseInProgress) {
            startActivity(new Intent(this, SearchResultTabActivity.class));
        }

        return true;
    }

    /**
     * Fills the header from the intent's purchasable and queues an image job; its id lets
     * onJobFinished recognise the art result. The optional album title is shown only when present.
     */
    @Override
    protected void onSessionCreated(long requestId) {
        Bundle extras = getIntent().getExtras();

        if (null != extras) {
            Purchasable purchasable = extras.getParcelable(EXTRA_PURCHASABLE);

            mViews.mTitle.setText(purchasable.getTitle());
            mViews.mArtist.setText(purchasable.getArtist());
            if (purchasable.getAlbumTitle() != null) {
                mViews.mOptionalAlbumTitle.setText(purchasable.getAlbumTitle());
                mViews.mOptionalAlbumTitle.setVisibility(View.VISIBLE);
            }

            mAlbumArtJobId = addJob(new SingleImageLoaderJob(this, purchasable.getImageURL()));
        }
    }

    protected abstract void startPurchase();

    protected abstract void startPurchaseAfterExplicitSignIn();

    /**
     * Shows the purchase layout and stores the job id before the job can start, so onJobStarted
     * can recognise it. The addAlbum flag is passed unchanged to PurchaseJob.
     */
    protected void startPurchaseJob(boolean addAlbum) {
        mPurchaseActivityLayout.setVisibility(View.VISIBLE);
        mPurchaseJobId =
                addJob(new PurchaseJob(this, mWakeLock, mPurchasable, mCredentials, addAlbum));
    }

    /**
     * Passes the result to DownloadLibrary to queue the tracks. Any exception is logged and
     * treated as failure, so callers only ever see true or false.
     */
    protected boolean queuePurchasedTracks(PurchaseResult purchaseResult) {
        try {
            DownloadLibrary cache = DownloadLibrary.getInstance(this);
            return cache.handleDirectPurchase(purchaseResult);
        }
        catch (Exception e) {
            Log.error(LOGTAG, "Caught exception", e);
        }

        return false;
    }

    /**
     * Each status row switches between a spinner and a check icon; INVISIBLE keeps the row's
     * layout space so it does not shift. For example, setStatus(STATUS_PREPARING_DOWNLOADS, true)
     * shows the second row with the added-to-queue text, a visible check and a hidden spinner.
     */
    protected void setStatus(int status, boolean completed) {
        final int completedVisibility =
                (completed ? View.VISIBLE : View.INVISIBLE);
        final int inprogressVisibility =
                (completed ? View.INVISIBLE : View.VISIBLE);

        switch (status) {
        case STATUS_PROCESSING_ORDER:
            mStatusDetailViews[0].mStatus.
                setText((completed ? R.string.dmusic_purchase_completed :
                                     R.string.dmusic_purchase_starting));
            mStatusDetailViews[0].mCheckIcon.
                setVisibility(completedVisibility);
            mStatusDetailViews[0].mProgressBar.
                setVisibility(inprogressVisibility);
            break;

        case STATUS_PREPARING_DOWNLOADS:
            // The second and third rows are only revealed when their stage is first reported.
            findViewById(R.id.PurchaseStatusDetailSecond).setVisibility(View.VISIBLE);
            mStatusDetailViews[1].mStatus.
                setText((completed ? R.string.dmusic_purchase_added_download_queue :
                                     R.string.dmusic_purchase_preparing_downloads));
            mStatusDetailViews[1].mStatus.setVisibility(View.VISIBLE);
            mStatusDetailViews[1].mCheckIcon.
                setVisibility(completedVisibility);
            mStatusDetailViews[1].mProgressBar.
                setVisibility(inprogressVisibility);
            break;

        case STATUS_SAVING_CIRRUS:
            // Shares the second status row with download preparation.
            findViewById(R.id.PurchaseStatusDetailSecond).setVisibility(View.VISIBLE);
            mStatusDetailViews[1].mStatus.
                setText((completed ? R.string.dmusic_purchase_saved_cirrus :
                                     R.string.dmusic_purchase_saving_cirrus));
            mStatusDetailViews[1].mStatus.setVisibility(View.VISIBLE);
            mStatusDetailViews[1].mCheckIcon.
                setVisibility(completedVisibility);
            mStatusDetailViews[1].mProgressBar.
                setVisibility(inprogressVisibility);
            break;

        // This row's text is the same whether or not it is completed; only the icon and spinner
        // change.
        case STATUS_ENQUEUE_DOWNLOADS:
            findViewById(R.id.PurchaseStatusDetailThird).setVisibility(View.VISIBLE);
            mStatusDetailViews[2].mStatus.
                setText(R.string.dmusic_purchase_added_download_queue);
            mStatusDetailViews[2].mStatus.setVisibility(View.VISIBLE);
            mStatusDetailViews[2].mCheckIcon.
                setVisibility(completedVisibility);
            mStatusDetailViews[2].mProgressBar.
                setVisibility(inprogressVisibility);
            break;
        }
    }

    /**
     * Skipped while paused. A messageId of 0 falls back to a default error string. In
     * Cirrus-supported regions the resolved text is also logged as a purchase error before the
     * dialog is shown.
     */
    protected void showPurchaseErrorDialog(int messageId) {
        if (!isPaused()) {
            if (messageId == 0) {
                messageId = R.string.dmusic_cirrus_error_65;
            }

            if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
                CirrusErrorLogger.getInstance().log(CirrusError.PURCHASE_ERROR,
                                                              getString(messageId));
            }

            mErrorMessageId = messageId;
            showDialog(PURCHASE_ERROR_DIALOG_ID);
        }
    }

    /**
     * Signs out but keeps the username for the sign-in screen, then asks the user to sign in again
     * with the given explanation.
     */
    protected void signOutAndShowSignInActivity(int messageId) {
        SettingsUtility.signOutAndRememberUsername(this);
        showSignInActivity(messageId);
    }

    /**
     * Neutral and positive buttons close the purchase screen; any other button leaves the activity
     * open.
     */
    private PurchaseErrorDialog.OnDismissListener mPurchaseErrorDialogDismissListener =
            new PurchaseErrorDialog.OnDismissListener() {
                @Override
                public void onClose(int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_POSITIVE:
                        PurchaseBaseActivity.this.finish();
                        break;
                    }
                }
            };

    /**
     * Opens the downloads screen and then closes this one, so Back from downloads does not return
     * to a finished purchase.
     */
    private View.OnClickListener mViewDownloadOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadActivity.start(PurchaseBaseActivity.this);
            finish();
        }
    };

    /**
     * Simply closes the purchase screen, which returns the user to the activity that started it.
     */
    private View.OnClickListener mContinueShoppingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * One status row: a spinner while a stage runs, a check icon once it completes, and its text.
     */
    protected static class StatusDetailView {
        ProgressBar mProgressBar;
        ImageView   mCheckIcon;
        TextView    mStatus;
    }

    /**
     * Holds the header views and the status panel container that initialize looks up once.
     */
    protected static class Views {
        ImageView   mAlbumArt;
        TextView    mTitle;
        TextView    mArtist;
        LinearLayout    mStatusView;
        TextView    mOptionalAlbumTitle;
        RelativeLayout mThankYouView;
    }

    /**
     * Buttons and description inside the thank-you block; initialize wires listeners only for view
     * downloads and continue shopping.
     */
    protected static class ThankYouViews {
        Button mViewDownloads;
        Button mContinueShopping;
        Button mListenNow;
        TextView mPurchaseDescription;
    }
}
