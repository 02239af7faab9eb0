/*
 * Runnable that resets the retry count and download state of items in the
 * STORAGE_MEDIA_UNAVAILABLE state, then asks the service to queue pending downloads.
 */
package com.amazon.mp3.service.download;

import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.util.Log;

class MediaMountedAndQueuePendingRunnable implements Runnable
{
  private static final String TAG = "DownloadService->MediaMountedAndQueuePendingRunnable";

  private DownloadService mDownloadService;

  protected MediaMountedAndQueuePendingRunnable(DownloadService downloadService)
  {
    mDownloadService = downloadService;
  }

  @Override
  public void run()
  {
    try
    {
      if (mDownloadService != null)
      {
        DownloadLibrary downloadLibrary = DownloadLibrary.getInstance(mDownloadService);
        
        // Both calls select items by the STORAGE_MEDIA_UNAVAILABLE state.
        downloadLibrary.resetRetryCount(DownloadItemState.STORAGE_MEDIA_UNAVAILABLE);
        downloadLibrary.resetDownloadState(DownloadItemState.STORAGE_MEDIA_UNAVAILABLE);
        
        // Then search for any more pending downloads
        mDownloadService.queuePendingDownloads(true);
        // Dropping the service reference makes the runnable one-shot, so a second run does
        // nothing.
        mDownloadService = null;
      }
    }
    catch (Exception e)
    {
      // Exceptions are only logged at debug level.
      Log.debug(TAG, "Exception while queueing pending downloads?!");
    }
  }
}
