/*
 * Downloads one track and reports its lifecycle as broadcasts. startChild decides the final state
 * in order. It first looks for a file of the expected size at the final path, then at the working
 * path. Next come the account check for CIRRUS items and the check for a remote URI starting with
 * "content". Only if none of these decides the state does a TrackDownload run, after a free-space
 * check. A DOWNLOADED result is moved to its final name, scanned and written to the local tracks
 * table. mTrackDownload exists only while a download runs, and getPercentComplete caches its value
 * so progress stays readable afterwards.
 */
package com.amazon.mp3.service.download.types.track;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.library.download.DownloadFileUtil;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.service.download.track.HttpExceptions;
import com.amazon.mp3.service.download.track.TrackDownload;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemIntentTypes;
import com.amazon.mp3.util.Log;

public class TrackItem extends DownloadItem
{
    private static final String TAG = "TrackItem";

    /**
     * Set only while startChild runs a download and cleared right after, so code reading progress
     * must allow null.
     */
    TrackDownload mTrackDownload;

    DownloadLibraryType.Tracks mTrack;

    public TrackItem(Context context, DownloadLibraryType.DownloadItems downloadItem, DownloadLibraryType.Tracks track)
    {
        super(context, downloadItem);
        mTrack = track;
    }

    @Override
    public int getPercentComplete()
    {
        // While a download runs, its live percentage is stored in mLastPercentComplete. Afterwards
        // the stored value is returned, so a paused item still reports how far it got.
        if (mTrackDownload != null)
        {
            mLastPercentComplete = mTrackDownload.getPercentComplete();
            return mLastPercentComplete;
        }
        else
        {
            return mLastPercentComplete;
        }
    }

    @Override
    protected void onFinished(DownloadItemState finalState)
    {
        Log.verbose(TAG, "TrackItem - onFinished - finalState: " + finalState);

        if (finalState == DownloadItemState.CANCELED)
        {
            final String trackFilePath = mTrack.getLocalFilepath();
            Log.verbose(TAG, "TrackItem - onFinished - CANCELED - trackFilePath: %s", trackFilePath);

            // Nothing is deleted when the track has no local path yet.
            if (trackFilePath != null)
            {
                final long fileSize = DownloadFileUtil.getFileSize(trackFilePath);
                final long trackFileSize = mTrack.getFileSize();
                Log.verbose(TAG, "TrackItem - onFinished - CANCELED - should delete: " + (fileSize != trackFileSize) + "; fileSize: " + fileSize + "; trackFileSize: " + trackFileSize);
                // Deletes the partial file left by a cancel. This happens only if the file is
                // non-empty and smaller than the expected size, so a file of exactly the
                // expected size is kept. An empty or oversized file is kept too.
                if ((fileSize > 0) && (fileSize < trackFileSize))
                {
                    final boolean deleted = DownloadFileUtil.deleteFile(trackFilePath);
                    Log.verbose(TAG, "TrackItem - onFinished - CANCELED - deleted: " + deleted);
                }
            }
        }

        //Broadcast ending state with the intent
        Intent intent = DownloadItemIntentTypes.createNewIntent(TrackItem.this, DownloadItemIntentTypes.ACTION_TRACK_FINISHED);
        intent.putExtra("DOWNLOADITEM_EXTRA_FINALSTATE", (Parcelable) finalState);
        if (mContext != null)
        {
            mContext.sendBroadcast(intent);
        }
        // The progress percentage is zero unless paused
        int percentComplete = 0;
        // The paused check reads the download item's own state rather than the finalState passed
        // in.
        DownloadItemState downloadItemState = this.mDownloadItem.getDownloadItemState();
        if(downloadItemState == DownloadItemState.PAUSED){
            percentComplete = this.getPercentComplete();
        }

        if (mBroadcastProgressChanged)
        {
            //Send out both slow and fast messages upon finish,
            // except when the item has entered the paused state
            if(downloadItemState != DownloadItemState.PAUSED){
                mProgressChangedIntentFast.putExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", percentComplete);
                mProgressChangedIntentSlow.putExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", percentComplete);
                if (mContext != null)
                {
                    mContext.sendBroadcast(mProgressChangedIntentFast);
                    mContext.sendBroadcast(mProgressChangedIntentSlow);
                }
            }
        }

        // The base class runs last, after every broadcast above has been sent.
        super.onFinished(finalState);

    }

    @Override
    protected void onStarted()
    {
        Log.verbose(TAG, "DownloadItem - onStarted");

        super.onStarted();
        // Both last-update times are reset to the start moment before the first progress broadcast
        // below.
        final long currentMillis = System.currentTimeMillis();
        mLastProgressUpdateSlowMS = currentMillis;
        mLastProgressUpdateFastMS = currentMillis;

        //Broadcast the start state with the intent
        Intent intent = DownloadItemIntentTypes.createNewIntent(TrackItem.this, DownloadItemIntentTypes.ACTION_TRACK_STARTED);
        intent.putExtra("DOWNLOADITEM_EXTRA_STARTSTATE", (Parcelable) mTrack.getTrackItemState());
        intent.putExtra("DOWNLOADITEM_EXTRA_ACTIVE_TRACK_TITLE", mTrack.getTitle());
        if (mContext != null)
        {
            mContext.sendBroadcast(intent);
        }

        if (mBroadcastProgressChanged)
        {
            //Send out the first progress update on both the fast and slow intents.
            mProgressChangedIntentFast.putExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", getPercentComplete());
            mProgressChangedIntentSlow.putExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", getPercentComplete());
            if (mContext != null)
            {
                mContext.sendBroadcast(mProgressChangedIntentFast);
                mContext.sendBroadcast(mProgressChangedIntentSlow);
            }
        }

    }

