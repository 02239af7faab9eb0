package com.amazon.mp3.amp.db;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Wraps a given cursor, rewinding it to a window base below the target
 * position before moving backwards.
 */
public class MidWindowCursor extends CursorWrapper {
    int mCurPosition;
    int mWindowBase;
    Cursor mCursor;

    /**
     * The number of rows below the target position to rewind the cursor to
     * before moving backwards
     */
    public final static int REVERSE_WINDOW_OFFSET = 4000;
    /**
     * The distance beyond the window base after which the window base
     * is discarded
     */
    public final static int FORWARD_WINDOW_OFFSET = 5000;

    public MidWindowCursor(Cursor cursor) {
        super(cursor);
        mCursor = cursor;
        mCurPosition = cursor.getPosition();
        mWindowBase = -1;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(offset + mCurPosition);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mCursor.getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mCurPosition + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // When moving backwards with no window base set, or from at or below it, the wrapped
        // cursor first moves to a base 4000 rows below the target (never below 0), then forward to
        // the target. Going from 10000 to 9999 moves to 5999, then to 9999. Later backward moves
        // above that base skip the rewind.
        if (position < mCurPosition) {
            if (mCurPosition <= mWindowBase || mWindowBase == -1) {
                mWindowBase = position - REVERSE_WINDOW_OFFSET;
                if (mWindowBase < 0) {
                    mWindowBase = 0;
                }
                mCursor.moveToPosition(mWindowBase);
            }
        } else {
            // Moving forward past base + 5000 (past 10999 for base 5999) clears the base, so the
            // next backward move rewinds again.
            if (position > FORWARD_WINDOW_OFFSET + mWindowBase) {
                mWindowBase = -1;
            }
        }

        boolean ret = mCursor.moveToPosition(position);
        // Position is copied from the wrapped cursor, so a failed move leaves it wherever the
        // wrapped cursor stopped.
        mCurPosition = mCursor.getPosition();
        return ret;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mCurPosition - 1);
    }
}
