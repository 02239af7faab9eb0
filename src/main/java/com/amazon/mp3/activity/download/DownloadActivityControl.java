package com.amazon.mp3.activity.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.service.download.queue.DownloadQueueIntentTypes;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemIntentTypes;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.PersistentPlayerWrapper;

/**
 * The DownloadActivityControl class is the "control" in the MVC pattern for the Download activity.
 *
 * In the MVC pattern, the control's job is to mediate between the view(s) and model.
 *
 * NOTE: Some methods within this class are called from multiple worker threads and hence
 * require thread synchronization or are called from the Main UI thread and hence when appropriate,
 * the Handler delegate forces execution on the Main UI thread of operations affecting the
 * DownloadStatusView and any other UI elements
 *
 */
class DownloadActivityControl {
    /**
     * TAG is for logging messages.
     */
    private static final String TAG = DownloadActivityControl.class.getSimpleName();

    /**
     * HIGHLIGHT_COLOR is the color to use for highlighting the play/pause button of the player
     * while Cirrus Streaming is currently active.
     */
    private static final int HIGHLIGHT_COLOR = 0x44ffffff;

    /**
     * MAX_TOAST_TIME is the minimum time in milliseconds between two streaming-active notifications,
     * and also how long the play/pause button of the player stays highlighted.
     */
    private static final int MAX_TOAST_TIME = 4000;

    /**
     * mActivity is a reference to the Activity instance.
     */
    private DownloadActivity mActivity;

    /**
     * mModel is a reference to the Activity's Model.
     */
    private DownloadActivityModel mModel;

    /**
     * mViews is a reference to the Activity's Views.
     */
    private Views mViews;

    /**
     * mListControl is a reference to the list control object for the download list.
     */
    private DownloadListControl mListControl;

    /**
     * mDownloadQueueReceiver is the broadcast receiver for receiving notifications from the Download Queue.
     */
    private DownloadQueueBroadcastReceiver mDownloadQueueReceiver;

    /**
     * mDownloadItemReceiver is the broadcast receiver for receiving notifications from the Download Items
     * contained within the Download Library.
     */
    private DownloadItemBroadcastReceiver mDownloadItemReceiver;

    /**
     * mHandler is the main UI thread handler for executing code on the main UI thread.
     */
    private Handler mHandler;

    /**
     * mUpdateAllElementsRunnable is a runnable posted to the main UI thread which updates all of the background controlled UI elements.
     */
    private Runnable mUpdateAllElementsRunnable;

    /**
     * mUpdateStatusViewRunnable is a runnable which updates the download status view.
     */
    private Runnable mUpdateStatusViewRunnable;

    /**
     * mUpdateTitleBarRunnable is a runnable which updates the title bar.
     */
    private Runnable mUpdateTitleBarRunnable;

    /**
     * mToastStreamingActive is a toast for warning the user that Cirrus streaming is active.
     */
    private Toast mToastStreamingActive;

    /**
     * mLastToastStreamTime is the last time the user was notified that Cirrus streaming was active.
     */
    private long mLastToastStreamTime;

    /**
     * mCachedItemCount caches the currently known item count
     */
    private int mCachedItemCount;
    /**
     * mCachedRemainingTracks caches the currently know remaining track count
     */
    private int mCachedRemainingTracks;
    
    /**
     * DownloadActivityControl is the constructor for the download activity control.
     */
    DownloadActivityControl(DownloadActivity activity) {
        mActivity = activity;
        mModel = mActivity.getModel();
        mViews = mActivity.getViews();
        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on the main UI thread for the posted runnables to touch views
        // safely.
        mHandler = new Handler();
        mToastStreamingActive = Toast.makeText(mActivity, R.string.dmusic_download_toast_pause_streaming, Toast.LENGTH_LONG);
        initialize();
    }

    /**
     * Cleanup should be called before the Activity that uses this gets destroyed.
     */
    boolean dispose() {
        try {
            if ((mActivity != null) && (mDownloadQueueReceiver != null)) {
                mActivity.unregisterReceiver(mDownloadQueueReceiver);
            }
        }
        catch (Exception e) {
            Log.debug(TAG, "dispose error: exception while unregistering Intent receiver.");
        }
        // Each receiver is unregistered in its own try block, so a failure on the first one still
        // lets the second be unregistered.
        try {
            if ((mActivity != null) && (mDownloadItemReceiver != null)) {
                mActivity.unregisterReceiver(mDownloadItemReceiver);
            }
        }
        catch (Exception e) {
            Log.debug(TAG, "dispose error: exception while unregistering Intent receiver.");
        }

        // Clearing these references turns later callbacks into no-ops: receivers, runnables and
        // worker threads check mModel, mViews, mListControl or mHandler for null and return early.
        mActivity = null;
        mModel = null;
        mViews = null;
        mListControl = null;
        mHandler = null;
        mToastStreamingActive = null;
        return true;
    }

