/*
 * Shows the music library for one source as four tabbed child screens: playlists, artists, albums
 * and songs. Each tab is started with the same filter id and this instance's group id. Text typed
 * in the action bar search box is debounced through mHandler and then broadcast as the intent
 * built by LibraryFilters.set for that filter id. On each resume it listens for sync events,
 * starts a time-checked sync for non-local sources, and checks the account and track count, which
 * may launch EmptyLibraryActivity for a result. mWaitingForActivityResult holds those checks back
 * until onActivityResult or onNewIntent clears it, and the last selected tab is kept in a static
 * so that later start intents reopen it.
 */
package com.amazon.mp3.amp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.signin.SignInBaseActivity;
import com.amazon.mp3.activity.util.SingleInstanceMonitor;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.activity.util.LibraryFilters;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.service.job.JobServiceTabActivity;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ActivityUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.SearchSuggestion;
import com.amazon.mp3.util.StorageInfo;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.ErasableEditText;
import com.amazon.mp3.view.TabHost;

/**
 * Each instance owns one filter id and one group id, shared by the four tabs it creates in
 * onCreate.
 */
public class LibraryHomeActivity extends JobServiceTabActivity {

    /**
     * Tab index to open, matching the TAB_ constants; onCreate falls back to DEFAULT_TAB when it
     * is absent.
     */
    public static final String EXTRA_SELECTED_TAB_ID
        = "com.amazon.mp3.activity.EXTRA_SELECTED_TAB_ID";

    /**
     * Key under which mWaitingForActivityResult is saved and restored across recreation.
     */
    public static final String EXTRA_WAITING_FOR_ACTIVITY_RESULT
        = "com.amazon.mp3.activity.EXTRA_WAITING_FOR_ACTIVITY_RESULT";

    /**
     * Library source the tabs query; onNewIntent restarts the activity when a new intent names a
     * different source.
     */
    public static final String EXTRA_SOURCE_ID
            = "com.amazon.mp3.amp.activity.EXTRA_SOURCE_ID";
    /**
     * Boolean extra that asks for the search bar to open; it is also the saved-state key for
     * whether the bar was visible.
     */
    public static final String EXTRA_ON_SEARCH_REQUESTED
        = "com.amazon.mp3.activity.EXTRA_ON_SEARCH_REQUESTED";
    public static final String EXTRA_SEARCH_TERM
        = "com.amazon.mp3.activity.EXTRA_SEARCH_TERM";

    /**
     * These indexes follow the order of the addTab calls in onCreate, so reordering either one
     * changes which tab an index opens.
     */
    public static final int TAB_PLAYLISTS = 0;
    public static final int TAB_ARTISTS   = 1;
    public static final int TAB_ALBUMS    = 2;
    public static final int TAB_SONGS     = 3;

    private static final int DEFAULT_TAB = TAB_ARTISTS;

    /**
     * Used only by getStartIntent when no source is given and the stored preference is missing or
     * invalid; onCreate itself falls back to "local" instead.
     */
    private static final String DEFAULT_LIBRARY_SOURCE = "cirrus";

    /**
     * Debounce delays in milliseconds: 500 after the first character, 250 once two or more are
     * typed, and none when the box is emptied.
     */
    private static final int FILTER_FIRST_CHAR_DELAY = 500;
    private static final int FILTER_DELAY = 250;

    /**
     * Process-wide flag so the internal storage dialog is shown at most once per process, even
     * when the stored preference would allow it again.
     */
    private static final int INTERNAL_STORAGE_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    private static boolean sInternalStorageDialogDisplayed = false;

    private String mSourceId;
    /**
     * True only when mSourceId is "local"; it gates sync, account checks and the storage dialog.
     */
    private boolean mIsLocal;

    /**
     * Set when EmptyLibraryActivity is launched for a result, and while set it makes
     * checkUserAccountAndLibraryEmpty return early; it survives recreation through the saved
     * state.
     */
    private boolean mWaitingForActivityResult;

    /**
     * Filter channel shared with the tabs; it is released in onDestroy.
     */
    private int mFilterId = LibraryFilters.createFilterId();

