/*
 * Wraps a DownloadItem so an executor can run it, with equality and hashing by item id so queued
 * copies of the same download match. run checks, in order, for a null or terminal item, Wi-Fi
 * policy, connectivity, mounted storage, free space and, for CIRRUS items, the signed-in account.
 * The first failing check records an error state on the item; if none fails, the item's own start
 * is called. dispose clears the item, after which run, cancel, equals and hashCode act as if no
 * item exists.
 */
package com.amazon.mp3.service.download.types.downloaditem;

import android.os.Environment;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.library.download.DownloadFileUtil;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.Log;

/**
 * DownloadItemRunnable is a runnable wrapper around a {@link DownloadItem}.
 */
public class DownloadItemRunnable implements Runnable
{
    private static final String LOGTAG = "DownloadItemRunnable";
    
    /**
     * Cleared by dispose, so every method checks it for null before use.
     */
    private DownloadItem mDownloadItem = null;
    
    public DownloadItemRunnable(DownloadItem downloadItem)
    {
        super();
        mDownloadItem = downloadItem;
    }

    public void cancel(DownloadItemCancelType cancelType)
    {
        if (null != mDownloadItem)
            mDownloadItem.cancel(cancelType);
    }

    public void dispose()
    {
        mDownloadItem = null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by download item id and holds only while this runnable still has an item.
        // A disposed runnable on the other side never compares equal.
        if ((obj instanceof DownloadItemRunnable) && (null != mDownloadItem))
        {
            DownloadItemRunnable r = (DownloadItemRunnable) obj;
            // The other side is also checked, so a disposed argument yields false rather than
            // throwing.
            if (null != r.getDownloadItem()
                    && mDownloadItem.getDownloadItemId() == r.getDownloadItem().getDownloadItemId()) return true;
        }
        return false;
    }

    public DownloadItem getDownloadItem()
    {
        return mDownloadItem;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int, as Long.hashCode does; a disposed runnable uses
        // Long.MIN_VALUE, which folds to Integer.MIN_VALUE. Equal runnables share an id, so their
        // hashes agree.
        long id = (null != mDownloadItem) ? mDownloadItem.getDownloadItemId() : Long.MIN_VALUE;
        int hash = (int) (id ^ (id >>> 32));
        return hash;
    }

    public void run()
    {
        Log.verbose(LOGTAG, "DownloadItemRunnable - run - 0 - mDownloadItem: %s", String.valueOf(mDownloadItem));
        if (null == mDownloadItem)
        {
            Log.verbose(LOGTAG, "DownloadItemRunnable - run - 0a - mDownloadItem is null");
            return;
        }

        DownloadLibraryType.DownloadItems actualDownloadItem = mDownloadItem.getDownloadItem();
        if (null == actualDownloadItem)
        {
            Log.verbose(LOGTAG, "DownloadItemRunnable - run - 0b - actualDownloadItem is null");
            return;
        }

        try
        {
            // A terminal item is left untouched: no state is set, but the finally block's pause
            // still runs.
            if (DownloadItemState.isTerminalState(mDownloadItem.getDownloadItemState()))
            {
                Log.verbose(LOGTAG, "DownloadItemRunnable - run - 1a - item state is terminal");
                return;
            }
            
            // Wi-Fi policy is tested before general connectivity, so a Wi-Fi-only setting reports
            // WIFI_REQUIRED_ERROR even when mobile data works.
            if (ConnectivityUtil.isWifiRequiredForDownloads() && !ConnectivityUtil.isWifiConnected())
            {
                mDownloadItem.synchronizedSetState(DownloadItemState.WIFI_REQUIRED_ERROR);
                Log.verbose(LOGTAG, "DownloadItemRunnable - run - 1b - wifi required");
            }
            else if (!ConnectivityUtil.hasValidInternetConnection() || !ConnectivityUtil.isAvailable())
            {
                mDownloadItem.synchronizedSetState(DownloadItemState.INVALID_CONNECTIVITY);
                Log.verbose(LOGTAG, "DownloadItemRunnable - run - 1c - invalid connectivity");
            }
            else if (!"mounted".equals(Environment.getExternalStorageState()))
            {
                mDownloadItem.synchronizedSetState(DownloadItemState.getStorageMediaState());
                Log.verbose(LOGTAG, "DownloadItemRunnable - run - 1d - storage media full");
            }
            else
            {
                // require 10% more free space than the remaining download size
                long requiredSpace = (long) (1.1 * actualDownloadItem.getRemainingFileSize());
                // For example, 100 MB remaining gives a required 110 MB, so 105 MB free is
                // rejected as full storage.
                long freeSpace = DownloadFileUtil.getExternalMediaFreeSpace();
                // A zero or negative value on either side skips the check, so an unknown
                // free-space figure does not block the download.
                if (requiredSpace > 0 && freeSpace > 0 && freeSpace < requiredSpace)
                {
                    mDownloadItem.synchronizedSetState(DownloadItemState.getStorageMediaState());
                    Log.verbose(LOGTAG, "DownloadItemRunnable - run - 1e - storage media full");
                }
                else if (DownloadProviderType.CIRRUS == mDownloadItem.getProviderType()
                        && !new AccountCredentials(mDownloadItem.getContext()).getEmailAddress()
                            .equals(mDownloadItem.getDownloadItem().getPurchaseUserName()))
                {
                    // Only CIRRUS items compare the signed-in account's email with the purchase
                    // user name.
                    Log.verbose(LOGTAG, "DownloadItemRunnable - run - 1f - account mismatch");
                    mDownloadItem.synchronizedSetState(DownloadItemState.CIRRUS_ACCOUNT_MISMATCH);
                }
                else
                {
                    Log.verbose(LOGTAG, "DownloadItemRunnable - run - 2 - before downloadItem start");
                    mDownloadItem.start();
                    Log.verbose(LOGTAG, "DownloadItemRunnable - run - 3 - after downloadItem start");
                }
            }
        }
        catch (Exception e)
        {
            // Any exception becomes UNKNOWN_ERROR; the field is checked again because dispose can
            // clear it.
            Log.debug(LOGTAG, "Caught exception", e);
            if (null != mDownloadItem)
                mDownloadItem.synchronizedSetState(DownloadItemState.UNKNOWN_ERROR);
        }
        finally
        {
            try
            {
              // Pauses 500 ms after each attempt that gets past the null checks; an interrupt is
              // swallowed, and the thread's interrupt flag stays cleared.
              Thread.sleep(500);
            }
            catch(InterruptedException e) 
            {
                // do nothing
            }
        }
    }
}
