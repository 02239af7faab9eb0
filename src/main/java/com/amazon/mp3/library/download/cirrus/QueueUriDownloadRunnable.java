/*
 * Runs on the caller's thread, or the thread it is posted to, and turns each cirrus URI into a
 * download request. Null URIs and URIs that do not parse into a bundle are skipped.
 */
package com.amazon.mp3.library.download.cirrus;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.service.download.DownloadServiceIntentTypes;

import java.util.List;

public class QueueUriDownloadRunnable implements Runnable
{
    private static final String sTAG = "QueueUriDownloadRunnable";
    
    private Context mContext;
    private List<Uri> mUriList;
    private boolean mSilentEnqueue;
    
    public QueueUriDownloadRunnable(Context context, List<Uri> uriList, boolean silentEnqueue)
    {
        mContext = context;
        mUriList = uriList;
        mSilentEnqueue = silentEnqueue;
    }

    @Override
    public void run()
    {
        if (mUriList != null && mUriList.size() > 0)
        {
            CirrusUriBundle cirrusUriDownloads;
            // OR-accumulated, so a single accepted item is enough.
            boolean ok = false;

            for (Uri uri : mUriList)
            {
                if (uri == null)
                    continue;

                cirrusUriDownloads = CirrusUriHelper.parseCirrusUriDownloads(mContext, uri);
                if (cirrusUriDownloads != null)
                    ok |= CirrusUriDatabaseResolver.processUriItem(mContext, cirrusUriDownloads, mSilentEnqueue);
            }
            // The download service is started at most once per run, and only if some URI was
            // accepted.
            if (ok)
                mContext.startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
        }
    }
}
