/*
 * Service base that gives the service its own job Session for as long as the service lives.
 * onCreate creates the session with a connection that relays job events to the overridable hooks
 * and resumes it straight away, so events are delivered rather than queued. onDestroy detaches
 * that connection, and the session then stops unless something reconnects within its delay. addJob
 * and cancelJob pass straight through and require onCreate to have run first.
 */
package com.amazon.mp3.service.job;

import android.app.Service;
import android.os.Bundle;

public abstract class JobSessionService extends Service {

    private Session.Connection mConnection;

    private Session mSession = null;

    public JobSessionService() {
        mConnection = new Session.Connection() {
            @Override
            public void onJobFinished(long jobId, Job job, int result, Bundle results) {
                JobSessionService.this.onJobFinished(jobId, job, result, results);
            }

            @Override
            public void onJobProgress(long jobId, Job job, Bundle progress) {
                JobSessionService.this.onJobProgress(jobId, job, progress);
            }

            @Override
            public void onJobStarted(long jobId, Job job) {
                JobSessionService.this.onJobStarted(jobId, job);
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

    protected long addJob(Job job) {
        return mSession.addJob(job);
    }

    protected void cancelJob(long jobId) {
        mSession.cancelJob(jobId);
    }

    // Sessions are held in a static cache, so drop this connection
    // from the session before this object goes away.
    @Override
    protected void finalize() throws Throwable
    {
        mSession.disconnect(mConnection);
        super.finalize();
    }

    @Override
    public void onCreate() {
        mSession = new Session(this, mConnection);
        // A new session is uninitialized. resume marks it active and asks JobService to start the
        // session.
        mSession.resume();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSession.disconnect(mConnection);
    }

    protected void onJobFinished(long jobId, Job job, int result, Bundle results) {
    }

    protected void onJobProgress(long jobId, Job job, Bundle progress) {
    }

    protected void onJobStarted(long jobId, Job job) {
    }
}
