/*
 * Shows a placeholder screen when the "cirrus" or "local" library source holds no tracks, and
 * closes it once that changes. onCreate registers a sign-in broadcast receiver, reads the source
 * id from the start intent and picks one DisplayStrategy from the sign-in state, the terms
 * opt-ins, the last sync outcome or the external storage state. That strategy inflates its layout
 * into a ViewStub, and the activity then forwards onResume, onPause and onActivityResult to it.
 * The result set on the activity tells the caller whether to reopen the library (RESULT_OK), stay
 * put (RESULT_CANCELED) or go to the dashboard. Local strategies poll the track provider on a
 * background thread that onResume starts and onPause interrupts. Cirrus strategies may queue an
 * account-details job, and when it finishes onJobFinished can move on to the cirrus library home.
 */
package com.amazon.mp3.amp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.signin.LibrarySignInActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.store.job.CirrusAccountDetailsJob;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ActivityUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

/**
 * <P>
 * Activity displayed when a library source contains no songs.
 * <P>
 * This activity also monitors for new music.
 */
public class EmptyLibraryActivity extends LibraryBaseActivity {
    /**
     * This can be returned from this Activity.  For example, from the options menu when they select "home"
     */
    public static final int RESULT_DASHBOARD = -2;

    /**
     * Log tag shared by the contact-us failure message and the poll thread's interruption message.
     */
    private static final String TAG = "EmptyLibraryActivity";

    /**
     * Matches only the new-user-signed-in action; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final static IntentFilter INTENT_FILTER;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; the static block assigns
     * their values.
     */
    private final static int ACCOUNT_LOCKED_DIALOG_ID;

    private final static int CLOUD_DRIVE_LEARN_HOW_DIALOG_ID;

    private final static int INTERNAL_STORAGE_LEARN_MORE_DIALOG_ID;

    /**
     * Key under which getStartIntent stores the source id; initStrategy reads it back and accepts
     * only "cirrus" or "local".
     */
    private static final String EXTRA_SOURCE_ID =
            "com.amazon.mp3.amp.activity.EXTRA_SOURCE_ID";

    /**
     * Public request code, drawn from UniqueCodeUtil in the static block like the dialog ids.
     */
    public static final int REQUEST_CODE;

    /**
     * Source ID for the library
     */
    private String mSourceId;

    /**
     * Display strategy
     */
    private DisplayStrategy mStrategy;

    /**
     * Whether or not a new user has signed in
     */
    private boolean mNewUserSignedIn;

    /**
     * Handler for posting on the UI thread
     */
    private Handler mHandler = new Handler();

    /**
     * Id of the pending account-details job, or Job.INVALID when none is queued; the Cirrus
     * strategies check it before queuing, and onJobFinished matches completions against it.
     */
    private long mAccountDetailsJobId = Job.INVALID;

    /**
     * Assigned in onCreate before initStrategy runs, because choosing a strategy calls isSignedIn,
     * which dereferences it.
     */
    private AccountCredentials mCredentials;

    static {
        // Runs once at class load, so every instance of the activity shares the same codes and
        // filter.
        CLOUD_DRIVE_LEARN_HOW_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
        INTERNAL_STORAGE_LEARN_MORE_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
        ACCOUNT_LOCKED_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
        INTENT_FILTER = new IntentFilter("com.amazon.mp3.account.ACTION_NEW_USER_SIGNED_IN");
        REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();
    }

