package com.amazon.mp3.amp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.ClearCacheActivity;
import com.amazon.mp3.activity.TabActivity;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.util.DialogUtil;
import com.amazon.mp3.view.PersistentPlayer;
import com.amazon.mp3.view.PersistentPlayerWrapper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A specialized BaseActivity meant to be used as a base class for most Music Library Browser
 * activities (anything appearing under Library Home).  Provides support for persistent player
 * and source-centric Library Home, as well as other common library behavior.
 */
public abstract class LibraryBaseActivity extends BaseActivity {
    /**
     * Extras are read from this activity's own intent; EXTRA_ACTIVITY_GROUP_ID is also passed on
     * by onSearchRequested.
     */
    public static final String EXTRA_ACTIVITY_GROUP_ID = "com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID";
    public static final String EXTRA_SHOW_PROGRESS_DIALOG = "com.amazon.mp3.amp.EXTRA_SHOW_PROGRESS_DIALOG";
    public static final String EXTRA_PROGRESS_DIALOG_MESSAGE = "com.amazon.mp3.amp.EXTRA_PROGRESS_DIALOG_MESSAGE";
    public static final int LIBRARY_HOME_STRING_ID = R.string.dmusic_menu_main_library_home;

    /**
     * Only these source IDs are remembered as the last viewed library source. Anything else,
     * including null, is never written to preferences.
     */
    private static final HashSet<String> VALID_REMEMBERED_SOURCE_IDS;

    //Intent actions common across LibraryBaseActivity subclasses
    private static final IntentFilter GENERAL_ACTION_FILTER;
    private static final IntentFilter MEDIA_ACTION_FILTER;
    static {
        VALID_REMEMBERED_SOURCE_IDS = new HashSet<String>();
        VALID_REMEMBERED_SOURCE_IDS.add("cirrus");
        VALID_REMEMBERED_SOURCE_IDS.add("local");

        GENERAL_ACTION_FILTER = new IntentFilter();
        GENERAL_ACTION_FILTER.addAction("com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STARTED");
        GENERAL_ACTION_FILTER.addAction("com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STOPPED");
        GENERAL_ACTION_FILTER.addAction("com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT");
        GENERAL_ACTION_FILTER.addAction("com.amazon.mp3.ACTION_CACHE_CLEARED");

        MEDIA_ACTION_FILTER = new IntentFilter();
        MEDIA_ACTION_FILTER.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        MEDIA_ACTION_FILTER.addAction(Intent.ACTION_MEDIA_MOUNTED);
        MEDIA_ACTION_FILTER.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        MEDIA_ACTION_FILTER.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        MEDIA_ACTION_FILTER.addAction("com.amazon.mp3.ACTION_MEDIA_SCANNER_SCANNED_FILE");
        // Because a data scheme is set, this filter matches only intents whose data URI uses
        // "file". The private scanned-file broadcast must carry such a URI to reach this receiver.
        MEDIA_ACTION_FILTER.addDataScheme("file");
    }
    
    /**
     * Special value for ID of grouped activities that have no group
     */
    public static final int NO_ACTIVITY_GROUP = 0;

    /**
     * Amount of time to wait before allowing the progress dialog to be cancelled
     */
    private static final int ALLOW_PROGRESS_DIALOG_CANCEL_DELAY = 10000; //10 seconds

    protected Handler mHandler = new Handler();

