/*
 * Runs one metadata sync pass as a Job: run() opens the Cirrus database, holds a wake lock and
 * calls sync(), which builds an ordered list of SyncOperation objects from the intent's flags and
 * drives each one until it finishes, fails or runs out of retries. Progress is reported in two
 * ways: ongoing notifications posted under a single id, and broadcasts of
 * SyncService.ACTION_SYNC_EVENT that carry the event type, the flags and any broadcast code from
 * the starting intent. The last operation result is kept in mFinalSyncResult so the service can
 * read it through getFinalResult() once the job ends. A sync counts as initial when no
 * last-updated time is stored in shared preferences.
 */
package com.amazon.mp3.amp.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountRequestUtil;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabase;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.WakeLockWrapper;
import com.amazon.mp3.view.ProgressNotification;
import com.amazon.mp3.view.SimpleNotification;

import java.util.HashMap;
import java.util.LinkedList;

public class SyncJob extends Job {
    private static final String TAG = "SyncJob";
    /**
     * One id is shared by the generic and the progress notification, so posting either replaces
     * the other and hideNotification cancels whichever is showing.
     */
    private static final int NOTIFICATION_ID = -889266515;
    /**
     * Base back-off in milliseconds; the wait grows linearly with the retry count: 2500, 5000,
     * 7500 and 10000 ms for retries 1 to 4.
     */
    private static final int RETRY_SLEEP_DURATION = 2500;
    private static final int DELAYED_WAKELOCK_RELEASE_DURATION = 2500;
    private static final long NANO_SECONDS_PER_SECOND = 1000000000;
    /**
     * A retryable result is retried at most four times; the fifth failure ends the whole sync.
     * Only a RESULT_SYNC_HAS_MORE result resets the counter, so it is not reset when the loop
     * moves on to the next operation.
     */
    private static final int MAX_RETRIES = 4;
    /**
     * Maps each operation class to the string resource used as the description of its progress
     * notification.
     */
    private static final HashMap<Class<?>, Integer> SYNC_OP_TO_STRING_MAP =
            new HashMap<Class<?>, Integer>();

    private final Intent mIntent;
    private final int mFlags;
    /**
     * Starts as unrecoverable, so a run that never reaches the end of sync() (no database, or
     * interrupted) reports that result.
     */
    private int mFinalSyncResult = SyncOperation.RESULT_UNRECOVERABLE_ERROR;
    /**
     * The notification currently posted, or null when none is; its runtime type tells
     * showGenericNotification whether the generic one is already up.
     */
    private Notification mNotification;

    static {
        SYNC_OP_TO_STRING_MAP.put(FullTrackSyncOperation.class,
                R.string.dmusic_sync_progress_notification_full);
        SYNC_OP_TO_STRING_MAP.put(IncrementalTrackSyncOperation.class,
                R.string.dmusic_sync_progress_notification_incremental);
        SYNC_OP_TO_STRING_MAP.put(TrackDeleteSyncOperation.class,
                R.string.dmusic_sync_progress_notification_delete);
        SYNC_OP_TO_STRING_MAP.put(PlaylistSyncOperation.class,
                R.string.dmusic_sync_progress_notification_playlists);
    }

    /**
     * Constructor.
     * @param intent Intent of the job.
     */
    SyncJob(Intent intent) {
        mIntent = intent;
        // A null intent or a missing extra gives FLAG_DEFAULTS, which is playlists plus updates (1
        // | 2 = 3).
        mFlags = mIntent == null ? SyncService.FLAG_DEFAULTS
                : mIntent.getIntExtra(SyncService.EXTRA_SYNC_FLAGS, SyncService.FLAG_DEFAULTS);
    }

