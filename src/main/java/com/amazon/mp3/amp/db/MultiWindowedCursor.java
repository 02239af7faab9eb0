/*
 * Copies every row of a backing cursor into a chain of CursorWindows on a background thread and
 * serves reads from whichever window holds the current row. A reader that moves ahead of the copy
 * blocks on mFillLock until mFinishedPos reaches its row. When the backing content changes,
 * filling stops and the backing cursor is requeried. Its data-set callback then refills into a
 * fresh list, which is parked in mNewWindows until requery() swaps it in. mFillLock guards
 * mNewWindows and the wait and notify on fill progress.
 */
package com.amazon.mp3.amp.db;

import android.database.AbstractWindowedCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;

import com.amazon.mp3.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements a Cursor over moderately large datasets, distributing work over
 * a number of CursorWindows filled on a background thread.
 */
public class MultiWindowedCursor extends AbstractWindowedCursor {
    Cursor mCursor;
    /**
     * Set by deactivate() and cleared by requery(); while set, content changes only mark mDirty.
     */
    boolean mDeactivated;
    boolean mDirty;
    /**
     * Reported row count, which stays fixed between requery() calls even if the backing cursor
     * grows.
     */
    int mCount;
    String mDebugTag;

    Object mFillLock = new Object();
    //Highest row position copied into a window so far
    int mFinishedPos = -1;

    /**
     * On the first load this is the very list the fill thread appends to, so readers see windows
     * as they fill.
     */
    List<CursorWindow> mWindows;
    /**
     * Windows from a background refill that requery() has not yet taken.
     */
    List<CursorWindow> mNewWindows;
    Thread mFillThread;
    DataSetObservable mDataSetObservable = new DataSetObservable();

    static int sCursorCount = 0;

