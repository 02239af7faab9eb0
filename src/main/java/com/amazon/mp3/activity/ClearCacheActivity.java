/*
 * Clears chosen application caches and stored state behind a non-cancelable dialog, picking what
 * to clear from a bitmask passed as EXTRA_CLEAR_FLAGS. Once the job session exists, the work is
 * queued as a ClearCacheJob through addJob. If SyncService is running, the job waits until a
 * sync-stopped broadcast arrives, and a flag tracks the receiver so it is unregistered only once.
 * clearCacheOnCurrentThread does the clearing, writes the related preference resets in one commit,
 * and broadcasts ACTION_CACHE_CLEARED with the mask it used. Any finished job closes the activity.
 */
package com.amazon.mp3.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabase;
import com.amazon.mp3.amp.service.player.StreamCache;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.media.ImageCache;
import com.amazon.mp3.store.metadata.GenreHierarchy;
import com.amazon.mp3.util.SearchSuggestion;

/**
 * Clear the application's cache.
 */
public class ClearCacheActivity extends DialogActivity
{
    public static final int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * Clear flags
     */
    public static final int FLAG_CLEAR_STREAM_CACHE = 1; //clear StreamCache
    /**
     * Each flag is a distinct power of two so callers can OR them. For example, 1 | 8 = 9 clears
     * the stream cache and the Cirrus database and nothing else.
     */
    public static final int FLAG_CLEAR_STORE_IMAGE_CACHE = 2; //clear ImageCache
    public static final int FLAG_CLEAR_CIRRUS_IMAGE_CACHE = 4; //clear SingleSourceAlbumArtCache
    public static final int FLAG_CLEAR_CIRRUS_DATABASE = 8; //clear CirrusDatabase
    public static final int FLAG_CLEAR_GENRE_HIERARCHY = 16; //clear GenreHierarchy
    public static final int FLAG_CLEAR_SEARCH_SUGGESTIONS = 32; //clear SearchSuggestions
    public static final int FLAG_CLEAR_REMOTE_CONFIGURATION = 64; //clear Configuration
    public static final int FLAG_CLEAR_DOWNLOAD_PREFERENCE = 128; //clear download preference

    /**
     * OR'ed combination of all flags
     */
    public static final int DEFAULT_FLAGS = 0xffffffff;

    /**
     * Intent extra specifying which caches should be cleared.
     * Use FLAG_CLEAR_ constants as value
     */
    public static final String EXTRA_CLEAR_FLAGS =
            "com.amazon.mp3.activity.EXTRA_CLEAR_FLAGS";

    /**
     * Broadcasted when cache is cleared
     */
    public static final String ACTION_CACHE_CLEARED =
            "com.amazon.mp3.ACTION_CACHE_CLEARED";


    /**
     * Counts back key-down presses while the dialog shows. Past 10 presses, the dialog becomes
     * cancelable and is canceled.
     */
    private int mBackPressCount = 0;

    /**
     * Read in onCreate, defaulting to DEFAULT_FLAGS, which has every bit set, so an intent without
     * the extra clears everything.
     */
    private int mFlags;

    /**
     * True only while mSyncServiceReceiver is registered. Both onReceive and onDestroy reset it,
     * so only one of them unregisters the receiver.
     */
    private boolean mSyncReceiverRegistered = false;

    /**
     * Clear cache on current thread.
     * @param context
     * @param flags bitmask of FLAG_CLEAR_ constants
     */
    public static void clearCacheOnCurrentThread(Context context, int flags) {
        // Sent before anything is cleared, whatever the flags are.
        context.sendBroadcast(new Intent("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish"));

        // One editor collects the preference changes from every branch below. Nothing is written
        // until the single commit at the end.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if ((flags & FLAG_CLEAR_STREAM_CACHE) != 0) {
            StreamCache.clearAll(context);
        }

        if ((flags & FLAG_CLEAR_STORE_IMAGE_CACHE) != 0) {
            ImageCache.clearDiskCache();
        }

        if ((flags & FLAG_CLEAR_CIRRUS_IMAGE_CACHE) != 0) {
            SingleSourceAlbumArtCache.clearDiskCache();
        }

        // Resetting the database also sets both stored sync timestamps to -1 and resets
        // SyncService's last sync time.
        if ((flags & FLAG_CLEAR_CIRRUS_DATABASE) != 0) {
            CirrusDatabase.reset(context);

            // Reset the last sync and deletion check times.
            editor.putLong(getKey(context, R.string.setting_key_sync_last_updated_time), -1);
            editor.putLong(getKey(context, R.string.setting_key_sync_last_deletion_check_time), -1);
            SyncService.resetLastSyncTime();
        }

