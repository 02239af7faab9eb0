/*
 * A started service that runs at most one SyncJob at a time through JobSessionService and tracks
 * its id in mJobId. onStart adds a job when the user is authenticated and none is running; while a
 * job runs, only intents flagged FLAG_ENQUEUE_IF_SYNCING are queued, and onJobFinished starts one
 * of them each time a job ends. Static volatile fields record whether the service is alive, when
 * the last job ended and whether it ended with a network error, and startTimeCheckedSync reads the
 * time to decide whether to request a new sync. Whenever no job is left to run, the service stops
 * itself using the latest start id.
 */
package com.amazon.mp3.amp.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.service.job.JobSessionService;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The Cirrus Synchronization Service handles metadata synchronization with the
 * Cirrus backend.
 *
 * This service exposes several utility functions for manually executing a sync, or checking on the
 * state of the service.
 */
public class SyncService extends JobSessionService {
    private static final String TAG = "SyncService";
    private static final boolean DEBUG_SYNC = false;
    /**
     * Set to true in onCreate and to false in onDestroy; volatile so isRunning can read it without
     * locking.
     */
    private static volatile boolean sRunning;
    /**
     * Wall-clock milliseconds when the last tracked job finished; 0 means never or reset, which
     * makes startTimeCheckedSync treat the data as stale.
     */
    private static volatile long sLastSyncTime = 0;
    private static volatile boolean sLastSyncFailedWithNetworkError;
    /**
     * Minimum gap in milliseconds between time-checked syncs; onCreate replaces the default with
     * the metadata_sync_expiry configuration value.
     */
    private static int sFreshnessExpiry = SyncService.DEFAULT_FRESHNESS_EXPIRY;

    private AccountCredentials mCredentials;
    /**
     * Requests waiting for the running job to end, handled first in, first out.
     */
    private Queue<Intent> mPendingCommands;

    public static final String ACTION_SYNC_EVENT = "com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT";
    public static final String ACTION_SERVICE_STARTED = "com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STARTED";
    public static final String ACTION_SERVICE_STOPPED = "com.amazon.mp3.amp.service.sync.ACTION_SYNC_SERVICE_STOPPED";

    /**
     * 600000 ms is 10 minutes.
     */
    public static final int DEFAULT_FRESHNESS_EXPIRY = 600000;
    /**
     * 86400000 ms is 24 hours.
     */
    public static final int DELETION_CHECK_INTERVAL = 86400000;

    /**
     * Event types 1 to 5, sent in EXTRA_SYNC_EVENT_TYPE.
     */
    public static final int SYNC_EVENT_STARTED  = 1;
    public static final int SYNC_EVENT_RETRYING = SYNC_EVENT_STARTED  + 1;
    public static final int SYNC_EVENT_FAILED   = SYNC_EVENT_RETRYING + 1;
    public static final int SYNC_EVENT_PROGRESS = SYNC_EVENT_FAILED   + 1;
    public static final int SYNC_EVENT_FINISHED = SYNC_EVENT_PROGRESS + 1;

    public static final String EXTRA_SYNC_FLAGS = "com.amazon.mp3.amp.service.sync.EXTRA_SYNC_FLAGS";
    public static final String EXTRA_SYNC_EVENT_TYPE = "com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE";
    public static final String EXTRA_BROADCAST_CODE = "com.amazon.mp3.amp.service.sync.EXTRA_BROADCAST_CODE";

    // Please update the following values when adding additional values.
    public static final int FLAG_DEFAULTS       = SyncService.FLAG_PLAYLISTS | SyncService.FLAG_UPDATES;
    /**
     * Bit values combined with OR in EXTRA_SYNC_FLAGS; FLAG_DEFAULTS above is 1 | 2 = 3.
     */
    public static final int FLAG_PLAYLISTS      = 1;
    public static final int FLAG_UPDATES        = 2;
    public static final int FLAG_DELETIONS      = 4;
    /**
     * Asks SyncJob to show notifications even when the sync is not the initial one.
     */
    public static final int FLAG_SHOW_NOTIFICATION
      = 8;
    /**
     * When a job is already running, queue this request instead of dropping it.
     */
    public static final int FLAG_ENQUEUE_IF_SYNCING
      = 16;

    /**
     * The job this service waits on; Job.INVALID means none is running, which onStart uses to
     * decide whether to add a new one.
     */
    private long mJobId = Job.INVALID;
    /**
     * Passed to stopSelf, which stops the service only if no newer start request has arrived
     * since.
     */
    private int mLastStartId = 0;

    /**
     * Get the last time of a synchronization.
     * @return
     */
    public static long getLastSyncTime() {
        // Locks the same monitor as setLastSyncTime.
        synchronized (SyncService.class) {
            return sLastSyncTime;
        }
    }

    /**
     * Get the running status.
     * @return
     */
    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * Check if the user is authenticated or not.
     *
     * @return True if the user is authenticated, false otherwise.
     */
    private boolean isUserAuthenticated() {
        // Both conditions are needed: no library authentication pending, and the user opted in to
        // the Cirrus player.
        return (!mCredentials.libraryAuthenticationRequired()
                && SettingsUtility.isUserOptedInToCirrusPlayer(this));
    }

    /**
     * Indicates whether the last sync failed with a network error.
     *
     * @return true if the last sync failed with a network error; false otherwise.
     */
    public static boolean lastSyncFailedWithNetworkError() {
        return sLastSyncFailedWithNetworkError;
    }

    /**
     * Reset the time of last synchronization to default value
     *
     */
    public static void resetLastSyncTime() {
        // The next startTimeCheckedSync call then always requests a sync, because the elapsed time
        // exceeds any expiry.
        sLastSyncTime = 0;
    }

