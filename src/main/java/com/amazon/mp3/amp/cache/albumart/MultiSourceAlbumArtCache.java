package com.amazon.mp3.amp.cache.albumart;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amazon.mp3.amp.cache.CachePolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link AsyncAlbumArtCache} that represents multiple caches, one for each
 * source id. The size is passed on to each of those caches.
 * 
 */
public class MultiSourceAlbumArtCache implements AsyncAlbumArtCache {
	private Context mContext;
	private HashMap<String, SingleSourceAlbumArtCache> mCaches;
	private boolean mStarted;
	private CachePolicy<Long, Drawable> mCachePolicy;
	private int mSize = -1;
	
	public MultiSourceAlbumArtCache(Context ctx, int size) {
		// Holds the application context rather than the caller's, and passes it to every
		// per-source cache.
		mContext = ctx.getApplicationContext();
		mCaches = new HashMap<String, SingleSourceAlbumArtCache>();
		mSize = size;
	}
	
	@Override
	public void clear() {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			cache.getValue().clear();
		}
	}

	/**
	 * Creates the per-source cache the first time its source id is requested. Throws
	 * IllegalArgumentException for a null sourceId. A new cache gets the current policy. One created
	 * while started is started, so it matches the others; one created while paused or shut down
	 * waits for the next start().
	 */
	public Drawable get(String sourceId, Long albumId, Long artId) {
		if (sourceId == null) {
			throw new IllegalArgumentException("sourceId cannot be null!");
		}
		
		SingleSourceAlbumArtCache cache = mCaches.get(sourceId);
		if (cache == null) {
			cache = SingleSourceAlbumArtCache.getInstance(mContext, sourceId, mSize);
			mCaches.put(sourceId, cache);
			if (mCachePolicy != null) {
				cache.setCachePolicy(mCachePolicy);
			}
			if (mStarted) {
				cache.start();
			}
		}
		
		return cache.get(albumId, artId);
	}
	
	/**
	 * True if any per-source cache treats d as its default image. False when no source has been
	 * requested yet.
	 */
	public boolean isDefaultImage(Drawable d) {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			if (cache.getValue().isDefaultImage(d)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void pause() {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			cache.getValue().pause();
		}
		mStarted = false;
	}

	@Override
	public void reset() {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			cache.getValue().reset();
		}
	}
	
	/**
	 * Installs the given cache policy and enforces it on all caches
	 */
	public void setCachePolicy(CachePolicy<Long, Drawable> policy) {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			cache.getValue().setCachePolicy(policy);
		}
		// Kept so that caches created later in get() receive the same policy.
		mCachePolicy = policy;
	}

	@Override
	public void shutdown() {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			cache.getValue().shutdown();
		}
		mStarted = false;
	}

	@Override
	public void start() {
		for (Map.Entry<String, SingleSourceAlbumArtCache> cache : mCaches.entrySet()) {
			cache.getValue().start();
		}
		mStarted = true;		
	}
	
}
