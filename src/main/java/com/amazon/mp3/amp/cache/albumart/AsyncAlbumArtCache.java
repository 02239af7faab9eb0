package com.amazon.mp3.amp.cache.albumart;

/**
 * Interface describing an asynchronous cache for caching and serving
 * album art.
 * 
 */
public interface AsyncAlbumArtCache {

	/**
	 * Clears all cached images
	 */
	void clear();
	
	/**
	 * Pauses the cache.
	 */
	void pause();
	
	/**
	 * Resets the cache.
	 */
	void reset();
	
	/**
	 * Shuts the cache down.
	 */
	void shutdown();
	
	/**
	 * Starts the cache.
	 */
	void start();

}
