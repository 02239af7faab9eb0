/*
 * Loads one image from a URL through an image cache on the job's own thread and keeps the drawable
 * for getDrawableResult. run reports success whenever the cache call returns without throwing,
 * whatever drawable it gives back.
 */
package com.amazon.mp3.store.job;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.media.ImageCache;

public class SingleImageLoaderJob extends Job {

    private ImageCache mImageCache;
    private String mUrl;
    private Drawable mDrawableResult;

    public SingleImageLoaderJob(Context context, String url) {
        super();
        mImageCache = new ImageCache(context);
        mUrl = url;
    }

    @Override
    public boolean restartable() {
        return true;
    }

    @Override
    public void cancel() {
    }

    @Override
    public int run() throws Exception {
        mDrawableResult = mImageCache.cacheOnCurrentThread(mUrl);
        return Job.RESULT_SUCCESS;
    }

    public Drawable getDrawableResult() {
        return mDrawableResult;
    }

}
