package com.amazon.mp3.amp.cache;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache policy, separated by source, that can spill evicted
 * entries into a soft cache.
 *
 * K: Type of the object used (hashed) to identify a cache entry.
 * V: Type of the cache entry
 */
public class LruCachePolicy<K, V> implements CachePolicy<K, V>
{
    /*
     * The default cache size.
     */
    private int mSize = 200;

    /*
     * Soft cache.
     */
    private SoftCachePolicy<K, V> mSoftCache;
    private boolean mSoftCacheEnabled;

    /*
     * Source separation
     */
    private HashMap<String, LruHashMap<K, V>> mSources;

    /**
     * Creates an LRU cache with the soft cache enabled.
     */
    public LruCachePolicy(int size)
    {
        this(size, true);
    }

    public LruCachePolicy(int size, boolean enableUseOfSoftCache)
    {
        mSoftCache = new SoftCachePolicy<K, V>();
        mSources = new HashMap<String, LruHashMap<K, V>>();
        mSize = size;
        mSoftCacheEnabled = enableUseOfSoftCache;
    }

    /**
     * Clears the cache.
     */
    @Override
    public void clear()
    {
        mSources.clear();
        mSoftCache.clear();
    }

    /**
     * Checks if the cache contains the specified element.
     */
    @Override
    public boolean contains(String source, K key)
    {
        LruHashMap<K, V> cache = mSources.get(source);
        if (cache != null && cache.containsKey(key)) {
            return true;
        }
        else {
            return mSoftCache.contains(source, key);
        }
    }

    /**
     * Retrieves the specified object.
     */
    @Override
    public V get(String source, K key)
    {
        V element = null;

        // Check if the cache contains the element.
        LruHashMap<K, V> cache = mSources.get(source);
        if (cache != null) {
            element = cache.get(key);
        }

        // A miss in the LRU map, including a stored null, falls back to the soft cache. A soft hit
        // is not moved back into the LRU map.
        return (element == null) ? mSoftCache.get(source, key) : element;
    }

    /**
     * Stores the specified entry in the cache.
     */
    @Override
    public void put(String source, K key, V element)
    {
        // Put the element in the cache.
        LruHashMap<K, V> cache = mSources.get(source);
        if (cache == null) {
            cache = new LruHashMap<K, V>(source, this);
            mSources.put(source, cache);
        }
        cache.put(key, element);
    }

    /**
     * Removes the element from the cache.
     */
    @Override
    public void remove(String source, K key)
    {
        LruHashMap<K, V> cache = mSources.get(source);
        if (cache != null) {
            cache.remove(key);
        }
        // Also removed from the soft cache, so an evicted copy cannot be returned later.
        mSoftCache.remove(source, key);
    }

    /**
     * Whether the soft cache is enabled or not. Subclasses can use this.
     *
     * @return True if the soft cache is enabled.
     */
    public boolean isSoftCacheEnabled()
    {
        return mSoftCacheEnabled;
    }

    /**
     * Iterates over the elements cached for the given source, or null if there are none.
     */
    protected Iterator<V> iterator(String source)
    {
        // Values come eldest first. Calling get on this source during iteration changes the order
        // and makes the iterator throw ConcurrentModificationException.
        LruHashMap<K, V> cache = mSources.get(source);
        return (cache == null) ? null : cache.values().iterator();
    }

    /**
     * Called when an entry is evicted from this cache. A
     * subclass can override this method.
     *
     * @param key   the key of the element being removed
     * @param value the value of the element being removed
     */
    protected void onElementRemoved(String source, K key, V value)
    {
    }

    /**
     * This is the LRU cache.
     */
    private static final class LruHashMap<K1, V1>
        extends LinkedHashMap<K1, V1>
    {
        private static final long serialVersionUID = 203525676744158894L;

        private String mSourceId;
        /**
         * Transient, so a deserialized map would have no policy; readObject and writeObject throw
         * to rule that out.
         */
        private transient LruCachePolicy<K1, V1> mCachePolicy;

        public LruHashMap(String source, LruCachePolicy<K1, V1> cachePolicy)
        {
            // With access order set to true, get moves an entry to the newest end, so the eldest
            // entry is the least recently used.
            super(64, 0.75f, true);
            mSourceId = source;
            mCachePolicy = cachePolicy;
        }

        /*
         * Prevent java serialization of this class.
         */

        private void readObject(ObjectInputStream in) throws IOException
        {
            throw new NotSerializableException("");
        }

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            throw new NotSerializableException("");
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K1, V1> eldest)
        {
            boolean result = false;

            // Evicts the eldest entry, moving it to the soft cache if enabled.
            if (size() > mCachePolicy.mSize) {
                if (mCachePolicy.mSoftCacheEnabled) {
                    mCachePolicy.mSoftCache.put(mSourceId, eldest.getKey(), eldest.getValue());
                }
                // The hook runs only for evictions, never for remove() or clear(), and only after
                // the soft-cache copy is made.
                mCachePolicy.onElementRemoved(mSourceId, eldest.getKey(), eldest.getValue());
                result = true;
            }

            return result;
        }
    }
}
