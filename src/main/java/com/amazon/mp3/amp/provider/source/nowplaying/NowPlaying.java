package com.amazon.mp3.amp.provider.source.nowplaying;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * Tracks playlist data in a SQLite-backed database. Supports multiple views of the data list, including
 * user-ordered and shuffled. Execution of all write operations is deferred to a timed private thread
 * that dies 15 seconds after the last message is handled.
 */
public final class NowPlaying
{
    /**
     * Broadcast with this action indicates a mutation has happened on Now Playing.
     */
    public static final String ACTION_NOW_PLAYING_MUTATED = "com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED";

    /**
     * Flag indicating tracks were reordered by the mutation.
     */
    public static final int FLAG_TRACKS_REORDERED = 1;
    /**
     * Flag indicating tracks were removed by the mutation.
     */
    public static final int FLAG_TRACKS_REMOVED = 2;
    /**
     * Flag indicating tracks were inserted by the mutation.
     */
    public static final int FLAG_TRACKS_INSERTED = 4;
    /**
     * Flag indicating the list was shuffled by the mutation.
     */
    public static final int FLAG_LIST_SHUFFLED = 8;
    /**
     * Flag indicating the list was set by the mutation.
     */
    public static final int FLAG_LIST_SET = 0x10;
    /**
     * Flag indicating the list is full.
     */
    public static final int FLAG_LIST_FULL = 0x20;
    /**
     * Flag indicating the list is empty.
     */
    public static final int FLAG_LIST_EMPTY = 0x40;

    /**
     * Number of seconds after handling a message that the thread should shut down.
     */
    private static final int THREAD_TIMEOUT_SECONDS = 15;
    /**
     * Maximum number of tracks that we will store.
     */
    public static final int MAX_SIZE = 2000;
    /**
     * If there is no current track, event broadcasts will include this value as the extra.
     */
    public static final int NO_TRACK = -1;

    /**
     * Broadcast intent parameter holding the mutation flags as an int
     */
    public static final String EXTRA_MUTATION_FLAGS = "com.amazon.mp3.amp.provider.NowPlaying.EXTRA_MUTATION_FLAGS";
    /**
     * Broadcast parameter returned as a long (serialized as long)
     */
    public static final String EXTRA_CURRENT_TRACK_ID = "com.amazon.mp3.amp.provider.NowPlaying.EXTRA_CURRENT_TRACK_ID";

    /**
     * These values are Message.what codes handled by NowPlayingHandler.
     */
    private static final int MESSAGE_SET = 0;
    private static final int MESSAGE_SET_SHUFFLED = 1;
    private static final int MESSAGE_SHUFFLE = 2;
    private static final int MESSAGE_INSERT = 3;
    private static final int MESSAGE_REMOVE = 4;

    private static final String LOGTAG = "NowPlaying";
    private static final String MESSAGE_QUEUE_THREAD_NAME = LOGTAG + ".MessageQueue";
    private static final int VERSION = 2;
    private static final String FILENAME = LOGTAG + ".db";
    private static final String TABLE_NAME = LOGTAG;
    /**
     * udo and shuffle hold each row's position in user order and in shuffle order, and readers
     * look rows up by exact value.
     */
    private static final String CREATE_TABLE = String.format(
                "CREATE TABLE IF NOT EXISTS %s ("
            +   "  %s INTEGER PRIMARY KEY AUTOINCREMENT,"
            +   " %s INTEGER,"
            +   " %s INTEGER,"
            +   " %s INTEGER,"
            +   " %s TEXT,"
            +   " %s TEXT,"
            +   " %s TEXT,"
            +   " %s TEXT,"
            +   " %s INTEGER,"
            +   " %s INTEGER,"
            +   " %s TEXT)",
            TABLE_NAME,
            "_id",
            "_count",
            "udo",
            "shuffle",
            "title",
            "artist",
            "album",
            "luid",
            "album_id",
            "album_art_id",
            "source"
    );

    /**
     * Created on first getInstance and guarded by the class lock.
     */
    private static NowPlaying sInstance;
    // the Id of the track that needs to be the focus after the current mutation
    private long mUpdatedFocusId;
    // The max UDO value in the database
    private int mLastUdo = -1;
    /**
     * The maximum shuffle value, or -1 after a clear so that the next insert starts at 0.
     */
    private int mLastShuffle = -1;

    private SQLiteDatabase mDb;
    private Context mContext;
    /**
     * Incremented on enqueue under the instance lock and decremented on the worker thread after
     * each message is handled.
     */
    private int mMessageCount = 0;

    // Handler thread, and handler that communicates with that thread.
    private HandlerThread mThread;
    private Handler mHandler;

