package com.amazon.mp3.service.download.types.grouped;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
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
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.Log;

import java.util.HashSet;
import java.util.List;

/**
 * Common code related to the downloading of groups of tracks.
 */
public abstract class GroupedItem extends DownloadItem 
{
    private static final String TAG = "GroupedItem";
    /**
     * One-based index of the track being handled. It is reset to 1 on each start and updated as
     * each track is reached.
     */
    private int mCurrentTrackIndex;
    
    /**
     * The {@link DownloadLibraryType.GroupedItems} record associated
     * with the download of this set of tracks.
     */
    protected DownloadLibraryType.GroupedItems mGroupedItem;
    
    /**
     * List of {@link DownloadLibraryType.Tracks} associated with
     * this download item.
     */
    protected List<DownloadLibraryType.Tracks> mTracksList;
    
    /**
     *  There can be multiple error states when a
     *  download fails. 
     */
    protected HashSet<DownloadItemState> mErrorStateSet;
    
    /**
     * Broadcast Intent sent before a track download started.
     */
    protected Intent mActiveTrackStartedIntent;
    
    /**
     * Broadcast Intent sent after a track download finishes.
     */
    protected Intent mActiveTrackFinishedIntent;
    
    /**
     * Encapsulates the methods and data to handle downloading
     * an individual track.
     */
    protected TrackDownload mActiveTrackDownload;

    /**
     * @param context
     * @param item The {@link DownloadLibraryType.DownloadItems} record related to the
     * download Item to download.
     * @param groupedItem The {@link DownloadLibraryType.GroupedItems} record associated
     * with the download of this set of tracks. 
     * @param tracksList List of {@link DownloadLibraryType.Tracks} associated with
     * this download item.
     */
    public GroupedItem(Context context, DownloadLibraryType.DownloadItems item, DownloadLibraryType.GroupedItems groupedItem, List<DownloadLibraryType.Tracks> tracksList)
    {
        super(context, item);
        
        mGroupedItem = groupedItem;
        mTracksList = tracksList;
        mErrorStateSet = new HashSet<DownloadItemState>();
        // These two intents are reused for every track, and their extras are overwritten per
        // track.
        mActiveTrackStartedIntent = DownloadItemIntentTypes.createNewIntent(this, DownloadItemIntentTypes.ACTION_TRACK_STARTED);
        mActiveTrackFinishedIntent = DownloadItemIntentTypes.createNewIntent(this, DownloadItemIntentTypes.ACTION_TRACK_FINISHED);
    }

