/*
 * Client side of the job system. Each Session is a process-wide registered object, identified by
 * an id, that queues jobs with JobService and turns JobService's status broadcasts into callbacks
 * on its attached connections. addJob obtains a job id from DispatchTable, records the job in a
 * local map and sends an intent to JobService. The receiver matches the session id and either
 * dispatches the event or queues it while the session is inactive or has only the null connection;
 * connect and resume replay that queue. Stopping unregisters the session, tells JobService and
 * notifies connections.
 */
package com.amazon.mp3.service.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.amazon.mp3.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

final class Session {

    /**
     * A broadcast held back, together with the job it referred to when it arrived.
     */
    private static final class PendingEvent {
        Intent mIntent;
        Job mJob;

        PendingEvent(Intent intent, Job job) {
            mIntent = intent;
            mJob = job;
        }
    }

    /**
     * Callbacks come from the broadcast receiver, which is registered without a handler, so they
     * run on the main thread.
     */
    public static interface Connection {
        public void onJobFinished(long jobId, Job job, int result, Bundle results);
        public void onJobProgress(long jobId, Job job, Bundle progress);
        public void onJobStarted(long jobId, Job job);
        public void onStopped();
        public void onSuspended();
    }

    /**
     * UNINITIALIZED until the first resume. ACTIVE delivers events, SUSPENDED queues them, and
     * DEAD is final, so resume then throws.
     */
    private static final int ACTIVE = 0;
    private static final int SUSPENDED = 1;
    private static final int DEAD = 2;
    private static final int UNINITIALIZED = -1;
    private static final String TAG = "Session";
    static final long INVALID = -1;
    /**
     * Keeps a session alive without counting as a listener: every dispatch loop skips it, and
     * hasValidConnections ignores it when it is the only connection.
     */
    private static final Connection NULL_CONNECTION = new Connection() {
        @Override
        public void onJobFinished(long jobId, Job job, int result, Bundle results) {}
        @Override
        public void onJobProgress(long jobId, Job job, Bundle progress) {}
        @Override
        public void onJobStarted(long jobId, Job job) {}
        @Override
        public void onSuspended() {}
        @Override
        public void onStopped() {}
    };

    private static IntentFilter sJobStatusFilter;
    /**
     * incrementAndGet runs before the value is used, so ids start at 1 and the first id is never
     * INVALID.
     */
    static private AtomicInteger sNextSessionId;
    /**
     * Registry of live sessions keyed by id, locked on itself. The constructor adds entries and
     * stop removes them.
     */
    private static HashMap<Long, Session> sSessions;

    static {
        sJobStatusFilter = new IntentFilter();
        sJobStatusFilter.addAction("com.amazon.mp3.amp.service.job.ACTION_JOB_STARTED");
        sJobStatusFilter.addAction("com.amazon.mp3.amp.service.job.ACTION_JOB_PROGRESS");
        sJobStatusFilter.addAction("com.amazon.mp3.amp.service.job.ACTION_JOB_FINISHED");

        sNextSessionId = new AtomicInteger();
        sSessions = new HashMap<Long, Session>();
    }

    private final Context mApplication;
    private final HashSet<Connection> mConnections;
    private final DispatchTable mDt;
    /**
     * Bound to the looper of the constructing thread; used only to delay stop.
     */
    private final Handler mHandler = new Handler();
    private final HashMap<Long, Job> mJobMap;
    private BroadcastReceiver mJobStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            long sessionId = intent.getLongExtra("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", INVALID);
            // All sessions share these broadcasts, so each receiver drops those meant for other
            // sessions.
            if (sessionId != mSessionId) {
                return;
            }

            long jobId = intent.getLongExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_ID", INVALID);
            if (jobId == INVALID) {
                return;
            }
            // May be null when this session no longer holds the job; progress events with a null
            // job are discarded later.
            Job job = mJobMap.get(jobId);

