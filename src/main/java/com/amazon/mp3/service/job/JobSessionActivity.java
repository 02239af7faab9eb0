/*
 * Activity base that owns one job Session and forwards its job callbacks to overridable hooks. The
 * connection built in the constructor relays started, progress and finished events. initSession,
 * run from onPostCreate, either reattaches to the session whose id was saved in the instance
 * bundle or creates a new one, then fires the created or resumed hook and the connected hook.
 * onResume resumes the session and onPause suspends it, so events that arrive while paused are
 * queued by the session until resume. onDestroy detaches the connection and can stop the session
 * at once when the retain hack is enabled.
 */
package com.amazon.mp3.service.job;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.mp3.util.ExitCheck;

public abstract class JobSessionActivity extends Activity {

    private boolean mPaused;

    /**
     * Set by onRetainNonConfigurationInstance, which the platform calls when the activity is being
     * recreated for a configuration change.
     */
    private boolean mIsRotating;

    private Session.Connection mConnection;

    private Session mSession;

    public JobSessionActivity() {
        // Starts paused, because the activity is not visible until onResume.
        mPaused = true;
        mIsRotating = false;
        mConnection = new Session.Connection() {
            @Override
            public void onJobFinished(long jobId, Job job, int result, Bundle results) {
                JobSessionActivity.this.onJobFinished(jobId, job, result, results);
            }

            @Override
            public void onJobProgress(long jobId, Job job, Bundle progress) {
                JobSessionActivity.this.onJobProgress(jobId, job, progress);
            }

            @Override
            public void onJobStarted(long jobId, Job job) {
                JobSessionActivity.this.onJobStarted(jobId, job);
            }

            @Override
            public void onSuspended() {
                /* NOP */
            }

            @Override
            public void onStopped() {
                /* NOP */
            }
        };
    }

    private void initSession(Bundle savedInstance) {
        if (savedInstance != null) {
            // Same key that onSaveInstanceState writes.
            long sessionId = savedInstance.getLong(
                "com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", Session.INVALID);
            if (sessionId != Session.INVALID) {
                // Null when that session has already stopped and left the registry, in which case
                // a fresh session is created below.
                mSession = Session.get(sessionId);
            }
        }

        if (mSession != null) {
            mSession.connect(mConnection);
            onSessionResumed(mSession.getId());
        } else {
            // The Session constructor registers the session and adds mConnection, so no separate
            // connect is needed.
            mSession = new Session(this, mConnection);
            onSessionCreated(mSession.getId());
        }
        onSessionConnected(mSession.getId());
    }

    protected long addJob(Job job) {
        return mSession.addJob(job);
    }

    protected void cancelJob(long jobId) {
        mSession.cancelJob(jobId);
    }

    /**
     * Subclasses return true so that onDestroy can tell a rotation from a real exit.
     */
    protected boolean enableRetainNonConfigurationInstanceHack() {
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        mSession.disconnect(mConnection);
        super.finalize();
    }

    /**
     * Package-private for JobServiceTabActivity. Returns INVALID before onPostCreate has set up
     * the session.
     */
    long getSessionId() {
        if (mSession == null) {
            return Session.INVALID;
        }
        return mSession.getId();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSession != null) {
            if (enableRetainNonConfigurationInstanceHack()) {
                // On a real exit, the session stops now if this was its last connection. On
                // rotation, the normal delayed stop gives the recreated activity time to reconnect
                // using the saved id.
                if (!mIsRotating) {
                    mSession.disconnectAndStopImmediately(mConnection);
                }
                else {
                    mSession.disconnect(mConnection);
                }
            }
            else {
                mSession.disconnect(mConnection);
            }
            onSessionDisconnected(mSession.getId());
        }
    }

    protected void onJobFinished(long jobId, Job job, int result, Bundle results) {
    }

    protected void onJobProgress(long jobId, Job job, Bundle progress) {
    }

    protected void onJobStarted(long jobId, Job job) {
    }

    @Override
    protected void onPause() {
        mPaused = true;
        // While suspended, the session queues incoming events instead of delivering them.
        mSession.suspend();
        ExitCheck.exitActivity(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // Runs after the subclass's onCreate and before onResume, which needs mSession to be set.
        initSession(savedInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        mSession.resume();
        ExitCheck.enterActivity(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        mIsRotating = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Lets the recreated activity reattach to the same session in initSession.
            outState.putLong("com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID", mSession.getId());
        }
    }

    protected void onSessionConnected(long sessionId) {
    }

    protected void onSessionCreated(long sessionId) {
    }

    protected void onSessionDisconnected(long sessionId) {
    }

    protected void onSessionResumed(long sessionId) {
    }
}
