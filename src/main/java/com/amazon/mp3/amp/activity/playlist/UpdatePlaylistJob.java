/*
 * Background job that, for a playlist whose URI maps to the "cirrus" source, calls
 * CirrusPlaylistScratch.post with the playlist id and reports success or error from its result;
 * playlists from any other source succeed at once with no work done.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.net.Uri;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.service.job.Job;

public class UpdatePlaylistJob extends Job {

    private final String mSourceId;
    private final long mPlaylistId;

    /**
     * The source and playlist id are parsed once here, so run reads these fields and never the
     * URI.
     */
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

        if (!"cirrus".equals(mSourceId)) {
            return Job.RESULT_SUCCESS;
        }

        if (CirrusPlaylistScratch.post(getContext(), mPlaylistId)) {
            return Job.RESULT_SUCCESS;
        }

        return Job.RESULT_ERROR;

    }

    @Override
    public String toString(){
        return "UpdatePlaylistJob";
    }

}
