/*
 * One-shot runnable that asks the download service to queue pending downloads and then drops its
 * service reference, so any later run does nothing; exceptions are only logged at debug level.
 */
package com.amazon.mp3.service.download;

import com.amazon.mp3.util.Log;

class QueuePendingRunnable implements Runnable
{
  private static final String TAG = "DownloadService->QueuePendingRunnable";

  private DownloadService mDownloadService;

  protected QueuePendingRunnable(DownloadService downloadService)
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
        mDownloadService.queuePendingDownloads(true);
        mDownloadService = null;
      }
    }
    catch (Exception e)
    {
      Log.debug(TAG, "Exception while queueing pending downloads?!");
    }
  }
}