    @Override
    protected DownloadItemState startChild()
    {
        Log.verbose(TAG, "TrackItem - startChild 0 - mTrack: %s", mTrack.toString());
        // Stays null until a check decides the state. The network download runs only if it is
        // still null when the checks are done.
        DownloadItemState finalState = null;

        Log.verbose(TAG, "TrackItem - startChild 1 - DownloadFileUtil.getFileSize(filePath) == mTrack.getFileSize(): " + (DownloadFileUtil.getFileSize(DownloadFileUtil.getWorkingOutputFilenameForTrack(mTrack)) == mTrack.getFileSize())
                + "; getFileSize(filePath): " + DownloadFileUtil.getFileSize(DownloadFileUtil.getWorkingOutputFilenameForTrack(mTrack))
                + ";  mTrack.getFileSize(): " + mTrack.getFileSize());

        // MIN_VALUE marks sizes that were not read. If there is no final path, actualFileSize
        // stays negative, which forces the working-file branch below.
        long actualFileSize = Long.MIN_VALUE;
        long targetFileSize = Long.MIN_VALUE;
        final String workingFilePath = DownloadFileUtil.getWorkingOutputFilenameForTrack(mTrack);
        String filePath;

        final String finalOutputFilePath = DownloadFileUtil.getFinalOutputFilenameForTrack(mTrack);

        if (finalOutputFilePath != null)
        {
            actualFileSize = DownloadFileUtil.getFileSize(finalOutputFilePath);
            targetFileSize = mTrack.getFileSize();
        }

        // Falls back to the working file when the final file's size is negative or differs from
        // the expected size. Example: a final file of 0 bytes against an expected 4,000,000
        // differs, so the track's local path is set to the working file and its size is measured
        // instead, letting a partial download be detected.
        if (((actualFileSize < 0) || (actualFileSize != targetFileSize)) && (workingFilePath != null))
        {
            filePath = workingFilePath;
            mTrack.setLocalFilepath(filePath);
            actualFileSize = DownloadFileUtil.getFileSize(filePath);
            targetFileSize = mTrack.getFileSize();
        }
        else
        {
            filePath = workingFilePath;
        }
        //1) Make sure that the file has been signed into on the CIRRUS path.
        if (mDownloadItem.getProviderType() == DownloadProviderType.CIRRUS)
        {
            AccountCredentials accountCredentials = new AccountCredentials(mContext);

            // A mismatch means the signed-in email differs from the purchaser's user name stored
            // on the item.
            boolean signedInCorrectly = accountCredentials.getEmailAddress().equals(mDownloadItem.getPurchaseUserName());

            if (!signedInCorrectly)
            {
                finalState = DownloadItemState.CIRRUS_ACCOUNT_MISMATCH;
            }
        }

        //2) Check to see if we've already downloaded that particular track in 1.5
        if ((mTrack.getRemoteUriString() != null) && (mTrack.getRemoteUriString().startsWith("content")))
        {
            Log.verbose(TAG, "TrackItem startChild - rejection 6 - already completed download from 1.5 database");
            finalState = DownloadItemState.DOWNLOADED;
        }

        if (finalState == null)
        {
            // A positive size equal to the expected size counts as already downloaded, so no
            // request is made. A file of 0 bytes never passes, even when the expected size is 0.
            if ((actualFileSize > 0) && (actualFileSize == targetFileSize))
            {
                finalState = DownloadItemState.DOWNLOADED;
            }
            else
            {
                try
                {
                    // With too little space, the state comes from getStorageMediaState and nothing
                    // is downloaded.
                    if (!DownloadFileUtil.hasEnoughFreeSpace(filePath, targetFileSize))
                    {
                        finalState = DownloadItemState.getStorageMediaState();
                    }
                    else
                    {
                        // The downloader is kept in the field while start() runs, so
                        // getPercentComplete can report live progress until it returns.
                        mTrackDownload = new TrackDownload(this, mTrack);
                        finalState = mTrackDownload.start();
                    }
                }
                catch (HttpExceptions.CirrusException e)
                {
                    // A Cirrus failure becomes the state the exception carries instead of
                    // propagating out of startChild.
                    finalState = e.getFailureState();
                    Log.verbose(TAG, "TrackItem - startChild CirrusException: %s", e.toString());
                }
            }
        }

        Log.verbose(TAG, "TrackItem - startChild 2 - mTrack after start - finalState: " + finalState);
        // Records the outcome on the track and drops the downloader, so later progress reads use
        // the cached percentage.
        mTrack.setTrackItemState(finalState);
        mTrackDownload = null;

        if (finalState == DownloadItemState.DOWNLOADED)
        {
            // Looks up where the track's file actually is now, which may differ from the path
            // chosen above.
            filePath = DownloadFileUtil.findFilenameForTrack(mTrack);

            //check to see if the final output file is different from the file we downloaded to. If so rename it.
            final String newFilePath = DownloadFileUtil.getFinalOutputFilenameForTrack(mTrack);
            if (!newFilePath.equals(filePath))
            {
                // If no file was found, nothing is moved, but the track still points to the final
                // path.
                if (filePath != null)
                {
                    DownloadFileUtil.moveFile(filePath, newFilePath);
                }

                filePath = newFilePath;
                mTrack.setLocalFilepath(newFilePath);
            }

            // The scan and the tracks-table update both use the final path.
            scanTrack(mTrack, filePath);

            // Update the local tracks table
            DownloadFileUtil.updateLocalTracksTable(mContext, mTrack.getValue("luid"), filePath);
        }

        // The 500 ms pause always happens. An interrupt is kept on the thread, and the state is
        // still returned.
        try
        {
            // Short pause before returning the final state
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        return finalState;
    }
}
