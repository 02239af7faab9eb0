/*
 * Adds one extra column after the wrapped cursor's columns whose string value is the same constant
 * on every row. Its index is fixed at construction as the wrapped column count, so with wrapped
 * columns [a, b, c] it sits at index 3. The matching name list is built once and returned as is.
 */
package com.amazon.mp3.amp.db;

import android.database.Cursor;
import android.database.CursorWrapper;

public class ContentTypeAppendedCursor extends CursorWrapper {
    private final String mColumnName;
    private final String mContentType;
    private int mContentTypeIndex;
    //Keep around the appended column array so we don't create a new array every time getColumnNames
    //is called.
    private String[] mColumnNames;

    public ContentTypeAppendedCursor(Cursor cursor, String columnName, String contentType) {
        super(cursor);
        mContentType = contentType;
        mColumnName = columnName;
        mContentTypeIndex = cursor.getColumnCount();
        initColumnNameArray(cursor);
    }

    private void initColumnNameArray(Cursor cursor) {
        String[] originalColumnNames = cursor.getColumnNames();
        int numColumns = originalColumnNames.length;
        //Add one to the size of the old array to account for the appended column
        mColumnNames = new String[numColumns + 1];
        System.arraycopy(originalColumnNames, 0, mColumnNames, 0, numColumns);
        // The appended name goes last, at the same index as mContentTypeIndex.
        mColumnNames[numColumns] = mColumnName;
    }

    @Override
    public int getColumnCount() {
        // Recomputed on each call from the wrapped cursor, while mContentTypeIndex and
        // mColumnNames stay as set in the constructor.
        return 1 + super.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Checked before the wrapped cursor, so if the wrapped cursor already has a column of this
        // name, the appended index wins.
        if (mColumnName.equals(columnName)) {
            return mContentTypeIndex;
        }
        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        if (mColumnName.equals(columnName)) {
            return mContentTypeIndex;
        }
        return super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == mContentTypeIndex) {
            return mColumnName;
        }
        return super.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames;
    }

    @Override
    public String getString(int columnIndex) {
        // getString is the only getter here that serves the constant; other getters pass this
        // index on to the wrapped cursor.
        if (columnIndex == mContentTypeIndex) {
            return mContentType;
        }
        return super.getString(columnIndex);
    }

}