    /**
     * initialize is called by the constructor after it initializes the member variables for this class.
     */
    private void initialize() {
        /**
         * The OnClickListener for the play/pause button in the Bottom Control Bar.
         */
        {
            OnClickListener listener =
                    new OnClickListener() {
                        public void onClick(View v) {
                            if (mModel != null) {
                                //  a paused queue is not started while Cirrus streaming is active
                                if ((mModel.getQueuePaused() && mModel.isCirrusStreaming())) {
                                    handleNotifyUserStreamingActive();
                                }
                                else {
                                    // Passing the negated paused state means a running queue
                                    // (false) asks for a pause (true), and a paused queue asks for
                                    // a resume.
                                    handleDownloadQueueStartAction(!mModel.getQueuePaused());
                                    return;
                                }
                            }
                            else {
                                return;
                            }
                        }
                    };
            mActivity.getViews().getStartPauseButton().setOnClickListener(listener);
        }

        mDownloadQueueReceiver = new DownloadQueueBroadcastReceiver();
        // The filter action strings must match the ones the download queue and download items
        // broadcast with; both receivers are removed in dispose.
        mActivity.registerReceiver(mDownloadQueueReceiver, new IntentFilter("com.amazon.mp3.service.download.queue.DOWNLOADQUEUE"));

        mDownloadItemReceiver = new DownloadItemBroadcastReceiver();
        mActivity.registerReceiver(mDownloadItemReceiver, new IntentFilter("com.amazon.mp3.library.download.types.DOWNLOADITEM"));

        final Resources resources = mActivity.getResources();

        /**
         * initialize mUpdateAllElementsRunnable with a new Runnable.
         */
        this.mUpdateAllElementsRunnable = new Runnable() {
            public void run() {
                // Refreshes are dropped while the activity is paused, and after dispose, when
                // mModel is null.
                if ((mModel == null) || mModel.getActivityPaused()) {
                    return;
                }
                // These run synchronously inside this main-thread call. mListControl is not
                // null-checked here, so postInitialize must have run before the first refresh is
                // posted.
                mUpdateStatusViewRunnable.run();
                mUpdateTitleBarRunnable.run();
                mListControl.requeryAdapter();
            }
        };

        /**
         * initialize mUpdateStatusViewRunnable with a new Runnable.
         */
        this.mUpdateStatusViewRunnable = new Runnable() {
            public void run() {
                if (mModel == null) {
                    return;
                }
                // Held so the fields read here stay consistent with set() and reset(), which run
                // under the same lock.
                synchronized (mModel.getActiveDownloadLock()) {
                    ActiveDownload activeDownload = mModel.getActiveDownload();
                    DownloadStatusView statusView = mViews.getDownloadStatusView();
                    // A negative library ID marks "no active download". The view is hidden and its
                    // tag cleared so nothing points at a stale item.
                    if (activeDownload.getLibraryID() < 0) {
                        mModel.setStatusViewVisible(false);
                        statusView.reset();
                        statusView.setVisibility(DownloadStatusView.GONE);
                        statusView.setTag(null);
                    }
                    else {
                        mModel.setStatusViewVisible(true);
                        statusView.setVisibility(DownloadStatusView.VISIBLE);
                        statusView.updateAlbumArtImage(activeDownload.getASIN());
                        statusView.updateTextViews(
                                        activeDownload.getStatusText1(),
                                        activeDownload.getStatusText2(),
                                        activeDownload.getStatusText3(),
                                        activeDownload.getStatusText4());
                        // The tag carries the library ID of the item the status view currently
                        // shows.
                        statusView.setTag(new ItemTag(activeDownload.getLibraryID()));

                        if (DownloadItemType.isGroupedItem(activeDownload.getItemType())) {
                            statusView.setGroupedItemVisibility(View.VISIBLE);
                        }
                        else {
                            statusView.setGroupedItemVisibility(View.GONE);
                        }

                        // The button shows the action a tap will perform: start while the queue is
                        // paused, pause while it runs. This corrects any optimistic change made by
                        // handleDownloadQueueStartAction.
                        if (mModel.getQueuePaused()) {
                            mViews.getStartPauseButton().setImageResource(R.drawable.downloadqueue_button_start);
                        }
                        else {
                            mViews.getStartPauseButton().setImageResource(R.drawable.downloadqueue_button_pause);
                        }
                    }
                }
            }
        };

        /**
         * initialize mUpdateTitleBarRunnable with a new Runnable.
         */
        this.mUpdateTitleBarRunnable = new Runnable() {
            public void run() {
                //  event reports can arrive after this control is disposed; if mModel is null, just don't update
                if (mModel == null) {
                    return;
                }
                // These counts are filled by the worker thread in updateAllElements and may lag
                // slightly behind the library.
                int itemCount = mCachedItemCount;
                int songCount = mCachedRemainingTracks;

                // The paused title is used only when items exist. An empty queue always gets the
                // count title, even if it is paused.
                if ((itemCount > 0) && mModel.getQueuePaused()) {
                    mViews.getActionBar().setTitleBar(String.format("%s: %s",
                            resources.getString(R.string.dmusic_activity_downloads),
                            resources.getString(R.string.dmusic_download_title_paused)));
                }
                else if (itemCount > 0) {
                    ActionBar actionBar = mViews.getActionBar();
                    // Each plural is chosen by its own count and also receives it as the format
                    // argument. For example, itemCount 2 and songCount 15 pick the forms for 2 and
                    // 15 independently.
                    actionBar.setTitleBar(String.format("%s: %s %s",
                            resources.getString(R.string.dmusic_activity_downloads),
                            resources.getQuantityString(R.plurals.dmusic_download_title_in_queue_items, itemCount, itemCount),
                            resources.getQuantityString(R.plurals.dmusic_download_title_in_queue_songs, songCount, songCount)));
                }
                else {
                    // With itemCount 0, only the item plural is shown, using the form for zero.
                    ActionBar actionBar = mViews.getActionBar();
                    actionBar.setTitleBar(String.format("%s: %s",
                            resources.getString(R.string.dmusic_activity_downloads),
                            resources.getQuantityString(R.plurals.dmusic_download_title_in_queue_items, itemCount, itemCount)));
                }
            }
        };
    }