    private static void setFreshnessExpiry(int expiry) {
        synchronized (SyncService.class) {
            sFreshnessExpiry = expiry;
        }
    }

    private static void setLastSyncFailedWithNetworkError(boolean value) {
        synchronized (SyncService.class) {
            sLastSyncFailedWithNetworkError = value;
        }
    }

    private static void setLastSyncTime(long time) {
        synchronized (SyncService.class) {
            sLastSyncTime = time;
        }
    }

    private static void setRunning(boolean running) {
        synchronized (SyncService.class) {
            sRunning = running;
        }
    }

    /**
     * Start a synchronization operation, with the specified flags.
     *
     * @param context
     * @param flags
     *            Flags to use during the sync (see EXTRA_SYNC_FLAGS constants).
     */
    public static void startSync(Context context, int flags) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_SYNC_FLAGS, flags);
        // The request is handled in onStart, which may queue it or ignore it if a job is already
        // running.
        context.startService(intent);
    }

    /**
     * Start a synchronization operation with the service if the user is authenticated.
     * @param intent the intent used to start sync.
     */
    private void startSyncJobIfUserAuthenticated(Intent intent) {
        // When the user is not authenticated, mJobId is left unchanged, so a caller that saw
        // Job.INVALID stops the service.
        if (isUserAuthenticated()) {
            mJobId = addJob(new SyncJob(intent));
        }
    }

    /**
     * Start a synchronization request if the time is over the expiration.
     *
     * @param context
     */
    public static void startTimeCheckedSync(Context context) {
        // Example: with the default 600000 ms expiry, a call 11 minutes after the last job ended
        // requests a sync; a call after 9 minutes does nothing.
        if (System.currentTimeMillis() - sLastSyncTime > sFreshnessExpiry) {
            int flags = SyncService.FLAG_DEFAULTS;
            String key = context.getString(
                    R.string.setting_key_sync_last_deletion_check_time);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key gives -1, so the difference exceeds 24 hours and deletions are
            // included.
            long lastDeletionCheck = prefs.getLong(key, -1);
            if ((System.currentTimeMillis() - lastDeletionCheck) > DELETION_CHECK_INTERVAL) {
                flags |= SyncService.FLAG_DELETIONS;
            }
            SyncService.startSync(context, flags);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service available only through start requests, not binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRunning(true);
        sendBroadcast(new Intent(ACTION_SERVICE_STARTED));

        mPendingCommands = new LinkedList<Intent>();
        mCredentials = new AccountCredentials(this);

        synchronized (SyncService.class) {
            // Reread from configuration each time the service is created.
            setFreshnessExpiry(Configuration.getInstance().getInteger("metadata_sync_expiry",
                    DEFAULT_FRESHNESS_EXPIRY));
        }
        Log.verbose(TAG, "SyncService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        setRunning(false);
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));

        Log.verbose(TAG, "SyncService destroyed");
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int result, Bundle extras) {
        // Only the job this service added is handled; any other finished job is ignored.
        if (jobId == mJobId) {
            mJobId = Job.INVALID;
            // The time is recorded for any outcome, so a failed sync also delays the next
            // time-checked sync.
            setLastSyncTime(System.currentTimeMillis());

            // Only RESULT_NETWORK_ERROR sets the flag; an invalid response that ran out of retries
            // does not.
            setLastSyncFailedWithNetworkError(((SyncJob) job).getFinalResult() ==
                    SyncOperation.RESULT_NETWORK_ERROR);

            if (mPendingCommands.isEmpty() == true)
                stopSelf(mLastStartId);
            else {
                // Only the head of the queue is started; if the user is no longer authenticated,
                // mJobId stays invalid and the service stops.
                startSyncJobIfUserAuthenticated(mPendingCommands.peek());
                mPendingCommands.remove();
                if (mJobId == Job.INVALID)
                    stopSelf(mLastStartId);
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Kept so that a later stopSelf call refers to the newest start request.
        mLastStartId = startId;

        if (isUserAuthenticated() == true) {
            if (mJobId == Job.INVALID) {
                mJobId = addJob(new SyncJob(intent));
            } else if (intent != null) {
                int flags = intent.getIntExtra(EXTRA_SYNC_FLAGS, SyncService.FLAG_DEFAULTS);
                if ((flags & SyncService.FLAG_ENQUEUE_IF_SYNCING) != 0) {
                    mPendingCommands.add(intent);
                }
            }
        }

        // Covers both an unauthenticated user and a request that started no job; the network-error
        // flag is cleared so it does not report a stale failure.
        if (mJobId == Job.INVALID) {
            setLastSyncFailedWithNetworkError(false);
            stopSelf(mLastStartId);
        }
    }

    private final BroadcastReceiver mSyncEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type gives 0, which falls to the "unknown" label below.
            int type = intent.getIntExtra(SyncService.EXTRA_SYNC_EVENT_TYPE, 0);
            String typeReadable;
            switch (type) {
                case SyncService.SYNC_EVENT_FINISHED:
                    typeReadable = "finished";
                    break;
                case SyncService.SYNC_EVENT_PROGRESS:
                    typeReadable = "progress";
                    break;
                case SyncService.SYNC_EVENT_FAILED:
                    typeReadable = "failed";
                    break;
                case SyncService.SYNC_EVENT_RETRYING:
                    typeReadable = "retrying";
                    break;
                case SyncService.SYNC_EVENT_STARTED:
                    typeReadable = "started";
                    break;
                default:
                    typeReadable = "unknown";
            }
            Toast.makeText(SyncService.this, "SyncEvent: " + typeReadable, Toast.LENGTH_SHORT)
                    .show();
        }
    };
}