    /**
     * Broadcast sync event of the specified type.
     *
     * @param eventType
     *            sync event to be broadcasted.
     */
    private void broadcastSyncEvent(int eventType) {
        Intent event = new Intent(SyncService.ACTION_SYNC_EVENT);
        event.putExtra(SyncService.EXTRA_SYNC_EVENT_TYPE, eventType);
        // Every event carries the job's flags, so receivers can tell which kind of sync sent it.
        event.putExtra(SyncService.EXTRA_SYNC_FLAGS, mFlags);

        if (mIntent != null) {
            final String intentBcCode =  mIntent.getStringExtra(SyncService.EXTRA_BROADCAST_CODE);
            // The broadcast code is forwarded only when it is non-empty, which lets a caller match
            // events to its own request.
            if (intentBcCode != null && intentBcCode.length() > 0) {
                event.putExtra(SyncService.EXTRA_BROADCAST_CODE, intentBcCode);
            }
        }
        getContext().sendBroadcast(event);
    }

    /**
     * Based on the intent, get the sync operations in their proper order.
     * @return The ordered list of sync objects.
     */
    private LinkedList<SyncOperation> getOrderedOperations(SQLiteDatabase db) {
        boolean getPlaylists = (mFlags & SyncService.FLAG_PLAYLISTS) != 0;
        boolean getUpdates = (mFlags & SyncService.FLAG_UPDATES) != 0;
        boolean getDeletes = (mFlags & SyncService.FLAG_DELETIONS) != 0;
        Context context = getContext();
        LinkedList<SyncOperation> ordered = new LinkedList<SyncOperation>();

        // When updates are requested on a first sync, a full track sync is queued ahead of the
        // incremental one. Example: flags 7 on a first sync give Full, Incremental, Playlist; the
        // same flags later give Incremental, Delete, Playlist.
        if (getUpdates) {
            if (isInitialSync(getContext())) {
                ordered.add(new FullTrackSyncOperation(context, db));
            }
            ordered.add(new IncrementalTrackSyncOperation(context, db));
        }

        // Deletion checks are skipped on a first sync, even when FLAG_DELETIONS is set.
        if (getDeletes && !isInitialSync(getContext())) {
            ordered.add(new TrackDeleteSyncOperation(context, db));
        }

        if (getPlaylists) {
            ordered.add(new PlaylistSyncOperation(context, db));
        }

        return ordered;
    }

