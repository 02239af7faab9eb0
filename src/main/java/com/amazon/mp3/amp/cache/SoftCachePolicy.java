/*
 * Per-source cache that holds each value through a SoftReference, so the garbage collector may
 * drop values under memory pressure. A lookup treats a collected value as a miss and deletes its
 * stale entry. contains is defined through get, so it prunes the same way.
 */
package com.amazon.mp3.amp.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SoftCachePolicy<K, V> implements CachePolicy<K, V>
{
    private HashMap<String, HashMap<K, SoftReference<V>>> mSources;

    public SoftCachePolicy()
    {
        mSources = new HashMap<String, HashMap<K, SoftReference<V>>>();
    }

    @Override
    public void clear()
    {
        mSources.clear();
    }

    @Override
    public boolean contains(String source, K key)
    {
        // Because this goes through get, a stored null element reads as absent.
        return (get(source, key) != null);
    }

    @Override
    public V get(String source, K key)
    {
        V element = null;

        HashMap<K, SoftReference<V>> sourceMap = mSources.get(source);
        if (sourceMap != null) {
            // Check if the cache has the entry.
            SoftReference<V> softRef = sourceMap.get(key);
            if (softRef != null) {
                // The referent is null either when the collector cleared it or when null was
                // stored, and both cases remove the entry.
                element = softRef.get();

                // Remove the key from the cache
                // if the GC has collected the element.
                if (element == null) {
                    sourceMap.remove(key);
                }
            }
        }

        return element;
    }

    @Override
    public void put(String source, K key, V element)
    {
        HashMap<K, SoftReference<V>> sourceMap = mSources.get(source);
        if (sourceMap == null) {
            sourceMap = new HashMap<K, SoftReference<V>>();
            mSources.put(source, sourceMap);
        }
        // Putting an existing key wraps the new element in a fresh reference and drops the old
        // one.
        sourceMap.put(key, new SoftReference<V>(element));
    }

    @Override
    public void remove(String source, K key)
    {
        HashMap<K, SoftReference<V>> sourceMap = mSources.get(source);
        if (sourceMap != null) {
            // The inner map is kept even after it becomes empty.
            sourceMap.remove(key);
        }
    }

}
