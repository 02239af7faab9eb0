package com.amazon.mp3.service.download.types.downloaditem;

import com.amazon.mp3.library.download.item.DownloadItemState;

/**
 * StateChangedNotifier
 * 
 * Provides a way to notify a download item about a state change.
 */
class StateChangedNotifier
{
    private DownloadItem mDownloadItem;
    private DownloadItemState mOldState;
    private DownloadItemState mNewState;

    /**
     * Construct a new state changed notifier.
     * 
     * @param downloadItem Notifies this downloadItem of the state change.
     * @param oldState The old state of the download item.
     * @param newState The new state of the download item.
     */
    public StateChangedNotifier(DownloadItem downloadItem, DownloadItemState oldState, DownloadItemState newState)
    {
        mDownloadItem = downloadItem;
        mOldState = oldState;
        mNewState = newState;
    }
    
    /**
     * Sends the state changed notification. 
     */
    public void notifyListeners()
    {
        // A transition to the same state notifies nobody, so listeners only see real changes.
        if (mOldState == mNewState)
            return;

        // The item gets the states captured at construction, not whatever state it has now.
        mDownloadItem.onStateChanged(mOldState, mNewState);
    }
}
