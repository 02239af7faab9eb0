package com.amazon.mp3.amp.db;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * A MergeCursor that skips null entries: its rows are those of the non-null cursors, in array
 * order.
 */
public class SafeMergeCursor extends MergeCursor {
    public SafeMergeCursor(Cursor[] cursors) {
        super(nonNull(cursors));
    }

    private static Cursor[] nonNull(Cursor[] cursors) {
        int count = 0;
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                count++;
            }
        }
        Cursor[] result = new Cursor[count];
        int i = 0;
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                result[i++] = cursor;
            }
        }
        return result;
    }
}
