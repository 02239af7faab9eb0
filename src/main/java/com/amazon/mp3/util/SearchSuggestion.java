/*
 * Stores past search keywords in a local SQLite table, split by a type code for store or library
 * searches, and feeds them to a drop-down through a CursorAdapter. One shared instance, built
 * lazily from the application context, owns a writable database opened by the nested helper.
 * saveRecentQuery adds a keyword unless its type already holds it in any letter case. The adapter
 * starts from every keyword of its type and, as the user types, asks the shared instance for
 * prefix matches on a background thread. clearHistory empties the table for both types at once.
 */
package com.amazon.mp3.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.amazon.mp3.R;

import java.util.Formatter;

public final class SearchSuggestion {
    private static final String SEARCH_SUGGESTION_DB = "SearchSuggestion.db";
    public static final String SEARCH_SUGGESTION_TABLE = "searchSuggestion";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEYWORD = "keyword";

    public static final String COLUMN_TYPE = "type";
    public static final int TYPE_STORE = 0;
    public static final int TYPE_LIBRARY = 1;

    /**
     * Created by getInstance under the class lock; nothing in this class resets it afterwards.
     */
    private static SearchSuggestion sSearchSuggestion;

    private Context mContext;
    private SQLiteDatabase mDatabase;

    private SearchSuggestion(Context context) {
        // The application context is kept so the singleton does not hold the first caller's
        // activity.
        mContext = context.getApplicationContext();

        final DatabaseHelper helper =
            new DatabaseHelper(mContext, SEARCH_SUGGESTION_DB, null, DatabaseHelper.VERSION);
        // The database opens once, here; on a fresh install this runs the helper's onCreate, which
        // builds the table.
        mDatabase = helper.getWritableDatabase();
    }

    private Cursor getAllSuggestions(int type) {
        // Returns _id, which CursorAdapter needs, and keyword for every row of the type; with no
        // ORDER BY, rows come back in SQLite's own order.
        return mDatabase.query(SEARCH_SUGGESTION_TABLE, new String[] {COLUMN_ID, COLUMN_KEYWORD}, 
                COLUMN_TYPE + " = ?", new String[] {String.valueOf(type) }, null, null, null, null);
    }

    public static SearchSuggestion getInstance(Context context) {
        // The class lock makes the null check and creation atomic, so concurrent callers share one
        // instance; contexts passed after the first are ignored.
        synchronized (SearchSuggestion.class) {
            if (sSearchSuggestion == null) {
                sSearchSuggestion = new SearchSuggestion(context);
            }
            return sSearchSuggestion;
        }
    }

    /**
     * Prefix match: "bea" becomes "bea%", which also finds "Beatles" because SQLite LIKE ignores
     * ASCII case. An empty keyword matches every row of the type. "%" and "_" in the keyword are
     * escaped, so they match only themselves.
     */
    private Cursor getSuggestions(String keyword, int type) {
        // The backslash is escaped first, since doing it later would double the backslashes added
        // for % and _. Example: "50%_off" becomes "50\%\_off", matched as the pattern
        // "50\%\_off%".
        String escaped = keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return mDatabase.query(SEARCH_SUGGESTION_TABLE, new String[] {COLUMN_ID, COLUMN_KEYWORD},
                COLUMN_KEYWORD + " LIKE ? ESCAPE '\\' AND " + COLUMN_TYPE + " = ?", new String[] { escaped + "%", String.valueOf(type) },
                null, null, null, null);
    }

    /**
     * Returns false and saves nothing when the view is null or its text is empty; otherwise stores
     * the text under the given type through the shared instance, reached via the view's context.
     */
    public static boolean saveRecentQueryFromTextView(TextView view, int type) {
        if (null != view) {
            String q = view.getText().toString();
            if (null != q && q.length() > 0) {
                getInstance(view.getContext()).saveRecentQuery(q, type);
                return true;
            }
        }
        return false;
    }

    public void clearHistory() {
        // An empty where clause deletes every row, whatever its type.
        mDatabase.delete(SEARCH_SUGGESTION_TABLE, "", null);
    }

    public void close() {
        mDatabase.close();
    }

    public SearchSuggestionAdapter getCursorAdapter(int type) {
        // The adapter starts with all keywords of the type; filtering later swaps in the prefix
        // matches.
        return new SearchSuggestionAdapter(this, type, mContext, getAllSuggestions(type));
    }