    private ErasableEditText mFilterEditText;
    private Handler mHandler = new Handler();

    /**
     * Sent to every tab as its activity group id, so onNewIntent can tell a search request from
     * its own tabs from one sent by elsewhere.
     */
    private int mInstanceId = UniqueCodeUtil.nextUniqueCode();

    private InputMethodManager mImm;

    /** Determines if we want the filter selected when the activity resumes. */
    private boolean mFocusFilterOnResume = false;

    /**
     * Receives the onCreate, onStart and onDestroy calls forwarded from this activity.
     */
    private SingleInstanceMonitor mInstanceMonitor;

    /**
     * Static so that it outlives the activity; setLastTab writes it under the class lock, and
     * getStartIntent reads it as the default tab.
     */
    private static int sLastSelectedTab = DEFAULT_TAB;

    /**
     * The search button saves the query as a recent suggestion and moves focus off the box onto
     * the tab host.
     */
    private final View.OnClickListener mSearchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveCurrentFilter();
            mFilterEditText.clearFocus();
            getTabHost().requestFocus();
        }
    };

    /**
     * Gaining focus shows the keyboard; losing it hides the keyboard and saves the query while the
     * search bar is visible.
     */
    private final View.OnFocusChangeListener mFilterEditFocusChangedListener
        = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            showSoftKeyboard(hasFocus);
        }
    };

    private final TextWatcher mFilterEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Dropping the pending run makes only the last edit apply. For example, typing "ab"
            // quickly posts a 500 ms run for "a", then cancels it and posts a 250 ms run, so one
            // broadcast carries "ab".
            mHandler.removeCallbacks(mApplyFilterRunnable);

            final int length = s.length();

            // Emptying the box applies at once, at the front of the queue, so the full lists come
            // back without waiting.
            if (length == 0) mHandler.postAtFrontOfQueue(mApplyFilterRunnable);
            else mHandler.postDelayed(mApplyFilterRunnable, length > 1
                    ? FILTER_DELAY
                    : FILTER_FIRST_CHAR_DELAY);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing to do
        }

    };

    private final AdapterView.OnItemClickListener mFilterDropDownItemClicked
        = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hide the keyboard upon item selection. The selection will be filled
                // in EditText when selecting the item, so no need to handle applying
                // the filter.
                showSoftKeyboard(false);
            }

        };

    /**
     * Any editor action, such as Done or Search, commits the query, moves focus to the current
     * tab's content and hides the keyboard; returning true consumes the action.
     */
    private final TextView.OnEditorActionListener mFilterEditTextActionListener
        = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveCurrentFilter();
                mFilterEditText.clearFocus();
                getTabHost().focusCurrentTabContentView();
                showSoftKeyboard(false);
                return true;
            }
        };

    /**
     * Reads the box text when it runs rather than when it was posted, so a delayed run always
     * sends the latest text.
     */
    private final Runnable mApplyFilterRunnable = new Runnable() {
        public void run() {
            final String filter = mFilterEditText.getText().toString();
            final Intent intent = LibraryFilters.set(mFilterId, filter);

            sendBroadcast(intent);
        }
    };

    private BroadcastReceiver mSyncEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT".equals(intent.getAction())) {
                // A missing type defaults to -1 and is ignored. Only finished and failed events
                // recheck for an empty library, with sync start disabled.
                int eventType = intent.getIntExtra(
                        "com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE", -1);
                if ((eventType == SyncService.SYNC_EVENT_FINISHED)
                        || (eventType == SyncService.SYNC_EVENT_FAILED)) {
                    checkShowLibraryEmptyActivity(false);
                }
            }
        }
    };

    /**
     * Both short overloads reopen the most recently selected tab.
     */
    public static Intent getStartIntent(Context ctx) {
        return getStartIntent(ctx, null, sLastSelectedTab);
    }

    public static Intent getStartIntent(Context ctx, final String sourceId) {
        return getStartIntent(ctx, sourceId, sLastSelectedTab);
    }

    public static Intent getStartIntent(Context ctx, String sourceId, final int selectedTab) {
        // With no source given, the last source saved in preferences is used, replaced by "cirrus"
        // when it is absent or fails isValidLibrarySource.
        if (sourceId == null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            final String key = ctx.getString(R.string.setting_key_last_library_source);
            sourceId = prefs.getString(key, DEFAULT_LIBRARY_SOURCE);
            if (!LibraryBaseActivity.isValidLibrarySource(sourceId)) {
                sourceId = DEFAULT_LIBRARY_SOURCE;
            }
        }

        final Intent intent = new Intent();
        intent.setClass(ctx, LibraryHomeActivity.class);
        intent.putExtra(EXTRA_SOURCE_ID, sourceId);
        intent.putExtra(EXTRA_SELECTED_TAB_ID, selectedTab);

        // Every start intent built here goes through setStartIntentFlags.
        setStartIntentFlags(intent);

        return intent;
    }

    /**
     * setFlags replaces any flags already on the intent with CLEAR_TOP alone; a null intent is
     * returned unchanged.
     */
    public static Intent setStartIntentFlags(Intent intent) {
        if (intent != null) {
            // Launch flags bring the LibraryHome activity to the top of the activity stack,
            // which ensures the library UI becomes visible to the user
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent clears the wait, so the next onResume runs the account and empty-library
        // checks again.
        mWaitingForActivityResult = false;

        // don't focus the filter text when the activity resumes
        mFocusFilterOnResume = false;

        // With no extras sourceId stays null, the equals test below fails, and the restart branch
        // runs, so the extras lookup in the search branch is reached only when extras exist.
        String sourceId = null;
        if (intent != null && intent.getExtras() != null) {
            sourceId = intent.getExtras().getString(EXTRA_SOURCE_ID);
        }

        // The intent asks for a different source ID, so restart the activity so that the
        // individual library tabs are recreated with the new source.
        if (!mSourceId.equals(sourceId)) {
            setStartIntentFlags(intent);
            // The intent is restarted with its flags reset to CLEAR_TOP, so the tabs are built
            // again for the new source.
            startActivity(intent);
        } else if (intent.getExtras().containsKey(EXTRA_ON_SEARCH_REQUESTED)) {
            // An intent without a group id gets NO_ACTIVITY_GROUP, which is treated as coming from
            // elsewhere.
            final int activityGroupId = intent.getExtras().getInt(
                                            "com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID",
                                            LibraryBaseActivity.NO_ACTIVITY_GROUP);
            // a request from one of our own tabs opens the search bar directly
            if (activityGroupId == mInstanceId) {
                onSearchRequested();
            } else {
                // Reached when the intent holds the search key; a false value closes the bar and
                // clears the filter rather than opening it.
                enableFilter(intent);
            }
        }
    }

    private void enableFilter(Intent intent) {
        // check the search extras for a search request
        showActionBarFilter(intent.getBooleanExtra(EXTRA_ON_SEARCH_REQUESTED, false),
                    intent.getStringExtra(EXTRA_SEARCH_TERM));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is read before super runs, so it is already set when restoration continues.
        mWaitingForActivityResult = savedInstanceState.getBoolean(
                EXTRA_WAITING_FOR_ACTIVITY_RESULT, false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bar visibility and box text saved here are read back by showActionBarSearchOnCreate when
        // the activity is recreated.
        outState.putBoolean(EXTRA_ON_SEARCH_REQUESTED, getCustomActionBar().isSearchBarVisible());
        outState.putString(EXTRA_SEARCH_TERM, mFilterEditText.getText().toString());
        outState.putBoolean(EXTRA_WAITING_FOR_ACTIVITY_RESULT, mWaitingForActivityResult);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for showSoftKeyboard, which shows and hides the keyboard on the search box.
        mImm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        mInstanceMonitor = new SingleInstanceMonitor(this);
        mInstanceMonitor.onCreate(savedInstanceState);

        final TabHost tabHost = getTabHost();

        // A missing source falls back to "local", and a missing tab falls back to DEFAULT_TAB.
        Bundle bundle = getIntent().getExtras();

        String sourceId = null;
        int selectedTab = DEFAULT_TAB;

        if (bundle != null) {
            sourceId = getIntent().getExtras().getString(EXTRA_SOURCE_ID);
            selectedTab = getIntent().getExtras().getInt(EXTRA_SELECTED_TAB_ID, DEFAULT_TAB);
        }

        if (sourceId == null) {
            sourceId = "local";
        }

        mSourceId = sourceId;
        // Recording the requested tab now makes a later getStartIntent reopen it even if the user
        // never switches tabs.
        setLastTab(selectedTab);

        mIsLocal = "local".equals(mSourceId);

        //
        // Create tabs in order
        //

        Intent intent = LibraryActivityFactory.getIntentForContentUri(this,
                MediaProvider.Playlists.getFilterContentUri(sourceId, ""));
        // Every tab gets the same filter id, so one broadcast from the search box reaches all
        // four, and the same group id ties them to this instance.
        intent.putExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID", mFilterId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID", mInstanceId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CREATE_PERSISTENT_PLAYER", false);
        tabHost.addTab(getString(R.string.dmusic_library_playlists_tab), intent);

        intent = LibraryActivityFactory.getIntentForContentUri(this,
                MediaProvider.Artists.getFilterContentUri(sourceId, ""));
        intent.putExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID", mFilterId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID", mInstanceId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CREATE_PERSISTENT_PLAYER", false);
        tabHost.addTab(getString(R.string.dmusic_library_artists_tab), intent);

        intent = LibraryActivityFactory.getIntentForContentUri(this,
                MediaProvider.Albums.getFilterContentUri(sourceId, ""));
        intent.putExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID", mFilterId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID", mInstanceId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CREATE_PERSISTENT_PLAYER", false);
        tabHost.addTab(getString(R.string.dmusic_library_albums_tab), intent);

        intent = LibraryActivityFactory.getIntentForContentUri(this,
                MediaProvider.Tracks.getFilterContentUri(sourceId, ""));
        intent.putExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID", mFilterId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID", mInstanceId);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CREATE_PERSISTENT_PLAYER", false);
        tabHost.addTab(getString(R.string.dmusic_library_songs_tab), intent);

        // ActionBar

        ActionBarUtil.setupActionBar(getCustomActionBar(), sourceId, getClass());

        // The box comes from the custom action bar, so setupActionBar must run before the
        // listeners are attached.
        mFilterEditText = getCustomActionBar().getSearchBox();
        mFilterEditText.addTextChangedListener(mFilterEditTextWatcher);
        mFilterEditText.setOnEditorActionListener(mFilterEditTextActionListener);
        mFilterEditText.setOnFocusChangeListener(mFilterEditFocusChangedListener);
        mFilterEditText.setOnItemClickListener(mFilterDropDownItemClicked);
        // Runs before the first tab is selected; it starts with the bar hidden and the filter
        // cleared, and may reopen the bar after a delay.
        showActionBarSearchOnCreate(savedInstanceState);
        tabHost.setCurrentTab(selectedTab);

        // Needs mIsLocal and mSourceId, which are set above.
        checkShowInternalStorageDialog();
    }

    @Override
    public void onDestroy() {
        // Releases this instance's filter id before the monitor and super tear down.
        LibraryFilters.remove(mFilterId);
        mInstanceMonitor.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the search bar open closes the bar and consumes the key; other keys return
        // false here.
        if (KeyEvent.KEYCODE_BACK == keyCode && getCustomActionBar().isSearchBarVisible()) {
            showActionBarFilter(false, null);
            return true;
        }
        return false;
    }

    /**
     * Opening shows an empty bar, focuses the box and fills in the search term when one is given.
     * Closing ignores search, broadcasts an empty filter so the tabs drop the filter, and hands
     * focus to the current tab.
     */
    private void showActionBarFilter(boolean b, String search) {
        if (b) {
            getCustomActionBar().showSearchBar(true, "", mSearchButtonClickListener);
            mFilterEditText.setFocusable(true);
            mFilterEditText.requestFocus();
            if (search != null) {
                // setText fires the text watcher, so the term is applied after the normal debounce
                // delay.
                mFilterEditText.setText(search);
            }
            showSoftKeyboard(true);
        } else {
            getCustomActionBar().hideSearchBar();
            final Intent intent = LibraryFilters.set(mFilterId, "");
            sendBroadcast(intent);
            mFilterEditText.clearFocus();
            getTabHost().focusCurrentTabContentView();
            showSoftKeyboard(false);
        }
    }

    /**
     * Opens the search bar if the start intent or the saved state requests a search.
     * @param savedInstanceState the saved state, or null to read the start intent
     */
    private void showActionBarSearchOnCreate(final Bundle savedInstanceState) {
        showActionBarFilter(false, null);

        final boolean onSearchRequested;
        // Saved state wins over the start intent when the activity is recreated, so a rotation
        // keeps the bar and the typed text.
        if (savedInstanceState == null) {
            onSearchRequested = getIntent().getBooleanExtra(EXTRA_ON_SEARCH_REQUESTED, false);
        } else {
            onSearchRequested = savedInstanceState.getBoolean(EXTRA_ON_SEARCH_REQUESTED, false);
        }

        if (onSearchRequested) {
            final String searchTerm;

            if (savedInstanceState == null) {
                searchTerm = getIntent().getStringExtra(EXTRA_SEARCH_TERM);
            } else {
                searchTerm = savedInstanceState.getString(EXTRA_SEARCH_TERM);
            }

            // if search requested, show the action bar filter after a delay
            if (onSearchRequested) {
                // The bar reopens one second later rather than during onCreate.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showActionBarFilter(onSearchRequested, searchTerm);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed; onPause unregisters it, so sync events that arrive in the
        // background are missed.
        registerReceiver(mSyncEventReceiver,
                new IntentFilter("com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT"));

        // Skips the sync start and the checks when the activity is already finishing, for example
        // after onActivityResult called finish.
        if (!isFinishing()) {
            checkStartAutomaticSync();
            checkUserAccountAndLibraryEmpty();
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen always closes the search bar, which also clears the filter and saves
        // any query.
        unregisterReceiver(mSyncEventReceiver);
        super.onPause();
        showActionBarFilter(false, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // mFocusFilterOnResume is set when the keyboard was asked for while paused; once focus
        // returns, the bar reopens after 250 ms.
        if (hasFocus && mFocusFilterOnResume) {
           mFocusFilterOnResume = false;
           mHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   showActionBarFilter(true, null);
               }
           }, 250);
       }
    }

    @Override
    public boolean onSearchRequested() {
        showActionBarFilter(true, null);
        return true;
    }

    /**
     * Returning false keeps the child activity and only closes the open search bar; true lets the
     * default finish go ahead.
     */
    @Override
    public boolean onChildActivityFinishRequested() {
        // normally we would like to finish the child activity and return to the
        // parent activity. The default behavior though, does not hide action bar filter
        // if active, so we can override the default in this case
        if (getCustomActionBar().isSearchBarVisible()) {
            showActionBarFilter(false, "");
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mInstanceMonitor.onStart();
    }

    @Override
    public void onTabChanged(int tabIndex) {
        super.onTabChanged(tabIndex);
        setLastTab(tabIndex);
    }

    /**
     * Set the static last selected tab to make sure we show the tab that was shown the last time
     * the user exited this activity.
     *
     * @param tabIndex the selected tab
     */
    private static void setLastTab(final int tabIndex) {
        // The lock guards the static write, since the value is shared across every instance.
        synchronized(LibraryHomeActivity.class) {
            sLastSelectedTab = tabIndex;
        }
    }

    /**
     * Stores the box text as a recent library query for the search suggestions.
     */
    private void saveCurrentFilter() {
        SearchSuggestion.saveRecentQueryFromTextView(mFilterEditText, SearchSuggestion.TYPE_LIBRARY);
    }

    private void showSoftKeyboard(boolean show) {
        // if showing as the result of search, we can't show the keyboard until the app is resumed
        // however, if we are just hiding the keyboard (show == false) then ignore this flag
        mFocusFilterOnResume = (isPaused() && show) ? true : false;

        if (show) {
            mImm.showSoftInput(mFilterEditText, 0);
        } else {
            // The query is saved on hide only while the bar is visible, so hiding an already
            // closed bar records nothing.
            if (getCustomActionBar().isSearchBarVisible()) {
                saveCurrentFilter();
            }

            mImm.hideSoftInputFromWindow(mFilterEditText.getWindowToken(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch down outside the focused box takes focus away from it. For example, a box at
        // screen (100, 40) sized 300x60 gives the rect (100, 40, 400, 100), and a tap at (50, 70)
        // falls outside it; the event is still dispatched normally.
        if (mFilterEditText.hasFocus()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final int[] coordinates = new int[2];
                mFilterEditText.getLocationOnScreen(coordinates);

                final int pointerX = coordinates[0];
                final int pointerY = coordinates[1];
                final Rect r = new Rect(
                        pointerX,
                        pointerY,
                        pointerX + mFilterEditText.getWidth(),
                        pointerY + mFilterEditText.getHeight());

                if (!r.contains((int)event.getRawX(), (int)event.getRawY())) {
                    mFilterEditText.clearFocus();
                    getTabHost().requestFocus();
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Only remote sources sync; startTimeCheckedSync is called on every resume.
     */
    private void checkStartAutomaticSync() {
        if (!mIsLocal) {
            SyncService.startTimeCheckedSync(this);
        }
    }

    private void checkUserAccountAndLibraryEmpty() {
        // While a launched result screen is still pending, these checks are skipped so that
        // EmptyLibraryActivity is not stacked twice.
        if (mWaitingForActivityResult) {
            return; // wait for chain of returning activity to settle
        }

        // For a remote source, a needed sign-in, a missing opt-in or a locked account sends the
        // user to the empty-library screen for "cirrus" before any track count is checked.
        if (!mIsLocal && (new AccountCredentials(this).libraryAuthenticationRequired()
                || !SettingsUtility.isUserOptedInToCirrusPlayer(this)
                    || SettingsUtility.isAccountLocked(this))) {
            mWaitingForActivityResult = true;
            startActivityForResult(EmptyLibraryActivity.getStartIntent(this, "cirrus"),
                    EmptyLibraryActivity.REQUEST_CODE);
            return;
        }

        // other checks must occur after cirrus is authenticated
        checkShowLibraryEmptyActivity(true);
    }

    /**
     * allowStartSync is true from the resume path and false from the sync receiver. With no remote
     * tracks, resume starts a sync, and when that sync finishes or fails the empty screen is
     * shown. A local library with no tracks shows the empty screen at once.
     */
    private void checkShowLibraryEmptyActivity(boolean allowStartSync) {
        // This locked-account branch does not set mWaitingForActivityResult.
        if (!mIsLocal && SettingsUtility.isAccountLocked(this)) {
            startActivityForResult(EmptyLibraryActivity.getStartIntent(this, mSourceId),
                    EmptyLibraryActivity.REQUEST_CODE);
            return;
        }

        // check if library is empty AFTER cirrus authentication
        if (getTrackCount() <= 0) {
            if (!mIsLocal && allowStartSync) {
                if (!SyncService.isRunning()) {
                    SyncService.startSync(this, SyncService.FLAG_DEFAULTS);
                }
            } else {
                mWaitingForActivityResult = true;
                startActivityForResult(EmptyLibraryActivity.getStartIntent(this, mSourceId),
                        EmptyLibraryActivity.REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SignInBaseActivity.REQUEST_CODE
                || requestCode == EmptyLibraryActivity.REQUEST_CODE) {
            // For the local source, RESULT_DASHBOARD keeps this activity and allows the checks
            // again. RESULT_OK restarts the local library without animation, and any other result
            // just finishes.
            if (mIsLocal && requestCode == EmptyLibraryActivity.REQUEST_CODE) {
                if (EmptyLibraryActivity.RESULT_DASHBOARD == resultCode) {
                    mWaitingForActivityResult = false;
                } else {
                    finish();
                    if (RESULT_OK == resultCode) {
                        startActivity(getStartIntent(this, "local"));
                        ActivityUtil.overridePendingTransition(this, 0, 0);
                    }
                }
                return;
            } else if (RESULT_OK == resultCode){
                mWaitingForActivityResult = false;

                // check account and library empty again unless the user opted in
                if ((requestCode == SignInBaseActivity.REQUEST_CODE
                        ||  requestCode == EmptyLibraryActivity.REQUEST_CODE)
                        && !SettingsUtility.isUserOptedInToCirrusPlayer(this)) {
                    checkUserAccountAndLibraryEmpty();
                    return;
                }
            } else {
                // the local source finishes; otherwise return to the local library
                if (mIsLocal) {
                    finish();
                } else {
                    startActivity(getStartIntent(this, "local"));
                    ActivityUtil.overridePendingTransition(this, 0, 0);
                }

                return;
            }
        }

        // Reached for other request codes and for an OK remote result when the user has opted in;
        // it starts a full sync before passing the result to super.
        SyncService.startSync(this, SyncService.FLAG_DEFAULTS);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The storage dialog is considered only for the local source, only once per process and only
     * when internal storage is available.
     */
    private void checkShowInternalStorageDialog() {
        // only check the storage on the local source
        if (sInternalStorageDialogDisplayed || !mIsLocal) {
            return;
        }

        if (!StorageInfo.getInstance().isInternalStorageAvailable()) {
            return;
        }
        // don't display the dialog if the user has already seen it
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = getString(R.string.setting_key_internal_storage_dialog_displayed);
        // The preference holds the checkbox value from a previous dialog; true suppresses the
        // dialog for good.
        boolean hasSeenDialog = prefs.getBoolean(key, false);
        if (hasSeenDialog) {
            return;
        }
        // only display the dialog if there are tracks
        if (getTrackCount() > 0) {
            // The cached dialog is removed first so that showDialog builds a new one with the
            // checkbox unchecked.
            this.removeDialog(INTERNAL_STORAGE_DIALOG_ID);
            showDialog(INTERNAL_STORAGE_DIALOG_ID);
            sInternalStorageDialogDisplayed = true;
        }
    }

    /**
     * Runs a query for _id rows only and returns the row count, or 0 when the provider gives back
     * no cursor.
     */
    private int getTrackCount() {
        int count = 0;
        Cursor cursor = getContentResolver().query(
                MediaProvider.Tracks.getContentUri(mSourceId),
                new String[] { "_id" },
                null, null, null);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                DbUtil.closeCursor(cursor);
            }
        } else {
            DbUtil.closeCursor(cursor);
        }

        return count;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == INTERNAL_STORAGE_DIALOG_ID) {
            return createInternalStorageDialog();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the one-button dialog from a checkbox layout; onCreateDialog uses it for
     * INTERNAL_STORAGE_DIALOG_ID.
     */
    private AlertDialog createInternalStorageDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryHomeActivity.this);
        final View layout = View.inflate(this, R.layout.amp_library_dialog_checkbox, null);
        builder.setView(layout);

        final CheckBox cb = (CheckBox)layout.findViewById(R.id.Checkbox);
        cb.setText(R.string.dmusic_library_empty_local_internal_dialog_do_not);

        TextView tv = (TextView) layout.findViewById(R.id.TextView);
        tv.setText(R.string.dmusic_library_empty_local_internal_dialog_msg);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // write whether the user has seen the dialog
                final String key = getString(R.string.setting_key_internal_storage_dialog_displayed);
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        LibraryHomeActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                // OK stores the checkbox state, so leaving it unchecked lets the dialog appear
                // again in a later process.
                editor.putBoolean(key, cb.isChecked());
                editor.commit();
            }
        };

        builder.setTitle(R.string.dmusic_library_empty_local_internal_dialog_title);
        builder.setPositiveButton(R.string.dmusic_button_ok, listener);

        return builder.create();
    }
}
