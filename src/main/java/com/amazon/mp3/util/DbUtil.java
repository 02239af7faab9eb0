/*
 * Static SQLite and Cursor helpers for building and reading queries. They join WHERE fragments,
 * build LIKE filters with matching sort orders, rename projection columns and ContentValues keys
 * through column maps, read a single value from a cursor, and close, count, log or inspect
 * cursors. The single-value readers and getRowCount close the cursor they are given, so callers
 * must not use it afterwards. printCursor and stringForColumnInRow move the cursor and then put it
 * back where it was.
 */
package com.amazon.mp3.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DbUtil {
    private static final String LOGTAG = "DbUtil";

    /**
     * Joins two SQL fragments with an operator. If either side is null or empty, the other is
     * returned as it is, which may be null. So ("a=1", "AND", "b=2") gives "a=1 AND b=2" and ("",
     * "AND", "b=2") gives "b=2".
     */
    static public String applyBinaryOperator(String a, String binaryOperator, String b) {
        if (a == null || a.length() == 0) {
            return b;
        } else if (b == null || b.length() == 0) {
            return a;
        }

        StringBuilder result = new StringBuilder(a);

        if (b != null && (b.length() > 0)) {
            result.append(" ").append(binaryOperator).append(" ").append(b);
        }

        return result.toString();
    }

    /**
     * Returns {where, sortOrder}, and filter must not be null. With filter "ab" and columns
     * {title, artist} this gives "title LIKE '%ab%' OR artist LIKE '%ab%'" and "LOWER(title) ASC,
     * LOWER(artist) ASC". An empty filter gives an empty where string and sorts on the first
     * column only.
     */
    public static String[] buildLikeCriteriaAndSortOrderForFilter(String filter, String[] columns) {

        if (columns.length == 0) {
            throw new IllegalArgumentException("columns must have at least one entry");
        }

        // Single quotes are doubled so the filter stays inside the SQL string literal; % and _ in
        // the filter are left as they are and still act as wildcards.
        String likeCriteria = " LIKE '%" + filter.replace("'", "''") + "%'";
        StringBuilder likeBuilder = new StringBuilder();
        StringBuilder sortOrderBuilder = new StringBuilder();
        if (filter.length() > 0) {
            for (int i = 0; i < columns.length; i++) {
                final String column = columns[i];
                likeBuilder.append(column).append(likeCriteria);
                sortOrderBuilder.append("LOWER(").append(column).append(") ASC");
                if (i < columns.length - 1) {
                    likeBuilder.append(" OR ");
                    sortOrderBuilder.append(", ");
                }
            }
        } else {
            sortOrderBuilder.append("LOWER(").append(columns[0]).append(") ASC");
        }
        return new String[]{likeBuilder.toString(), sortOrderBuilder.toString()};
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static boolean deleteDatabase(Context context, String dbPath) {
        try {
            return context.deleteDatabase(dbPath);
        } catch (Exception e) {
            Log.warning(LOGTAG, String.format("Could not delete %s database", dbPath), e);
        }

        return false;
    }

    /**
     * Closes the cursor even if getCount throws; -1 means a null cursor, not zero rows.
     */
    public static int getRowCount(Cursor c) {
        if (c != null) {
            try {
                return c.getCount();
            } finally {
                closeCursor(c);
            }
        }
        return -1;
    }

    /**
     * Reads column 0 of the first row and then closes the cursor, which must not be null. An empty
     * result makes getInt throw, which is caught and gives -1, the same value as a stored -1.
     */
    public static int intFromCursor(Cursor cursor) {
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            Log.debug(LOGTAG, "Could not parse int");
        } finally {
            cursor.close();
        }
        return -1;
    }
    /**
     * Same steps as intFromCursor, reading a long.
     */
    public static long longFromCursor(Cursor cursor) {

        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } catch (Exception e) {
            Log.debug(LOGTAG, "Could not parse long");
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Copies array1 and then array2 into one array. A null array counts as empty, so two nulls
     * give a zero-length array.
     */
    public static String[] mergeColumnArrays(String[] array1, String[] array2) {

        final int len1 = (array1 != null) ? array1.length : 0;
        final int len2 = (array2 != null) ? array2.length : 0;
        final String[] result = new String[len1 + len2];
        int insertIndex = 0;
        if (array1 != null) {
            for (String s : array1) {
                result[insertIndex++] = s;
            }
        }
        if (array2 != null) {
            for (String s : array2) {
                result[insertIndex++] = s;
            }
        }

        return result;
    }

    /**
     * Logs the first four columns at most for every row under the given tag.
     */
    public static void printCursor(Cursor cursor, String tag) {
        if (cursor == null) {
            return;
        }

        int initialPos = cursor.getPosition();
        boolean hasRows = cursor.moveToFirst();

        final int colCount = cursor.getColumnCount();
        final int maxCols = 4;

        Log.debug(tag, "CCCCCCCCCCCCCCCCCCCCCCCCCCCCC");
        Log.debug(tag, "C Cursor pos %d, size %d", cursor.getPosition(), cursor.getCount());

        if (hasRows) {
            do {
                StringBuilder line = new StringBuilder(String.valueOf(cursor.getString(0)));
                for (int j = 1; j < Math.min(maxCols, colCount); j++) {
                    line.append(", ").append(cursor.getString(j));
                }
                Log.debug(tag, "C   %d: %s", cursor.getPosition(), line.toString());
            } while (cursor.moveToNext());
        }

        Log.debug(tag, "CCCCCCCCCCCCCCCCCCCCCCCCCCCCC");
        // Moves back to the position the caller had, which can be -1, before the first row.
        cursor.moveToPosition(initialPos);
    }

    /**
     * Builds a new ContentValues and leaves the input untouched. Keys found in map are renamed and
     * the others are kept, and only String, Integer and Long values are carried over.
     */
    public static ContentValues remapContentValues(HashMap<String, String> map, ContentValues values) {
        ContentValues newValues = new ContentValues();
        Iterator<Map.Entry<String, Object>> i = values.valueSet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> entry = i.next();
            Object value = entry.getValue();
            String key = entry.getKey();

            if (map.containsKey(key)) {
                key = map.get(key);
            }

            if (value instanceof String) {
                newValues.put(key, (String) value);
            } else if (value instanceof Integer) {
                newValues.put(key, (Integer) value);
            } else if (value instanceof Long) {
                newValues.put(key, (Long) value);
            } else {
                // Any other value type, a null value included, ends the copy with this exception.
                throw new UnsupportedOperationException("Unsupported type");
            }
        }
        return newValues;
    }

    /**
     * A column missing from map, or mapped to null, becomes "null AS col". The result therefore
     * keeps the projection's length and order, and a null projection gives no columns.
     */
    public static String[] remapProjection(HashMap<String, String> map, String[] projection) {
        if (projection == null) {
            return new String[0]; // return no columns
        }

        String[] copy = new String[projection.length];
        int index = 0;
        for (String col : projection) {
            copy[index++] = map.get(col) == null ? ("null AS " + col) : map.get(col);
        }

        return copy;
    }

    public static void renameTable(SQLiteDatabase db, String orig, String dest) {
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", orig, dest));
    }

    /**
     * Reads one column at the given row and then returns to the earlier position. An unknown
     * column name throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    public static String stringForColumnInRow(Cursor c, String column, int row) {
        String value;
        int backupPos = c.getPosition();
        int col;

        c.moveToPosition(row);
        col = c.getColumnIndexOrThrow(column);
        value = c.getString(col);
        c.moveToPosition(backupPos);

        return value;
    }

    /**
     * Same steps as intFromCursor, but a failure returns null, the same value as a stored NULL.
     */
    public static String stringFromCursor(Cursor cursor) {
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } catch (Exception e) {
            Log.debug(LOGTAG, "Could not parse string");
        } finally {
            cursor.close();
        }
        return null;
    }
}