    private Runnable mAutoShutdownRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (NowPlaying.this)
            {
                // Any message sent since this timer was posted keeps the count above zero, so the
                // thread survives. The check runs under the same lock as send().
                if (mMessageCount == 0)
                {
                    stopThread();
                }
            }
        }
    };

    /**
     * Singleton accessor.
     *
     * @param context context for content resolver calls, database initialization.
     * @return singleton instance
     */
    public static NowPlaying getInstance(Context context)
    {
        synchronized (NowPlaying.class)
        {
            if (sInstance == null)
            {
                sInstance = new NowPlaying(context);
            }
            return sInstance;
        }
    }

    /**
     * Private implementation of a playlist that handles caching, and async write operations via
     * statically created private thread.
     *
     * @param context context for content resolver calls, database initialization.
     */
    private NowPlaying(Context context)
    {
        // The singleton outlives any caller, so only the application context is held.
        mContext = context.getApplicationContext();
        // The database is opened on the calling thread, and on first use this creates the table.
        mDb = new OpenHelper(context).getWritableDatabase();

        // Cached maxima are seeded from rows persisted by an earlier run. getLargestInteger maps
        // negative results to -1.
        mLastUdo = getLargestInteger("udo");
        mLastShuffle = getLargestInteger("shuffle");
    }


    /**
     * Broadcast an event for the specified mutation flags.
     */
    private void broadcastMutation(int flags, long trackId)
    {
        Intent intent = new Intent(ACTION_NOW_PLAYING_MUTATED);
        intent.putExtra(EXTRA_MUTATION_FLAGS, flags);
        // The track extra is omitted for NO_TRACK, so receivers must check for its presence.
        if (trackId != NO_TRACK)
        {
            intent.putExtra(EXTRA_CURRENT_TRACK_ID, trackId);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Start a new thread if we don't have one yet.
     */
    private void ensureThreadRunning()
    {
        synchronized (this)
        {
            if (null == mThread)
            {
                startThread();
            }
            else
            {
                // Cancel any pending runnable that would stop the thread.
                mHandler.removeCallbacks(mAutoShutdownRunnable);
            }
        }
    }

    /**
     * Add msg to the handler's queue, but the message count must be incremented.
     *
     * @param msg the message to send.
     */
    private void send(Message msg)
    {
        synchronized (this)
        {
            // Counted under the instance lock so that the shutdown runnable never sees zero while
            // a message is on its way to the queue.
            mMessageCount++;

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Shift the user order of all rows at or after udo by w, so that w rows
     * can be inserted starting at udo.
     *
     * @param udo target for update starting point
     * @param w number of rows to "shift" by
     */
    private void splitForInsert(int udo, int w)
    {
        // w is formatted into the SQL text, while udo is passed as a bound argument.
        String sql = String.format
        (
            "UPDATE %s SET %s = %s + %d where %s >= ?"
            ,TABLE_NAME
            ,"udo"
            ,"udo"
            ,w
            ,"udo"
        );

        mDb.execSQL(sql, new String[]{String.valueOf(udo)});
    }

    private int getLargestInteger(String column)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);

        // ORDER BY column DESC LIMIT 1 yields the maximum value of the column.
        Cursor cursor = qb.query(mDb,
            new String[]{column},   // proj
            null,                   // sel
            null,                   // args
            null,                   // groupby
            null,                   // having
            column + " DESC",       // sortby
            "1");                   // limit

        int rv = DbUtil.intFromCursor(cursor);

        // Negative results from the cursor helper become -1.
        return (rv > -1) ? rv : -1;
    }

    /**
     * User-order specific algorithm to pick a window of aDestSize items around the focus.
     *
     * @param aCount
     * @param aFocusIndex
     * @param aDestSize
     * @return aFocusIndex - (aDestSize / 2), clamped to the list bounds
     *
     * @hide
     */
    private static int findFirstInsertIndex(int aCount, int aFocusIndex, int aDestSize)
    {
        int rv = 0;
        // Examples with aCount 3000 and aDestSize 2000 (half 1000): focus 800 gives 0, focus 1500
        // gives 500, and focus 2500 gives 3000 - 2000 = 1000.
        int half = aDestSize / 2;
        if (aFocusIndex <= half)
        {
            rv = 0;
        }
        else if (aFocusIndex >= aCount - half)
        {
            // Aligns the window to the end of the list so that it never runs past aCount.
            rv = aCount - aDestSize;
        }
        else
        {
            rv = aFocusIndex - half;
        }
        return rv;
    }

    /**
     * Handler for all write messages.
     */
    private class NowPlayingHandler extends Handler
    {
        NowPlayingHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_INSERT:
                    {
                        Object[] args = (Object[]) msg.obj;
                        Uri uri = (Uri)args[0];
                        int position = (Integer)args[1];
                        String userOrder = (String)args[2];

                        int flags = internalInsert(
                            uri,
                            position,
                            userOrder
                        );
                        // Insert broadcasts never carry a focus track id.
                        broadcastMutation(flags | FLAG_TRACKS_INSERTED, NO_TRACK);
                    }
                    break;

                case MESSAGE_REMOVE:
                    {
                        Long removeId = (Long)msg.obj;

                        int flags = internalRemove(removeId);
                        broadcastMutation(flags | FLAG_TRACKS_REMOVED, NO_TRACK);
                    }
                    break;

                case MESSAGE_SET_SHUFFLED:
                    {
                        Object[] os = (Object[]) msg.obj;
                        Uri defaultOrder = (Uri)os[0];
                        Uri shuffled = (Uri)os[1];

                        // Listeners receive two broadcasts: an empty list first, and then the new
                        // list with the focus row id.
                        internalClear();
                        broadcastMutation(FLAG_LIST_EMPTY, NO_TRACK);

                        internalSetShuffled(defaultOrder, shuffled);
                        broadcastMutation(FLAG_LIST_SET, mUpdatedFocusId);
                    }
                    break;

                case MESSAGE_SET:
                    {
                        // get args
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> as = (ArrayList<Object>) msg.obj;
                        Uri uri = (Uri)as.get(0);
                        String userOrder = (String)as.get(1);
                        boolean doInitializeShuffle = (Boolean)as.get(2);
                        int focusIndex = msg.arg1;

                        // The table is cleared before inserting, so the set always starts from udo
                        // and shuffle 0.
                        internalClear();

                        broadcastMutation(FLAG_LIST_EMPTY, NO_TRACK);

                        int flags = internalSet(uri, focusIndex, userOrder);
                        if (doInitializeShuffle)
                        {
                            // The shuffle pins the focused row's user-order position, so the focused
                            // track plays first in shuffle order.
                            internalShuffle(mUpdatedFocusId != NO_TRACK
                                ? getUserOrderIndexForId(mUpdatedFocusId) : focusIndex);
                        }
                        broadcastMutation(flags | FLAG_LIST_SET, mUpdatedFocusId);
                    }
                    break;

                case MESSAGE_SHUFFLE:
                    {
                        int focusIndex = msg.arg1;

                        internalShuffle(focusIndex);
                        broadcastMutation(FLAG_LIST_SHUFFLED, NO_TRACK);
                    }
                    break;

                default:
                    // An unknown message type throws on the worker thread before the count is
                    // decremented.
                    throw new IllegalArgumentException("Invalid message type");
            }

            // Runs on the worker thread after every message type, including the ones that throw
            // nothing, so pending work is counted down before the shutdown timer is armed.
            synchronized (NowPlaying.this)
            {
                mMessageCount--;
            }

            /*
             * Set up a timer that will chew down the thread if it hasn't received messages since we scheduled the timer.
             * It is possible we already have or will pass another call before the timer fires, so the callback
             * will check to see if there are pending messages that need to be handled.
             */
            postDelayed(mAutoShutdownRunnable, THREAD_TIMEOUT_SECONDS * 1000L);

            super.handleMessage(msg);
        }
    }

    /**
     * Remove all rows from the table.
     */
    private void internalClear()
    {
        mDb.delete(TABLE_NAME, null, null);

        // Reset these to -1 so that inserts start over at zero.
        mLastUdo = -1;
        mLastShuffle = -1;
        mUpdatedFocusId = NO_TRACK;
    }

    /**
     * Insert items from the authority at the given user order position.
     *
     * @param uri authority uri
     * @param splitIndex user order destination index for inserting new
     * @param userOrder sort order on authority
     * @return as in internalInsert()
     */
    private int internalInsert(Uri uri, int splitIndex, String userOrder)
    {
        return internalInsert(uri, splitIndex, 0, userOrder);
    }

    /**
     * Internal implementation to insert from authority using userOrder.
     *
     * @param uri authority uri
     * @param splitIdx final user order destination index for inserting new
     * @param updateIndex affects updatedId
     * @param userOrder sort order on authority
     *
     * @return flags:
     * <ul>
     * <li> {@link NowPlaying#FLAG_LIST_FULL}
     * </ul>
     */
    private int internalInsert(Uri uri, int splitIdx, int updateIndex, String userOrder)
    {
        return internalInsert(uri, splitIdx, updateIndex, userOrder, null);
    }

    private int internalInsert(Uri uri, int splitIdx, int updateIdx, String userOrder, String excludeLuid)
    {
        int flags = 0;

        // Reset first so that only a successful insert with a focus index leaves a real row id
        // here for the set broadcast.
        mUpdatedFocusId = NO_TRACK;

        ContentResolver resolver = mContext.getContentResolver();
        {
            String type = resolver.getType(uri);
            // Only track and udo playlist track types are accepted; any other type throws before
            // the source is queried.
            if (!(type.equals("vnd.android.cursor.dir/vnd.amazonmp3.track")
                || type.equals("vnd.android.cursor.item/vnd.amazonmp3.track")
                || type.equals("vnd.android.cursor.dir/vnd.amazonmp3.udoplaylisttrack")
                || type.equals("vnd.android.cursor.item/vnd.amazonmp3.udoplaylisttrack")))
            {
                throw new IllegalArgumentException("Specified URI is not a Tracks type!");
            }
        }

        final String[] PROJECTION =
            {
                "luid",
                "album_id",
                "album_art_id",
                "title",
                "album",
                "artist",
            };

        String fromSource = MediaProvider.getSource(uri);

        Cursor c = resolver.query(uri, PROJECTION, null, null, userOrder);
        // A null or empty source cursor writes nothing and returns flags 0.
        if (c != null && c.getCount() > 0)
        {
            int count = c.getCount();
            int firstInsertIndex = 0;
            int size = size();
            int available = MAX_SIZE - size;
            int end = 0;

            // A full list returns before any shift or insert.
            if (available <= 0)
            {
                // bail
                DbUtil.closeCursor(c);
                return FLAG_LIST_FULL;
            }

            if (count > available)
            {
                if (size == 0)
                {
                    // Only an empty list that cannot hold every source row takes a window around
                    // the focus. A non-empty list takes the first `available` source rows.
                    firstInsertIndex = findFirstInsertIndex(count, updateIdx, available);
                    if (updateIdx > -1)
                    {
                        // The focus is rebased into the window. For example, with count 3000,
                        // available 2000 and focus 2500, the window starts at 1000 and the focus
                        // becomes 1500.
                        updateIdx -= firstInsertIndex;
                    }
                }
                end = available;
                flags |= FLAG_LIST_FULL;
            }
            else
            {
                end = count;
            }

            int titleIdx = c.getColumnIndex("title");
            int albumIdx = c.getColumnIndex("album");
            int artistIdx = c.getColumnIndex("artist");
            int luidIdx = c.getColumnIndex("luid");
            int aidIdx = c.getColumnIndex("album_id");
            int aaidIdx = c.getColumnIndex("album_art_id");

            // Positions past the last user order collapse to an append. For example, with
            // rows at udo 0..4 and splitIdx 9, the insert starts at 5.
            int targetUIdx = (splitIdx > mLastUdo) ? mLastUdo + 1 : splitIdx;

            boolean success = false;
            mDb.beginTransaction();


            try
            {
                // make room for our inserts to split the user ordering

                splitForInsert(targetUIdx, end);

                    ContentValues cv = new ContentValues();

                // Skips source rows that fall before the window when windowing applies. Otherwise
                // it starts at row 0.
                c.moveToPosition(firstInsertIndex);

                int rowsHandled = 0;
                int totalRows = end;

                while (totalRows-- > 0)
                {
                    String luid = c.getString(luidIdx);

                    // With an excludeLuid, the first row whose luid matches it is skipped and the
                    // filter is then dropped, so later duplicates are still inserted. If no match
                    // has been seen by the last row, that row is not inserted either, so either
                    // way one fewer row than end is written.
                    if (null != excludeLuid)
                    {
                        if (excludeLuid.equals(luid))
                        {
                            c.moveToNext();
                            excludeLuid = null;
                            continue;
                        }
                        else if (totalRows == 0)
                        {
                            // if this is the end, hop out because we didn't find excludeLuid.
                            break;
                        }
                    }

                    cv.put("luid", luid);
                    cv.put("album_id", c.getLong(aidIdx));
                    cv.put("album_art_id", c.getLong(aaidIdx));
                    cv.put("source", fromSource);
                    cv.put("title", c.getString(titleIdx));
                    cv.put("album", c.getString(albumIdx));
                    cv.put("artist", c.getString(artistIdx));
                    // New rows take the next shuffle positions, so an insert puts them after
                    // everything already in shuffle order.
                    cv.put("shuffle", ++mLastShuffle);
                    // User order positions are contiguous from targetUIdx, filling the gap opened
                    // by splitForInsert.
                    cv.put("udo", targetUIdx + rowsHandled++);

                    mDb.insert(TABLE_NAME, "_id", cv);
                    c.moveToNext();
                }
                success = true;
            }
            catch (CursorIndexOutOfBoundsException ex)
            {
                Log.error(LOGTAG, "cursor index out of bounds", ex);
            }
            finally
            {
                if (success)
                {
                    // Without this call, endTransaction rolls back every shift and insert.
                    mDb.setTransactionSuccessful();
                }
                mDb.endTransaction();
                // The source cursor is closed on both the success path and the failure path.
                DbUtil.closeCursor(c);
            }

            if (success)
            {
                // Recomputed from the table after the commit, because the split also moved
                // existing rows.
                mLastUdo = getLargestInteger("udo");
                if (updateIdx > NO_TRACK)
                {
                    // The focus is looked up by user-order position, so it must run after the
                    // commit that assigned those positions.
                    mUpdatedFocusId = getRowIdFromUserOrder(updateIdx);
                }
            }
        }
        else
        {
            DbUtil.closeCursor(c);
        }

        return flags;
    }

    /**
     * Remove a row and close the gaps it leaves in user and shuffle order.
     *
     * @param id row id to remove
     * @return flags, always 0
     */
    private int internalRemove(Long id)
    {
        // Both positions must be read before the delete, since the row is gone afterwards.
        int udo = getUserOrderIndexForId(id);
        int shuffle = getShuffleOrderIndexForId(id);
        if (udo < 0)
        {
            return 0;
        }

        mDb.beginTransaction();
        try
        {
            mDb.delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(id)});
            // Closes the gap left by the removed row. For example, removing udo 2 from 0..4 moves
            // 3 and 4 down to 2 and 3. The deleted row no longer matches, so >= acts as >.
            mDb.execSQL(" UPDATE NowPlaying SET udo=udo-1 WHERE udo>=?", new Object[]{udo});
            mDb.execSQL(" UPDATE NowPlaying SET shuffle=shuffle-1 WHERE shuffle>=?", new Object[]{shuffle});

            // The cached maxima are refreshed inside the same transaction as the shifts.
            mLastUdo = getLargestInteger("udo");
            mLastShuffle = getLargestInteger("shuffle");

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return 0;
    }

    /**
     * Shuffle the elements in the list.
     *
     * @param aFocus When focused index is > -1, that
     *               indicates its id will be pinned
     *               to the front.
     */
    private void internalShuffle(int aFocus)
    {
        Random r = new Random();

        Cursor c = getUserOrdered(new String[]{"_id"});
        try
        {
            if (c != null && c.moveToFirst())
            {
                int i = 0;
                int count = c.getCount();
                int[] shuffle = new int[count];
                for (i = 0; i < count; ++i)
                {
                    shuffle[i] = i;
                }

                // Pin the focused index to the first index
                // if it is valid.
                boolean usePin = false;
                // An out-of-range focus, including -1, shuffles every position freely.
                if (aFocus >= 0 && aFocus < count)
                {
                    usePin = true;
                    // The array maps user-order position to shuffle position. The focused row gets
                    // shuffle 0, and because no swap below touches index aFocus, it stays first in
                    // shuffle order. When aFocus is 0, both assignments write 0 to index 0.
                    shuffle[0] = aFocus;
                    shuffle[aFocus] = 0;
                }

                // only shuffle up to the second element.
                // generating random 0 <= j <= i
                for (i = count-1; i > 0; --i)
                {
                    // Fisher-Yates step: j is drawn from 0..i inclusive, and i == j leaves the
                    // entry in place.
                    int j = r.nextInt(i+1);

                    // do not allow position pinning to shuffle other
                    // items into the pin position.
                    if (i != j
                        && (!usePin
                        ||  (i != aFocus
                            && j != aFocus)
                        )
                       )
                    {
                        // janky swap function
                        int nShuff = shuffle[i];
                        shuffle[i] = shuffle[j];
                        shuffle[j] = nShuff;
                    }
                }

                boolean success = false;
                mDb.beginTransaction();

                try
                {
                    int idIdx = c.getColumnIndex("_id");

                    int idx = 0;
                    ContentValues cv = new ContentValues();

                    do
                    {
                        long id = c.getLong(idIdx);
                        // idx advances only for rows that are written, keeping the mapping aligned
                        // with the written rows.
                        if (id != NO_TRACK)
                        {
                            cv.put("shuffle", shuffle[idx++]);

                            mDb.update(TABLE_NAME, cv, "_id" + "=?", new String[]{String.valueOf(id)});
                        }
                    }
                    while (c.moveToNext());

                    success = true;
                }
                finally
                {
                    if (success)
                    {
                        mDb.setTransactionSuccessful();
                    }
                    mDb.endTransaction();
                }
            }
        }
        finally
        {
            DbUtil.closeCursor(c);
        }
    }

    /**
     * Set up the list for future access.
     *
     * @param uri uri for content resolver
     * @param updateIndex index of focus item for now-playing
     * @param userOrderSort the column to sort the authority by
     *
     * @return insert flags, or FLAG_LIST_EMPTY when uri is null
     */
    private int internalSet(Uri uri, int updateIndex, String userOrderSort)
    {
        if (null != uri)
        {
            return internalInsert(uri, 0, updateIndex, userOrderSort);
        }

        return FLAG_LIST_EMPTY;
    }

    /**
     * @see NowPlaying#setShuffled
     */
    private void internalSetShuffled(Uri defaultOrder, Uri shuffleUri)
    {
        if (null == defaultOrder
            || null == shuffleUri)
        {
            throw new IllegalArgumentException("arguments must not be null");
        }

        // The default-order rows go in first, in random source order, skipping the luid taken from
        // the shuffled uri's path. The shuffled uri's rows are then inserted at user order 0.
        internalInsert(defaultOrder, 0, 0, "RANDOM()", shuffleUri.getPathSegments().get(3));
        internalInsert(shuffleUri, 0, null);
        // The focus is the row at user order 0, and the shuffle pins that same position to shuffle
        // position 0.
        mUpdatedFocusId = getRowIdFromUserOrder(0);

        internalShuffle(0);
    }

    /**
     * Start up the private worker thread.
     */
    private void startThread()
    {
        synchronized (this)
        {
            // Writes run on a low-priority background thread, and callers of the public mutators
            // return before the write happens.
            mThread = new HandlerThread(MESSAGE_QUEUE_THREAD_NAME,
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mThread.start();
            mHandler = new NowPlayingHandler(mThread.getLooper());
        }
    }

    /**
     * Shut down the private worker thread.
     */
    private void stopThread()
    {
        synchronized (this)
        {
            if (mThread != null)
            {
                // Once the looper quits this thread ends. The next enqueue creates a fresh thread
                // and handler through ensureThreadRunning.
                mThread.getLooper().quit();
                mThread = null;
                mHandler = null;
            }
        }
    }

    /**
     * Remove all elements
     */
    public void clear()
    {
        // A null uri makes internalSet write nothing and return FLAG_LIST_EMPTY, and it still
        // cancels pending sets, shuffles and inserts.
        enqueueSet(null, 0, "", false);
    }

    /**
     * Set up the list for future access.
     *
     * @param uri uri for content resolver
     * @param userOrderCol the column to sort the authority by
     */
    public void set(Uri uri, String userOrderCol)
    {
        set(uri, 0, userOrderCol, false);
    }

    /**
     * Set up the list for future access.
     *
     * @param uri uri for content resolver
     * @param highlightIdx index of an item to set as current.
     * @param userSort sorting order for persisted copy of the data.
     * @param shuffle shuffle the list in place as well
     */
    public void set(Uri uri, int highlightIdx, String userSort, boolean shuffle)
    {
        enqueueSet(uri, highlightIdx, userSort, shuffle);
    }


    /**
     * Set the pre-shuffled list here. Passing null uris is undefined
     * behavior.
     *
     * @param aDefaultOrder uri of default-sorted items
     * @param aShuffled uri of the item to put first
     */
    public void setShuffled(Uri aDefaultOrder, Uri aShuffled)
    {
        enqueueSetShuffle(aDefaultOrder, aShuffled);
    }


    /**
     * shuffle the list
     */
    public void shuffle(int aFocus)
    {
        enqueueShuffle(aFocus);
    }

    /**
     * Append an item to the end of the list.
     *
     * @param uri authority uri
     * @param userOrder sort mechanism for the authority side
     */
    public void insert(Uri uri, String userOrder)
    {
        // size() is read on the calling thread at call time, before any queued writes run.
        insert(uri, size(), userOrder);
    }

    /**
     * Insert items at the given index.
     *
     * @param uri authority uri
     * @param index index at which to insert data
     * @param userOrder sort mechanism for the authority side
     */
    public void insert(Uri uri, int index, String userOrder)
    {
        enqueueInsert(uri, index, userOrder);
    }


    /**
     * Insert items at the given index.
     *
     * @param uri authority uri
     * @param index index at which to insert data
     */
    public void insert(Uri uri, int index)
    {
        insert(uri, index, null);
    }

    /**
     * Append an item to the end of the list.
     *
     * @param uri authority uri
     */
    public void insert(Uri uri)
    {
        insert(uri, size(), null);
    }

    /**
     * Remove an item from the list.
     *
     * @param id the id to remove.
     */
    public void remove(Long id)
    {
        enqueueRemove(id);
    }


    /**
     * Reorder the elements in the NowPlaying db. Not implemented.
     *
     * @param aOrder array of ids in new order starting at index 0
     * @param aFocus index of the focused item
     */
    public void reorder(long[] aOrder, int aFocus)
    {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Obtain a listing of the local data set in user order
     *
     * @param fields fields to be projected in the cursor
     * @return data set in default table
     */
     public Cursor getUserOrdered(String[] fields)
     {
         return internalListQuery(fields, "udo");
     }

     /**
      * Obtain a listing of the local data set in shuffle order
      *
      * @param fields fields to be projected in the cursor
      * @return data set in default table
      */
      public Cursor getShuffled(String[] fields)
      {
         return internalListQuery(fields, "shuffle");
      }

     /**
      * Query the data set in the order defined by 'column', without the
      * overhead of a transaction.
      *
      * @param columns names of columns projected in cursor
      * @param column name of column by which to order results
      */
     private Cursor internalListQuery(String[] columns, String column)
     {
         // Rows are returned in ascending order of the chosen position column.
         return mDb.query(
                 TABLE_NAME,
                 columns,
                 null,
                 null,
                 null,
                 null,
                 column + " ASC"
                 );
     }

     /**
      * @param columns columns projected within the authority table
      * @param aId row id within the now-playing table
      * @return cursor loaded on the authority track for row 'aId', or null
      */
     public Cursor getTrackById(String[] columns, long aId)
     {
         Cursor c = getNowPlayingTrackById(
                 new String[]
                         {
                             "source",
                             "luid"
                         }
                         , aId);

         if (null == c
                 || c.getCount() == 0)
         {
             DbUtil.closeCursor(c);
             return null;
         }
         c.moveToFirst();

         // The now-playing row stores only source and luid. The track itself is re-queried from
         // the authority through them.
         Uri uri = getTrackUriAndCloseCursor(c);
         if (null == uri)
         {
             return null;
         }

         return mContext.getContentResolver().query(uri, columns, null, null, null);
     }

     /**
      * @param columns columns projected within the now-playing table
      * @param aId row id within the now-playing table
      * @return cursor loaded on track requested by id, or null
      */
     public Cursor getNowPlayingTrackById(String[] columns, long aId)
     {
         return mDb.query(
                 TABLE_NAME,
                 columns,
                 "_id" + "=?",
                 new String[] { String.valueOf(aId) },
                 null,
                 null,
                 null);
     }

     /**
      * @param columns columns projected within the now-playing table
      * @param aIdx
      * @return cursor loaded on track at index aIdx in the shuffle order, or null
      */
     public Cursor getNowPlayingTrackByShuffleIndex(String[] columns, int aIdx)
     {
         return getNowPlayingTrackByPosition(
                 columns, aIdx, "shuffle");
     }

     /**
      * @param columns columns projected within authority table
      * @param aIdx
      * @return cursor loaded on track at index aIdx in user-order, or null
      */
     public Cursor getTrackByUserOrder(String[] columns, int aIdx)
     {
         return getTrackFromColumnIndex(columns, "udo", aIdx);
     }

     /**
      * @param columns columns projected within now-playing table
      * @param aIdx
      * @return cursor loaded on track at index aIdx in user order, or null
      */
     public Cursor getNowPlayingTrackByUserOrder(String[] columns, int aIdx)
     {
         return getNowPlayingTrackByPosition(
                 columns, aIdx, "udo");
     }

     /**
      * @param columns columns projected within authority table
      * @param aIdx
      * @return cursor loaded on track at index aIdx in shuffle order, or null
      */
     public Cursor getTrackByShuffleIndex(String[] columns, int aIdx)
     {
         return getTrackFromColumnIndex(columns, "shuffle", aIdx);
     }

     /**
      * @param id row id
      * @return user order index for id
      */
     public int getUserOrderIndexForId(long id)
     {
         Cursor c = getNowPlayingTrackById(new String[]{"udo"}, id);
         return DbUtil.intFromCursor(c);
     }

     /**
      * @param id row id
      * @return shuffle order index for id
      */
     public int getShuffleOrderIndexForId(long id)
     {
         Cursor c = getNowPlayingTrackById(new String[]{"shuffle"}, id);
         return DbUtil.intFromCursor(c);
     }

     /**
      * Internal accessor for various index/column combinations.
      *
      * @param columns columns to be included in resultset
      * @param column index column
      * @param index index value
      * @return cursor or null
      */
     private Cursor getTrackFromColumnIndex(String[] columns, String column, int index)
     {
        // This is a two-step lookup: first the row id at the given position, then the authority
        // track for that id.
        long id = DbUtil.longFromCursor(
                mDb.query(TABLE_NAME,
                        new String[]{"_id"},   // proj
                        column + "=?",                  // sel
                        new String[]{String.valueOf(index)},    // args
                        null,                           // groupby
                        null,                           // having
                        null));                         // sortby

        return getTrackById(columns, id);
        }

     /**
      * @param columns columns projected within the now-playing table
      * @param index position value
      * @param column position column
      * @return now-playing resultset projected to columns
      */
     private Cursor getNowPlayingTrackByPosition(String[] columns, int index, String column)
     {
         return mDb.query(
                 TABLE_NAME,
                 columns,
                 column + "=?",
                 new String[]{String.valueOf(index)},
                 null,
                 null,
                 null);
     }

     /**
      * @param aIdx user order index
      * @return row id of the track at user order index aIdx
      */
     private long getRowIdFromUserOrder(int aIdx)
     {
         // Matches the exact udo value, so the positions must be contiguous for every index to
         // resolve.
         return DbUtil.longFromCursor(
                    mDb.query(TABLE_NAME,
                    new String[]{"_id"},
                    "udo" + "=?",
                    new String[]{String.valueOf(aIdx)},
                    null,
                    null,
                    null));
     }

     /**
      * @return number of elements in the set
      */
     public int size()
     {
         Cursor c = mDb.query(TABLE_NAME,
             new String[]{"COUNT(*)"},
             null,
             null,
             null,
             null,
             null);
         return DbUtil.intFromCursor(c);
     }

     /**
      * Helper for extracting a uri from the cursor on a query for an id.
      *
      * @param cursor
      * @return uri for track in cursor
      */
     public static Uri getTrackUri(Cursor cursor)
     {
         if (null != cursor && cursor.getCount() > 0)
         {
             // Reads the current row, so the caller must position the cursor first. getTrackById
             // calls moveToFirst before this.
             String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
             String luid = cursor.getString(cursor.getColumnIndexOrThrow("luid"));

             return MediaProvider.Tracks.getContentUri(
                         source,
                         luid);
         }

         return null;
     }

     /**
      * @param aCursor
      * @return uri for track in aCursor
      */
     public static Uri getTrackUriAndCloseCursor(Cursor aCursor)
     {
         try
         {
             // The cursor is closed even when building the uri throws.
             return getTrackUri(aCursor);
         }
         finally
         {
             DbUtil.closeCursor(aCursor);
         }
     }

     /**
      * Enqueue a message on the message queue to ensure proper ordering.
      * Should be called only from the high level public methods that need
      * not return soon.
      */
      private void enqueueSet(final Uri uri, final int highlightIndex, final String userSort,
          final Boolean shuffle)
      {
          synchronized (this)
          {
              // stopThread nulls mHandler, so the thread must be ensured before obtainMessage is
              // called.
              ensureThreadRunning();

              Message m = mHandler.obtainMessage(MESSAGE_SET);

              // The order of the arguments must match the unpacking in the MESSAGE_SET handler:
              // uri, sort, shuffle flag.
              ArrayList<Object> args = new ArrayList<Object>(3);
              args.add(uri);
              args.add(userSort);
              args.add(shuffle);

              m.obj = args;
              m.arg1 = highlightIndex;

              // A new set replaces the whole list, so pending sets, shuffles and inserts queued
              // before it are dropped. Pending removes and set-shuffled messages stay queued.
              mHandler.removeMessages(MESSAGE_SET);
              mHandler.removeMessages(MESSAGE_SHUFFLE);
              mHandler.removeMessages(MESSAGE_INSERT);
              send(m);
          }
      }

      /**
       * Enqueue a message on the message queue to ensure proper ordering.
       * Should be called only from the high level public methods that need
       * not return soon.
       *
       * @see NowPlaying#setShuffled
       */
      private void enqueueSetShuffle(Uri defaultOrder, Uri shuffled)
      {
          synchronized (this)
          {
              ensureThreadRunning();

              Message m = mHandler.obtainMessage(MESSAGE_SET_SHUFFLED);

              // The order must match MESSAGE_SET_SHUFFLED unpacking: default order first, then
              // shuffled.
              m.obj = new Object[]{defaultOrder, shuffled};

              mHandler.removeMessages(MESSAGE_SET);
              mHandler.removeMessages(MESSAGE_SHUFFLE);
              mHandler.removeMessages(MESSAGE_INSERT);
              send(m);
          }
      }


      /**
       * Enqueue a message on the message queue to ensure proper ordering.
       * Should be called only from the high level public methods that need
       * not return soon.
       */
      private void enqueueShuffle(int aFocus)
      {
          synchronized (this)
          {
              ensureThreadRunning();

              // Shuffle does not cancel pending inserts, so it runs after them in queue order.
              Message m = mHandler.obtainMessage(MESSAGE_SHUFFLE);
              m.arg1 = aFocus;

              send(m);
          }
      }


      /**
       * Enqueue a message on the message queue to ensure proper ordering.
       * Should be called only from the high level public methods that need
       * not return soon.
       */
      private void enqueueInsert(final Uri uri, final int index, final String userOrder)
      {
          synchronized (this)
          {
              ensureThreadRunning();

              Message m = mHandler.obtainMessage(MESSAGE_INSERT);

              // The order must match MESSAGE_INSERT unpacking: uri, index, order.
              m.obj = new Object[]{uri, index, userOrder};

              send(m);
          }
      }

      /**
       * Enqueue a message on the message queue to ensure proper ordering.
       * Should be called only from the high level public methods that need
       * not return soon.
       */
      private void enqueueRemove(Long removeId)
      {
          synchronized (this)
          {
              ensureThreadRunning();

              Message m = mHandler.obtainMessage(MESSAGE_REMOVE);

              m.obj = removeId;

              send(m);
          }
      }

      /**
       * Simple static class to handle construction of tables.
       */
      private static class OpenHelper extends SQLiteOpenHelper
      {
          public OpenHelper(Context context)
          {
              super(context, FILENAME, null, VERSION);
          }

          public void onCreate(SQLiteDatabase db)
          {
              db.execSQL(CREATE_TABLE);
          }

          public void onUpgrade(SQLiteDatabase db, int oldv, int newv)
          {
              switch (oldv)
              {
                  // Upgrading from version 1 discards every stored row. Upgrades from other old
                  // versions change nothing.
                  case 1:
                  {
                      // drop and recreate the table.
                      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                      db.execSQL(CREATE_TABLE);
                      break;
                  }
              }
          }
      }

}
