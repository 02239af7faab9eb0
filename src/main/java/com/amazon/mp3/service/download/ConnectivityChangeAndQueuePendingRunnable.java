/*
 * Once the device has a usable internet connection, clears the retry counts and states of
 * downloads that failed for connectivity reasons and asks the DownloadService to queue its pending
 * downloads. After one such pass the service reference is dropped, so later runs do nothing; a run
 * without connectivity changes nothing and leaves the reference in place.
 */
package com.amazon.mp3.service.download;

import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.Log;

class ConnectivityChangeAndQueuePendingRunnable implements Runnable {
    private DownloadService mDownloadService;
    private static final String TAG = "DownloadService->ConnectivityChangeAndQueuePendingRunnable";
    
    protected ConnectivityChangeAndQueuePendingRunnable(DownloadService downloadService) {
        mDownloadService = downloadService;
    }
    
    @Override
    public void run() {
        try {
            if (mDownloadService != null) {
                DownloadLibrary downloadLibrary = DownloadLibrary.getInstance(mDownloadService);

                boolean hasInternet = ConnectivityUtil.hasValidInternetConnection();
                boolean connectionAvailable = ConnectivityUtil.isAvailable();
                if (hasInternet && connectionAvailable) {
                    // Wi-Fi-required failures are reset only when downloads may use any network or
                    // Wi-Fi is connected, so they would not just fail again.
                    if (!ConnectivityUtil.isWifiRequiredForDownloads() || ConnectivityUtil.isWifiConnected()) {
                        downloadLibrary.resetRetryCount(DownloadItemState.WIFI_REQUIRED_ERROR);
                        downloadLibrary.resetDownloadState(DownloadItemState.WIFI_REQUIRED_ERROR);
                    }
                    downloadLibrary.resetRetryCount(DownloadItemState.INVALID_CONNECTIVITY);
                    downloadLibrary.resetDownloadState(DownloadItemState.INVALID_CONNECTIVITY);
                    downloadLibrary.resetRetryCount(DownloadItemState.NETWORK_ERROR);
                    downloadLibrary.resetDownloadState(DownloadItemState.NETWORK_ERROR);
                    mDownloadService.queuePendingDownloads(true);
                    // release the download service reference; later runs become no-ops
                    mDownloadService = null;
                }  
            }
        }
        catch (Exception e) {
            // Any failure is logged and swallowed; the reference stays set if it happens before
            // the reset.
            Log.debug(TAG, "Exception while queueing pending downloads?!");
        }
    }
}
