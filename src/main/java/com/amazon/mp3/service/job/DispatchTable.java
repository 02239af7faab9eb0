package com.amazon.mp3.service.job;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A singleton dispatch table for maintaining job states.
 */
final class DispatchTable {
	/**
	 * The instance is static, so job state outlives any one service instance for as long as the
	 * process lives.
	 */
	private static DispatchTable sInstance; // singleton instance
	private AtomicLong mNextJobId;
	private HashMap<Long, JobEntry> mAllJobs;
	private HashMap<Long, HashSet<JobEntry>> mSessions;

	private DispatchTable(Context context) {
		mNextJobId = new AtomicLong();
		mAllJobs = new HashMap<Long, JobEntry>();
		mSessions = new HashMap<Long, HashSet<JobEntry>>();
	}

	/**
	 * This method will return a singleton instance of the dispatch table.
	 * 
	 * @param context The context to which the table is attached. 
	 * @return sInstance
	 */
	public static DispatchTable getInstance(Context context) {
		// The class lock makes concurrent first calls create exactly one table. The context is not
		// kept, so later arguments have no effect.
		synchronized (DispatchTable.class) {
			if (sInstance == null) {
				sInstance = new DispatchTable(context);
			}

			return sInstance;
		}
	}

	/**
	 * This method will add a job to the specified session.
	 * 
	 * @param sessionId the identifier of the session to add the job
	 * @return the newly added job's identifier
	 */
	public long addJob(Long sessionId) {
		synchronized (this) {
			HashSet<JobEntry> session = mSessions.get(sessionId);

			// A session set exists only while the session has at least one live job.
			if (session == null) {
				session = new HashSet<JobEntry>();
				mSessions.put(sessionId, session);
			}

			// Ids are shared by all sessions and start at 1: the first job gets 1, the next 2. The
			// value -1 is never issued.
			Long jobId = mNextJobId.incrementAndGet();
			JobEntry entry = new JobEntry(jobId, sessionId);

			// Both maps change under the same lock, so a job is never in one map and missing from
			// the other.
			mAllJobs.put(jobId, entry);
			session.add(entry);

			return jobId;
		}
	}

	/**
	 * This method will fetch all jobs that are ready for the specified session
	 * 
	 * @param sessionId The identifier of the session to fetch.
	 * @return An array of jobs ready for execution
	 */
	public JobEntry[] getAllReadyJobsForSession(long sessionId) {
		synchronized (this) {
			HashSet<JobEntry> session = mSessions.get(sessionId);
			// The caller gets its own array and can iterate it without the lock. An unknown
			// session yields an empty array.
			ArrayList<JobEntry> jobs = new ArrayList<JobEntry>();

			if (session != null) {
				for (JobEntry job : session) {
					if (job.getState() == JobEntry.STATE_READY) {
						jobs.add(job);
					}
				}
			}

			return jobs.toArray(new JobEntry[jobs.size()]);
		}
	}

	/**
	 * This method will fetch the entry of the specified job
	 * 
	 * @param jobId The identifier of the job to lookup.
	 * @return The associated job entry. 
	 */
	public JobEntry getJob(Long jobId) {
		synchronized (this) {
			return mAllJobs.get(jobId);
		}
	}
	
	public long getSessionIdForJob(Long jobId) {
		synchronized (this) {
			JobEntry job = mAllJobs.get(jobId);
			// -1 matches Job.INVALID.
			if (job == null)
				return -1L;
			else
				return job.getSessionId();
		}
	}

	/**
	 * This method will remove a job session.
	 * 
	 * @param sessionId the session to remove
	 */
	public void removeSession(Long sessionId) {
		synchronized (this) {
			HashSet<JobEntry> session = mSessions.get(sessionId);

			if (session != null) {
				for (JobEntry job : session) {
					mAllJobs.remove(job.mJobId);
				}

				mSessions.remove(sessionId);
			}
		}
	}

	/**
	 * This class represents a Job entry object in the dispatch table.
	 */
	class JobEntry {
		/**
		 * These values must stay equal to the Job.STATE_* constants.
		 */
		final static int STATE_READY      = 0x00;
		final static int STATE_QUEUED     = 0x01;
		final static int STATE_RUNNING    = 0x02;
		final static int STATE_CANCELING  = 0x03;
		final static int STATE_SUSPENDING = 0x04;
		final static int STATE_DEAD       = 0x05;

		private final Long mJobId;
		private final Long mSessionId;
		private int mState;

		/**
		 * This method is a constructor that will store the job and session id
		 * assigned by the dispatch table.
		 * 
		 * @param jobId The job identifier.
		 * @param sessionId The session identifier.
		 */
		public JobEntry(Long jobId, Long sessionId) {
			mJobId = jobId;
			mSessionId = sessionId;
			mState = STATE_READY;
		}

		/**
		 * This method will return the id of the job.
		 * 
		 * @return the job id
		 */
		public Long getId() {
			return mJobId;
		}

		/**
		 * This method will return the session id for the job. 
		 * 
		 * @return the session id
		 */
		public Long getSessionId() {
			return mSessionId;
		}

		/**
		 * This method will return the state of the job.
		 * 
		 * @return the job state
		 */
		public int getState() {
			return mState;
		}

		/**
		 * This method will set the state of the job. If the state is set
		 * to DEAD (5) then the job is removed from the dispatch table.
		 * 
		 * @param state the new job state
		 */
		public void setState(int state) {
			// The state is stored before the lock is taken. DEAD removes the entry from both maps,
			// so getJob returns null afterwards. An emptied session set is dropped, and a later
			// addJob creates it again.
			mState = state;

			if (mState == STATE_DEAD) {
				synchronized (DispatchTable.this) {
					HashSet<JobEntry> session = mSessions.get(mSessionId);

					if (session != null) {
						session.remove(this);

						if (session.size() == 0) {
							mSessions.remove(mSessionId);
						}
					}

					mAllJobs.remove(mJobId);
				}
			}
		}
	}
}
