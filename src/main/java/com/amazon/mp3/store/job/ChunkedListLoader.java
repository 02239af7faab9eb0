package com.amazon.mp3.store.job;

import android.os.Bundle;

import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.activity.AbstractChunkLoaderActivity;

import java.util.AbstractCollection;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Job that successively loads "pages" of data and notifies the activity
 * that data is available
 */
public class ChunkedListLoader extends Job {
    public static final String TAG = "ChunkedListLoader";
    public static final String EXTRA_PROGRESS_TYPE = "com.amazon.mp3.extra.EXTRA_PROGRESS_TYPE";
    public static final String EXTRA_PROGRESS_PAGELOADED = "com.amazon.mp3.extra.EXTRA_PROGRESS_PAGELOADED";

    public static class ConnectionErrorException extends Exception {
	private static final long serialVersionUID = 1L;
    }

    public static class NoResultException extends Exception {
	private static final long serialVersionUID = 1L;
    }

    private AbstractChunkLoaderActivity mLoaderActivity;
    private ConcurrentLinkedQueue<AbstractCollection<?>> mAvailablePages;
    private volatile boolean mIsCancelled = false;
    private int mLastLoadResult = AbstractChunkLoaderActivity.LOAD_RESULT_OK;
    private int mLoadType;
    
    public ChunkedListLoader(AbstractChunkLoaderActivity activity, int loadType) {
	super();
	mLoaderActivity = activity;
	mLoadType = loadType;
	mAvailablePages = new ConcurrentLinkedQueue<AbstractCollection<?>>();
    }

    /**
     * Loading continues only while the last load returned LOAD_RESULT_OK and the job is not
     * cancelled. Load type FLAG_LOAD_ALL_PAGES keeps going until the activity reports every page
     * loaded. Any other type stops once the activity holds at least one page.
     */
    private boolean shouldLoadNextPage() {
	if (mLastLoadResult != AbstractChunkLoaderActivity.LOAD_RESULT_OK) {
	    return false;
	}

	// don't keep loading if we've been cancelled
	if (mIsCancelled) {
	    return false;
	}
	if (mLoadType == AbstractChunkLoaderActivity.FLAG_LOAD_ALL_PAGES) {
	    // keep loading pages if all pages are not loaded
	    if (!mLoaderActivity.allPagesLoaded()) {
		return true;
	    } else {
		return false;
	    }
	} else {
	    // if we've loaded any pages at all stop
	    if (mLoaderActivity.getLoadedPageCount() == 0) {
		return true;
	    }
	    return false;
	}
    }
    
    @Override
    public void cancel() {
	mIsCancelled = true;
    }

    /**
     * Returns null when no page is queued. Pages are added on the job thread and taken by the
     * activity after a progress broadcast, so the queue is a concurrent one.
     */
    public AbstractCollection<?> popNextPage() {
	AbstractCollection<?> nextPage = null;
	try {
	    nextPage = mAvailablePages.remove();
	} catch (NoSuchElementException e) {
	    // no next page - but this isn't really an exception.
	}
	return nextPage;
    }
    
    @Override
    public boolean restartable() {
	return true;
    }

    @Override
    public int run() throws Exception {
	// Cleared so that restarting the job after cancel() or a failed load loads again.
	mIsCancelled = false;
	mLastLoadResult = AbstractChunkLoaderActivity.LOAD_RESULT_OK;

	AbstractChunkLoaderActivity.LoadResult loadResult;
	while (shouldLoadNextPage()) {
	    // bail out if we have been cancelled - otherwise keep loading pages
	    if (mIsCancelled) {
		// mIsCancelled is volatile, so a cancel() from another thread is seen here between page
		// loads.
		return Job.RESULT_CANCELED;
	    }
	    loadResult = mLoaderActivity.loadNextPage();
	    mLastLoadResult = loadResult.mResultCode;

	    if (mLastLoadResult == AbstractChunkLoaderActivity.LOAD_RESULT_OK) {
		Bundle progressBundle = new Bundle();
		progressBundle.putString(EXTRA_PROGRESS_TYPE, EXTRA_PROGRESS_PAGELOADED);
		// we got a page of results - add it to our list of available pages. the activity will
		// get this page on the next progress notification
		mAvailablePages.add(loadResult.mNextPage);
		// Keep this after the add: the activity pops the page in response to this broadcast.
		broadcastProgress(progressBundle);    
	    }
	}

	// if not all pages are loaded and the last load failed with a connection error,
	// report it
	if (mLoaderActivity.allPagesLoaded() == false
		&& mLastLoadResult == AbstractChunkLoaderActivity.LOAD_RESULT_CONNECTION_ERROR) {
	    // Only a connection error with pages still missing becomes an exception. Any other result
	    // but LOAD_RESULT_OK ends the loop and falls through to return RESULT_SUCCESS.
	    throw new ConnectionErrorException();
	}

	if (mIsCancelled) {
	    return Job.RESULT_CANCELED;
	}

	return Job.RESULT_SUCCESS;
    }
}
