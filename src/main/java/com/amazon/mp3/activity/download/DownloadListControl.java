package com.amazon.mp3.activity.download;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.playlist.PlaylistUtil;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.DownloadLibraryType.DownloadItems;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemCancelType;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemIntentTypes;

/**
 * Handles the ListView and ContextMenu creation for the DownloadActivity.
 */
class DownloadListControl implements View.OnCreateContextMenuListener, 
    AdapterView.OnItemClickListener {

    /**
     * Only the row ID is fetched. bindView gets everything else through the download library.
     */
    private static final String[] PROJECTION = {"_id"};

    private DownloadActivity mActivity;
    private DownloadListAdapter mDownloadListAdapter;
    private Handler mHandler;
    private DownloadActivityModel mModel;
    private Dialog mCurrentErrorDialog;
    private long mCurrentErrorDialogItemId;
    private long mCurrentContextMenuItemId;
    private Dialogs mDialogs;
    private Runnable mRequeryAdapterRunnable;
    private ContextMenu mCurrentContextMenu;
    private DownloadLibraryType.DownloadItems mTempDownloadItem;
    private Views mViews;

    /**
     * Constructor for DownloadListControl.
     * 
     * @param activity the DownloadActivity being handled by this Object
     */
    DownloadListControl(DownloadActivity activity) {
        mActivity = activity;
        mModel = mActivity.getModel();
        mViews = mActivity.getViews();
        mDialogs = mActivity.getDialogs();
        mHandler = new Handler();
        mTempDownloadItem = new DownloadLibraryType.DownloadItems(mModel.getDownloadLibrary(), 0L);

        mViews.getDownloadListView().setOnCreateContextMenuListener(this);
        mViews.getDownloadListView().setOnItemClickListener(this);
        initialize();
    }

    /**
     * Sets up the ListView, so items can be displayed and clicked.
     */
    private void initialize() {
        // Let the active download status view show a context menu as well
        mViews.getDownloadStatusView().setOnCreateContextMenuListener(this);

        // This Runnable can be posted whenever we need to requery the DownloadListAdapter
        mRequeryAdapterRunnable = new Runnable() {
            public void run() {
                // Skipped while the activity is paused, and after dispose, once the model or
                // adapter is null.
                if (mModel != null && !mModel.getActivityPaused() && mDownloadListAdapter != null) {
                    mDownloadListAdapter.requery();
                }
            }
        };
    }

    /**
     * Creates a new DownloadListAdapter and sets it as the adapter for the downloads ListView.
     * Caches the adapter.
     */
    void createAndSetListAdapter() {
        // The adapter is built only once; later calls reuse it until dispose clears it.
        if (mDownloadListAdapter == null) {
            Cursor cursor = mModel.getDownloadLibrary().getCursorByDownloadState(PROJECTION, DownloadItemState.sLIST_ORDER);
            mDownloadListAdapter = new DownloadListAdapter(mActivity.getApplication(), mModel, cursor);

            if (mViews != null) {
                // Header and adapter are attached on the handler's thread. The runnable re-checks
                // mViews because dispose may clear it before the runnable runs.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mViews != null) {
                            // Add the header view before the adapter is first set:
                            if (mViews.getDownloadListView().getAdapter() == null) {
                                mViews.getDownloadListView().addHeaderView(mViews.getDownloadsListHeaderView());
                            }
                            mViews.getDownloadListView().setAdapter(mDownloadListAdapter);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the existing data from the ListView and disposes of model pointers.
     *
     * @return always true
     */
    boolean dispose() {
        if (mDownloadListAdapter != null) {
            mDownloadListAdapter.dispose();
            mDownloadListAdapter = null;
        }
        mModel = null;
        mActivity = null;
        mViews = null;
        mDialogs = null;
        mHandler = null;
        mCurrentContextMenu = null;
        mCurrentErrorDialog = null;

        return true;
    }

    /**
     * Stops a single downloadItem. If the downloadItem is the activeDownload, a cancel broadcast is
     * sent and the active download is reset (stopped). Otherwise, the item is removed from the library.
     *
     * @param libraryID the database ID for the downloadItem
     * @param cancelType the type of cancellation
     * @param activeDownload true if the libraryID is a reference to the active download
     */  
    void handleCancelItem(long libraryID, DownloadItemCancelType cancelType, boolean activeDownload) {
        if ((mActivity == null) || (mModel == null)) {
            return;
        }

        // Cancel the download accordingly:
        if (!activeDownload) {
            // A download that is not active is simply dropped from the library, and then the
            // screen is refreshed.
            mModel.getDownloadLibrary().removeDownloadItem(libraryID);
            mActivity.getActivityControl().updateAllElements();
        }
        else {
            // The running download belongs to the service, so the service is told by broadcast to
            // cancel it before the active-download display is reset.
            Intent intent = 
                DownloadItemIntentTypes.createNewIntent(libraryID,
                                                        DownloadItemIntentTypes.ACTION_CANCEL,
                                                        new Object[] {cancelType});
            mActivity.sendBroadcast(intent);
            mActivity.getActivityControl().resetActiveDownload();
        }
    }

    /**
     * Closes the context menu so it is no longer being displayed and updates the adapter.
     *
     * @param libraryID the database ID for the downloadItem
     */
    void handleDownloadItemFinished(long libraryID) {
        if ((libraryID == mCurrentContextMenuItemId) && (mCurrentContextMenu != null) && (mHandler != null)) {
            // Copied to a final local because the field is cleared below, before the posted close
            // runs.
            final ContextMenu tempContextMenu = mCurrentContextMenu;
            mHandler.post(new Runnable() {
                public void run() {
                    tempContextMenu.close();
                }
            });
            mCurrentContextMenu = null;
        }
        requeryAdapter();
    }

    /**
     * Closes the context menu so it is no longer being displayed and dismisses the error
     * dialog for the downloadItem.
     *
     * @param libraryID the database ID for the downloadItem
     */
    void handleDownloadItemStarted(long libraryID) {
        if ((libraryID == mCurrentContextMenuItemId) && (mCurrentContextMenu != null) && (mHandler != null)) {
            final ContextMenu tempContextMenu = mCurrentContextMenu;
            mHandler.post(new Runnable() {
                public void run() {
                    tempContextMenu.close();
                }
            });
            mCurrentContextMenu = null;
            // Long.MIN_VALUE marks that no menu item is being tracked; before the first menu the
            // field holds 0.
            mCurrentContextMenuItemId = Long.MIN_VALUE;
        }
        // The error dialog is dismissed only when it belongs to the item that just started.
        if (libraryID == mCurrentErrorDialogItemId && (mCurrentErrorDialog != null) && (mHandler != null)) {
            mCurrentErrorDialog.dismiss();
            mCurrentErrorDialog = null;
            mCurrentErrorDialogItemId = Long.MIN_VALUE;
        }
        requeryAdapter();
    }


    /**
     * Handles the selection for adapter-based downloads and the downloadStatus item header.
     *
     * @param menuItem the MenuItem that is currently being clicked by the user
     * @return true if we've handled the menu item press,
     *         false if the DownloadActivityModel reference is null or the item is unknown
     */
    boolean onContextItemSelected(MenuItem menuItem) {
        if (mModel == null) {
            return false;
        }

        boolean handled = false;
        Long libraryID = null;
        Long itemId = null;

        ActiveDownload activeDownload = mModel.getActiveDownload();
        if (activeDownload != null) {
            itemId = activeDownload.getLibraryID();
        }

        // Without a MenuInfo, the selection refers to the active download
        boolean activeDownloadContextItem = (menuItem.getMenuInfo() == null);
        // List rows supply an AdapterContextMenuInfo; the status view supplies none.
        if (!activeDownloadContextItem) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
            ItemTag itemTag = (ItemTag)adapterContextMenuInfo.targetView.getTag();
            if (itemTag != null) {
                libraryID = itemTag.getItemID();
            }
        }

        int itemID = menuItem.getItemId();
        switch (itemID) {
        case R.id.MenuDownloadContextDownloadNow:
            DownloadItems downloadItem = mModel.getDownloadLibrary().getDownloadItemById(libraryID, mTempDownloadItem);
            if (downloadItem != null) {
                // The cancel intent targets the active download (itemId). The chosen row's ID goes
                // along as DOWNLOADITEM_EXTRA_DOWNLOAD_NOW_ID.
                Intent intent = 
                    DownloadItemIntentTypes.createNewIntent(itemId, 
                                                            8, 
                                                            new Object[] {DownloadItemCancelType.DOWNLOAD_NOW});
                intent.putExtra("DOWNLOADITEM_EXTRA_DOWNLOAD_NOW_ID", libraryID);
                mActivity.sendBroadcast(intent);
                mActivity.getActivityControl().resetActiveDownload();
            }
            // Reported as handled even when the item lookup finds nothing.
            handled = true;
            break;
        case R.id.MenuDownloadContextRemoveItem:
            Long removeItemId;
            // From the status view the active download is removed; otherwise the selected row is
            // removed.
            if (activeDownloadContextItem) {
                removeItemId = itemId;
            } else {
                removeItemId = libraryID;
            }

            DownloadItems libraryDownloadItem = mModel.getDownloadLibrary().getDownloadItemById(removeItemId, mTempDownloadItem);

            // Show the cancel-deleting dialog for direct downloads, unless dialog null:
            if (libraryDownloadItem != null) {
                // Direct downloads go through a confirmation dialog. When no dialogs are
                // available, the item is cancelled at once.
                if ((libraryDownloadItem.getProviderType() == DownloadProviderType.DIRECT) && (mDialogs != null)) {
                    mDialogs.showCancelDirectDownload(removeItemId, DownloadItemCancelType.REMOVE, 
                                                      activeDownloadContextItem);
                } else {
                    handleCancelItem(removeItemId, DownloadItemCancelType.REMOVE, activeDownloadContextItem);
                }
            }
            handled = true;
            break;
        case R.id.MenuDownloadContextRetryFailed:
            mModel.getDownloadLibrary().resetRetryCount(libraryID);
            
            // Make sure the service is started so it can retry the download.
            mActivity.startService(DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
            handled = true;
            break;
        case R.id.MenuDownloadContextSavePlaylistFailed:
            downloadItem = mModel.getDownloadLibrary().getDownloadItemById(libraryID, mTempDownloadItem);
            if (downloadItem != null && downloadItem.getItemType() == DownloadItemType.PLAYLIST) {
                DownloadLibraryType.Playlists playlist = (DownloadLibraryType.Playlists)downloadItem.getLinkedItem();
                if (playlist != null) {
                    String playlistName = playlist.getName();
                    // A missing or empty name creates nothing.
                    if (playlistName != null && playlistName.length() > 0) {
                        // The playlist is created first so that its Uri can receive this download
                        // item's tracks.
                        Uri createdPlaylistUri = 
                            PlaylistUtil.createUdoPlaylist(mActivity.getApplication(), "local", 
                                                           playlistName, true);
                        mModel.getDownloadLibrary().insertUdoPlaylistTracks(mActivity.getApplication(), createdPlaylistUri, libraryID);
                    }
                }
            }
            handled = true;
            break;
        }

        return handled;
    }

    /** {@inheritDoc} **/
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo contextMenuInfo) {
        long currentItemId;

        // Setup the context menu of the active download:
        if ((view instanceof DownloadStatusView) && (mModel != null)) {
            mActivity.getMenuInflater().inflate(R.menu.download_active_item_context, menu);

            // The context menu is that of the downloadItem that is currently downloading:
            ActiveDownload activeDownload = mModel.getActiveDownload();
            if (activeDownload != null) {
                currentItemId = activeDownload.getLibraryID();
                DownloadItems downloadItem = mModel.getDownloadLibrary().getDownloadItemById(currentItemId, mTempDownloadItem);
                if (downloadItem != null) {
                    // Set the menu header title to the currently downloading item:
                    menu.setHeaderTitle(downloadItem.getListItemText());
                    // The menu is tracked only when the active item is found, so the
                    // started/finished events can close it.
                    mCurrentContextMenu = menu;
                    mCurrentContextMenuItemId = currentItemId;
                }
            }
        } else {
            // Setup the context menu of a downloadItem in the download library:
            mActivity.getMenuInflater().inflate(R.menu.download_item_context, menu);
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
            ItemTag itemTag = (ItemTag)adapterContextMenuInfo.targetView.getTag();

            // The menu is already inflated, so returning here shows it unpruned.
            if ((mModel == null) || (itemTag == null)) {
                return;
            }

            currentItemId = itemTag.getItemID();
            // Recorded before the lookup, so even a menu for an item that is not found can be
            // closed by the started/finished handlers.
            mCurrentContextMenu = menu;
            mCurrentContextMenuItemId = currentItemId;
            DownloadItems downloadItem = mModel.getDownloadLibrary().getDownloadItemById(currentItemId, mTempDownloadItem);

            // Adjust the context menu based on the selected downloadItem's state:
            if (downloadItem != null) {
                // Set the menu header title to the selected downloadItem:
                menu.setHeaderTitle(downloadItem.getListItemText());

                // Remove menu items based on the downloadItem state
                DownloadItemState itemState = downloadItem.getDownloadItemState();
                // Error states lose Download Now, and expired ones also lose Retry. Non-error
                // states never offer Retry.
                if (DownloadItemState.isErrorState(itemState)) {
                    menu.removeItem(R.id.MenuDownloadContextDownloadNow);
                    if (DownloadItemState.isExpiredState(itemState)) {
                        menu.removeItem(R.id.MenuDownloadContextRetryFailed);
                    }
                } else {
                    menu.removeItem(R.id.MenuDownloadContextRetryFailed);
                }

                // Don't show the "download now" option while Cirrus streaming
                if (mModel.isCirrusStreaming()) {
                    menu.removeItem(R.id.MenuDownloadContextDownloadNow);
                }

                // Only failed playlists keep the save option, unless none of their tracks completed
                if (downloadItem.getItemType() == DownloadItemType.PLAYLIST
                    && DownloadItemState.isErrorState(itemState)) {
                    DownloadLibraryType.Playlists playlist = (DownloadLibraryType.Playlists)downloadItem.getLinkedItem();
                    // Returning here keeps the save option, and it also stays when no playlist is
                    // linked. Every other case falls through and removes it.
                    if ((playlist == null) || (playlist.getTracksCompletedCount() > 0)) {
                        return;
                    }
                }
                menu.removeItem(R.id.MenuDownloadContextSavePlaylistFailed);
            }
        }
    }

    /** {@inheritDoc} **/
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (view == null) {
            return;
        }

        // Show the error dialog when the tapped downloadItem is in an error state
        Object tag = view.getTag();
        // Only views tagged with an ItemTag are handled; all other views are ignored.
        if ((mModel != null) && (tag instanceof ItemTag)) {
            ItemTag itemTag = (ItemTag)tag;
            DownloadItems downloadItem = mModel.getDownloadLibrary().getDownloadItemById(itemTag.getItemID(), mTempDownloadItem);
            if (downloadItem == null) {
                return;
            }
            DownloadItemState itemState = downloadItem.getDownloadItemState();
            if (DownloadItemState.isErrorState(itemState)) {
                mCurrentErrorDialog = mDialogs.showDownloadErrorDialog(downloadItem, itemState);
                // Kept so handleDownloadItemStarted can dismiss this dialog when the same ID
                // starts.
                mCurrentErrorDialogItemId = downloadItem.getDownloadItemId();
            }
        }
    } 

    /**
     * Handles the options menu item click event.
     *
     * @param featureID the feature ID corresponding to the menu that is being clicked
     * @param menuItem the MenuItem from which the click originated
     * @return true if the MenuItem was handled
     */
    boolean onMenuItemSelected(int featureID, MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
        case R.id.MenuDownloadRetryFailed:
            if (mModel != null) {
                // EXPIRED is passed as the state to leave out, which matches the context menu
                // offering no retry for expired items.
                mModel.getDownloadLibrary().resetRetryCountNot(DownloadItemState.EXPIRED);
            }
            // Runs even when there is no model, so the service is started either way.
            mActivity.startService(DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
            handled = true;
            break;
        }

        return handled;
    }

    /**
     * Queues a request to requery the DownloadListAdapter.
     */
    void requeryAdapter() {
        // Posted so the requery runs on the handler's thread. This needs a handler, so it must not
        // be called after dispose.
        mHandler.post(mRequeryAdapterRunnable);
    }
}
