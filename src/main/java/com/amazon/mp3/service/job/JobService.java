package com.amazon.mp3.service.job;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.amazon.mp3.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is the job scheduler which manages all job contexts and the lifetime of jobs within
 * the system. Requests from the GUI thread will communicate with the service thread through here with
 * non-blocking intents. The job will pass back asynchronous broadcast intents indicating any completed transaction.
 *
 */
public class JobService extends Service {
	/**
	 * Internal action. Only the service enqueues it, to retry an idle shutdown.
	 */
	private static final String ACTION_CHECK_SHUTDOWN = "com.amazon.mp3.amp.service.job.ACTION_CHECK_SHUTDOWN";
	/**
	 * Handler message codes for the RPC thread.
	 */
	private static final int MESSAGE_QUIT = 0xDEADBEEF;
	private static final int MESSAGE_PROCESS_INTENT = 0xCAFEFEED;
	private static final String IDLE_THREAD_NAME = "Idle JobService thread";
	private static final String TAG = "JobService";
	/**
	 * Used to put the progress bundle in the ACTION_JOB_PROGRESS intent.
	 */
	public final static String EXTRA_JOB_PROGRESS = "com.amazon.mp3.amp.service.job.EXTRA_JOB_PROGRESS";
	/**
	 * Used to put the session id in the Job intents.
	 */
	public final static String EXTRA_SESSION_ID = "com.amazon.mp3.amp.service.job.EXTRA_SESSION_ID";
	/**
	 * Used to put the job id in the Job intents.
	 */
	public final static String EXTRA_JOB_ID = "com.amazon.mp3.amp.service.job.EXTRA_JOB_ID";
	/**
	 * Used to put the result code in the Job intents.
	 */
	public final static String EXTRA_JOB_RESULT_CODE = "com.amazon.mp3.amp.service.job.EXTRA_JOB_RESULT_CODE";
	/**
	 * Used to put the result payload bundle in the Job intents.
	 */
	public final static String EXTRA_JOB_RESULT_BUNDLE = "com.amazon.mp3.amp.service.job.EXTRA_JOB_RESULT_BUNDLE";
	/**
	 * Action to start a job session. Clients should send this intent to bootstrap the session.
	 * Once started, clients are expected to send the ACTION_JOB_ADDED intent to the
	 * service with the assigned session id and job id.
	 */
	public final static String ACTION_START_SESSION = "com.amazon.mp3.amp.service.job.ACTION_START_SESSION";
	/**
	 * Action to stop a job session. Clients should send this intent to stop all jobs for the
	 * specified session and destroy any state in memory.
	 */
	public final static String ACTION_STOP_SESSION = "com.amazon.mp3.amp.service.job.ACTION_STOP_SESSION";
	/**
	 * Action to suspend a job session. Clients should send this intent to pause any job executing within
	 * the specified session without removing any memory state.
	 */
	public final static String ACTION_SUSPEND_SESSION = "com.amazon.mp3.amp.service.job.ACTION_SUSPEND_SESSION";
	/**
	 * When a job is created, clients should send this intent to the service with the
	 * assigned session id and job id.
	 */
	public final static String ACTION_JOB_ADDED = "com.amazon.mp3.amp.service.job.ACTION_JOB_ADDED";
	/**
	 * When a job starts, clients should expect to receive this broadcast from the service with the
	 * specified session id and job id.
	 */
	public final static String ACTION_JOB_STARTED = "com.amazon.mp3.amp.service.job.ACTION_JOB_STARTED";
	/**
	 * While a job executes, clients should expect multiple of these broadcasts sent back from the service with
	 * variable information pertaining to the execution status of the job.
	 */
	public final static String ACTION_JOB_PROGRESS = "com.amazon.mp3.amp.service.job.ACTION_JOB_PROGRESS";
	/**
	 * When a job finishes, clients should expect this broadcast from the service with additional
	 * context as to terminal status of the job.
	 */
	public final static String ACTION_JOB_FINISHED = "com.amazon.mp3.amp.service.job.ACTION_JOB_FINISHED";
	/**
	 * To cancel a job, clients should send this intent to the service with the
	 * session id and job id.
	 */
	public final static String ACTION_CANCEL_JOB = "com.amazon.mp3.amp.service.job.ACTION_CANCEL_JOB";
	// number of milliseconds to wait before stopping the service automatically due to inactivity
	private static final int AUTO_SHUTDOWN_DELAY = 10000;
	/**
	 * A process-wide table, so job states survive the service being destroyed and recreated.
	 */
	private DispatchTable mDt = null;
	// the service's RPC thread
	private RpcThread mRpcThread = null;
	private ExecutorService mExecutorService = null;
	// mapping of session ids -> sessions
	private HashMap<Long, SessionStruct> mSessions = null;
	/**
	 * stopSelf(int) stops only if this is the newest start id, so a start request arriving later
	 * keeps the service alive.
	 */
	private int mLastStartId;

