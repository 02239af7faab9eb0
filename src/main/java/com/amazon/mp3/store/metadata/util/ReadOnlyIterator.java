package com.amazon.mp3.store.metadata.util;

import java.util.Iterator;

/**
 * Wraps an iterator and refuses remove, so collections handed out through it stay unchanged.
 */
public class ReadOnlyIterator<T> implements Iterator<T> {
    private final Iterator<T> mIterator;

    public ReadOnlyIterator(Iterator<T> iterator) {
        mIterator = iterator;
    }

    public boolean hasNext() {
        return mIterator.hasNext();
    }

    public T next() {
        return mIterator.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
