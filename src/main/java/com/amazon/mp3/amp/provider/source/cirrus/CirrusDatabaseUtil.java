package com.amazon.mp3.amp.provider.source.cirrus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.amazon.mp3.util.DbUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for DB operations that may be used across tables.
 */
public final class CirrusDatabaseUtil {

    /**
     * The column name is concatenated into the query and cannot be bound as a parameter. Only
     * these names are accepted.
     */
    private static final Set<String> DATE_COLUMNS;

    static {
        Set<String> cols = new HashSet<String>();
        cols.add("date_purchased");
        cols.add("date_updated");
        cols.add("date_created");

        DATE_COLUMNS = Collections.unmodifiableSet(cols);
    }

    private CirrusDatabaseUtil() {

    }

    /**
     * Retrieves the most recent value of the given date column in the track table.
     * @param context the application <code>Context</code>
     * @param column the date column to check
     * @return date of most recent item or -1 if none available
     */
    public static long getMostRecentDate(Context context, String column) {
        if (!DATE_COLUMNS.contains(column)) {
            throw new IllegalArgumentException("Specified column name is not a date");
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(CirrusDatabase.Tracks.TABLE_NAME);
        String order = column + " DESC";
        // Sorting descending with a limit of 1 yields the largest value. SQLite sorts NULL lowest,
        // so NULL dates come last. An empty table yields no row, and the method returns -1.
        Cursor cursor = builder.query(CirrusDatabase.getWritableDatabase(context), new String[] {column}, null, null, null, null, order, "1");
        try {
            if ((null != cursor) && (1 == cursor.getCount())) {
                return DbUtil.longFromCursor(cursor);
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Retrieves the track count of the Cirrus database.
     * @param context the application <code>Context</code>
     * @return track count
     */
    public static int getTrackCount(Context context) {
        // COUNT(*) always returns exactly one row, 0 for an empty table.
        return DbUtil.intFromCursor(
                CirrusDatabase.getWritableDatabase(context).query(CirrusDatabase.Tracks.TABLE_NAME, new String[] {
                    "COUNT(*)"
                }, null, null, null, null, null));
    }
}