    /**
     * Opens the contact us page and finishes this activity
     */
    private final DialogInterface.OnClickListener mContactUsClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any exception thrown while reading the URL or starting the viewer is only logged;
            // because finish follows startActivity, the activity then stays open.
            try {
                String url = Configuration.getInstance().getString("url_contact_us");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.debug(TAG, "unable to display contact us information");
            }
        }
    };

    /**
     * Listens for new user signed in events
     */
    private BroadcastReceiver mNewUserSignedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a cirrus screen reacts; onResume consumes the flag and opens the cirrus library
            // home instead of resuming the strategy, while a local screen ignores the broadcast.
            if ("cirrus".equals(mSourceId)) {
                mNewUserSignedIn = true;
            }
        }
    };

    /**
     * Builds the intent that initStrategy expects; entryTypeId must be "cirrus" or "local", or
     * onCreate throws IllegalArgumentException.
     */
    public static Intent getStartIntent(Context context, String entryTypeId) {
        Intent intent = new Intent(context, EmptyLibraryActivity.class);
        intent.putExtra(EXTRA_SOURCE_ID, entryTypeId);
        return intent;
    }

    /**
     * Signed in means the credentials report that no library authentication is needed;
     * mCredentials must already be set.
     */
    private boolean isSignedIn() {
        return !mCredentials.libraryAuthenticationRequired();
    }

    /**
     * Shared, no-filesystem and unmounted states count as unavailable; the removed state is
     * checked separately so LocalNoStorageStrategy can pick a different message.
     */
    private boolean isExternalMediaUnmounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_SHARED.equals(state)
                || Environment.MEDIA_NOFS.equals(state)
                || Environment.MEDIA_UNMOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isExternalMediaRemoved() {
        return Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
    }

    /**
     * Counts the rows of the source's track URI, projecting only the _ID column. A null cursor
     * leaves the count at zero, so a failed query reports the source as empty.
     */
    private boolean isLibrarySourceEmpty(String sourceId) {
        Cursor cursor = getContentResolver().query(
                MediaProvider.Tracks.getContentUri(sourceId),
                new String[] {
                    MediaStore.Audio.Media._ID
                }, null, null, null);
        long numSongs = 0;
        try {
            if (cursor != null) {
                numSongs = cursor.getCount();
            }
        } finally {
            // Closing in finally releases the cursor even if getCount throws.
            DbUtil.closeCursor(cursor);
        }
        return numSongs == 0;
    }

    /**
     * Resets every direct child of the empty-library layout to VISIBLE, so each resume starts from
     * a known state before a strategy hides parts; without it, views hidden on an earlier resume
     * would stay hidden.
     */
    private void makeAllViewsVisible() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.EmptyLibraryLinearLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * finish only marks this activity for closing, so the library home still starts even though
     * finish is called first.
     */
    private void startLibraryHomeAndFinish(String sourceId) {
        finish();
        startActivity(LibraryHomeActivity.getStartIntent(this, sourceId));
    }

    /**
     * The outcome comes back through onActivityResult, which hands it to the current strategy.
     */
    private void startSignInActivityForResult() {
        startActivityForResult(new Intent(this, LibrarySignInActivity.class),
                LibrarySignInActivity.REQUEST_CODE);
    }

    /**
     * Passing false keeps this screen in the back stack, so leaving the store resumes it and
     * re-runs the strategy's checks.
     */
    private void startStorefrontActivity(boolean finishCurrent) {
        startActivity(new Intent(this, StorefrontActivity.class));
        if (finishCurrent) {
            finish();
        }
    }

    /**
     * Background poller for the local track count; initAndStartPollThread replaces it on each
     * resume and deinitPollThread clears it.
     */
    private Thread mPollLocalThread;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the strategy, which decides whether it leaves the screen; only
        // CirrusStrategy and LocalStrategy act, on a successful sign-in.
        mStrategy.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {
        // Setup the ActionBar
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ActionBar);
        // Uses mSourceId, so init must run after initStrategy has assigned it.
        ActionBarUtil.setupActionBar(actionBar, mSourceId, getClass());

        setupPersistentPlayer(R.id.EmptyLibraryViewRoot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //listen for new user signed in events
        registerReceiver(mNewUserSignedInReceiver, INTENT_FILTER);

        mCredentials = new AccountCredentials(this);

        // The layout must be set before the ViewStub lookup below, otherwise findViewById returns
        // null and the strategy has nothing to inflate.
        setContentView(R.layout.amp_library_empty);

        //initialize the display strategy
        initStrategy(savedInstanceState,
                (ViewStub) findViewById(R.id.ContentViewStub));

        //initialize the view
        init();
    }

    private void initStrategy(Bundle savedInstanceState, ViewStub viewStub) {
        // An intent without the extra leaves mSourceId null, which reaches the unknown branch and
        // throws.
        mSourceId = getIntent().getStringExtra(EXTRA_SOURCE_ID);

        // Example: signed in, drive terms accepted, player terms not accepted gives
        // CirrusPlayerTouNotAcceptedStrategy; signed in, player terms accepted and a last sync
        // that failed with a network error gives CirrusInitialSyncFailedStrategy; any other case,
        // such as being signed out, falls to CirrusStrategy.
        if ("cirrus".equals(mSourceId)) {
            if (isSignedIn() && isCirrusDriveTouAccepted() && !isCirrusPlayerTouAccepted()) {
                mStrategy = new CirrusPlayerTouNotAcceptedStrategy();
            } else if (isSignedIn() && isCirrusPlayerTouAccepted()
                    && SyncService.lastSyncFailedWithNetworkError()) {
                mStrategy = new CirrusInitialSyncFailedStrategy();
            } else {
                mStrategy = new CirrusStrategy();
            }
        } else if ("local".equals(mSourceId)) {
            // Shared, no-filesystem, unmounted or removed storage selects the no-storage screen;
            // any other state selects LocalStrategy.
            if (isExternalMediaUnmounted() || isExternalMediaRemoved()) {
                mStrategy = new LocalNoStorageStrategy();
            } else {
                mStrategy = new LocalStrategy();
            }
        } else {
            throw new IllegalArgumentException("mSourceId is unknown");
        }
        // A ViewStub can be inflated only once, so the strategy picked here stays fixed for this
        // activity instance.
        mStrategy.onCreate(savedInstanceState, viewStub);
    }

    /**
     * Returns <code>true</code> if the user has opted into Cirrus Drive.
     */
    private boolean isCirrusDriveTouAccepted() {
        return SettingsUtility.isUserOptedInToCirrusDrive(this);
    }

    /**
     * Returns <code>true</code> if the user has opted into Cirrus Player.
     */
    private boolean isCirrusPlayerTouAccepted() {
        return SettingsUtility.isUserOptedInToCirrusPlayer(this);
    }

    @Override
    protected boolean finishOnCirrusDatabaseCleared() {
        // Answers false to the base class's finish-on-clear check for this screen.
        return false;
    }

    @Override
    protected String getSourceId() {
        return mSourceId;
    }

    @Override
    protected Uri getContentUri() {
        // Not needed for this activity
        return null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The show methods remove each dialog before showing it, so this runs on every display and
        // the account-locked text follows the current status reason.
        if (id == CLOUD_DRIVE_LEARN_HOW_DIALOG_ID) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.dmusic_library_empty_cirrus_learn_how_title);
            alertBuilder.setView(newLearnMoreContentView());
            alertBuilder.setPositiveButton(getString(R.string.dmusic_button_ok), null);
            return alertBuilder.create();
        } else if (id == INTERNAL_STORAGE_LEARN_MORE_DIALOG_ID) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.dmusic_library_empty_local_internal_dialog_title);
            alertBuilder.setMessage(R.string.dmusic_library_empty_local_internal_dialog_msg);
            alertBuilder.setPositiveButton(getString(R.string.dmusic_button_ok), null);
            return alertBuilder.create();
        } else if (id == ACCOUNT_LOCKED_DIALOG_ID) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            String reason = SettingsUtility.getAccountStatusReason(this);
            // Only the "VCAC" reason gets its own title and message; any other reason, null
            // included, uses the terms-violation text.
            if ("VCAC".equals(reason)) {
                alertBuilder.setTitle(R.string.dmusic_library_empty_cirrus_vcac_title);
                alertBuilder.setMessage(R.string.dmusic_library_empty_cirrus_vcac_desc);
            } else {
                alertBuilder.setTitle(R.string.dmusic_library_empty_cirrus_tou_violation_title);
                alertBuilder.setMessage(R.string.dmusic_library_empty_cirrus_tou_violation_desc);
            }
            // The contact-us button opens the configured URL and finishes the screen; the negative
            // OK button just dismisses the dialog.
            alertBuilder.setPositiveButton(getString(R.string.dmusic_button_contact_us),
                    mContactUsClickListener);
            alertBuilder.setNegativeButton(getString(R.string.dmusic_button_ok), null);
            return alertBuilder.create();
        } else {
            // Ids not matched above are left to the superclass.
            return super.onCreateDialog(id);
        }

    }

    /**
     * Inflates the learn-how layout with no parent and fills its TextView with the description
     * string; it becomes the learn-how dialog's custom view.
     */
    private View newLearnMoreContentView() {
        View content = View.inflate(EmptyLibraryActivity.this,
                        R.layout.amp_library_empty_cirrus_learn_how, null);
        TextView textView = (TextView)content.findViewById(R.id.TextView);
        textView.setText(R.string.dmusic_library_empty_cirrus_learn_how_desc);
        return content;
    }

    private void showCirrusLearnHowDialog() {
        // Removing first discards any cached dialog, so onCreateDialog builds it again with a
        // fresh content view.
        removeDialog(CLOUD_DRIVE_LEARN_HOW_DIALOG_ID);
        showDialog(CLOUD_DRIVE_LEARN_HOW_DIALOG_ID);
    }

    private void showInternalStorageDialog() {
        removeDialog(INTERNAL_STORAGE_LEARN_MORE_DIALOG_ID);
        showDialog(INTERNAL_STORAGE_LEARN_MORE_DIALOG_ID);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate so it does not outlive the activity.
        unregisterReceiver(mNewUserSignedInReceiver);
        super.onDestroy();
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int status, Bundle result) {
        // Resetting the job id lets a later onResume queue a fresh job.
        if (jobId == mAccountDetailsJobId) {
            mAccountDetailsJobId = Job.INVALID;
            if (isSignedIn() && isCirrusPlayerTouAccepted()) {
                setResult(RESULT_OK);
                startLibraryHomeAndFinish("cirrus");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The follow-up actions below run only when the superclass reports the item handled.
        boolean selected = super.onOptionsItemSelected(item);
        // Records the sign-in state before settings opens, so CirrusStrategy.onResume can tell
        // whether the user signed in while away.
        if (selected && item.getItemId() == R.id.MenuSettings &&  mStrategy instanceof CirrusStrategy) {
            ((CirrusStrategy)mStrategy).onSettingsStarted();
        }

        // Close the current activity and navigate to the dashboard
        if ( selected && item.getItemId() == R.id.MenuHome ){
            // Tells the caller to show the dashboard rather than reopen the library.
            setResult(RESULT_DASHBOARD);
            finish();
        }
        return selected;
    }

    /**
     * Does nothing when media is unmounted; the no-storage layout is chosen only at creation.
     */
    @Override
    protected void onMediaUnmounted(Uri mediaContentUri) {
    }

    private void deinitPollThread() {
        // The interrupt wakes the poller from its sleep or ends its loop at the next check.
        // Clearing the field lets the next resume start a fresh thread.
        if (mPollLocalThread != null) {
            mPollLocalThread.interrupt();
            mPollLocalThread = null;
        }
    }

    /**
     * Stops any previous poller first, so repeated resumes leave at most one poller started by
     * this method.
     */
    private void initAndStartPollThread() {
        deinitPollThread();

        // Listen for the local library to update. If it updates with tracks, we fire back up the
        // local library
        mPollLocalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean noLocalTracks = true;
                try {
                    // Reads the field once. If deinitPollThread already cleared it, the copy is
                    // null and the loop never runs; otherwise the copy's interrupt flag ends the
                    // loop.
                    final Thread thread = mPollLocalThread;
                    // Loop checking for local songs and the thread's status
                    while (thread != null && !thread.isInterrupted() && noLocalTracks) {
                        Cursor c = getContentResolver().query(
                                MediaProvider.Tracks.getContentUri("local"),
                                new String[] { MediaStore.Audio.Media._ID },
                                null,
                                null,
                                null);
                        if (c != null) {
                            try {
                                // A count above zero ends the loop and marks tracks as found.
                                noLocalTracks = c.getCount() == 0;
                            } finally {
                                DbUtil.closeCursor(c);
                            }
                        } else {
                            // A null cursor counts as no tracks, so polling carries on.
                            noLocalTracks = true;
                            DbUtil.closeCursor(c);
                        }
                        if (noLocalTracks) {
                            // Waits 2500 ms between queries, so new tracks are noticed within
                            // about 2.5 seconds plus query time; an interrupt during the wait
                            // lands in the catch below.
                            Thread.sleep(2500);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.verbose(TAG, "PollThread interrupted, now stopping");
                } finally {
                    // Once local tracks have been found, leave this screen
                    if (!noLocalTracks) {
                        // Posts through mHandler, which was created with the activity and so runs
                        // on that thread's looper, because finish and the transition override are
                        // UI calls. Nothing is posted when polling stopped without finding tracks.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                                // Zero enter and exit animations let the library reappear with no
                                // transition.
                                ActivityUtil.overridePendingTransition(EmptyLibraryActivity.this, 0, 0);
                            }
                        });
                    }
                }
            }
        }, "MediaStore Poller");
        // Starts the named thread at once; it ends only by finding tracks or by the interrupt from
        // deinitPollThread.
        mPollLocalThread.start();
    }

    @Override
    protected void onPause() {
        // For the local strategies this interrupts the poller, so no query is left running once
        // the activity pauses.
        mStrategy.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sign-in broadcast received while a cirrus screen was showing skips the strategy and
        // opens the cirrus library home; the flag is never reset because the activity finishes.
        if (mNewUserSignedIn) {
            startLibraryHomeAndFinish("cirrus");
        } else {
            mStrategy.onResume();
        }
    }

    /**
     * Consume search requests without starting a search
     */
    @Override
    public boolean onSearchRequested() {
        return true;
    }

    /**
     * Each implementation owns one layout variant: onCreate inflates it, onResume refreshes it or
     * leaves the screen, onPause stops background work, and onActivityResult handles returned
     * results.
     */
    private interface DisplayStrategy {
        void onCreate(Bundle savedInstanceState, ViewStub viewStub);
        void onResume();
        void onPause();
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private class CirrusInitialSyncFailedStrategy implements DisplayStrategy {
        @Override
        public void onCreate(Bundle savedInstanceState, ViewStub viewStub) {
            // Starts as canceled so backing out tells the caller nothing changed; only the retry
            // button or a cleared failure sets OK.
            setResult(RESULT_CANCELED);
            viewStub.setLayoutResource(R.layout.amp_library_empty_cirrus_sync_failed);
            viewStub.inflate();

            findViewById(R.id.CirrusRetryButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry the sync
                    SyncService.startSync(EmptyLibraryActivity.this,
                            SyncService.FLAG_DEFAULTS | SyncService.FLAG_SHOW_NOTIFICATION);

                    // Return to the library
                    setResult(RESULT_OK);
                    // Finishes right after starting the sync, with OK, so the caller reopens the
                    // library while the sync runs.
                    finish();
                    ActivityUtil.overridePendingTransition(EmptyLibraryActivity.this, 0, 0);
                }
            });
        }

        @Override
        public void onResume() {
            // Re-checks the three conditions that chose this strategy; once any of them fails,
            // such as the user signing out or a later sync ending without the network error, the
            // screen closes with OK.
            if (!isSignedIn() || !isCirrusPlayerTouAccepted()
                    || !SyncService.lastSyncFailedWithNetworkError()) {
                // The failed sync no longer applies, so leave this screen
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onPause() {
            // Do nothing
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Do nothing
        }
    }

    private class CirrusPlayerTouNotAcceptedStrategy implements DisplayStrategy {
        private TextView mShop;

        @Override
        public void onCreate(Bundle savedInstanceState, ViewStub viewStub) {
            viewStub.setLayoutResource(R.layout.amp_library_empty_cirrus_no_player_tou);
            viewStub.inflate();

            mShop = (TextView) findViewById(R.id.CirrusShop);
            mShop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false keeps this screen open underneath the store, so returning
                    // re-runs onResume's terms checks.
                    startStorefrontActivity(false);
                }
            });
        }

        @Override
        public void onResume() {
            // Mirrors the selection test and leaves once the user is signed out, drive terms are
            // not accepted or player terms now are. Otherwise it queues an account-details job
            // unless one is pending; onJobFinished then closes the screen if player terms have
            // become accepted.
            if (!isSignedIn() || !isCirrusDriveTouAccepted() || isCirrusPlayerTouAccepted()) {
                // The terms state has changed, so leave this screen
                setResult(RESULT_OK);
                finish();
            } else if (mAccountDetailsJobId == Job.INVALID) {
                mAccountDetailsJobId = addJob(new CirrusAccountDetailsJob());
            }
        }

        @Override
        public void onPause() {
            // Do nothing
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Do nothing
        }
    }

    private class CirrusStrategy implements DisplayStrategy {
        TextView mNoMusic;
        TextView mSignIn;
        TextView mSignInAgain;
        TextView mLearnHow;
        TextView mShop;
        /**
         * Set by onSettingsStarted from the options menu and cleared at the end of each onResume,
         * so they describe only the settings visit just returned from.
         */
        boolean mSignedInWhenSettingsStarted;
        boolean mSettingsStarted;

        @Override
        public void onCreate(Bundle savedInstanceState, ViewStub viewStub) {
            viewStub.setLayoutResource(R.layout.amp_library_empty_cirrus);
            viewStub.inflate();

            mNoMusic = (TextView) findViewById(R.id.CirrusNoMusic);
            mSignIn = (TextView) findViewById(R.id.CirrusSignIn);
            mSignIn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSignInActivityForResult();
                }
            });

            mLearnHow = (TextView) findViewById(R.id.CirrusLearnHow);
            mLearnHow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCirrusLearnHowDialog();
                }
            });

            mShop = (TextView) findViewById(R.id.CirrusShop);
            mShop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startStorefrontActivity(false);
                }
            });

            mSignInAgain = (TextView) findViewById(R.id.CirrusSignInAgain);

            // Canceled by default; onResume or a sign-in result switches it to OK when leaving for
            // the library home.
            setResult(RESULT_CANCELED);
            // The dialog is removed first so onCreateDialog rebuilds it with the current status
            // reason.
            if (SettingsUtility.isAccountLocked(EmptyLibraryActivity.this)) {
                removeDialog(ACCOUNT_LOCKED_DIALOG_ID);
                showDialog(ACCOUNT_LOCKED_DIALOG_ID);
            }
        }

        @Override
        public void onResume() {
            makeAllViewsVisible();

            boolean signedIn = isSignedIn();
            boolean touAccepted = isCirrusPlayerTouAccepted();

            // Example: signed out when settings opened and signed in on return gives
            // mSettingsStarted true, mSignedInWhenSettingsStarted false and signedIn true, so the
            // screen leaves.
            if (signedIn && mSettingsStarted && !mSignedInWhenSettingsStarted) {
                // User authenticated after visiting settings, go back to Cirrus library
                setResult(RESULT_OK);
                startLibraryHomeAndFinish("cirrus");
            } else if (signedIn && !touAccepted) {
                // Signed in without player terms: no-music text and shop link shown, sign-in
                // hidden; mSignInAgain keeps the visibility makeAllViewsVisible gave it.
                mNoMusic.setVisibility(View.VISIBLE);
                mSignIn.setVisibility(View.GONE);
                mShop.setVisibility(View.VISIBLE);
            } else {
                // Otherwise the shop is hidden and sign-in state decides the rest: signed in shows
                // the no-music and sign-in-again text, signed out shows only the sign-in link.
                mShop.setVisibility(View.GONE);
                mNoMusic.setVisibility(signedIn ? View.VISIBLE : View.GONE);
                mSignIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
                mSignInAgain.setVisibility(signedIn ? View.VISIBLE : View.GONE);
            }

            // Fetch account details while the player terms are not accepted
            if (signedIn && !touAccepted && mAccountDetailsJobId == Job.INVALID) {
                mAccountDetailsJobId = addJob(new CirrusAccountDetailsJob());
            }
            // Cleared so a later resume with no settings visit does not repeat the settings check.
            mSettingsStarted = false;
        }

        @Override
        public void onPause() {
            // Do nothing
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful return from the sign-in screen leaves; a canceled sign-in keeps
            // this screen.
            if (requestCode == LibrarySignInActivity.REQUEST_CODE && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                startLibraryHomeAndFinish("cirrus");
            }
        }

        /**
         * Called from onOptionsItemSelected after the settings item is handled.
         */
        public void onSettingsStarted() {
            mSettingsStarted = true;
            mSignedInWhenSettingsStarted = isSignedIn();
        }
    }

    private class LocalStrategy implements DisplayStrategy {
        TextView mSignIn;
        TextView mPlayCirrus;
        TextView mShop;
        TextView mLearnHow;
        TextView mInternalStorageLink;
        TextView mCirrusDesc;
        TextView mRecommendCirrus;

        @Override
        public void onCreate(Bundle savedInstanceState, ViewStub viewStub) {
            // Stays canceled unless a sign-in succeeds or the poller finds local tracks.
            setResult(RESULT_CANCELED);

            viewStub.setLayoutResource(R.layout.amp_library_empty_local);
            viewStub.inflate();

            mCirrusDesc = (TextView) findViewById(R.id.LocalCirrusDesc);

            mPlayCirrus = (TextView) findViewById(R.id.LocalPlayCirrus);
            mPlayCirrus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the cirrus library and finishes this screen while the result is still
                    // canceled.
                    startLibraryHomeAndFinish("cirrus");
                }
            });

            mShop = (TextView) findViewById(R.id.LocalShop);
            mShop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(EmptyLibraryActivity.this, StorefrontActivity.class));
                }
            });

            mSignIn = (TextView) findViewById(R.id.LocalSignIn);
            mSignIn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signInIntent = new Intent(EmptyLibraryActivity.this, LibrarySignInActivity.class);
                    // SINGLE_TOP and REORDER_TO_FRONT reuse a sign-in activity already in the task
                    // instead of stacking another one.
                    signInIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(signInIntent, LibrarySignInActivity.REQUEST_CODE);
                }
            });

            mLearnHow = (TextView) findViewById(R.id.LocalLearnHow);
            mLearnHow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCirrusLearnHowDialog();
                }
            });

            mInternalStorageLink = (TextView) findViewById(R.id.LocalInternalStorageLearnMore);
            mInternalStorageLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInternalStorageDialog();
                }
            });

            mRecommendCirrus = (TextView) findViewById(R.id.LocalRecommendCirrus);
        }

        @Override
        public void onResume() {
            makeAllViewsVisible();
            // Unsupported locale: of the views handled here only the shop stays visible, plus the
            // internal-storage link, which no branch hides. Signed out: the play and learn-how
            // links and the recommendation are hidden. Signed in: sign-in is hidden and the rest
            // depends on the cirrus track count.
            if (!Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
                mRecommendCirrus.setVisibility(View.GONE);
                mCirrusDesc.setVisibility(View.GONE);
                mPlayCirrus.setVisibility(View.GONE);
                mSignIn.setVisibility(View.GONE);
                mLearnHow.setVisibility(View.GONE);
                mShop.setVisibility(View.VISIBLE);
            } else if (!isSignedIn()) {
                // The Cirrus library is not authorized
                mPlayCirrus.setVisibility(View.GONE);
                mLearnHow.setVisibility(View.GONE);
                mRecommendCirrus.setVisibility(View.GONE);
            } else {
                // The Cirrus library is authorized
                mSignIn.setVisibility(View.GONE);
                // Runs a provider query on the UI thread. With cirrus tracks, only the play link
                // stays among the cirrus views; with none, the play link is hidden and the
                // description, recommendation, learn-how and shop stay.
                if (!isLibrarySourceEmpty("cirrus")) {
                    // If the user actually has cirrus songs
                    mShop.setVisibility(View.GONE);
                    mLearnHow.setVisibility(View.GONE);
                    mCirrusDesc.setVisibility(View.GONE);
                    mRecommendCirrus.setVisibility(View.GONE);
                } else {
                    mPlayCirrus.setVisibility(View.GONE);
                }
            }

            // Poll for local tracks
            initAndStartPollThread();
        }

        @Override
        public void onPause() {
            // Stops the poller started in onResume; the next resume starts a new one.
            deinitPollThread();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Same rule as CirrusStrategy: a successful sign-in opens the cirrus library home with
            // OK.
            if (requestCode == LibrarySignInActivity.REQUEST_CODE && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                startLibraryHomeAndFinish("cirrus");
            }
        }
    }

    private class LocalNoStorageStrategy implements DisplayStrategy {
        @Override
        public void onCreate(Bundle savedInstanceState, ViewStub viewStub) {
            setResult(RESULT_CANCELED);
            viewStub.setLayoutResource(R.layout.amp_library_empty_local_unmounted);
            viewStub.inflate();

            TextView localUnmounted = (TextView)findViewById(R.id.LocalUnmounted);
            // A removed card gets the no-sdcard message; shared, no-filesystem and unmounted
            // states get the unmounted message.
            int resId = isExternalMediaRemoved() ?
                    R.string.dmusic_library_empty_local_no_sdcard :
                    R.string.dmusic_library_empty_local_unmounted;
            localUnmounted.setText(resId);
        }

        /**
         * Polls even though storage was unavailable at creation, so once the media returns with
         * tracks the screen closes with OK.
         */
        @Override
        public void onResume() {
            // Poll for local tracks
            initAndStartPollThread();
        }

        @Override
        public void onPause() {
            deinitPollThread();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Do nothing
        }
    }
}
