/*
 * Contract for caches that look up entries by a source string plus a key, so equal keys under
 * different sources stay separate.
 */
package com.amazon.mp3.amp.cache;

public interface CachePolicy<K, V>
{
    public void clear();

    public boolean contains(String source, K key);

    public V get(String source, K key);

    public void put(String source, K key, V element);

    public void remove(String source, K key);
}
