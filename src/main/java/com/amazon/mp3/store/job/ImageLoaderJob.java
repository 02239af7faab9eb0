/*
 * Loads images on the job thread. run pops up to the given count of work items from the supplied
 * queue and caches each URL through the image cache. It keeps each loaded drawable under its list
 * index and broadcasts that index, so a listener can fetch the drawable with
 * getCachedDrawableAtIndex. cancel sets a volatile flag that run checks before each item.
 */
package com.amazon.mp3.store.job;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.media.ImageCache;

import java.util.HashMap;

public class ImageLoaderJob extends Job {
    public static final String EXTRA_PROGRESS_CACHED_IMAGE_INDEX = "com.amazon.mp3.extra.EXTRA_PROGRESS_CACHED_IMAGE_INDEX";
    public static final String EXTRA_PROGRESS_IMAGE_LOADED = "com.amazon.mp3.extra.EXTRA_PROGRESS_IMAGE_LOADED";

    private ImageCache mImageCache;
    private ImageQueue mImageQueue;
    private int mCount;
    private volatile boolean mCancel;
    /**
     * The job thread writes this map and callers of getCachedDrawableAtIndex read it, so both
     * sides lock on it.
     */
    private HashMap<Integer, Drawable> mCachedImages = new HashMap<Integer, Drawable>();

    public interface ImageQueue {
	public ImageQueueWorkItem popNextWorkItem();
    }
    
    public static final class ImageQueueWorkItem {
	private String mUrl;
	private int mIndex;

	public ImageQueueWorkItem(String url, int index) {
	    mUrl = url;
	    mIndex = index;
	}

	@Override
	public boolean equals(Object o) {
	    if (o != null && o instanceof ImageQueueWorkItem) {
		if (((ImageQueueWorkItem)o).mIndex != mIndex || !((ImageQueueWorkItem)o).mUrl.equals(mUrl)) {
		    return false;
		}
		return true;
	    }
	    return false;	    
	}

	@Override
	public int hashCode() {
	    int hash = 17;
	    // Example: index 2 gives 37 * 17 + 2 = 631, then 631 * 37 + the URL's hash = 23347 + that
	    // hash.
	    hash = 37 * hash + mIndex;
	    hash = 37 * hash + mUrl.hashCode();
	    
	    return hash;
	}
    }
    
    public ImageLoaderJob(ImageCache imageCache, ImageQueue imageQueue, int imageCount) {
	super();

	mImageCache = imageCache;
	mImageQueue = imageQueue;
	mCount = imageCount;
	mCancel = false;
    }
    
    private void cacheNextImage() {
	ImageQueueWorkItem workItem = mImageQueue.popNextWorkItem();
	
	if (workItem != null) {
	    Drawable image = mImageCache.cacheOnCurrentThread(workItem.mUrl);
	    // if we actually cached the image, broadcast it so the view can use it
	    if (image != null) {
		synchronized (mCachedImages) {
		    mCachedImages.put(Integer.valueOf(workItem.mIndex), image);
		}

		Bundle progressBundle = new Bundle();
		progressBundle.putString(ChunkedListLoader.EXTRA_PROGRESS_TYPE, EXTRA_PROGRESS_IMAGE_LOADED);
		progressBundle.putInt(EXTRA_PROGRESS_CACHED_IMAGE_INDEX, workItem.mIndex);
		broadcastProgress(progressBundle);
	    }
	}
    }

    @Override
    public void cancel() {
	mCancel = true;
    }

    public Drawable getCachedDrawableAtIndex(int index) {
	Drawable cachedImage = null;
	synchronized (mCachedImages) {
	    cachedImage = mCachedImages.get(Integer.valueOf(index));
	}

	return cachedImage;
    }

    @Override
    public boolean restartable() {
	return true;
    }

    @Override
    public int run() throws Exception {
	mCancel = false;

	while (!mCancel && mCount > 0) {
	    cacheNextImage();
	    // Every attempt uses one unit of the count, even when the queue returned null or the image
	    // failed to cache. The count is never reset, so a restarted run only attempts what is
	    // left.
	    --mCount;
	}

	// Success when every attempt was made, canceled when cancel() stopped the loop early.
	if (mCount == 0) {
	    return Job.RESULT_SUCCESS;
	} else {
	    return Job.RESULT_CANCELED;
	}
    }
}