    /**
     * If the notification is showing, hide it.
     */
    private void hideNotification(Context context) {
        // Nothing is cancelled when no notification was posted.
        if (mNotification == null) {
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
        mNotification = null;
    }

    /**
     *  Whether this is the initial sync.
     *
     * @param context
     *            Context used to access the settings DB.
     *
     * @return true if this is the initial sync, false otherwise.
     */
    private static boolean isInitialSync(Context context) {
        return SyncOperation.getLastUpdatedTime(context) == SyncOperation.FIRST_SYNC;
    }

    /**
     * Handle cases where AccountStatusExceptions have occurred.
     *
     * @param context
     * @param e
     */
    private void onAccountStatusException(Context context, SyncOperation.AccountStatusException e) {
        Throwable cause = e.getCause();
        // A cause of account-not-found returns at once: no account refresh and no sign-out.
        if (cause != null
                && cause instanceof CirrusExceptions.AccountNotFoundException) {
            Log.debug(TAG, "account not found");
            return;
        }

        // Otherwise the account details are refreshed. If that throws, the stored account status
        // is set to LOCKED with reason UNKNOWN so other readers of those settings see a locked
        // account.
        try {
            AccountRequestUtil.refreshAndStoreAccountDetailsForCurrentUser(getContext());
        } catch (Exception ex) {
            Log.debug(TAG, "failed to refresh account details, setting status to LOCKED");
            final Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putString(context.getString(R.string.setting_key_cirrus_account_status),
                    "LOCKED");
            edit.putString(context.getString(R.string.setting_key_cirrus_account_status_reason),
                    "UNKNOWN");
            edit.commit();
        }
        // Sign-out happens whether the refresh succeeded or failed.
        SettingsUtility.signOutAndRememberUsername(getContext());
    }

    /**
     * Create and show a generic notification.
     */
    private void showGenericNotification(Context context) {
        // Skips reposting when the generic notification is already up; a progress notification, by
        // contrast, is replaced.
        if (mNotification != null && mNotification instanceof SimpleNotification) {
            return;
        }
        mNotification = new SimpleNotification(
            context,
            R.drawable.icon_notification_loading,
            context.getString(R.string.dmusic_sync_notification_title),
            context.getString(R.string.dmusic_sync_first_time_notification),
            null
        );
        // The ongoing flag keeps the notification from being dismissed while the sync runs.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Determine whether we should display the notification or not.
     * @return true if we should, false otherwise.
     */
    private boolean showNotifications(Context context) {
        // "Show" notification if this is the initial sync.
        return isInitialSync(context) || ((mFlags & SyncService.FLAG_SHOW_NOTIFICATION) != 0);
    }

    /**
     * Create and show a more detailed notification for a given operation.
     *
     * @param context
     * @param resId
     * @param max
     *            The maximum value of the notification's progress bar.
     */
    private void showProgressNotification(Context context, int resId, int max) {
        String title = context.getString(R.string.dmusic_sync_notification_title);
        // A resId of 0 gives an empty description instead of a resource lookup.
        String desc = (resId == 0) ? "" : context.getString(resId);
        // A new notification is built on every call, with max taken from the operation's current
        // getProgress() value.
        mNotification =
                new ProgressNotification(context, R.drawable.icon_notification_loading, title, desc,
                                         max, null);
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Drives every ordered operation in turn and returns true only if the loop ends with the last
     * operation finished; any unrecoverable result or exhausted retries stop all remaining
     * operations and return false. Throws InterruptedException out of the retry sleep.
     */
    private boolean sync(SQLiteDatabase db) throws InterruptedException {
        int syncResult;
        int retries = 0;
        int progress;
        boolean newData = false;
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        // Decided once per run, so a sync that stops being initial partway through keeps showing
        // notifications.
        boolean useNotifications = showNotifications(context);

        // With no operations ordered (for example flags 0), the loop body never runs, the final
        // result stays unrecoverable and false is returned.
        syncResult = SyncOperation.RESULT_UNRECOVERABLE_ERROR;
        if (useNotifications) {
            showGenericNotification(context);
        }

        // The label lets the switch below either end the whole sync or move on to the next
        // operation from inside the retry loop.
        SYNC_LOOP:
        for (SyncOperation operation : getOrderedOperations(db)) {
            Uri uri = operation.getContentUri();

            // The same operation's sync() is called repeatedly; this loop is left only through the
            // labelled break or continue.
            do {
                Object[] args = new Object[1];
                args[0] = operation.getClass().toString();
                Log.verbose(TAG, "Starting operation: %s", args);

                // The notification is refreshed before each call, so a determinate progress value
                // switches to a progress bar and INDETERMINATE_PROGRESS falls back to the generic
                // text.
                if (useNotifications) {
                    progress = operation.getProgress();
                    if (progress != SyncOperation.INDETERMINATE_PROGRESS) {
                        showProgressNotification(
                                context,
                                SYNC_OP_TO_STRING_MAP.get(operation.getClass()),
                                progress);
                    } else {
                        showGenericNotification(context);
                    }
                }
                try {
                    syncResult = operation.sync();
                } catch (SyncOperation.AccountStatusException e) {
                    Object[] objects = new Object[1];
                    objects[0] = e.getCause().getClass();
                    Log.debug(TAG, "AccountStatusException handled. cause=%s", objects);
                    // An account problem is treated as unrecoverable, so it ends the whole sync
                    // after the account handling below.
                    syncResult = SyncOperation.RESULT_UNRECOVERABLE_ERROR;
                    onAccountStatusException(context, e);
                }
                switch (syncResult) {
                    case SyncOperation.RESULT_INVALID_RESPONSE:
                    case SyncOperation.RESULT_NETWORK_ERROR: {
                        // Example: after four retryable failures retries is 4; the fifth raises it
                        // to 5, which exceeds MAX_RETRIES, so the operation's onFailed() runs and
                        // the sync stops.
                        if (++retries > MAX_RETRIES) {
                            operation.onFailed();
                            newData = false;
                            break SYNC_LOOP;
                        }
                        // The highest value reached is 2500 * 4 = 10000 ms.
                        long sleepDuration = RETRY_SLEEP_DURATION * retries;
                        Log.verbose(TAG, "Sleeping for " + sleepDuration / 1000 + " seconds");
                        broadcastSyncEvent(SyncService.SYNC_EVENT_RETRYING);
                        // An interruption here leaves sync() at once; run() then hides the
                        // notification and broadcasts failure.
                        Thread.sleep(sleepDuration);
                        break;
                    }
                    case SyncOperation.RESULT_UNRECOVERABLE_ERROR:
                        // Ends all remaining operations; newData becomes false even if earlier
                        // operations finished.
                        operation.onFailed();
                        newData = false;
                        break SYNC_LOOP;
                    case SyncOperation.RESULT_SYNC_FINISHED:
                        // Observers of the operation's content URI are told to reload, and the
                        // loop moves on to the next operation.
                        resolver.notifyChange(uri, null);
                        newData = true;
                        continue SYNC_LOOP;
                    // More data is pending: observers are notified, a progress event is sent, the
                    // retry count is reset, and the same operation runs again.
                    case SyncOperation.RESULT_SYNC_HAS_MORE:
                        resolver.notifyChange(uri, null);
                        broadcastSyncEvent(SyncService.SYNC_EVENT_PROGRESS);
                        retries = 0;
                        break;
                }
            } while (true);
        }
        // For example, after retries run out this holds RESULT_NETWORK_ERROR or
        // RESULT_INVALID_RESPONSE, which SyncService reads from getFinalResult().
        mFinalSyncResult = syncResult;
        hideNotification(context);

        return newData;
    }

    @Override
    public void cancel() {
        synchronized (this) {
            // empty
        }
    }

    @Override
    public int getDefaultThreadPriority() {
        return 1;
    }

    /**
     * Return the final result of the sync.  Result will be one of:
     * SyncOperation.RESULT_INVALID_RESPONSE, SyncOperation.RESULT_NETWORK_ERROR,
     * SyncOperation.RESULT_SYNC_FINISHED, SyncOperation.RESULT_SYNC_HAS_MORE, or
     * SyncOperation.RESULT_UNRECOVERABLE_ERROR.
     */
    public int getFinalResult() {
        return mFinalSyncResult;
    }

    @Override
    public boolean restartable() {
        return false;
    }

    @Override
    public int run() {
        boolean newData = false;
        Context context = getContext();
        WakeLockWrapper wakeLock = new WakeLockWrapper();
        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        // Read before sync() so the metric category reflects the state at the start, whatever the
        // operations store during the run.
        boolean isInitialSync = isInitialSync(context);
        // A null database returns RESULT_ERROR without taking the wake lock or sending any event.
        if (db != null) {
            try {
                wakeLock.acquire(context);
                broadcastSyncEvent(SyncService.SYNC_EVENT_STARTED);

                long startTime = System.nanoTime();
                newData = sync(db);
                long endTime = System.nanoTime();
                long diff = endTime - startTime;
                // Integer division truncates, so 2.9 seconds of sync is logged and reported as 2.
                long timeInSeconds = diff / NANO_SECONDS_PER_SECOND;
                Log.info(TAG, "Sync time: " + timeInSeconds + " seconds");
                // Timing metrics are recorded only for a sync that completed.
                if (newData) {
                    if (isInitialSync) {
                        MetricsLogger.initialSync(timeInSeconds);
                    } else {
                        MetricsLogger.incrementalSync(timeInSeconds);
                    }
                }
                broadcastSyncEvent(newData ? SyncService.SYNC_EVENT_FINISHED
                                           : SyncService.SYNC_EVENT_FAILED);
            } catch (InterruptedException e) {
                newData = false;
                Log.warning(TAG, "InterruptedException");
                // sync() did not reach its own hideNotification call, so the notification is
                // removed here.
                hideNotification(context);
                broadcastSyncEvent(SyncService.SYNC_EVENT_FAILED);
            } finally {
                // Runs on every path inside the try; the lock is held for a further 2500 ms after
                // the job ends.
                wakeLock.delayedRelease(DELAYED_WAKELOCK_RELEASE_DURATION);
            }
            // RESULT_SUCCESS only when every ordered operation reached RESULT_SYNC_FINISHED; an
            // empty list counts as an error.
            return newData ? Job.RESULT_SUCCESS : Job.RESULT_ERROR;
        } else {
            return Job.RESULT_ERROR;
        }
    }
}
