package com.amazon.mp3.amp.activity.playlist;

import android.net.Uri;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.service.job.Job;

/**
 * Job that posts a playlist's changes; only playlists from the cirrus source are sent.
 */
public class UpdatePlaylistJob extends Job {

    private final String mSourceId;
    private final long mPlaylistId;

    public UpdatePlaylistJob(Uri playlistUri) {
        mSourceId = MediaProvider.getSource(playlistUri);
        mPlaylistId = PlaylistUtil.getPlaylistId(playlistUri);
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean restartable() {
        return false;
    }

    @Override
    public int run() throws Exception {

        // Other sources have nothing to post and report the same result as a successful post.
        if (!"cirrus".equals(mSourceId)) {
            return 1;
        }

        if (CirrusPlaylistScratch.post(getContext(), mPlaylistId)) {
            return 1;
        }

        // Reached only when the post call returns false.
        return 3;

    }

    @Override
    public String toString(){
        return "UpdatePlaylistJob";
    }

}
