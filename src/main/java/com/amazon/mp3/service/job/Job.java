package com.amazon.mp3.service.job;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class is the generic object for a job. Any threaded execution that is required to 
 * interact with the MP3 service should extend this class.
 *
 */
public abstract class Job {
	
	/** The job finished successfully. */
	public final static int RESULT_SUCCESS = 1;
	
	/** The job result is unknown. */
	public final static int RESULT_UNKNOWN = 0;
	
	/** The job has been canceled. */
	public final static int RESULT_CANCELED = 2;
	
	/** The job had an error. */
	public final static int RESULT_ERROR = 3;
	
	/** Flag indicating an invalid job id. */
	public final static long INVALID = -1L;
	
	// job life cycle states
	final static int STATE_READY      = 0x00;
	/**
	 * These values must stay equal to the DispatchTable.JobEntry state constants.
	 */
	final static int STATE_QUEUED     = 0x01;
	final static int STATE_RUNNING    = 0x02;
	final static int STATE_CANCELING  = 0x03;
	final static int STATE_SUSPENDING = 0x04;
	final static int STATE_DEAD       = 0x05;
	
	/**
	 * Both ids stay INVALID until the service assigns them just before run().
	 */
	private long mSessionId;
	private long mJobId;
	private Application mContext;
	private Bundle mResult;
	/**
	 * Written by the service after run() returns. It is true only if the session was suspended and
	 * the job is restartable.
	 */
	private boolean mPaused;
	private Exception mFailureCause;
	
	/**
	 * The default constructor. Sets that Job into an uninitialized state.
	 */
	public Job() {
		mSessionId = INVALID;
		mJobId = INVALID;
		mContext = null;
		mPaused = false;
	}

	/**
	 * This method should contain the algorithm that you wish to perform within a separate thread of
	 * execution. This code must be thread safe, as it will be run on a separate
	 * thread than the main UI thread. When you return from this method, the resulting broadcast intent
	 * will contain result notification, and the data developed from the run. A status code is returned,
	 * indicating the termination reason of the run.
	 * <p>
	 * The priority of the thread of execution can be modified by implementing the
	 * getDefaultThreadPriority method.
	 * 
	 * @return An indication of the final run status (i.e. RESULT_UNKNOWN, RESULT_SUCCESS,
	 *         RESULT_CANCELED, or RESULT_ERROR). 
	 * @see Job#getDefaultThreadPriority()
	 * @see Job#RESULT_UNKNOWN
	 * @see Job#RESULT_SUCCESS
	 * @see Job#RESULT_CANCELED
	 * @see Job#RESULT_ERROR
	 */
	public abstract int run() throws Exception;
	
	/**
	 * This method will request the running job to stop.
	 */
	public abstract void cancel();
	
	/**
	 * This method will return whether or not a job can be restarted.
	 * 
	 * @return True if the job may be restarted, otherwise false.
	 */
	public abstract boolean restartable();

	/**
	 * This method will set the thread priority to run this Job. The recommended priority value is
	 * 5, this is the default value. Any other value should be carefully evaluated.
	 * 
	 * @return The priority as defined by <c>java.lang.Thread</c>.
	 * @see Thread#setPriority(int)
	 */
	public int getDefaultThreadPriority() {
		return Thread.NORM_PRIORITY;
	}
	
	/**
	 * This method will send a broadcast while the job is executing, allowing for a progress dialog to be shown
	 * until done.
	 * 
	 * @param data The data being sent from the Job session, this will be broadcasted to the receiver.
	 */
	protected final void broadcastProgress(Bundle data) {
		// This is only valid during run(). mContext is null until the service calls setContext.
		Intent progressIntent = new Intent(JobService.ACTION_JOB_PROGRESS);
		progressIntent.putExtra(JobService.EXTRA_SESSION_ID, mSessionId);
		progressIntent.putExtra(JobService.EXTRA_JOB_ID, mJobId);
		progressIntent.putExtra(JobService.EXTRA_JOB_PROGRESS, data);
		// This is sent from the job's own thread straight to clients, unlike the started and
		// finished intents, which pass through the service queue.
		mContext.sendBroadcast(progressIntent);
	}
	
	/**
	 * This method will set up the Result bundle. This can be called from within a Job. When you return
	 * from this method, the resulting broadcast intent will contain result notification, and the data
	 * developed from the run.
	 *
	 * @param result The bundle that will be transmitted in the resulting broadcast intent.
	 * @see Bundle
	 * @see Intent
	 */
	protected final void setResult(Bundle result) {
		// The last call wins. The service clears the result before each run, so a restarted job
		// does not carry an old bundle over.
		mResult = result;
	}

	/**
	 * This method returns a string representation of the Job. 
	 * 
	 * @return The simple class name of the Job.
	 */
	public String toString() {
		String name = getClass().getSimpleName();
		// Anonymous classes have an empty simple name. The service also uses this string as the
		// worker thread's name.
		if (name == null || name.length() == 0) {
			name = "Job (anonymous)";
		}
		
		return name;
	}
	
	/**
	 * This method will return the application context of where the job was started from.
	 * 
	 * @return The application context from within the job is running.
	 */
	protected final Application getContext() {
		return mContext;
	}
	
	/**
	 * This method will clear the result bundle to allow it to be set again.
	 */
	final void clearResult() {
		setResult(null);
	}

	/**
	 * This method will return the result bundle.
	 *
	 * @return The resulting bundle as set in an implementation of <c>Job</c>.
	 * @see Job
	 * @see Bundle
	 */
	final Bundle getResult() {
		return mResult;
	}
	
	/**
	 * This method is a callback that will set the application context for the job.
	 * 
	 * @param context - Application context from the service.
	 */
	final void setContext(Context context) {
		// This holds the application context rather than the service, and the cast assumes the
		// application context is an Application.
		mContext = (Application) context.getApplicationContext();
	}

	/**
	 * This method will set the session id with an unique long id.
	 * 
	 * @param sessionId - The session identifier.
	 */
	final void setSessionId(long sessionId) {
		mSessionId = sessionId;
	}

	/**
	 * This method will set the job id with an unique long id.
	 * 
	 * @param jobId - The job identifier.
	 */
	final void setJobId(long jobId) {
		mJobId = jobId;
	}
	
	/**
	 * This is only set by the service, after run() finishes.
	 */
	final void setPaused(boolean paused) {
	    mPaused = paused;
	}

	public final boolean isPaused() {
		return mPaused;
	}

	/**
	 * Holds the exception thrown by the most recent failing run.
	 */
	final void setFailureCause(Exception failureCause) {
	    mFailureCause = failureCause;
	}

	public final Exception getFailureCause() {
		return mFailureCause;
	}
}
