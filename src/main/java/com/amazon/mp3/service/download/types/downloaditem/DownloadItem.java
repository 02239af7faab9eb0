/*
 * Base behaviour for one queued download: it wraps a download-library row, changes its state under
 * a lock, and reports progress and transitions to the rest of the app as broadcast intents.
 * start() moves the row to DOWNLOADING, holds a wake lock while the subtype's startChild() does
 * the work, and then stores whatever final state that returns. State writes made through cancel,
 * pause and synchronizedSetState happen inside mStateLock, and the returned StateChangedNotifier
 * runs only after the lock is released. onStateChanged sends DOWNLOADING to onStarted and finished
 * states to onFinished before broadcasting the change. Progress broadcasts are throttled
 * separately on a fast and a slow interval.
 */
package com.amazon.mp3.service.download.types.downloaditem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.library.download.scanner.MediaScanner;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.WakeLockWrapper;

/**
 * This class is a base class that represents a downloadable item within the download queue, such as an album,
 * artist or track.  This class contains common methods shared between all downloadable item types.
 */
public class DownloadItem
{
    private static final String TAG = DownloadItem.class.getSimpleName();

    /**
     * Milliseconds the wake lock is kept after startChild() returns; passed to delayedRelease.
     */
    protected static final int WAKELOCK_RELEASE_DELAY = 10000;

    /**
     * Minimum gaps in milliseconds between fast-channel and slow-channel progress broadcasts; a
     * broadcast is sent only once strictly more than this has passed.
     */
    protected static final int DEFAULT_PROGRESS_CHANGED_ELAPSED_FAST = 250;
    protected static final int DEFAULT_PROGRESS_CHANGED_ELAPSED_SLOW = 5000;
    protected static final boolean DEFAULT_BROADCAST_PROGRESS_CHANGED = true;

    protected final DownloadItemType mItemType;
    protected final DownloadProviderType mProviderType;
    protected DownloadLibraryType.DownloadItems mDownloadItem;
    protected Context mContext;

    /**
     * Held by cancel, pause and synchronizedSetState around the state check and write, so that
     * reading the current state and writing the new one happen together.
     */
    protected final Object mStateLock = new Object();
    protected DownloadItemCancelType mCancelType;

    protected int mLastPercentComplete;
    protected boolean mBroadcastProgressChanged;
    protected int mProgressChangedElapsedFast;
    protected int mProgressChangedElapsedSlow;
    /**
     * Times of the last fast and slow progress broadcasts. They start at 0, so the first
     * onPercentCompleteChanged call sends on both channels.
     */
    protected long mLastProgressUpdateFastMS;
    protected long mLastProgressUpdateSlowMS;
    /**
     * Built once in the constructor and reused; each send overwrites the percent extra in place.
     */
    protected Intent mProgressChangedIntentFast;
    protected Intent mProgressChangedIntentSlow;

    protected boolean mQueueHasBeenPaused;

    protected SharedPreferences mPrefs;

    /**
     * Constructor
     * @param item An instance of DownloadItems.
     */
    public DownloadItem(Context context, DownloadLibraryType.DownloadItems item)
    {
        // Uses the default throttle: broadcasts enabled, 250 ms for the fast channel and 5000 ms
        // for the slow one.
        this(context, item,
             DEFAULT_BROADCAST_PROGRESS_CHANGED,
             DEFAULT_PROGRESS_CHANGED_ELAPSED_FAST,
             DEFAULT_PROGRESS_CHANGED_ELAPSED_SLOW);
    }