    /**
     * Invoked to clear the expired downloads.
     */
    void clearExpiredDownloads() {
        // Only opens the dialog; this method itself deletes nothing.
        mActivity.getDialogs().showClearExpiredDownloads();
    }

    /**
     * postInitialize should be called after the constructor and initialize have been called.
     */
    void postInitialize() {
        // Must run before any update is posted, because mUpdateAllElementsRunnable calls
        // mListControl without a null check.
        mListControl = mActivity.getListControl();
    }

    /**
     * resetActiveDownload resets all the data associated with the current active download.
     */
    void resetActiveDownload() {
        if (mModel == null) {
            return;
        }
        // Reset and refresh are requested under the lock. updateAllElements only starts a thread,
        // so no UI work happens while the lock is held.
        synchronized (mModel.getActiveDownloadLock()) {
            ActiveDownload activeDownload = mModel.getActiveDownload();
            activeDownload.reset();
            updateAllElements();
        }
    }

    /**
     * updateActiveDownload updates the current active download with the information
     * from the download library associated with the libraryID passed as a parameter.
     *
     * @param libraryID The ID of the DownloadLibrary entry which has changed.
     */
    void updateActiveDownload(long libraryID) {
        if (mModel == null) {
            return;
        }
        synchronized (mModel.getActiveDownloadLock()) {
            ActiveDownload activeDownload = mModel.getActiveDownload();
            DownloadLibraryType.DownloadItems downloadItem = mModel.getDownloadLibrary().getDownloadItemById(libraryID);
            // An unknown ID leaves the active download unchanged, but a refresh is still
            // requested.
            if (downloadItem != null) {
                activeDownload.set(libraryID,
                                downloadItem.getItemType(),
                                downloadItem.getStatusASIN(),
                                downloadItem.getStatusText1(),
                                downloadItem.getStatusText2(),
                                downloadItem.getStatusText3(),
                                downloadItem.getStatusText4());
            }
            updateAllElements();
        }
    }

