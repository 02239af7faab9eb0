/*
 * Static registry of library filter strings keyed by integer ids. Callers take an id from
 * createFilterId, store a value with set, read it with get, and drop it with remove. set also
 * builds an Intent that carries the id and value under ACTION_LIBRARY_FILTER_SET.
 */
package com.amazon.mp3.amp.activity.util;

import android.content.Intent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LibraryFilters {

    public static final String ACTION_LIBRARY_FILTER_SET = "com.amazon.mp3.amp.ACTION_LIBRARY_FILTER_SET";
    public static final String EXTRA_LIBRARY_FILTER_ID = "com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID";
    public static final String EXTRA_LIBRARY_FILTER_VALUE = "com.amazon.mp3.EXTRA_LIBRARY_FILTER_VALUE";

    private static AtomicInteger sNextFilterId = new AtomicInteger(0);
    private static HashMap<Integer, String> sFilters = new HashMap<Integer, String>();

    private LibraryFilters()
    {
    }

    public static int createFilterId()
    {
        // The counter starts at 0 and increments before returning, so the first id is 1, then 2.
        return sNextFilterId.incrementAndGet();
    }

    public static String get(int id)
    {
        String value = sFilters.get(id);
        // An unknown or removed id reads as an empty string, never null, while remove returns null
        // for a missing id.
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static String remove(int id)
    {
        return sFilters.remove(id);
    }

    public static Intent set(int id, String value)
    {
        sFilters.put(id, value);
        // The intent is only built here; the caller must send it.
        Intent intent = new Intent();
        intent.setAction(LibraryFilters.ACTION_LIBRARY_FILTER_SET);
        intent.putExtra(LibraryFilters.EXTRA_LIBRARY_FILTER_ID, id);
        intent.putExtra(LibraryFilters.EXTRA_LIBRARY_FILTER_VALUE, value);
        return intent;
    }

}
