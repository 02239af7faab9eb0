package com.amazon.mp3.amp.db;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A header column cursor serves to wrap an existing cursor, prepending N header rows whose
 * fields default to empty string or -1.
 */
public class HeaderCursor extends CursorWrapper {

    /**
     * Positions below the header count are header rows. Position p at or above it reads wrapped
     * row p - headerCount. With 2 headers and 3 wrapped rows, the count is 5 and position 4 reads
     * wrapped row 2.
     */
    private int mHeaderCount;
    private int mPosition;
    private Cursor mCursor;
    private boolean mHideHeadersIfCursorEmpty = true;

    public HeaderCursor(Cursor cursor, int headerCount) {
        this(cursor, headerCount, true);
    }
    public HeaderCursor(Cursor cursor, int headerCount, boolean headersHideIfContentEmpty) {
        super(cursor);

        if (cursor == null) {
            throw new IllegalArgumentException("HeaderCursor requires a valid, "+
                    "non-null cursor to wrap");
        }
        mCursor = cursor;
        mHeaderCount = headerCount;
        mHideHeadersIfCursorEmpty = headersHideIfContentEmpty;
    }

    /**
     * Evaluated on every call, so headers vanish and reappear as the wrapped cursor's count
     * changes.
     */
    private int getHeaderCount() {
        //headers are hidden if the cursor is empty. useful for headers that represent the current
        //count of items and should not be displayed in that case
        if (mHideHeadersIfCursorEmpty) {
            if (mCursor.getCount() == 0) {
                return 0;
            }
            return mHeaderCount;
        }
        return mHeaderCount;
    }

    @Override
    public int getCount() {
        return super.getCount() + getHeaderCount();
    }

    @Override
    public double getDouble(int columnIndex) {
        // Header rows read as -1 for numeric getters and "" for getString.
        if (mPosition < getHeaderCount()) {
            return -1;
        }
        return mCursor.getDouble(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        if (mPosition < getHeaderCount()) {
            return -1;
        }
        return mCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        if (mPosition < getHeaderCount()) {
            return -1;
        }
        return mCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        if (mPosition < getHeaderCount()) {
            return -1;
        }
        return mCursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public short getShort(int columnIndex) {
        if (mPosition < getHeaderCount()) {
            return -1;
        }
        return mCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        if (mPosition < getHeaderCount()) {
            return "";
        }
        return mCursor.getString(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        //calls onMove on the server-side of the IPC overhead
        return true;
    }

    @Override
    public boolean move(int offset) {
        // The offset is relative to this wrapper's position, not the wrapped cursor's.
        offset += mPosition;

        // Only positions from 0 through getCount() are accepted here.
        if (offset <= -1 || offset > getCount()) {
            return false;
        }

        mPosition = offset;

        int headerCount = getHeaderCount();

        if (mPosition >= headerCount) {
            return mCursor.moveToPosition(mPosition - headerCount);
        } else {
            // Moving within the headers leaves the wrapped cursor where it is.
            return true;
        }
    }

    @Override
    public boolean moveToFirst() {
        if (getCount() == 0) {
            return false;
        }

        mPosition = 0;
        mCursor.moveToFirst();
        return true;
    }

    @Override
    public boolean moveToLast() {
        if (getCount() == 0) {
            return false;
        }

        mPosition = getCount() - 1;
        mCursor.moveToLast();
        return true;
    }

    @Override
    public boolean moveToNext() {
        return move(1);
    }

    @Override
    public boolean moveToPosition(int position) {
        if (position < -1 || position > getCount()) {
            return false;
        }

        mPosition = position;

        int headerCount = getHeaderCount();
        if (mPosition >= headerCount) {
            // Header positions park the wrapped cursor before its first row. This returns true for
            // any row position, whatever the wrapped move returns, and false for -1 and the count.
            mCursor.moveToPosition(position - headerCount);
        } else {
            mCursor.moveToPosition(-1);
        }

        return position >= 0 && position < getCount();
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }
}
