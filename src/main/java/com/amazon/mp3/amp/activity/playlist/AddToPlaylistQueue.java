package com.amazon.mp3.amp.activity.playlist;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.util.Log;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * An object for adding many tracks to a playlist quickly, with one instance per playlist. The
 * constructor is private and you instead retrieve an instance with the getInstance method.  Tracks
 * are then added with the add method.
 *
 * The easiest way to get an instance is to obtain it in {@link Activity#onResume} and return the
 * instance with disconnect in {@link Activity#onPause}.  It is critical that only one instance is
 * active for a single playlist at once, as the on disk structure for playlists is
 * non-transactional, leading to a high chance of data corruption.
 */
final class AddToPlaylistQueue
{
    /**
     * Window in which insert results add up into one toast. For example, 3 tracks and then 2
     * tracks 500 ms later show "5"; a batch that arrives 2 s or more after the last toast starts
     * counting again.
     */
    private static final long TOAST_COUNT_RESET_INTERVAL_MS = 2000;

    private static final int MESSAGE_INSERT = 0;
    private static final int MESSAGE_QUIT   = 1;

    private Context mContext;
    private Uri     mPlaylistUri;
    private String  mSourceId;
    private long    mPlaylistId;
    private String  mPlaylistName;

    /**
     * THREADING INFORMATION
     *
     * The methods of AddToPlaylistQueue should only be called from the thread they were created on
     * (which am I assuming to be the UI thread).  Only the inner class InsertionThread does all of
     * it's work on other threads.  Effectively it exposes a more "parrellel safe" version of
     * AddToPlaylistQueue through the precondition that waitForLooper was called and by only
     * interacting with the calling thread via mUiThreadHandler.
     */
    private InsertionThread mThread;
    /**
     * Bound to the looper of the thread that builds the instance, so insert results and quit
     * checks run back on that thread.
     */
    private Handler mUiThreadHandler = new Handler();
    private volatile int mRefCount;
    private int mPendingInserts;

    private int mAccumulatedToastTrackCount;
    private long mLastToastTime;
    private Toast mToast;

    /**
     * One instance per playlist Uri. Only mCheckedQuitRunnable removes an entry, and only once the
     * reference count has dropped to zero.
     */
    private static HashMap<Uri, AddToPlaylistQueue> sUriToInstanceMap = new
        HashMap<Uri, AddToPlaylistQueue>();

    /**
     * Return the instance of the AddToPlaylistQueue associated with the uri given.  A new instance
     * will be created if necessary, but you may wish to cache the AddToPlaylistQueue elsewhere to
     * prevent many redundant calls to getInstance.
     * @param ctx The Android Context to use when interacting with the ContentResolver.
     * @param playlistUri The Uri of the playlist that AddToPlaylistQueue should manage.
     * @return An instance of AddToPlaylistQueue for playlistUri
     */
    public static AddToPlaylistQueue getInstance(Context ctx, Uri playlistUri)
    {
        // Reusing an instance cancels a quit that is still queued. If the quit was already
        // handled, mCheckedQuitRunnable sees the count raised below and keeps the thread.
        AddToPlaylistQueue atpq = sUriToInstanceMap.get(playlistUri);
        if(atpq != null)
        {
            // We're about to resume work on the instance, make sure that there is no pending
            // teardown.
            atpq.mThread.waitForLooper();
            atpq.mThread.mHandler.removeMessages(MESSAGE_QUIT);
        }
        else
        {
            atpq = new AddToPlaylistQueue(ctx, playlistUri);
            sUriToInstanceMap.put(playlistUri, atpq);
            // Started only after it is registered. postInsert and postQuit block in waitForLooper
            // until the handler exists.
            atpq.mThread.start();
        }

        // Each getInstance must be matched by exactly one disconnect. The count, not the map
        // entry, keeps the thread alive.
        ++atpq.mRefCount;
        return atpq;
    }

    /**
     * Private constructor for AddToPlaylistQueue.  Use getInstance instead.
     * @param ctx
     * @param playlistUri
     */
    private AddToPlaylistQueue(Context ctx, Uri playlistUri)
    {
        mThread = new InsertionThread();
        mContext = ctx;
        mPlaylistUri = playlistUri;

        mSourceId    = MediaProvider.getSource(mPlaylistUri);
        mPlaylistId  = PlaylistUtil.getPlaylistId(mPlaylistUri);
        mPlaylistName = PlaylistUtil.getPlaylistName(mContext, mPlaylistUri);

        // A single Toast is reused, so repeated insertions update one message instead of stacking
        // new ones.
        mToast = Toast.makeText(mContext.getApplicationContext(), "", Toast.LENGTH_SHORT);
    }

    /**
     * Add the track specified by trackUri to the playlist associated with AddToPlaylistQueue
     * (retrieved via getInstance).  Does not block for the actual insertion to occur. Use the
     * getPendingInserts method to monitor the state of the queue.
     */
    public void add(Uri trackUri)
    {
        add(trackUri, null);
    }

    /**
     * Add the track specified by sourceUri to the playlist associated with AddToPlaylistQueue
     * (retrieved via getInstance).  Does not block for the actual insertion to occur. Use the
     * getPendingInserts method to monitor the state of the queue.  queryUri is handed on to the
     * insertion together with sourceUri.
     */
    public void add(Uri sourceUri, String queryUri)
    {
        // Validate the inputs.
        String sourceId = MediaProvider.getSource(sourceUri);
        String type     = DefaultUriMatcher.getType(sourceUri);

        // Tracks must come from the playlist's own source, because the insertion passes mSourceId
        // for both.
        if (!sourceId.equals(mSourceId))
        {
            throw new IllegalArgumentException("source mismatch");
        }

        // Only track or playlist-track collections and items are accepted. Anything else throws
        // before it is queued, so mPendingInserts is unchanged.
        if(!type.equals("vnd.android.cursor.dir/vnd.amazonmp3.track")               &&
           !type.equals("vnd.android.cursor.item/vnd.amazonmp3.track")              &&
           !type.equals("vnd.android.cursor.dir/vnd.amazonmp3.udoplaylisttrack")    &&
           !type.equals("vnd.android.cursor.item/vnd.amazonmp3.udoplaylisttrack") )
        {
            throw new IllegalArgumentException("Specified URI is not a Tracks type!");
        }

        mThread.postInsert(sourceUri, queryUri);
    }

    /**
     * Indicate that the AddToPlaylistQueue's client is no longer interested in queuing more tracks
     * into the playlist.  Does not block for the queue to finish inserting.  Use getPendingInserts
     * for that.
     *
     * disconnect should be called once for each call to getInstance to avoid leaking queues for
     * playlists for which there are no pending insertions.
     */
    public void disconnect()
    {
        // Reaching zero only requests a quit. Teardown happens later and is skipped if getInstance
        // raises the count again first.
        if(--mRefCount == 0)
        {
            mThread.postQuit();
        }
    }

    /**
     * Returns how many tracks currently await insertion. A value of zero means that the queue is
     * empty.
     */
    int getPendingInserts()
    {
        return mPendingInserts;
    }

    /**
     * Called when tracks are inserted into a playlist. This callback will be called on the UI
     * thread.
     */
    private void onTracksAdded(int added)
    {
        long timeSinceToast = System.currentTimeMillis() - mLastToastTime;
        if(timeSinceToast >= TOAST_COUNT_RESET_INTERVAL_MS)
        {
            mAccumulatedToastTrackCount = 0;
        }

        mAccumulatedToastTrackCount += added;

        final int count = mAccumulatedToastTrackCount;
        // A batch that inserted nothing after a reset shows no toast. A failed insert reports 0.
        if(count > 0)
        {
            Resources res = mContext.getResources();
            String   msgTemplate = res.getQuantityString(R.plurals.dmusic_library_udo_playlists_add_to_toast, count);
            mToast.setText(String.format(msgTemplate, count, mPlaylistName));
            mToast.show();

            mLastToastTime = System.currentTimeMillis();
        }
    }

    /**
     * The inner class doing all the work on a background looper.
     */
    private class InsertionThread extends HandlerThread
    {
        private CountDownLatch mWaitForPrepared = new CountDownLatch(1);
        private Handler mHandler = null;

        public InsertionThread()
        {
            super("AddToPlaylistQueue.InsertionThread");
        }

        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();

            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg)
                {
                    switch(msg.what)
                    {
                    case MESSAGE_INSERT:
                    {
                        Object[] uris = (Object[]) msg.obj;

                        // count stays 0 if the insert throws. The finally still posts the result,
                        // so mPendingInserts always returns to zero, and the exception still
                        // leaves handleMessage.
                        int count = 0;
                        try
                        {
                            count = PlaylistUtil.insertUdoPlaylistTracks(mContext, mSourceId,
                                    mPlaylistId, (Uri) uris[0], (String) uris[1]);
                        }
                        finally
                        {
                            mUiThreadHandler.post(new InsertionFinishedRunnable(count));
                        }
                    }
                    break;

                    case MESSAGE_QUIT:
                    {
                        // The quit decision runs on the UI thread, where mRefCount changes, so a
                        // getInstance in between keeps the thread.
                        mUiThreadHandler.post(mCheckedQuitRunnable);
                    }
                    break;
                    }

                    super.handleMessage(msg);
                }
            };

            // Released only after mHandler is assigned; waiters may use it from then on.
            mWaitForPrepared.countDown();
        }

        public void postInsert(Uri source, String uri)
        {
            waitForLooper();
            // Raised on the calling thread before the message is sent, and lowered by
            // InsertionFinishedRunnable on the UI thread.
            ++mPendingInserts;
            Message msg = mHandler.obtainMessage(MESSAGE_INSERT);
            msg.obj = new Object[] { source, uri };
            mHandler.sendMessage(msg);
        }

        public void postQuit()
        {
            waitForLooper();

            Message msg = mHandler.obtainMessage(MESSAGE_QUIT);
            mHandler.sendMessage(msg);
        }

        /**
         * Precondition for dealing with the handler safely from other threads.  Ensures that the
         * Looper has been prepared.
         */
        protected void waitForLooper()
        {
            try
            {
                // An interrupt also ends the wait, and mHandler can then still be null.
                mWaitForPrepared.await();
            }
            catch(InterruptedException e)
            {
                Log.verbose("AddToPlaylistQueue.InsertionThread", "interrupted");
            }
        }
    }

    /**
     * Enqueued onto the main thread to update insertion statistics.
     */
    private class InsertionFinishedRunnable implements Runnable
    {
        private int mCount;

        public InsertionFinishedRunnable(int count)
        {
            mCount = count;
        }

        @Override
        public void run()
        {
            --mPendingInserts;
            onTracksAdded(mCount);
        }
    }

    /**
     * Enqueued onto the main thread before quitting the looper.  Checks if the reference count on
     * the queue has changed in the time it took for the execution to reach the UI thread,
     * and quits the queue if it is still zero.
     */
    private Runnable mCheckedQuitRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The looper handles messages in order, so inserts posted before the quit message are
            // already done. Removing the entry makes the next getInstance build a fresh thread.
            if(mRefCount <= 0 && mThread != null)
            {
                mThread.getLooper().quit();
                sUriToInstanceMap.remove(mPlaylistUri);
            }
        }
    };
}
