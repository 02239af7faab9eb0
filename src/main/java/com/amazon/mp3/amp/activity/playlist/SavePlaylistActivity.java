/*
 * Transparent activity that receives a playlist URI as an extra. Once the job session connects, it
 * queues an UpdatePlaylistJob for a non-local playlist and shows a progress dialog after a delay.
 * Local playlists need no job and finish with RESULT_OK at once. A matching job success finishes
 * with RESULT_OK; a failure opens a retry dialog. Retrying re-queues the job, and cancelling
 * finishes with the RESULT_CANCELED set in onCreate.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.activity.LibraryBaseActivity;
import com.amazon.mp3.amp.dialog.playlist.RetryPlaylistJobDialog;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.service.job.Job;

/**
 * Saves a Cirrus playlist and waits for the save job's result, offering a
 * retry if it fails.
 */
public class SavePlaylistActivity extends LibraryBaseActivity {

    /**
     * Written by getStartIntent and read back in onCreate.
     */
    static final String EXTRA_PLAYLIST_URI = "com.amazon.mp3.amp.EXTRA_PLAYLIST_URI";
    static final int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

    /**
     * Passed to showProgressDialog as the delay before the dialog appears.
     */
    private static final int PROGRESS_DIALOG_DELAY_MS = 500;
    /**
     * Kept so an earlier retry dialog is dismissed before a new one is shown.
     */
    private Dialog mRetryDialog;
    private Uri mPlaylistUri;
    /**
     * onSessionConnected checks it so a reconnect does not queue a second save.
     */
    private long mSaveJobId = Job.INVALID;
    private RetryPlaylistJobDialog.Listener mRetryJobListener = new RetryPlaylistJobDialog.Listener() {
        @Override
        public void onCancel() {
            // user does not want to retry, finish activity
            finish();
        }

        @Override
        public void onRetryJob(Job job) {
            addJobAndShowDelayedProgress(job);
        }
    };

    private void addJobAndShowDelayedProgress(Job job) {
        showProgressDialog(R.string.dmusic_playlist_progress_updating, PROGRESS_DIALOG_DELAY_MS);
        // Stores the id so onJobFinished can tell this save apart from other jobs.
        mSaveJobId = addJob(job);
    }

    public static Intent getStartIntent(Context context, Uri playlistUri) {
        Intent intent = new Intent(context, SavePlaylistActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_URI, playlistUri);
        return intent;
    }

    @Override
    protected Uri getContentUri() {
        return mPlaylistUri;
    }

    @Override
    protected String getSourceId() {
        return MediaProvider.getSource(mPlaylistUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // use an invisible theme so this activity is fully transparent
        setTheme(R.style.Theme_AmazonMP3_Invisible);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amp_library_save_playlist);
        // Stays the result unless a save succeeds or the playlist is local.
        setResult(RESULT_CANCELED);
        mPlaylistUri = (Uri) getIntent().getParcelableExtra(EXTRA_PLAYLIST_URI);
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int resultCode, Bundle output) {
        // Results for other jobs go to the base class unchanged.
        if (jobId != mSaveJobId) {
            super.onJobFinished(jobId, job, resultCode, output);
            return;
        }

        hideProgressDialog();
        mSaveJobId = Job.INVALID;
        if (resultCode == Job.RESULT_SUCCESS) {
            setResult(RESULT_OK);
            finish();
        } else {
            if (mRetryDialog != null) {
                mRetryDialog.dismiss();
            }
            // The failed Job is handed to the dialog, and a retry re-adds it through the listener.
            mRetryDialog = new RetryPlaylistJobDialog(this, mRetryJobListener, job).create();
            mRetryDialog.show();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onSessionConnected(long sessionId) {
        // Local playlists are finished as saved without queuing an UpdatePlaylistJob.
        if (LocalMediaSource.match(mPlaylistUri)) {
            setResult(RESULT_OK);
            finish();
        } else if (mSaveJobId == Job.INVALID) {
            addJobAndShowDelayedProgress(new UpdatePlaylistJob(mPlaylistUri));
        }
    }

}