    /**
     * updateAllElements update everything based on the current download queue and status.
     *
     * The counts are refreshed on a separate thread, and the UI update is then posted to the main UI thread.
     */
    void updateAllElements() {
        // A null handler means dispose has run, so no thread is started.
        if (mHandler != null) {
            // A new thread is started per call, with no coalescing. Each event costs one library
            // count query and one posted UI refresh.
            new Thread(new Runnable() {
                public void run() {
                    // Update the caches on any thread
                    updateCountCaches();
                    //  UI must update on main thread only
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(mUpdateAllElementsRunnable);
                    }
                }
            }, "UpdateAllElementsThread").start();
        }
    }

    /**
     * handleDownloadQueueStartAction handles the user pressing the play or pause button.
     *
     * @param pauseQueue if true, the user wants to stop the download queue; otherwise, the user wants to start the download queue.
     */
    private void handleDownloadQueueStartAction(boolean pauseQueue) {
        if ((mModel == null) || (mActivity == null)) {
            return;
        }
        ImageButton buttonPlayPause = mActivity.getViews().getStartPauseButton();
        // The icon changes before the queue reacts. The next status view refresh sets it again
        // from the service's actual paused state.
        if (pauseQueue) {
            //  the current call is to STOP the queue
            //  change button caption now
            buttonPlayPause.setImageResource(R.drawable.downloadqueue_button_start);
            //  send command to queue handler now
            mActivity.sendBroadcast(DownloadQueueIntentTypes.createNewIntent(
                    DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_PAUSE, true));
        }
        else {
            //  the current call is to RESUME
            //  change button caption now
            buttonPlayPause.setImageResource(R.drawable.downloadqueue_button_pause);
            //  send command to queue handler
            mActivity.sendBroadcast(DownloadQueueIntentTypes.createNewIntent(
                    DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_START, true));
        }
    }
    
    /**
     * handleNotifyUserStreamingActive takes care of notifying user that Cirrus streaming is active.
     */
    private void handleNotifyUserStreamingActive() {
        if (mModel == null) {
            return;
        }
        PersistentPlayerWrapper mp3Player = mModel.getPersistentPlayerWrapper();
        // The throttle uses wall-clock time. mLastToastStreamTime starts at 0, so the first call
        // always gets through.
        long timeNow = System.currentTimeMillis();
        
        //  only allow this to be called if at least MAX_TOAST_TIME has elapsed
        if ((timeNow - mLastToastStreamTime) < MAX_TOAST_TIME) {
            //  skip the rest of the actions below
            return;
        }
        //  update the time now
        mLastToastStreamTime = timeNow;

        //  if we have a player object, then display the player....
        if (mp3Player != null) {
            if (!mp3Player.isVisible()) {
                mp3Player.show(true);
            }
            //
            //  and show the streaming-active toast
            mToastStreamingActive.show();
            // The button is captured now, so both runnables below act on it without reading
            // control fields that dispose may clear.
            final ImageButton playPauseButton = mp3Player.getPlayPauseButton();
            /**
             * Highlight the Play/Pause button in the player now and clear the highlight after MAX_TOAST_TIME.
             */
            mHandler.post(new Runnable() {
                public void run() {
                    if (playPauseButton != null) {
                        playPauseButton.setColorFilter(HIGHLIGHT_COLOR, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });
            // The highlight is cleared 4000 ms later, matching the throttle window. A new
            // highlight therefore never overlaps an old one.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (playPauseButton != null) {
                        playPauseButton.setColorFilter(null);
                    }
                }
            }, MAX_TOAST_TIME);
        }
    }

    /**
     * The broadcast receiver for receiving any messages from the Download Manager.
     */
    private final class DownloadQueueBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long libraryID;
            // A missing action reads as Integer.MIN_VALUE, which only shows up in the log line
            // when validation fails.
            int actionType = intent.getIntExtra("DOWNLOADQUEUE_ACTION", Integer.MIN_VALUE);
            if (!DownloadQueueIntentTypes.validateIntentAction(intent)) {
                Log.error(TAG, "DownloadQueueBroadcastReceiver - onReceive, invalid action type: " + actionType);
                return;
            }
            switch (actionType) {
                case DownloadQueueIntentTypes.ACTION_ITEMS_ADDED:
                case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_FINISHED:
                case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_PAUSED:
                case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_STARTED:
                    updateAllElements();
                    break;
                case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD:
                    // A missing ID defaults to a negative value, which leads to
                    // resetActiveDownload rather than a lookup.
                    libraryID = intent.getLongExtra("DOWNLOADQUEUE_EXTRA_ITEM_LIBRARYID", (long) Integer.MIN_VALUE);
                    if (libraryID >= 0) {
                        updateActiveDownload(libraryID);
                    }
                    else {
                        resetActiveDownload();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The broadcast receiver for receiving any messages from the Download Items themselves.
     */
    private final class DownloadItemBroadcastReceiver extends BroadcastReceiver {
        private void handleDownloadItemFinished(Intent intent) {
            if ((mListControl == null) || (mViews == null)) {
                return;
            }
            long libraryID = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", Long.MIN_VALUE);
            DownloadItemState finalState = intent.getParcelableExtra("DOWNLOADITEM_EXTRA_FINALSTATE");
            // A missing ID or a PAUSED final state is ignored; the list and progress are left as
            // they are.
            if ((libraryID == Long.MIN_VALUE) || (finalState == DownloadItemState.PAUSED)) {
                return;
            }
            mListControl.handleDownloadItemFinished(libraryID);
            mListControl.requeryAdapter();
            // The progress bar is cleared once an item has finished.
            mViews.getDownloadStatusView().updateProgress(0);
        }

        private void handleDownloadItemProgressChanged(Intent intent) {
            if ((mModel == null) || !mModel.getStatusViewVisible()) {
                return;
            }
            int progressPercent = intent.getIntExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", Integer.MIN_VALUE);
            // Zero, negative or missing progress is skipped. Resets to 0 are handled by the track
            // started and finished handlers.
            if (progressPercent > 0) {
                mViews.getDownloadStatusView().updateProgress(progressPercent);
            }
        }

        private void handleDownloadItemStarted(Intent intent) {
            Long libraryID = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", Long.MIN_VALUE);
            if ((mListControl == null) || (libraryID == Long.MIN_VALUE)) {
                return;
            }
            mListControl.handleDownloadItemStarted(libraryID);
        }

        private void handleDownloadItemTrackFinished(Intent intent) {
            Long libraryID = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", Long.MIN_VALUE);
            DownloadItemState finalState = intent.getParcelableExtra("DOWNLOADITEM_EXTRA_FINALSTATE");

            if ((mViews == null) || (libraryID == Long.MIN_VALUE)) {
                return;
            }

            // DOWNLOADED fills the bar and PAUSED keeps it as is. Every other state, including a
            // missing one (null), resets it to 0.
            if (finalState == DownloadItemState.DOWNLOADED) {
                mViews.getDownloadStatusView().updateProgress(100);
            }
            else if (finalState != DownloadItemState.PAUSED) {
                mViews.getDownloadStatusView().updateProgress(0);
            }
        }

        private void handleDownloadItemTrackStarted(Intent intent) {
            long libraryID = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", Long.MIN_VALUE);
            DownloadItemState startState = intent.getParcelableExtra("DOWNLOADITEM_EXTRA_STARTSTATE");

            if (mViews == null) {
                return;
            }

            // A null start state also resets progress, since null is not PAUSED.
            if (startState != DownloadItemState.PAUSED) {
                mViews.getDownloadStatusView().updateProgress(0);
            }
            // A negative ID skips the active-download update, but the full refresh below still
            // runs. With a valid ID the refresh is requested twice.
            if ((libraryID >= 0)) {
                updateActiveDownload(libraryID);
            }
            updateAllElements();
        }

        private void handleDownloadStateChanged(Intent intent) {
            DownloadItemState newState = intent.getParcelableExtra("DOWNLOADITEM_EXTRA_NEWSTATE");
            // Only completed states trigger a refresh. Other state changes would each start a
            // worker thread for no visible change.
            if (DownloadItemState.isCompletedState(newState)) {
                updateAllElements();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int actionType = intent.getIntExtra("DOWNLOADITEM_ACTION", Integer.MIN_VALUE);
            if (!DownloadItemIntentTypes.validateIntentAction(intent)) {
                Log.error(TAG, "TrackDownloadBroadcastReceiver - onReceive, invalid action type: " + actionType);
                return;
            }
            switch (actionType) {
                case DownloadItemIntentTypes.ACTION_STATECHANGED:
                    handleDownloadStateChanged(intent);
                    break;
                case DownloadItemIntentTypes.ACTION_STARTED:
                    handleDownloadItemStarted(intent);
                    break;
                case DownloadItemIntentTypes.ACTION_FINISHED:
                    handleDownloadItemFinished(intent);
                    break;
                case DownloadItemIntentTypes.ACTION_TRACK_STARTED:
                    handleDownloadItemTrackStarted(intent);
                    break;
                case DownloadItemIntentTypes.ACTION_TRACK_FINISHED:
                    handleDownloadItemTrackFinished(intent);
                    break;
                case DownloadItemIntentTypes.ACTION_PROGRESSCHANGED_FAST:
                    handleDownloadItemProgressChanged(intent);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * updateCountCaches caches the item count and the remaining track count from the download library.
     */
    protected void updateCountCaches() {
        // This runs on a worker thread, possibly after dispose has cleared mModel.
        DownloadActivityModel model = mModel;
        if (model == null) {
            return;
        }
        DownloadLibrary lib = model.getDownloadLibrary();
        // Written here on a worker thread without synchronization and read on the main thread by
        // mUpdateTitleBarRunnable.
        mCachedItemCount = lib.getDownloadItemCount();
        mCachedRemainingTracks = lib.getAllTracksRemainingCount();
    }

}