    private ProgressDialog mProgressDialog;
    private String mProgressMessage;
    /**
     * The activity is ungrouped unless its intent says otherwise.
     */
    private int mActivityGroupId = NO_ACTIVITY_GROUP;
    private BroadcastReceiver mGeneralBroadcastReceiver;
    private BroadcastReceiver mMediaActionReceiver;

    
    /**
     * Posted by showProgressDialog when a delay is given. If the activity is paused, it does
     * nothing and is not reposted. The dialog field stays set, so onResume shows the dialog later.
     */
    private Runnable mShowProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPaused() && mProgressDialog != null) {
                mProgressDialog.show();

                //Allow the user to cancel the dialog after a delay
                mHandler.postDelayed(mAllowProgressCancelRunnable, ALLOW_PROGRESS_DIALOG_CANCEL_DELAY);
            }
        }
    };
    
    /**
     * Runs ALLOW_PROGRESS_DIALOG_CANCEL_DELAY ms after the dialog is shown. After that, back or a
     * touch outside can cancel the dialog.
     */
    private Runnable mAllowProgressCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.setCancelable(true);
            }
        }
    };
    
    public static boolean isValidLibrarySource(String sourceId) {
        return VALID_REMEMBERED_SOURCE_IDS.contains(sourceId);
    }
    
    /**
     * Always records the library as the last mode. The source is written only when valid, so a
     * null or unknown source keeps the previously remembered one.
     */
    private void storeLastViewedPrefs() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(getString(R.string.setting_key_last_mode),
                getString(R.string.setting_value_last_viewed_library));
        
        String sourceId = getSourceId();
        if (isValidLibrarySource(sourceId)) {
            editor.putString(getString(R.string.setting_key_last_library_source),
                    sourceId);
        }
        editor.commit();
    }
    
    /**
     * Returns true only for the "cirrus" source when it is not hosted inside LibraryHomeActivity.
     * Every other source returns false.
     */
    protected boolean finishOnCirrusDatabaseCleared() {
        if ("cirrus".equals(getSourceId())) {
            //If we're displaying the Cirrus source selector, don't finish.
            Activity parent = getParent();
            if (parent != null && parent instanceof LibraryHomeActivity) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets the library source for this Activity, which is expected to be one of the valid
     * library sources
     * @return Library source associated with this Activity
     */
    protected abstract String getSourceId();
    
    /**
     * Gets the media URI this Activity is interested in
     * @return Media URI this Activity is interested in
     */
    protected abstract Uri getContentUri();

    protected final String getPluralizedString(int pluralsId, Cursor cursor, int columnIndex) {
        return getPluralizedString(pluralsId, cursor, columnIndex, null);
    }

    /**
     * Formats the quantity string for the count read from the given cursor column, using and
     * filling the optional cache keyed by count.
     */
    protected final String getPluralizedString(int pluralsId, Cursor cursor, int columnIndex,
            HashMap<Integer, String> cache) {
        // The cache is keyed by count alone, so one cache must only be used with a single
        // pluralsId. For example, count 3 is formatted once with getQuantityString(pluralsId, 3)
        // and String.format. Later rows with 3 reuse that string.
        int count = cursor.getInt(columnIndex);
        if (cache != null) {
            String cached = cache.get(count);
            if (cached != null) {
                return cached;
            }
        }
        String quantityString = getResources().getQuantityString(pluralsId, count);
        String result = String.format(quantityString, count);
        if (cache != null) {
            cache.put(count, result);
        }
        return result;
    }
    
    /**
     * Method will set the activity's progress dialog to be displayed, and will manage the cancelable
     * state of the dialog based on the passed delay.
     * @param resId Resource ID of the message the progress dialog will display
     * @param delay Amount of time the progress dialog should wait before being shown 
     *              and can be cancelled.
     */
    protected void showProgressDialog(int resId, int delay) {
        // A resId of 0 gives an empty message instead of a resource lookup.
        String message = "";
        if (resId != 0) {
            message = getString(resId);
        }
        showProgressDialog(message, delay);
    }

    /**
     * Method will set the activity's progress dialog to be displayed immediately.
     * @param resId Resource ID of the message the progress dialog will display
     */
    protected void showProgressDialog(int resId) {
        showProgressDialog(resId, 0);
    }
    
    /**
     * Only one dialog exists at a time. If one is already set (even if still waiting on its delay,
     * or dismissed by onPause), the call returns and this message and delay are ignored. A delay
     * of 0 or less shows the dialog at once. The dialog starts non-cancelable until the
     * allow-cancel runnable runs.
     */
    protected void showProgressDialog(String message, int delay) {
        if (mProgressDialog != null) {
            return;
        }
        
        mProgressMessage = message;
        
        mProgressDialog = new ProgressDialog(this);
        
        mProgressDialog.setMessage(mProgressMessage);
        mProgressDialog.setCancelable(false);
        DialogUtil.installDefaultKeyListener(mProgressDialog);
        
        if (delay > 0) {
            //We need to call removeCallbacks() here to make sure we don't get two
            //ShowProgressRunnables running.
            mHandler.removeCallbacks(mShowProgressRunnable);
            mHandler.postDelayed(mShowProgressRunnable, delay);
        } else {
            mProgressDialog.show();

            //Allow the user to cancel the dialog after a delay
            mHandler.postDelayed(mAllowProgressCancelRunnable, ALLOW_PROGRESS_DIALOG_CANCEL_DELAY);
        }
    }
    
    /**
     * Method will dismiss the activity's current progress dialog
     */
    protected void hideProgressDialog() {
        // Both pending runnables are removed first. Otherwise a stale delayed show or
        // cancel-enable could act on a dialog created by a later showProgressDialog call.
        mHandler.removeCallbacks(mShowProgressRunnable);
        mHandler.removeCallbacks(mAllowProgressCancelRunnable);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next showProgressDialog create a new dialog. It also
            // makes onSaveInstanceState record that no dialog is showing.
            mProgressDialog = null;
        }
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(icicle);

        mActivityGroupId = getIntent().getIntExtra(EXTRA_ACTIVITY_GROUP_ID, NO_ACTIVITY_GROUP);

        mGeneralBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                //Handle common sync actions to keep subclasses code clearer; subclass handling of
                //these same actions will still work normally
                if (action.equals("com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT")) {
                    // Not part of the else-if chain below, so subclasses still see the event
                    // through their own handling.
                    onSyncEvent(intent.getExtras());
                }

                if (action.equals("com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STARTED")) {
                    onSyncServiceStarted();
                } else if (action.equals("com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STOPPED")) {
                    onSyncServiceStopped();
                } else if (action.equals("com.amazon.mp3.ACTION_CACHE_CLEARED")) {
                    if (finishOnCirrusDatabaseCleared()) {
                        // The default of -1 has every bit set. A broadcast without this extra
                        // therefore passes the bit test below and finishes the activity.
                        int clearFlags = intent.getIntExtra(
                                "com.amazon.mp3.activity.EXTRA_CLEAR_FLAGS",
                                -1);
                        //If Cirrus downloads were cleared, finish.
                        if ((clearFlags & ClearCacheActivity.FLAG_CLEAR_CIRRUS_DATABASE) != 0) {
                            finish();
                        }
                    }
                }
            }
        };
        // Both receivers stay registered for the activity's whole life and are unregistered in
        // onDestroy.
        registerReceiver(mGeneralBroadcastReceiver, GENERAL_ACTION_FILTER);

        mMediaActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                //Our own ACTION_MEDIA_SCANNER_SCANNED_FILE is treated the same as
                //MEDIA_SCANNER_FINISHED
                if (action.equals("com.amazon.mp3.ACTION_MEDIA_SCANNER_SCANNED_FILE")) {
                    onMediaScannerFinished();
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                    onMediaScannerStarted();
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    onMediaScannerFinished();
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    onMediaMounted(intent.getData());
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    onMediaUnmounted(intent.getData());
                }
            }
        };
        registerReceiver(mMediaActionReceiver, MEDIA_ACTION_FILTER);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenu.onCreateOptionsMenu(this, menu);
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(mGeneralBroadcastReceiver);
        unregisterReceiver(mMediaActionReceiver);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //If this activity is part of a group, try and forward the back key up to the previous
        //activity in the group's stack.
        if (mActivityGroupId != NO_ACTIVITY_GROUP) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Activity parent = getParent();
                //Make sure the key was not consumed by the parent           
                if (parent != null && parent instanceof TabActivity) {
                    TabActivity tabActivity = (TabActivity) parent;
                    if (!tabActivity.onChildActivityFinishRequested()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Override this method to handle media mounted events
     */
    protected void onMediaMounted(Uri path) { }
    
    /**
     * Override this method to handle media scanner started events
     */
    protected void onMediaScannerStarted() { }

    /**
     * Override this method to handle media scanner finished events
     */
    protected void onMediaScannerFinished() { }
    
    /**
     * Override this method to handle media unmounted events
     */
    protected void onMediaUnmounted(Uri path) {
        // By default, a "local" view finishes when storage is unmounted. An override drops this
        // unless it calls super.
        if ("local".equals(getSourceId())) {
            finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenu.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        // The dialog is dismissed without clearing the field. onResume shows it again, and
        // onSaveInstanceState still records it as showing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MainMenu.onPrepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        // The dialog is recreated but not shown here. onResume, which runs after this, shows it.
        if (icicle != null) {
            mProgressMessage = icicle.getString(EXTRA_PROGRESS_DIALOG_MESSAGE);
            if (icicle.getBoolean(EXTRA_SHOW_PROGRESS_DIALOG, false)) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(mProgressMessage);
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the last viewed prefs follow whichever library activity was
        // last in front.
        storeLastViewedPrefs();

        super.onResume();
        
        if (mProgressDialog != null) {
            mProgressDialog.show();

            //Allow the user to cancel the dialog after a delay
            mHandler.removeCallbacks(mAllowProgressCancelRunnable);
            mHandler.postDelayed(mAllowProgressCancelRunnable, ALLOW_PROGRESS_DIALOG_CANCEL_DELAY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        boolean showProgressDialog = mProgressDialog != null;
        outState.putBoolean(EXTRA_SHOW_PROGRESS_DIALOG, showProgressDialog);
        outState.putString(EXTRA_PROGRESS_DIALOG_MESSAGE, mProgressMessage);
    }
    
    @Override
    public boolean onSearchRequested() {
        // Search goes to LibraryHomeActivity and carries this group ID. SINGLE_TOP lets an
        // instance already on top receive it through onNewIntent. Returning false reports that
        // this activity started no search UI.
        Intent intent = LibraryHomeActivity.getStartIntent(this);
        intent.putExtra("com.amazon.mp3.activity.EXTRA_ON_SEARCH_REQUESTED", true);
        intent.putExtra(EXTRA_ACTIVITY_GROUP_ID, mActivityGroupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        return false;
    }

    /**
     * Override this method to handle ACTION_SYNC_EVENT
     */
    protected void onSyncEvent(Bundle data) { }
    
    /**
     * Override this method to handle ACTION_SYNC_SERVICE_STARTED
     */
    protected void onSyncServiceStarted() { }
    
    /**
     * Override this method to handle ACTION_SYNC_SERVICE_STOPPED
     */
    protected void onSyncServiceStopped() { }

    /**
     * Initializes a persistent player
     */
    protected void setupPersistentPlayer(int layoutId) {
        setupPersistentPlayer(layoutId, PersistentPlayer.PLAYER_TYPE_GENERIC,
                PersistentPlayerWrapper.FLAG_AUTO_SHOW);
    }

    /**
     * Initializes a persistent player
     * @param layoutId The layout ID of the player to use
     * @param type The player type
     */
    protected void setupPersistentPlayer(int layoutId, int type) {
        setupPersistentPlayer(layoutId, type, PersistentPlayerWrapper.FLAG_AUTO_SHOW);
    }

    /**
     * Initializes a persistent player
     * @param layoutId The layout ID of the player to use
     * @param type The player type
     * @param displayFlag The desired initial display flag of the player (see {@link PersistentPlayerWrapper})
     */
    protected void setupPersistentPlayer(int layoutId, int type, int displayFlag) {
        // At most one persistent player per activity; a second setup call throws.
        if (mPersistentPlayerWrapper != null) {
            throw new IllegalStateException("mPersistentPlayerWrapper already initialized");
        }
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, layoutId, type);
        mPersistentPlayerWrapper.setDisplayFlag(displayFlag);
    }

}