    /**
     * Constructor
     * @param item An instance of DownloadItems.
     */
    public DownloadItem(Context context,
                        DownloadLibraryType.DownloadItems item,
                        boolean broadcastProgressChanged,
                        int progressChangedElapsedFast,
                        int progressChangedElapsedSlow)
    {
        mContext = context;
        mDownloadItem = item;
        // The item and provider types are read from the row once here and kept in final fields.
        mItemType = item.getItemType();
        mProviderType = item.getProviderType();

        mBroadcastProgressChanged = broadcastProgressChanged;
        mProgressChangedElapsedFast = progressChangedElapsedFast;
        mProgressChangedElapsedSlow = progressChangedElapsedSlow;

        // The progress intents are built once, with the row id read at this point, and are reused
        // for every progress broadcast.
        mProgressChangedIntentFast = DownloadItemIntentTypes.createNewIntent(
                this,
                DownloadItemIntentTypes.ACTION_PROGRESSCHANGED_FAST);
        mProgressChangedIntentSlow = DownloadItemIntentTypes.createNewIntent(
                this,
                DownloadItemIntentTypes.ACTION_PROGRESSCHANGED_SLOW);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Cancel the download, based on the specified cancel type.
     * @param cancelType The cancel type.
     */
    public void cancel(DownloadItemCancelType cancelType)
    {
        // With no row the call does nothing. The cancel type is recorded before the lock is taken,
        // even when canCancel then refuses the cancel.
        if (mDownloadItem != null)
        {
            mCancelType = cancelType;

            StateChangedNotifier notifier = null;
            synchronized (mStateLock)
            {
                if (!mDownloadItem.canCancel())
                {
                    return;
                }

                // A DOWNLOADING item moves to CANCELING rather than CANCELED; every other
                // cancellable state goes straight to CANCELED.
                switch (mDownloadItem.getDownloadItemState())
                {
                    case DOWNLOADING:
                    {
                        notifier = setDownloadItemState(DownloadItemState.CANCELING);
                        break;
                    }
                    default:
                    {
                        notifier = setDownloadItemState(DownloadItemState.CANCELED);
                        break;
                    }
                }
            }

            // Listeners are notified after leaving mStateLock, so their work does not run while
            // the lock is held.
            if (notifier != null)
            {
                notifier.notifyListeners();
            }
            return;
        }
    }

    /**
     * Fire progress changed notifications.
     */
    public void fireProgressChangeIntents()
    {
        if (mBroadcastProgressChanged)
        {
            // Unlike onPercentCompleteChanged, this sends both progress intents at once with no
            // throttling and does not update the last-broadcast times.
            int percentComplete = getPercentComplete();

            mProgressChangedIntentFast.putExtra(DownloadItemIntentTypes.EXTRA_PROGRESSPERCENT, percentComplete);
            mProgressChangedIntentSlow.putExtra(DownloadItemIntentTypes.EXTRA_PROGRESSPERCENT, percentComplete);

            if (mContext != null)
            {
                mContext.sendBroadcast(mProgressChangedIntentFast);
                mContext.sendBroadcast(mProgressChangedIntentSlow);
            }
        }
    }

    /**
     * @return The cancel type.
     */
    public DownloadItemCancelType getCancelType()
    {
        return mCancelType;
    }

    /**
     * @return The context.
     */
    public Context getContext()
    {
        return mContext;
    }

    /**
     * @return The download item.
     */
    public DownloadLibraryType.DownloadItems getDownloadItem()
    {
        return mDownloadItem;
    }

    /**
     * @return The download item id.
     */
    public long getDownloadItemId()
    {
        if (mDownloadItem != null)
        {
            return mDownloadItem.getId();
        }
        // Long.MIN_VALUE marks a missing row; DownloadItemIntentTypes uses the same value when it
        // has no item.
        return Long.MIN_VALUE;
    }

    /**
     * @return The DownloadItemState.
     */
    public DownloadItemState getDownloadItemState()
    {
        if (mDownloadItem != null)
        {
            return mDownloadItem.getDownloadItemState();
        }
        return null;
    }

    /**
     * @return The DownloadItemType.
     */
    public DownloadItemType getItemType()
    {
        return mItemType;
    }

    /**
     * Gets the DownloadItemType string.
     * @return The item type string.
     */
    public String getItemTypeString(Resources res)
    {
        return DownloadItemType.getTypeString(res, mItemType);
    }

    /**
     * Gets the notification status text (displayed in the notification pane).
     * @return The status text.
     */
    public String getNotifyStatusText()
    {
        if (mDownloadItem != null)
        {
            return mDownloadItem.getNotifyStatusText();
        }
        return null;
    }

    /**
     * Gets the percentage complete of the item.
     * @return The percentage complete.
     */
    public int getPercentComplete()
    {
        // The base type reports 0 percent; any real progress must come from an override.
        return 0;
    }

    /**
     * @return The DownloadProviderType.
     */
    public DownloadProviderType getProviderType()
    {
        return mProviderType;
    }

    /**
     * @return The queueHasBeenPaused flag.
     */
    public boolean getQueueHasBeenPaused()
    {
        return mQueueHasBeenPaused;
    }

    /**
     * @return The SharedPreferences object.
     */
    public SharedPreferences getSharedPreferences()
    {
        return mPrefs;
    }

    /**
     * @return The remaining file size of the item.
     */
    public long getTotalFileSize()
    {
        // Returns the row's remaining size, not its total size, and 0 when there is no row.
        if (mDownloadItem != null)
        {
            return mDownloadItem.getRemainingFileSize();
        }
        return 0;
    }

    /**
     * @return True if the item is active, false otherwise.
     */
    public boolean isActive()
    {
        if((mDownloadItem != null) && mDownloadItem.isActive())
        {
            return true;
        }
        return false;
    }

    /**
     * @return True if the item is finished, false otherwise.
     */
    public boolean isFinished()
    {
        if((mDownloadItem != null) && mDownloadItem.isFinished())
        {
            return true;
        }
        return false;
    }

    /**
     * @return True if the item is a grouped item type (i.e. Album, Artist, etc), false otherwise.
     */
    public boolean isGroupedItem()
    {
        if((mDownloadItem != null) && mDownloadItem.isGroupedItem())
        {
            return true;
        }
        return false;
    }

    /**
     * @return True if the item is paused, false otherwise.
     */
    public boolean isPaused()
    {
        if((mDownloadItem != null) && mDownloadItem.isPaused())
        {
            return true;
        }
        return false;
    }

    /**
     * DownloadItem method that is called upon finishing download.
     * @param finalState The final download item state.
     */
    protected void onFinished(DownloadItemState finalState)
    {
        Log.verbose(TAG, "DownloadItem - onFinished - finalState: " + finalState);
        if (mDownloadItem == null)
        {
            return;
        }

        // The FINISHED broadcast goes out first and carries the final state as a Parcelable extra.
        Intent intent = DownloadItemIntentTypes.createNewIntent(this, DownloadItemIntentTypes.ACTION_FINISHED);
        intent.putExtra(DownloadItemIntentTypes.EXTRA_FINALSTATE, (Parcelable) finalState);
        if (mContext != null)
        {
            mContext.sendBroadcast(intent);
        }

        // Only a fully downloaded item is deleted from the download library; paused, canceled and
        // failed rows stay in it.
        if (finalState == DownloadItemState.DOWNLOADED)
        {
            DownloadLibrary downloadLibrary = DownloadLibrary.getInstance(mContext);
            downloadLibrary.removeDownloadItem(mDownloadItem.getId());
        }

        // do not increment retry count for paused or canceled items
        if (finalState != DownloadItemState.PAUSED && finalState != DownloadItemState.CANCELED)
        {
            // Every other final state, including DOWNLOADED and error states, adds one to the
            // row's retry count; for example, a row at 2 becomes 3.
            int retryCount = mDownloadItem.getRetryCount();
            retryCount++;
            mDownloadItem.setRetryCount(retryCount);
        }
    }

    /**
     * This is a DownloadItem method that is called when the percentage complete changes.
     */
    public void onPercentCompleteChanged()
    {
        if (mBroadcastProgressChanged)
        {
            // Each channel is throttled on its own. With the 250 ms default and a last fast send
            // at t=1000, a call at t=1200 (a gap of 200) is skipped, while a call at t=1300 (a gap
            // of 300) sends. The slow channel works the same way with 5000 ms.
            long nowMS = System.currentTimeMillis();

            long fastElapsed = nowMS - mLastProgressUpdateFastMS;
            long slowElapsed = nowMS - mLastProgressUpdateSlowMS;
            int percentComplete = getPercentComplete();

            if (fastElapsed > mProgressChangedElapsedFast)
            {
                mLastProgressUpdateFastMS = nowMS;
                mProgressChangedIntentFast.putExtra(DownloadItemIntentTypes.EXTRA_PROGRESSPERCENT, percentComplete);
                if (mContext != null)
                {
                    mContext.sendBroadcast(mProgressChangedIntentFast);
                }
            }

            if (slowElapsed > mProgressChangedElapsedSlow)
            {
                mLastProgressUpdateSlowMS = nowMS;
                mProgressChangedIntentSlow.putExtra(DownloadItemIntentTypes.EXTRA_PROGRESSPERCENT, percentComplete);
                if (mContext != null)
                {
                    mContext.sendBroadcast(mProgressChangedIntentSlow);
                }
            }
        }
    }

    /**
     * DownloadItem method that is called upon starting download.
     */
    protected void onStarted()
    {
    }

    /**
     * DownloadItem method that is called upon changing of download item state.
     * @param oldState The old download item state.
     * @param newState The new download item state.
     */
    protected void onStateChanged(DownloadItemState oldState,
                                  DownloadItemState newState)
    {
        Log.verbose(TAG, "DownloadItem - onStateChanged - oldState: " + oldState + "; newState: " + newState);

        // The hooks run before the STATECHANGED broadcast, so for a finished state the FINISHED
        // intent and any library removal happen before listeners hear of the change.
        if (newState == DownloadItemState.DOWNLOADING)
        {
            onStarted();
        }
        else if (DownloadItemState.isFinished(newState))
        {
            onFinished(newState);
        }

        Intent intent = DownloadItemIntentTypes.createNewIntent(this, DownloadItemIntentTypes.ACTION_STATECHANGED);
        intent.putExtra(DownloadItemIntentTypes.EXTRA_OLDSTATE, (Parcelable) oldState);
        intent.putExtra(DownloadItemIntentTypes.EXTRA_NEWSTATE, (Parcelable) newState);
        if (mContext != null)
        {
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Pause the download.
     */
    public void pause()
    {
        if (mDownloadItem == null)
        {
            return;
        }
        StateChangedNotifier notifier = null;
        synchronized (mStateLock)
        {
            if (!mDownloadItem.canPause())
            {
                return;
            }

            DownloadItemState downloadItemState =
                    (mDownloadItem.canPause()) ?
                            DownloadItemState.PAUSING :
                            DownloadItemState.PAUSED;

            notifier = setDownloadItemState(downloadItemState);
        }

        if (notifier != null)
        {
            notifier.notifyListeners();
        }
    }

    /**
     * Asks the media scanner to index the downloaded file. Any exception is only logged, so a
     * failed scan never fails the download.
     */
    protected void scanTrack(DownloadLibraryType.Tracks track, String filePath)
    {
        try
        {
            Log.debug(TAG, "scanning track %s at %s", track.toString(), filePath);
            MediaScanner.scan(mContext, filePath);
        }
        catch(Exception e)
        {
            Log.debug(TAG, "MediaScanner exception: %s", e);
        }
    }

    /**
     * Writes the new state to the row without locking and returns a notifier carrying the old and
     * new states. The callers here hold mStateLock and run the notifier afterwards. Returns null
     * when there is no row.
     */
    protected StateChangedNotifier setDownloadItemState(DownloadItemState newState)
    {
        if (mDownloadItem == null)
        {
            return null;
        }

        DownloadItemState oldState = mDownloadItem.getDownloadItemState();
        if (mDownloadItem != null)
        {
            mDownloadItem.setDownloadItemState(newState);
        }
        return new StateChangedNotifier(this, oldState, newState);
    }

    public void setQueueHasBeenPaused(boolean b)
    {
        mQueueHasBeenPaused = b;
    }

    /**
     * Start the download.
     */
    public void start()
    {
        // start() runs the whole download on the calling thread and returns only after the final
        // state is stored.
        if (mDownloadItem == null)
        {
            return;
        }

        Log.verbose(TAG, "DownloadItem - start - 0" + mDownloadItem.getDownloadItemState());

        // An item that canDownload refuses is left untouched, with no broadcast.
        if (!mDownloadItem.canDownload())
        {
            return;
        }

        synchronizedSetState(DownloadItemState.DOWNLOADING);

        Log.verbose(TAG, "DownloadItem - start - 1 - before start child");

        Intent intent = DownloadItemIntentTypes.createNewIntent(this, DownloadItemIntentTypes.ACTION_STARTED);
        mContext.sendBroadcast(intent);

        // UNKNOWN_ERROR stays the final state if startChild throws, including the base version's
        // UnsupportedOperationException.
        DownloadItemState finalState = DownloadItemState.UNKNOWN_ERROR;
        WakeLockWrapper wakeLockWrapper = new WakeLockWrapper();
        try
        {
            wakeLockWrapper.acquire(mContext);
            finalState = startChild();
        }
        catch (Exception e)
        {
            Log.error(TAG, "Caught exception", e);
        }
        finally
        {
            // The finally block always stores a final state and schedules the wake-lock release,
            // delayed by 10 seconds, whatever startChild did.
            wakeLockWrapper.delayedRelease(WAKELOCK_RELEASE_DELAY);
            synchronizedSetState(finalState);
        }

        Log.verbose(TAG, "DownloadItem - start - 2 - after start child - finalState: " + finalState);
    }

    /**
     * Start the child process of the Download Item.
     */
    protected DownloadItemState startChild()
    {
        // Subtypes must override this to perform the download and return its final state; the base
        // version throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronize the call to setState.
     */
    public void synchronizedSetState(DownloadItemState newState)
    {
        // Follows the same lock-then-notify pattern as cancel and pause, but does not check
        // whether the transition is allowed.
        StateChangedNotifier notifier = null;
        synchronized (mStateLock)
        {
            notifier = setDownloadItemState(newState);
        }
        if (notifier != null)
        {
            notifier.notifyListeners();
        }
    }
}