    public void saveRecentQuery(String q, int type) {
        SQLiteStatement insertStmt = null;
        final StringBuilder sql = new StringBuilder();

        sql.append("INSERT INTO ").append(SEARCH_SUGGESTION_TABLE).append("(");
        sql.append(COLUMN_TYPE).append(",").append(COLUMN_KEYWORD).append(") ");
        // Inserts only when no row of the same type already has this keyword. The comparison
        // uses the whole string, ignoring ASCII case, so "Adele" after "adele" adds
        // nothing.
        sql.append("SELECT ?, ? WHERE NOT EXISTS(");
        sql.append("SELECT ").append(COLUMN_KEYWORD).append(" FROM ").append(SEARCH_SUGGESTION_TABLE);
        sql.append(" WHERE ").append(COLUMN_KEYWORD).append(" = ? COLLATE NOCASE").append(" AND ").append(COLUMN_TYPE).append(" = ?)");

        try {
            insertStmt = mDatabase.compileStatement(sql.toString());
            // Values bind in the order of the ? marks: type and keyword for the selected row, then
            // keyword and type again for the NOT EXISTS check.
            insertStmt.bindLong(1, type);
            insertStmt.bindString(2, q);
            insertStmt.bindString(3, q);
            insertStmt.bindLong(4, type);
            insertStmt.executeInsert();
        } finally {
            insertStmt.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        private void initializeTables(SQLiteDatabase database) {
           Formatter formatter = new Formatter(new StringBuilder());
            try {
                // IF NOT EXISTS lets this run on first creation and again after reinitializeTable
                // drops the table; AUTOINCREMENT keeps _id values from being reused.
                formatter.format(
                        " CREATE TABLE IF NOT EXISTS %s ("+
                        "   %s INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "   %s INTEGER," +
                        "   %s STRING);",
                        SEARCH_SUGGESTION_TABLE, COLUMN_ID, COLUMN_TYPE, COLUMN_KEYWORD);
                database.execSQL(formatter.toString());
            } finally {
                formatter.close();
            }
        }

        private void reinitializeTable(SQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS " + SEARCH_SUGGESTION_TABLE + ";");
            initializeTables(database);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            initializeTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // A stored schema older than VERSION is dropped and rebuilt empty, so saved keywords
            // are lost rather than migrated.
            if ( oldVersion < DatabaseHelper.VERSION ) {
                reinitializeTable(database);
            }
        }

        public static final int VERSION = 1;
    }

    /**
     * Recent Suggestion Adapter.
     */
    public static class SearchSuggestionAdapter extends CursorAdapter {
        /**
         * Runs the filter queries; mType picks which type's keywords are searched.
         */
        private SearchSuggestion mDb;
        private int mType;

        public SearchSuggestionAdapter(SearchSuggestion db, int type, Context context, Cursor c) {
            super(context, c);
            mDb = db;
            mType = type;
        }

        @Override
        public int getCount() {
            // After a filter returns null the adapter holds no cursor, so zero rows are reported
            // instead of failing.
            Cursor c = getCursor();
            if (c == null) {
                return 0;
            }

            return c.getCount();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag set in newView saves a findViewById on every bind.
            ItemTag tag = (ItemTag)view.getTag();
            tag.mKeyword.setText(cursor.getString(mKeywordColumn));
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            if (cursor != null) {
                // Supplies the keyword text that goes into the search box when a suggestion is
                // chosen.
                return cursor.getString(mKeywordColumn);
            }
            return "";
        }

        @Override
        public Cursor runQueryOnBackgroundThread (CharSequence constraint) {
            // A null constraint yields no cursor and getCount then reports zero; an empty string
            // instead matches every keyword of the type.
            if (constraint == null) {
                return null;
            }

            return mDb.getSuggestions(constraint.toString(), mType);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = View.inflate(context, R.layout.common_dropdown_list, null);
            ItemTag tag = new ItemTag();
            tag.mKeyword = (TextView)view.findViewById(R.id.SearchSuggestionKeyword);

            view.setTag(tag);
            return view;
        }

        /**
         * Field initializers run after super(context, c), so getCursor returns the constructor's
         * cursor here; the index is then reused for filter cursors, which select the same two
         * columns.
         */
        private final int mKeywordColumn = getCursor().getColumnIndex(COLUMN_KEYWORD);

        private static class ItemTag {
            TextView mKeyword;
        }
    }
}