    public MultiWindowedCursor(Cursor backingCursor) {
        mDeactivated = false;
        mDirty = false;
        mDebugTag = "MWCursor-"+(sCursorCount++);
        mCursor = backingCursor;

        // The count is read before the fill thread starts, so the two never move the wrapped
        // cursor at once. setWindowPosition(0) below blocks until row 0 has been copied.
        mCount = mCursor.getCount();
        startFillThread();
        Log.verbose(mDebugTag, "Creating a new cursor");
        // new Handler() binds these callbacks to the constructing thread's Looper.
        mCursor.registerContentObserver(new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (mDeactivated) {
                    mDirty = true;
                } else {
                    killThread();
                    mDirty = false;
                    mCursor.requery();
                }
            }
        });
        // Fires when the backing cursor has been requeried, so each requery there restarts the
        // copy.
        mCursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mDirty = false;
                startFillThread();
            }
        });
        setWindowPosition(0);
        moveToFirst();
    }

    private void killThread() {
        if (mFillThread != null) {
            mFillThread.interrupt();
            // Interrupts are swallowed and the join retried, so this returns only once the thread
            // has really ended.
            while (mFillThread.isAlive()) {
                try {
                    mFillThread.join();
                } catch (InterruptedException ex) {
                    //pass
                }
            }
            mFillThread = null;
        }
    }

    private void startFillThread() {
        // Killing first means at most one fill thread runs per cursor.
        killThread();
        if (mFillThread == null) {
            mFillThread = new Thread() {
                @Override
                public void run() {
                    fillWindows();
                }
            };
            mFillThread.start();
        }
    }

    /**
     * Shutdown the thread that fills the cursor, and
     * clean up as much as possible.
     */
    @Override
    public void close() {
        Log.verbose(mDebugTag, "closing!");
        // The thread must stop before the windows close, or it could write into a closed window.
        killThread();

        super.close();
        setWindow(null);
        for (CursorWindow window : mWindows) {
            window.close();
        }
        mWindows.clear();

        mCursor.close();
    }

    @Override
    public void deactivate() {
        //Stop filling the windows, but don't shutdown
        //the underlying cursor
        killThread();
        mDeactivated = true;
    }

    void fillWindows() {
        boolean firstLoad = false;
        List<CursorWindow> windows = new CopyOnWriteArrayList<CursorWindow>();
        // Only the first fill finds mWindows null. Later fills build a separate list and leave the
        // served one alone.
        if (mWindows == null) {
            firstLoad = true;
        }
        synchronized (mFillLock) {
            if (mNewWindows != null) {
                // Windows from an earlier refill that were never taken by requery() are closed
                // here.
                for (CursorWindow window : mNewWindows) {
                    window.close();
                }
                mNewWindows = null;
            }
        }

        //Populate the windows...
        if (firstLoad) {
            mWindows = windows;
        }
        // Leaves the backing cursor before row 0, since each window starts at the current position
        // plus one.
        mCursor.moveToFirst();
        mCursor.moveToPrevious();
        while (!(mCursor.isAfterLast())) {
            CursorWindow window = new CursorWindow(true);
            windows.add(window);
            // Each call fills one window and leaves the backing cursor on its last copied row, so
            // the loop ends once moveToNext passes the end.
            if (!(fillWindowFromCursor(mCursor, window, firstLoad))) {
                //Filling was stopped: drop the windows of a background refill
                if (!firstLoad) {
                    // A stopped refill closes all its partial windows and publishes nothing.
                    for (CursorWindow filled : windows) {
                        filled.close();
                    }
                }
                return;
            }
        }
        if (!firstLoad) {
            synchronized (mFillLock) {
                mNewWindows = windows;
            }
            // Tells this cursor's content observers so a client calls requery(), which swaps the
            // new windows in.
            onChange(true);
        }
    }

    /**
     * Fill the given window with data from the cursor.
     *
     * @return false if the fill thread was interrupted or the cursor position
     *         became invalid, true otherwise
     */
    private boolean fillWindowFromCursor(Cursor cursor, CursorWindow window,
            boolean reportFinished) {
        // The held reference keeps the window open for the whole fill, and the finally block
        // releases it.
        window.acquireReference();
        try {
            window.clear();
            int pos = cursor.getPosition() + 1;
            window.setStartPosition(pos);
            int columnNum = cursor.getColumnCount();
            window.setNumColumns(columnNum);
            boolean cursorFull = false;
            while (!cursorFull && cursor.moveToNext()) {
                if (!window.allocRow()) {
                    // A row that does not fit is stepped back over, so the next window starts with
                    // it.
                    cursor.moveToPrevious();
                    break;
                }
                if (cursor.getPosition() < 0) {
                    return false;
                }
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                for (int i = 0; i < columnNum; i++) {
                    String field = cursor.getString(i);
                    if (field != null) {
                        if (!window.putString(field, pos, i)) {
                            // A row that only partly fits is dropped and retried in the next
                            // window.
                            window.freeLastRow();
                            cursor.moveToPrevious();
                            cursorFull = true;
                            break;
                        }
                    } else {
                        if (!window.putNull(pos, i)) {
                            window.freeLastRow();
                            cursor.moveToPrevious();
                            cursorFull = true;
                            break;
                        }
                    }
                }
                if (!cursorFull && pos > mFinishedPos) {
                    mFinishedPos = pos;
                    // Waiters are woken every 100 rows and at the end of each window. Row 0
                    // counts, since 0 % 100 == 0, which is the row the constructor waits for.
                    if ((mFinishedPos % 100) == 0) {
                        synchronized (mFillLock) {
                            mFillLock.notifyAll();
                        }
                    }
                }
                pos++;
            }
            synchronized (mFillLock) {
                mFillLock.notifyAll();
            }
        } catch (IllegalStateException ex) {
            //the window or cursor is no longer usable; treat the window as done
        } finally {
            window.releaseReference();
        }
        return true;
    }

    @Override
    public int getColumnIndex(String columnName) {
        return mCursor.getColumnIndex(columnName);
    }

    @Override
    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    protected void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        setWindowPosition(newPosition);
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    //Waits until the fill thread has reached the position, then selects the window holding it
    private void setWindowPosition(int position) {
        if (position != -1 && mCount > 0) {
            synchronized (mFillLock) {
                // Interrupts are swallowed so the wait continues until the row is copied.
                while (position > mFinishedPos && position < mCount) {
                    try {
                        mFillLock.wait();
                    } catch (InterruptedException ex) {
                        //pass
                    }
                }
                // A position past the end is clamped to the last copied row. For example, with
                // mCount 500 and mFinishedPos 499, position 500 skips the wait and becomes 499.
                if (position > mFinishedPos) {
                    position = mFinishedPos;
                }
            }

            CursorWindow curWindow = getWindow();
            if (curWindow == null
                        || position < curWindow.getStartPosition()
                        || position >= (curWindow.getStartPosition()
                                       + curWindow.getNumRows())) {
                for (CursorWindow window : mWindows) {
                    if (position >= window.getStartPosition()
                            && position < (window.getStartPosition() + window.getNumRows())) {
                        // The window chosen gets a reference of its own when it becomes current.
                        window.acquireReference();
                        setWindow(window);
                        return;
                    }
                }
            }
        } else {
            setWindow(null);
        }
    }

    @Override
    public boolean requery() {
        if (mDeactivated) {
            // The wrapped cursor is requeried only if a change arrived while deactivated or its
            // count differs from the number of rows copied.
            mCount = mFinishedPos + 1;
            if (mDirty || (mCount != mCursor.getCount())) {
                mCursor.requery();
            }
            mDeactivated = false;
        } else {
            synchronized (mFillLock) {
                if (mNewWindows != null) {
                    List<CursorWindow> oldWindows = mWindows;
                    mWindows = mNewWindows;
                    mNewWindows = null;
                    // Dropping the current window first makes setWindowPosition search the new
                    // list. Old windows close only after a new one is selected.
                    setWindow(null);
                    mCount = mCursor.getCount();
                    // Every row of the swapped-in list is already copied, so setWindowPosition
                    // does not wait.
                    mFinishedPos = mCount - 1;
                    setWindowPosition(getPosition());
                    for (CursorWindow window : oldWindows) {
                        window.close();
                    }
                }
                mFillLock.notifyAll();
            }
        }
        // Notifies the observers registered through registerDataSetObserver, which use this
        // class's own observable.
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
