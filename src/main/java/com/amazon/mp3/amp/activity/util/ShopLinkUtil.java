/*
 * Builds store search intents for artist names and returns null for placeholder names such as
 * "unknown artist" or "various", so callers can tell there is no shop link to show.
 */
package com.amazon.mp3.amp.activity.util;

import android.content.Context;
import android.content.Intent;

import com.amazon.mp3.store.activity.StoreActivityFactory;

import java.util.TreeSet;

public final class ShopLinkUtil {

    public static final String EXTRA_LINK_RESULT = "com.amazon.mp3.EXTRA_LINK_RESULT";

    /**
     * The set compares names case-insensitively, so "Unknown Artist" and "VARIOUS" match too.
     */
    private static final TreeSet<String> sLocalBlacklist = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    static {
        sLocalBlacklist.add("");
        sLocalBlacklist.add("unknown");
        sLocalBlacklist.add("unknown artist");
        sLocalBlacklist.add("unknown artists");
        sLocalBlacklist.add("<unknown>");
        sLocalBlacklist.add("various");
        sLocalBlacklist.add("various artists");
    }

    private ShopLinkUtil() {}

    public static Intent getArtistSearchIntent(Context context, String queryString) {
        // Check if the query we found was blacklisted locally first (for the sake of unknown artists)
        if (queryString == null || sLocalBlacklist.contains(queryString)) {
            return null;
        } else {
            return StoreActivityFactory.intentForSearchString(context, queryString, 1);
        }
    }

}