        if ((flags & FLAG_CLEAR_GENRE_HIERARCHY) != 0) {
            // The genre lookup time is reset to 0, unlike the sync times, which use -1.
            GenreHierarchy.getInstance(context).clearCache();

            // Reset the last genre lookup time
            editor.putLong(getKey(context, R.string.setting_key_last_genre_hierarchy_lookup), 0);
        }

        if ((flags & FLAG_CLEAR_REMOTE_CONFIGURATION) != 0) {
            Configuration.getInstance().reloadRemoteEndpoint();
        }

        if ((flags & FLAG_CLEAR_SEARCH_SUGGESTIONS) != 0) {
            SearchSuggestion.getInstance(context).clearHistory();
        }

        // Both download-related booleans go back to false.
        if ((flags & FLAG_CLEAR_DOWNLOAD_PREFERENCE) != 0) {
            editor.putBoolean(getKey(context, R.string.setting_key_cirrus_download_pref), false);
            editor.putBoolean(getKey(context, R.string.setting_key_suppress_post_purchase_dialog), false);
        }

        // The broadcast below is sent only after this commit, so receivers read the reset
        // preferences.
        editor.commit();

        Intent intent = new Intent(ACTION_CACHE_CLEARED);
        // Receivers get the same mask, so they can tell which parts were cleared.
        intent.putExtra(EXTRA_CLEAR_FLAGS, flags);
        context.sendBroadcast(intent);
    }

    private static String getKey(Context context, int resourceId) {
        return context.getString(resourceId);
    }


    public static Intent getStartIntent(Context context) {
        // DEFAULT_FLAGS sets all 32 bits, including bits above 128 that no flag uses.
        return getStartIntent(context, DEFAULT_FLAGS);
    }

    public static Intent getStartIntent(Context context, int flags) {
        Intent i = new Intent();
        i.setClass(context, ClearCacheActivity.class);
        i.putExtra(EXTRA_CLEAR_FLAGS, flags);
        return i;
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.dmusic_clear_cache_title);
        builder.setView(View.inflate(this, R.layout.common_clear_cache_activity, null));
        // Combined with mDialogOnKeyListener, this makes leaving the dialog take more than 10 back
        // presses.
        builder.setCancelable(false);
        builder.setOnKeyListener(mDialogOnKeyListener);
        return builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before onSessionCreated builds the job from mFlags.
        mFlags = getIntent().getIntExtra(EXTRA_CLEAR_FLAGS, DEFAULT_FLAGS);
    }

    @Override
    protected void onDestroy() {
        // The flag check prevents unregistering a receiver that onReceive has already removed.
        if (mSyncReceiverRegistered) {
            mSyncReceiverRegistered = false;
            unregisterReceiver(mSyncServiceReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onJobFinished(long sessionId, Job job, int status, Bundle params) {
        // Finishes whatever the status is.
        finish();
    }

    @Override
    protected void onSessionCreated(long sessionId) {
        // When a sync is running, clearing waits for the sync-stopped broadcast; otherwise the job
        // is added at once.
        if (SyncService.isRunning()) {
            registerReceiver(mSyncServiceReceiver, new IntentFilter("com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STOPPED"));
            mSyncReceiverRegistered = true;
        } else {
            addJob(new ClearCacheJob(mFlags));
        }
    }

    private final BroadcastReceiver mSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself on the first broadcast, so the job is queued only once.
            unregisterReceiver(this);
            mSyncReceiverRegistered = false;
            addJob(new ClearCacheJob(mFlags));
        }
    };


    private DialogInterface.OnKeyListener mDialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The search key is swallowed outright, while back presses are counted toward the
            // escape limit.
            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    //Count only key-down events
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        // For example, presses 1 through 10 only raise the count; the eleventh
                        // makes it 11, which is greater than 10, so the dialog is canceled.
                        mBackPressCount++;
                        //Allow leaving the dialog after repeated back presses
                        if(mBackPressCount > 10) {
                            ((Dialog)dialog).setCancelable(true);
                            ((Dialog)dialog).cancel();
                        }
                    }
                    return true;
                default:
                    break;
            }

            // Any other key falls through to the dialog's default handling.
            return false;
        }
    };


    /**
     * Runs clearCacheOnCurrentThread with the job's context and the mask captured when the job is
     * built.
     */
    private static class ClearCacheJob extends Job {

        /**
         * Bitmask of FLAG_CLEAR_ flags
         */
        private int mFlags;

        ClearCacheJob(int flags) {
            mFlags = flags;
        }


        @Override
        public boolean restartable() {
            // Declared not restartable, and cancel() does nothing, so a clear that has begun
            // cannot be stopped through this job.
            return false;
        }

        @Override
        public void cancel() {}

        @Override
        public int run() throws Exception {
            clearCacheOnCurrentThread(getContext(), mFlags);
            // Always reports success when clearing finishes without throwing.
            return Job.RESULT_SUCCESS;
        }
    }

}