    /**
     * Check rejection conditions and return a reason *NOT* to download, or
     * DownloadItemState.UNKNOWN ERROR if there aren't any rejection conditions. 
     * @param accountCredentials 
     * 
     * @return A reason not to download, or DownloadItemState.UNKNOWN_ERROR if there are no rejection reasons.
     */
    private DownloadItemState checkRejections(AccountCredentials accountCredentials)
    {
        // UNKNOWN_ERROR doubles as "no rejection" here, so callers must compare against it rather
        // than treat it as a failure.
        DownloadItemState rejectionReason = DownloadItemState.UNKNOWN_ERROR;
        DownloadItemState curState = getDownloadItemState();
        // The first matching condition wins. A cancel is therefore honored even with no network or
        // storage.
        if (DownloadItemState.CANCELING == curState || DownloadItemState.CANCELED == curState)
        {
            rejectionReason = DownloadItemState.CANCELED;
            Log.verbose(TAG, "GroupedItem - startChild - rejection 1 - canceled");
        }
        else if (ConnectivityUtil.isWifiRequiredForDownloads() && !ConnectivityUtil.isWifiConnected())
        {
            rejectionReason = DownloadItemState.WIFI_REQUIRED_ERROR;
            Log.verbose(TAG, "GroupedItem - startChild - rejection 2 - wifi required");
        }
        else if (!ConnectivityUtil.hasValidInternetConnection() || !ConnectivityUtil.isAvailable())
        {
            rejectionReason = DownloadItemState.INVALID_CONNECTIVITY;
            Log.verbose(TAG, "GroupedItem - startChild - rejection 3 - invalid connectivity");
        }
        else if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            rejectionReason = DownloadItemState.getStorageMediaState();
            Log.verbose(TAG, "GroupedItem - startChild - rejection 4 - storage media full");
        }
        else if ((mDownloadItem.getProviderType() == DownloadProviderType.CIRRUS)) {
            Log.verbose(TAG, "GroupedItem - startChild - rejection 5 - account mismatch");
            // A Cirrus item whose purchase user name matches the signed-in email leaves the result
            // as no rejection.
            if (!accountCredentials.getEmailAddress().equals(mDownloadItem.getPurchaseUserName()))
            {
                rejectionReason = DownloadItemState.CIRRUS_ACCOUNT_MISMATCH;
            }
        }
        return rejectionReason;
    }

    /**
     * Moves the downloaded file to its final name, scans it and
     * records it in the local tracks table.
     * @param track
     */
    private void finishAndScanFile(DownloadLibraryType.Tracks track)
    {
        // The finished track stops being the resume point. The loop records the next track's id
        // before working on it.
        mGroupedItem.setProcessingTrackId(Integer.MIN_VALUE);
        String siblingFilenameWithoutExtension = DownloadFileUtil.findFilenameForTrack(track);
        String finalOutputFilename = DownloadFileUtil.getFinalOutputFilenameForTrack(track);
        // When the file found for the track is not already at its final name, it is moved there.
        // If no file was found, only the recorded path changes.
        if (!finalOutputFilename.equals(siblingFilenameWithoutExtension))
        {
            if (null != siblingFilenameWithoutExtension)
                DownloadFileUtil.moveFile(siblingFilenameWithoutExtension, finalOutputFilename);
            track.setLocalFilepath(finalOutputFilename);
            siblingFilenameWithoutExtension = finalOutputFilename;
        }
        scanTrack(track, siblingFilenameWithoutExtension);
        // The luid value ties the scanned file to its row in the local tracks table.
        String luid = track.getValue("luid");
        DownloadFileUtil.updateLocalTracksTable(mContext, luid, siblingFilenameWithoutExtension);
    }

    /**
     * Downloads the track unless a complete file already exists.
     * @param track
     * @return the resulting state of the track
     */
    DownloadItemState checkSizeAndDownload(DownloadLibraryType.Tracks track)
    {
        DownloadItemState finalState = DownloadItemState.UNKNOWN_ERROR;
        track.setTrackItemState(DownloadItemState.WAITING);
        Log.verbose(TAG, "GroupedItem - startChild 0b - " +
                "DownloadFileUtil.getFileSize(filePath) == mTrack.getFileSize(): "
                + (DownloadFileUtil.getFileSize(DownloadFileUtil.getWorkingOutputFilenameForTrack(track)) == track.getFileSize())
                + "; getFileSize(filePath): " + DownloadFileUtil.getFileSize(DownloadFileUtil.getWorkingOutputFilenameForTrack(track))
                + ";  mTrack.getFileSize(): " + track.getFileSize());

        // MIN_VALUE marks an unknown size. It fails the positive check below, so a download
        // happens.
        long existingFileSize = Long.MIN_VALUE;
        long downloadFileSize = Long.MIN_VALUE;

        String workingOutputFilename = DownloadFileUtil.getWorkingOutputFilenameForTrack(track);

        String finalOutputFilename = DownloadFileUtil.getFinalOutputFilenameForTrack(track);
        // A complete file at the final name is preferred. Only when it is missing or the wrong
        // size does the track point at the working file, which lets the cancel cleanup in
        // onFinished find it.
        if (null != finalOutputFilename)
        {
            existingFileSize = DownloadFileUtil.getFileSize(finalOutputFilename);
            downloadFileSize = track.getFileSize();
        }

        if (((existingFileSize < 0L) || (existingFileSize != downloadFileSize)) && (null != workingOutputFilename))
        {
            track.setLocalFilepath(workingOutputFilename);
            existingFileSize = DownloadFileUtil.getFileSize(workingOutputFilename);
            downloadFileSize = track.getFileSize();
        }

        // Only a non-empty file of exactly the expected size counts as already downloaded. A
        // zero-byte file, or an expected size of 0, always triggers a download.
        if ((existingFileSize > 0L) && (existingFileSize == downloadFileSize))
        {
            finalState = DownloadItemState.DOWNLOADED;
        }
        else
        {
            Log.verbose(TAG, "GroupedItem - startChild 1a - track before start");
            try
            {
                // make sure we have enough bytes to save this file
                if (DownloadFileUtil.hasEnoughFreeSpace(workingOutputFilename, downloadFileSize))
                {
                    // While this field is set, getPercentComplete reports this track's progress.
                    // startChild clears it after each track.
                    mActiveTrackDownload = new TrackDownload(this, track);
                    finalState = mActiveTrackDownload.start();
                }
                else
                {
                    // not enough bytes available
                    finalState = DownloadItemState.getStorageMediaState();
                }
            }
            catch (HttpExceptions.CirrusException ex)
            {
                // A CirrusException carries its own failure state. Any other exception collapses
                // to UNKNOWN_ERROR.
                finalState = ex.getFailureState();
                Log.verbose(TAG, "GroupedItem - startChild 1b - CirrusException: %s", ex.toString());
            }
            catch (Exception ex)
            {
                finalState = DownloadItemState.UNKNOWN_ERROR;
                Log.verbose(TAG, "GroupedItem - startChild 1c - Exception: ", ex);
            }
        }
        return finalState;
    }

    public int getCurrentTrackIndex()
    {
        return mCurrentTrackIndex;
    }
    
    @Override
    public int getPercentComplete()
    {
        // With no active track, the last reported percentage is kept rather than reset.
        if (mActiveTrackDownload != null)
        {
            mLastPercentComplete = mActiveTrackDownload.getPercentComplete();
        }
        
        return mLastPercentComplete;
    }

    /**
     * When we finish this download then we need to take various cleanup actions.  
     * Delete partially downloaded files of canceled tracks, and unless the
     * download was paused, clear out the processing track id (so we start
     * with the first track the next time around).
     */
    @Override
    protected void onFinished(DownloadItemState finalState)
    {
        Log.verbose(TAG, "GroupedItem - onFinished - finalState: " + finalState); 
        
        if (finalState == DownloadItemState.CANCELED)
        {
            // delete any files that may be partially downloaded.
            
            for (DownloadLibraryType.Tracks track : mTracksList)
            {
                String trackFilePath = track.getLocalFilepath();
                Log.verbose(TAG, "GroupedItem - onFinished - CANCELED - trackFilePath: %s", trackFilePath);
                if (trackFilePath != null)
                {
                    long fileSize = DownloadFileUtil.getFileSize(trackFilePath);
                    long trackFileSize = track.getFileSize();
                    Log.verbose(TAG, "GroupedItem - onFinished - CANCELED - should delete: " 
                            + (fileSize != trackFileSize)
                            + "; fileSize: " + fileSize
                            + "; trackFileSize: " + trackFileSize);
                    // Only partial files are deleted: non-empty and not the expected size.
                    // Complete files and empty ones are left in place.
                    if (fileSize > 0 && fileSize != trackFileSize)
                    {
                        boolean deleted = DownloadFileUtil.deleteFile(trackFilePath);
                        Log.verbose(TAG, "GroupedItem - onFinished - CANCELED - deleted: " + deleted);
                    }
                }
            }
        }
        
        // Only a pause keeps the processing track id, so the next start resumes at that track. Any
        // other end restarts from the first track.
        if (finalState != DownloadItemState.PAUSED)
        {
             mGroupedItem.setProcessingTrackId(Integer.MIN_VALUE);
        }

        // have the superclass apply whatever common logic it wants to apply
        super.onFinished(finalState);
    }

    @Override
    protected void onStarted()
    {
        Log.verbose(TAG, "GroupedItem - onStarted"); 
        super.onStarted();
        // Both progress timestamps restart from now, so update intervals count from the start of
        // this run.
        long timeNow = System.currentTimeMillis();
        mLastProgressUpdateSlowMS = timeNow;
        mLastProgressUpdateFastMS = timeNow;
        
        Intent broadcastRefreshIntent = DownloadItemIntentTypes.createNewIntent(this, DownloadItemIntentTypes.ACTION_STARTED);
        if (null != mContext)
        {
            mContext.sendBroadcast(broadcastRefreshIntent);
        }

        if (mBroadcastProgressChanged)
        {
            // Both progress intents carry the percentage as of the start.
            mProgressChangedIntentFast.putExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", getPercentComplete());
            mProgressChangedIntentSlow.putExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", getPercentComplete());
            if (null != mContext)
            {
                mContext.sendBroadcast(mProgressChangedIntentFast);
                mContext.sendBroadcast(mProgressChangedIntentSlow);
            }
        }
    }

    /**
     * Sets the notification text of the download.
     * @param track
     */
    abstract protected void setStatusText(DownloadLibraryType.Tracks track);
    /**
     * Downloads the tracks in order, resuming at the track that was being
     * processed, and returns the resulting state of the item.
     */
    @Override
    protected DownloadItemState startChild()
    {
        Log.verbose(TAG, "GroupedItem - startChild -1 - mTrackList size: " + mTracksList.size()); 
        int procId = mGroupedItem.getProcessingTrackId();

        int tracksListSize = mTracksList.size();
        boolean oneOrMoreTracksFailed = false;
        // Set even for an empty list. It is updated for each track reached.
        mCurrentTrackIndex = 1;
        // An empty track list finishes as DOWNLOADED without entering the loop.
        DownloadItemState finalState = (tracksListSize > 0) ? DownloadItemState.UNKNOWN_ERROR : DownloadItemState.DOWNLOADED;

        // fast-forward to the track that was being processed, if any.

        int cntr = 0;

        Log.verbose(TAG, "GroupedItem - startChild -1a - processingTrackId: " + procId + "; tracksListSize: " + tracksListSize); 
        // Only a positive id is looked up, since MIN_VALUE means none. If the id is not in the
        // list, cntr ends at the list size, no track runs and the result is UNKNOWN_ERROR.
        // Clearing the id then makes the next run start from the first track.
        if (procId > 0)
        {
            for (cntr = 0; cntr < tracksListSize; ++cntr)
            {
                DownloadLibraryType.Tracks item = mTracksList.get(cntr);
                if (null != item && item.getId() == procId)
                {
                    break;
                }
            }

            // Clear out the track ID in case we don't have the track stored anymore 
            // and we need to wrap around.
            mGroupedItem.setProcessingTrackId(Integer.MIN_VALUE);
        }

        Log.verbose(TAG, "GroupedItem - startChild -1b - cntr: " + cntr); 

        // One credentials object serves the check before every track.
        AccountCredentials accountCredentials = new AccountCredentials(mContext);
        while (cntr < tracksListSize)
        {
            // Conditions are rechecked before each track, so a cancel or lost connection stops the
            // group between tracks.
            DownloadItemState rejectionReason = checkRejections(accountCredentials);
            if (rejectionReason == DownloadItemState.UNKNOWN_ERROR)
            {
                mCurrentTrackIndex = cntr + 1;
                // This value stands if the track is skipped as not downloadable: DOWNLOADED on a
                // fresh run, UNKNOWN_ERROR on a resumed one.
                finalState = (procId > 0) ? DownloadItemState.UNKNOWN_ERROR : DownloadItemState.DOWNLOADED;
                DownloadLibraryType.Tracks curTrack = mTracksList.get(cntr);

                // tracks with a content URI were already downloaded into the 1.5 database;
                // skip the download and treat it as completed.
                if (curTrack != null)
                {
                    // Besides skipping this track, a content URI ends the loop with DOWNLOADED, so
                    // later tracks are not processed in this run.
                    if (curTrack.getRemoteUriString() != null && curTrack.getRemoteUriString().startsWith("content"))
                    {
                        Log.verbose(TAG, "GroupedItem startChild - rejection 6 - already completed download from 1.5 database");
                        finalState = DownloadItemState.DOWNLOADED;
                        break;
                    }
                    
                    // Recorded before the pause check so that a pause resumes at this track.
                    mGroupedItem.setProcessingTrackId((int) curTrack.getId());

                    if (mQueueHasBeenPaused)
                    {
                        finalState = DownloadItemState.PAUSED;
                        break;
                    }
                    else if (!curTrack.canDownload())
                    {
                        // skip this track but try the next one.
                        ++cntr;
                        // The continue bypasses the increment at the loop's end, so the increment
                        // happens here.
                        continue;
                    }

                    Log.verbose(TAG, "GroupedItem - startChild 0 - track: %s", curTrack.toString());
                    setStatusText(curTrack);
                    mActiveTrackStartedIntent.putExtra("DOWNLOADITEM_EXTRA_STARTSTATE", (Parcelable) curTrack.getTrackItemState());
                    mActiveTrackStartedIntent.putExtra("DOWNLOADITEM_EXTRA_NEWSTATE", (Parcelable) DownloadItemState.WAITING);
                    mActiveTrackStartedIntent.putExtra("DOWNLOADITEM_EXTRA_ACTIVE_TRACK_TITLE", curTrack.getTitle());
                    mContext.sendBroadcast(mActiveTrackStartedIntent);

                    finalState = checkSizeAndDownload(curTrack);
                    Log.verbose(TAG, "GroupedItem - startChild 1d - track after start - finalState: " + finalState); 

                    curTrack.setTrackItemState(finalState);
                    if (DownloadItemState.isErrorState(finalState))
                    {
                        oneOrMoreTracksFailed = true;
                        // An error does not stop the loop unless it is an early-exit state. The
                        // set keeps each distinct error once.
                        mErrorStateSet.add(finalState);
                    }
                    // scan the track on every DOWNLOADED status.  it has to happen here
                    // because we might exit prematurely.
                    if (finalState == DownloadItemState.DOWNLOADED)
                    {
                        finishAndScanFile(curTrack);
                    }

                    mActiveTrackFinishedIntent.putExtra("DOWNLOADITEM_EXTRA_FINALSTATE", (Parcelable) finalState);
                    mContext.sendBroadcast(mActiveTrackFinishedIntent);
                    // Cleared so getPercentComplete keeps the last value instead of reading a
                    // finished download.
                    mActiveTrackDownload = null;

                    // An early-exit state ends the group after a 500 ms pause, and the remaining
                    // tracks are not attempted.
                    if (DownloadItemState.isDownloadEarlyExitState(finalState))
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch(InterruptedException e) 
                        {
                            // do nothing
                        }
                        break;
                    }
                }
            }
            else 
            {
                try
                {
                    Thread.sleep(500);
                }
                catch(InterruptedException e) 
                {
                    // do nothing
                }
                // The rejection becomes the group's result. CANCELED here reflects a cancel seen
                // between tracks.
                finalState = rejectionReason;
                break;
            }
            ++cntr;
        }

        Log.verbose(TAG, "GroupedItem - startChild 2 - after processing trackList - oneOrMoreTracksFailed: " + oneOrMoreTracksFailed); 
        // Precedence is: an early-exit state, then any recorded track error, then the last state.
        // HashSet order decides which of several errors is returned.
        if (DownloadItemState.isDownloadEarlyExitState(finalState))
        {
            // End early on network/sdcard errors
            // return the state immediately to end the item
            return finalState;
        }
        else if (mErrorStateSet.size() > 0)
        {
            // There may be multiple error states reported by the TrackDownloads;
            // return just one of them
            return mErrorStateSet.iterator().next();
        }
        else
        {
            return finalState;
        }
    }
}