	/**
	 * Runs only on the RPC thread. Only READY jobs are submitted, so a repeated
	 * ACTION_JOB_ADDED for a queued, running or suspending job does nothing.
	 */
	private void addJobToSession(long sessionId, long jobId) {
		SessionStruct session = mSessions.get(sessionId);
		if (session == null || session.mSuspended) {
			return;
		}

		DispatchTable.JobEntry job = mDt.getJob(jobId);
		if (job != null) {
			switch (job.getState()) {
			case DispatchTable.JobEntry.STATE_READY:
				JobCallable jobCallable = new JobCallable(sessionId, jobId);
				// The work item is recorded before submitting so that cancel and suspend can reach
				// the callable.
				session.mWorkItems.put(jobId, jobCallable);
				mExecutorService.submit(jobCallable);
				// The callable's started intent goes through the RPC queue that is executing this
				// method, so onJobStarted always sees QUEUED set first.
				job.setState(DispatchTable.JobEntry.STATE_QUEUED);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * CANCELING, SUSPENDING and DEAD jobs are ignored, so a repeated cancel has no effect.
	 */
	private void cancelJob(long sessionId, long jobId) {
		DispatchTable.JobEntry job = mDt.getJob(jobId);
		if (job == null) {
			return;
		}
		switch (job.getState()) {
		case DispatchTable.JobEntry.STATE_QUEUED:
			// The table entry goes away below, so the queued callable is told here not to run.
			SessionStruct queuedSession = mSessions.get(sessionId);
			JobCallable queuedCallable =
				(queuedSession != null) ? queuedSession.mWorkItems.get(jobId) : null;
			if (queuedCallable != null) {
				queuedCallable.mCanceledWhileQueued = true;
			}
			// fall through, handled like a ready job
		case DispatchTable.JobEntry.STATE_READY:
			// the job can't be removed from the thread pool, so mark it
			// dead and report it as canceled
			job.setState(DispatchTable.JobEntry.STATE_DEAD);
			Intent jobFinished = new Intent(ACTION_JOB_FINISHED);
			jobFinished.putExtra(EXTRA_JOB_ID, jobId);
			jobFinished.putExtra(EXTRA_SESSION_ID, sessionId);
			jobFinished.putExtra(EXTRA_JOB_RESULT_CODE, Job.RESULT_CANCELED);
			// This goes through the service's own queue, so onJobFinished runs before the intent
			// is rebroadcast to clients.
			mRpcThread.enqueue(jobFinished);
			break;
		case DispatchTable.JobEntry.STATE_RUNNING:
			SessionStruct session = mSessions.get(sessionId);
			if (session != null) {
				JobCallable jobCallable = session.mWorkItems.get(jobId);
				if (jobCallable != null) {
					// Cancelling is cooperative. The final state is set when the job's finished
					// intent arrives.
					job.setState(DispatchTable.JobEntry.STATE_CANCELING);
					jobCallable.cancel();
				}
			}
			break;
		}
	}

	private void onJobFinished(long sessionId, long jobId, long result) {
		DispatchTable.JobEntry job = mDt.getJob(jobId);
		Job curJob = Session.getJob(sessionId, jobId);
		SessionStruct curSession = mSessions.get(sessionId);
		if (curSession != null) {
			// The work item is removed before the null checks, so it is cleared even after the
			// table entry is gone.
			curSession.mWorkItems.remove(jobId);
		}

		if (job == null || curJob == null) {
			// since this is a background service, it's very possible that
			// we will receive onJobFinished callback after a session end
			return;
		}

		// if the job succeeded, remove it from the master list
		if (result == Job.RESULT_SUCCESS) {
			job.setState(DispatchTable.JobEntry.STATE_DEAD);
		} else if (result == Job.RESULT_CANCELED && 
				job.getState() == DispatchTable.JobEntry.STATE_SUSPENDING
				&& curJob.restartable()) {
			// this job can be resumed, reset state to ready.
			job.setState(DispatchTable.JobEntry.STATE_READY);

			// If the session is suspended or stopped, the job stays READY in the table, and the
			// next ACTION_START_SESSION picks it up.
			if (curSession != null && !curSession.mSuspended) {
				// session is still running
				addJobToSession(sessionId, jobId);
			}

			return;
		}

		// if we reach this code without returning, then we've completed
		// the job
		job.setState(DispatchTable.JobEntry.STATE_DEAD);
	}

	private void onJobStarted(long sessionId, long jobId) {
		if (jobId != Job.INVALID) {
			DispatchTable.JobEntry job = mDt.getJob(jobId);
			if (job != null) {
				boolean cancelNow = 
					(job.getState() == DispatchTable.JobEntry.STATE_DEAD);
				if (job.getState() != DispatchTable.JobEntry.STATE_SUSPENDING) {
					job.setState(DispatchTable.JobEntry.STATE_RUNNING);
				}
				if (cancelNow) {
					// in case the client got bored and sent a cancel before the
					// thread is even started, send the cancel request on to
					// the thread as well 
					cancelJob(sessionId, jobId);
				}
			}
		}
	}

	/**
	 * Called only from the RPC handler, so all access to mSessions is serialized on that thread.
	 * Missing extras read as INVALID and RESULT_UNKNOWN.
	 */
	private void processIncomingIntent(Intent intent) {
		String action = intent.getAction();
		long sessionId = 
			intent.getLongExtra(EXTRA_SESSION_ID, Job.INVALID);
		long jobId = 
			intent.getLongExtra(EXTRA_JOB_ID, Job.INVALID);
		int result = 
			intent.getIntExtra(EXTRA_JOB_RESULT_CODE, Job.RESULT_UNKNOWN);

		if (ACTION_START_SESSION.equals(action)) {
			if (startSession(sessionId) == 0) {
				stopIfIdle();
			}
		} else if (ACTION_STOP_SESSION.equals(action)) {
			stopSession(sessionId);
			// delay a bit before shutting down
			// the service to allow clients to reacquire state
			Intent checkShutdown = new Intent(ACTION_CHECK_SHUTDOWN);
			// The check runs 10000 ms later and stops the service only if no session exists by
			// then.
			mRpcThread.enqueueDelayed(checkShutdown, AUTO_SHUTDOWN_DELAY);
		} else if (ACTION_SUSPEND_SESSION.equals(action)) {
			suspendSession(sessionId);
		} else if (ACTION_JOB_STARTED.equals(action)) {
			onJobStarted(sessionId, jobId);
			// Clients get the started and finished intents only after the internal state has been
			// updated.
			sendBroadcast(intent);
		} else if (ACTION_JOB_FINISHED.equals(action)) {
			onJobFinished(sessionId, jobId, result);
			sendBroadcast(intent);
		} else if (ACTION_JOB_ADDED.equals(action)) {
			SessionStruct session = mSessions.get(sessionId);
			// A job added to a session that was never started stays READY in the table and runs
			// when the session starts.
			if (session == null || jobId == Job.INVALID) {
				return;
			}

			addJobToSession(session.mSessionId, jobId);
		} else if (ACTION_CANCEL_JOB.equals(action)) {
			cancelJob(sessionId, jobId);
		} else if (ACTION_CHECK_SHUTDOWN.equals(action)) {
			stopIfIdle();
		}
	}

	// will add all ready jobs to the thread pool session.
	// return the number of jobs added to the session.
	private int startSession(long sessionId) {
		// Starting again reuses the existing entry, clears the suspended flag and resubmits every
		// READY job.
		SessionStruct session = mSessions.get(sessionId);
		if (session == null) {
			session = new SessionStruct(sessionId);
			mSessions.put(sessionId, session);
		}

		session.mSuspended = false;
		DispatchTable.JobEntry jobs[] = mDt.getAllReadyJobsForSession(sessionId);
		for (DispatchTable.JobEntry job : jobs) {
			addJobToSession(sessionId, job.getId());
		}
		Log.verbose(TAG, "session: " + sessionId + " started. total: " + mSessions.size());

		return jobs.length;
	}

	private void stopIfIdle() {
		if (mSessions.size() == 0) {
			this.stopSelf(mLastStartId);
		}
	}

	private void stopSession(long sessionId) {
		// we're removing sessions from execution
		// suspend the session and force cancel of
		// current jobs prior to stopping
		suspendSession(sessionId);
		mSessions.remove(sessionId);
		Log.verbose(TAG, "session: " + sessionId + " suspending. remaining: " + mSessions.size());
	}

	private void suspendJob(JobCallable job) {
		// The flag is set before cancel so that the callable reports the job as paused.
		job.suspend();
		DispatchTable.JobEntry entry = mDt.getJob(job.mJobId);
		if (entry != null) {
			entry.setState(DispatchTable.JobEntry.STATE_SUSPENDING);
		}
	}

	// suspending will cancel any current jobs in the session
	private void suspendSession(long sessionId) {
		SessionStruct session = mSessions.get(sessionId);
		if (session == null) {
			return;
		}

		for (Map.Entry<Long, JobCallable> item : session.mWorkItems.entrySet()) {
			suspendJob(item.getValue());
		}

		// While this is set, addJobToSession refuses to submit jobs for the session.
		session.mSuspended = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mDt = DispatchTable.getInstance(this);
		mSessions = new HashMap<Long, SessionStruct>();
		mRpcThread = new RpcThread();
		mExecutorService = Executors.newCachedThreadPool();
		mRpcThread.start();
		// onStart enqueues through mHandler, which exists only after the RPC thread has started
		// its looper.
		mRpcThread.waitUntilInitialized();
		Log.verbose(TAG, "JobService created");
	}

	@Override
	public void onDestroy() {
		// After this, intents enqueued by finishing jobs are dropped. shutdownNow interrupts the
		// running workers.
		mRpcThread.cancel();
		mExecutorService.shutdownNow();
		Log.verbose(TAG, "JobService destroyed");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mLastStartId = startId;
		mRpcThread.enqueue(intent);
	}

	// bundle / internal structures for jobs and sessions
	private static class SessionStruct {
		final long mSessionId;
		boolean mSuspended;
		final HashMap<Long, JobCallable> mWorkItems;

		SessionStruct(long sessionId) {
			mSuspended = false;
			mSessionId = sessionId;
			mWorkItems = new HashMap<Long, JobCallable>();
		}
	}

	// an internal task that will execute a job on the thread pool
	private class JobCallable implements Callable<Void> {
		private final Job mJob;
		private final long mJobId;
		private final long mSessionId;
		private volatile boolean mSuspended;
		private volatile boolean mCanceledWhileQueued;

		public JobCallable(long sessionId, long jobId) {
			mJobId = jobId;
			mSessionId = sessionId;
			mSuspended = false;
			mJob = Session.getJob(sessionId, jobId);
		}

		private void broadcastFinished(int code, Bundle resultBundle) {
			Intent finishedIntent = new Intent(ACTION_JOB_FINISHED);
			finishedIntent.putExtra(EXTRA_JOB_ID, mJobId);
			finishedIntent.putExtra(EXTRA_SESSION_ID, mSessionId);
			finishedIntent.putExtra(EXTRA_JOB_RESULT_CODE, code);
			finishedIntent.putExtra(EXTRA_JOB_RESULT_BUNDLE, resultBundle);
			mRpcThread.enqueue(finishedIntent);
		}

		private void broadcastStarted() {
			Intent startedIntent = new Intent(ACTION_JOB_STARTED);
			startedIntent.putExtra(EXTRA_JOB_ID, mJobId);
			startedIntent.putExtra(EXTRA_SESSION_ID, mSessionId);
			mRpcThread.enqueue(startedIntent);
		}

		/**
		 * A suspended job counts as paused only if it can be restarted.
		 */
		private boolean isPaused(Job job) {
		    return (mSuspended && job.restartable());
		}

		@Override
		public Void call() {
		    // Resubmitting a job creates a new callable, so each run starts unsuspended unless
		    // it was suspended while queued.
			int result = Job.RESULT_SUCCESS;
			Bundle resultExtra = null;
			broadcastStarted();
			
			try {
				try {
					if (mCanceledWhileQueued) {
						// Already reported as canceled by cancelJob, so the job does not run.
						result = Job.RESULT_CANCELED;
						return null;
					}
					// Pool threads are reused, so the name is set per job and reset afterwards.
					Thread.currentThread().setName(mJob.toString());
					Thread.currentThread().setPriority(mJob.getDefaultThreadPriority());
					mJob.setContext(JobService.this.getApplicationContext());
					mJob.setSessionId(mSessionId);
					mJob.setJobId(mJobId);
					mJob.clearResult();
					result = mJob.run();
					resultExtra = mJob.getResult();
				} catch (Exception ex) {
					Log.debug(TAG, "Unhandled Exception during Job run: %s", ex.getClass().toString());
					result = Job.RESULT_ERROR;
					mJob.setFailureCause(ex);
				}
			} finally {
			    // The finished intent is always sent, so the RPC thread can drop the work item and
			    // update the table. Every job also schedules an idle-shutdown check.
			    mJob.setPaused(isPaused(mJob));
				broadcastFinished(result, resultExtra);
				Intent checkShutdown = new Intent(ACTION_CHECK_SHUTDOWN);
				mRpcThread.enqueueDelayed(checkShutdown, AUTO_SHUTDOWN_DELAY);
			}

			Thread.currentThread().setName(IDLE_THREAD_NAME);
			return null;
		}

		public void cancel() {
			if (mJob != null) {
				mJob.cancel();
			}
		}
		
		public void suspend() {
			mSuspended = true;
			cancel();
		}
	}

	// A Looper managed thread to process RPC intents.
	private class RpcThread extends Thread {
		private Looper mLooper;
		private Handler mHandler;
		private CountDownLatch mInitializedLatch;
		/**
		 * Volatile because worker threads read it in enqueueDelayed while the main thread writes
		 * it in cancel.
		 */
		private volatile boolean mQuit = false;

		public RpcThread() {
			mInitializedLatch = new CountDownLatch(1);
			setName("JobService.RpcMessageQueue");
		}

		public void cancel() {
			mQuit = true;
			Message msg = mHandler.obtainMessage();
			msg.what = MESSAGE_QUIT;
			mHandler.sendMessage(msg);
		}

		public void enqueue(Intent intent) {
			enqueueDelayed(intent, 0);
		}

		public void enqueueDelayed(Intent intent, long delay) {
			// After quit, intents are silently dropped. A null intent is ignored.
			if (mQuit || intent == null) {
				return;
			}

			Message msg = mHandler.obtainMessage();
			msg.what = MESSAGE_PROCESS_INTENT;
			msg.obj = intent;
			mHandler.sendMessageDelayed(msg, delay);
		}

		@Override
		public void run() {
			mQuit = false;
			Looper.prepare();
			mLooper = Looper.myLooper();
			// Created after Looper.prepare on this thread, so the handler is bound to this
			// thread's looper.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					switch(message.what) {
					case MESSAGE_QUIT:
						mLooper.quit();
						break;
					case MESSAGE_PROCESS_INTENT:
						// Intents already queued when cancel ran are skipped.
						if (!mQuit) {
							processIncomingIntent((Intent) message.obj);
						}
						break;
					}
				}
			};

			// The latch is released only after mHandler is assigned, so waitUntilInitialized
			// callers can enqueue safely.
			mInitializedLatch.countDown();
			Looper.loop();
		}

		public void waitUntilInitialized() {
			try {
				mInitializedLatch.await();
			} catch (InterruptedException e) { }
		}
	}
}