            // Held until an active session has a real listener, for example while suspended
            // between onPause and onResume.
            if (!hasValidConnections() || (mState != ACTIVE)) {
                mPendingEvents.add(new PendingEvent(intent, job));
            } else {
                processJobStatusEvent(intent, job);
            }
        }
    };

    private final LinkedList<PendingEvent> mPendingEvents;

    private final long mSessionId;
    private int mState = UNINITIALIZED;
    /**
     * Runs 5 seconds after the last disconnect and checks again for an empty set; connect also
     * cancels it outright.
     */
    private Runnable mStopIfNoConnections = new Runnable() {
        public void run() {
            if (mConnections.size() == 0) {
                stop();
            }
        }
    };

    Session(Context c, Connection conn) {
        mApplication = c.getApplicationContext();
        mDt = DispatchTable.getInstance(mApplication);
        mSessionId = sNextSessionId.incrementAndGet();
        mJobMap = new HashMap<Long, Job>();
        mConnections = new HashSet<Connection>();
        mPendingEvents = new LinkedList<PendingEvent>();

        // From API 33 a runtime receiver must declare whether it is exported; not exported limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplication.registerReceiver(mJobStatusReceiver, sJobStatusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApplication.registerReceiver(mJobStatusReceiver, sJobStatusFilter);
        }

        synchronized (sSessions) {
            sSessions.put(mSessionId, this);
            Log.verbose(TAG, "Session created: %d, %d total", mSessionId, sSessions.size());
        }

        // Added without a replay, because nothing can be queued yet.
        mConnections.add(conn);
    }

    private void checkBroadcastPending() {
        if (hasValidConnections() && mState == ACTIVE && mPendingEvents.size() > 0) {
            // Replays events in arrival order, then clears the queue.
            for (PendingEvent event : mPendingEvents) {
                processJobStatusEvent(event.mIntent, event.mJob);
            }
            mPendingEvents.clear();
        }
    }

    static Session get(long sessionId) {
        synchronized (sSessions) {
            return sSessions.get(sessionId);
        }
    }

    static Job getJob(long sessionId, long jobId) {
        Session session;

        synchronized (sSessions) {
            session = sSessions.get(sessionId);
        }

        Job job = null;
        if (session != null) {
            synchronized (session.mJobMap) {
                job = session.mJobMap.get(jobId);
            }
        }

        return job;
    }

    static Connection getNullConnection() {
        return NULL_CONNECTION;
    }

    private boolean hasValidConnections() {
        // Examples: {null connection} gives false, {null connection, a} gives true, and an empty
        // set gives false.
        if (mConnections.size() == 1 && mConnections.contains(NULL_CONNECTION)) {
            return false;
        } else if (mConnections.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void onJobFinished(long jobId, Job job, int result, Bundle results) {
        for (Connection conn : mConnections) {
            if (conn != NULL_CONNECTION) {
                conn.onJobFinished(jobId, job, result, results);
            }
        }
    }

    private void onJobProgress(long jobId, Job job, Bundle progress) {
        for (Connection conn : mConnections) {
            if (conn != NULL_CONNECTION) {
                // A null job returns on the first real connection, so no connection receives that
                // progress event.
                if (job != null) {
                    conn.onJobProgress(jobId, job, progress);
                } else {
                    Log.verbose(TAG, "onJobProgress: (job == null), discarding event");
                    return;
                }
            }
        }
    }

    private void onJobStarted(long jobId, Job job) {
        for (Connection conn : mConnections) {
            if (conn != NULL_CONNECTION) {
                conn.onJobStarted(jobId, job);
            }
        }
    }

    private void processJobStatusEvent(Intent intent, Job job) {
        String action = intent.getAction();
        long jobId = intent.getLongExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_ID", INVALID);
        if ("com.amazon.mp3.amp.service.job.ACTION_JOB_STARTED".equals(action)) {
            onJobStarted(jobId, job);
        } else if ("com.amazon.mp3.amp.service.job.ACTION_JOB_PROGRESS".equals(action)) {
            Bundle progress = intent.getBundleExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_PROGRESS");
            onJobProgress(jobId, job, progress);
        } else if ("com.amazon.mp3.amp.service.job.ACTION_JOB_FINISHED".equals(action)) {
            // A missing result code becomes RESULT_UNKNOWN.
            int resultCode = intent.getIntExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_RESULT_CODE", Job.RESULT_UNKNOWN);
            Bundle results = intent.getBundleExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_RESULT_BUNDLE");
            setJobFinished(jobId, job, resultCode, results);
        }
    }

    private void setJobFinished(long jobId, Job job, int result, Bundle results) {
        DispatchTable.JobEntry jobEntry = mDt.getJob(jobId);
        synchronized (mJobMap) {
            // Drops the local entry only when the dispatch table no longer has the job or marks it
            // dead; otherwise getJob can still find it.
            if (jobEntry == null || jobEntry.getState() == DispatchTable.JobEntry.STATE_DEAD) {
                mJobMap.remove(jobId);
            }
        }

        onJobFinished(jobId, job, result, results);
    }

    private void stop() {
        // Both the delayed runnable and disconnectAndStopImmediately can reach stop; this guard
        // makes the teardown run once.
        if (mState == DEAD) {
            return;
        }

        mState = DEAD;

        synchronized (sSessions) {
            sSessions.remove(mSessionId);
            Log.verbose(TAG, "Session %d removed: %d total", mSessionId, sSessions.size());
        }

        Intent stopSession = new Intent("com.amazon.mp3.amp.service.job.ACTION_STOP_SESSION");
        stopSession.putExtra("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", mSessionId);
        stopSession.setClass(mApplication, JobService.class);
        mApplication.startService(stopSession);

        mDt.removeSession(mSessionId);
        mJobMap.clear();

        // After this no broadcasts reach the session, and any queued events are discarded.
        mApplication.unregisterReceiver(mJobStatusReceiver);
        mPendingEvents.clear();

        for (Connection conn : mConnections) {
            if (conn != NULL_CONNECTION) {
                conn.onStopped();
            }
        }
    }

    long addJob(Job job) {
        long jobId = mDt.addJob(mSessionId);
        // Throws instead of handing INVALID back to the caller.
        if (jobId == INVALID) {
            throw new RuntimeException("Couldn't add job to queue!");
        }

        synchronized (mJobMap) {
            // The map entry is written before JobService hears of the job, so status broadcasts
            // for it can find the job.
            mJobMap.put(jobId, job);
        }

        Intent jobAddedIntent = new Intent();
        jobAddedIntent.setAction("com.amazon.mp3.amp.service.job.ACTION_JOB_ADDED");
        jobAddedIntent.putExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_ID", jobId);
        jobAddedIntent.putExtra("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", mSessionId);
        jobAddedIntent.setClass(mApplication, JobService.class);
        mApplication.startService(jobAddedIntent);

        return jobId;
    }

    void cancelJob(long jobId) {
        Intent cancel = new Intent();
        cancel.setAction("com.amazon.mp3.amp.service.job.ACTION_CANCEL_JOB");
        cancel.putExtra("com.amazon.mp3.amp.service.job.EXTRA_JOB_ID", jobId);
        cancel.putExtra("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", mSessionId);
        cancel.setClass(mApplication, JobService.class);
        mApplication.startService(cancel);
    }

    void connect(Connection connection) {
        // Cancels any pending delayed stop, so a reconnect within 5 seconds keeps the session
        // alive.
        mHandler.removeCallbacks(mStopIfNoConnections);
        mConnections.add(connection);
        checkBroadcastPending();
    }

    void disconnect(Connection connection) {
        // Only a removal that empties the set schedules the stop, and removing an absent
        // connection does nothing. The null connection counts here, so a session held only by it
        // never stops.
        if (mConnections.remove(connection) && mConnections.size() == 0) {
            mHandler.postDelayed(mStopIfNoConnections, 5000);
        }
    }

    void disconnectAndStopImmediately(Connection connection) {
        if (mConnections.remove(connection) && mConnections.size() == 0) {
            stop();
        }
    }

    long getId() {
        return mSessionId;
    }

    void resume() {
        // Both UNINITIALIZED and SUSPENDED continue to activation; a stopped session cannot come
        // back.
        if (mState == DEAD) {
            throw new IllegalStateException(
                "Session.resume() called when (mState == DEAD)");
        } else if (mState == ACTIVE) {
            return;
        } else {
            mState = ACTIVE;
            // Queued events are replayed before JobService is told to start the session.
            checkBroadcastPending();

            Intent startSession = new Intent("com.amazon.mp3.amp.service.job.ACTION_START_SESSION");
            startSession.putExtra("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", mSessionId);
            startSession.setClass(mApplication, JobService.class);
            mApplication.startService(startSession);
        }
    }

    void suspend() {
        // Uninitialized and dead sessions ignore the call. The state changes only after
        // connections have been notified.
        if (mState == ACTIVE) {
            Intent suspend = new Intent("com.amazon.mp3.amp.service.job.ACTION_SUSPEND_SESSION");
            suspend.putExtra("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", mSessionId);
            suspend.setClass(mApplication, JobService.class);
            mApplication.startService(suspend);

            for (Connection conn : mConnections) {
                if (conn != NULL_CONNECTION) {
                    conn.onSuspended();
                }
            }

            mState = SUSPENDED;
        }
    }
}
