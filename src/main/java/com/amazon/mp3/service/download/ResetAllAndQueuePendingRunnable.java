package com.amazon.mp3.service.download;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.util.Log;

/**
 * Full reset of the download library. It drops terminal items, clears the retry counts and states
 * of all non-expired items, removes Cirrus downloads outside supported regions, then queues
 * pending downloads.
 */
class ResetAllAndQueuePendingRunnable implements Runnable
{
  private static final String TAG = "DownloadService->ResetAllAndQueuePendingRunnable";

  private DownloadService mDownloadService;

  protected ResetAllAndQueuePendingRunnable(DownloadService downloadService)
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
        // Terminal items are removed before the resets, so the resets never touch them. Expired
        // items keep both their retry count and state.
        DownloadLibrary downloadLibrary = DownloadLibrary.getInstance(mDownloadService);
        
        // remove tracks/downloads/items in a terminal state
        downloadLibrary.removeByDownloadState(DownloadItemState.sTERMINAL_STATES);
        
        // reset all non-expired RETRY_COUNT values
        downloadLibrary.resetRetryCountNot(DownloadItemState.sEXPIRED_STATES);
        
        // reset all download states if and only if they aren't EXPIRED*
        downloadLibrary.resetDownloadStateNot(DownloadItemState.sEXPIRED_STATES);
        
        // If the user is not in a Cirrus-supported region, remove any queued Cirrus downloads
        if (!Configuration.getRegion().isCirrusSupportedLocaleDetected())
        {
          downloadLibrary.clearCirrusDownloads();
        }
        
        // Then search for any more pending downloads
        mDownloadService.queuePendingDownloads(true);
        // After a successful run the reference is dropped, so running again does nothing.
        mDownloadService = null;
      }
    }
    catch (Exception e)
    {
      Log.debug(TAG, "Exception while queueing pending downloads?!");
    }
  }
}
