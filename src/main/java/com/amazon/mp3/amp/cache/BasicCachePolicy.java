/*
 * Unbounded cache that keeps entries in a separate HashMap for each source string and creates that
 * inner map on the first put. Nothing is evicted; an entry stays until remove or clear.
 */
package com.amazon.mp3.amp.cache;

import java.util.HashMap;

public class BasicCachePolicy<K, V> implements CachePolicy<K, V>
{
    private HashMap<String, HashMap<K, V>> mSources;

    public BasicCachePolicy()
    {
        mSources = new HashMap<String, HashMap<K, V>>();
    }

    @Override
    public void clear()
    {
        mSources.clear();
    }

    @Override
    public boolean contains(String source, K key)
    {
        HashMap<K, V> sourceMap = mSources.get(source);
        // Lookups on an unknown source return false or null without creating a map for it.
        if (sourceMap == null) {
            return false;
        }
        else {
            return sourceMap.containsKey(key);
        }
    }

    @Override
    public V get(String source, K key)
    {
        HashMap<K, V> sourceMap = mSources.get(source);
        if (sourceMap == null) {
            return null;
        }
        else {
            // A null result can mean either a missing key or a stored null value; contains tells
            // the two apart.
            return sourceMap.get(key);
        }
    }

    @Override
    public void put(String source, K key, V element)
    {
        HashMap<K, V> sourceMap = mSources.get(source);
        if (sourceMap == null) {
            sourceMap = new HashMap<K, V>();
            mSources.put(source, sourceMap);
        }
        sourceMap.put(key, element);
    }

    @Override
    public void remove(String source, K key)
    {
        HashMap<K, V> sourceMap = mSources.get(source);
        if (sourceMap != null) {
            // The inner map is kept even after it becomes empty.
            sourceMap.remove(key);
        }
    }

}
