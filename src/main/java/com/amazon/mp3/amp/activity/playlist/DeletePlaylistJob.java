/*
 * Deletes one playlist, identified by source and id, through the ContentResolver; the item URI is
 * built once in the constructor.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.net.Uri;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.service.job.Job;

public class DeletePlaylistJob extends Job
{
    private final Uri mPlaylistUri;
    
    public DeletePlaylistJob(String sourceId, long playlistId)
    {
        mPlaylistUri = MediaProvider.UdoPlaylists.getContentUri(sourceId, playlistId);
    }
    
    @Override
    public void cancel()
    {
        // do nothing
    }

    @Override
    public boolean restartable()
    {
        return false;
    }

    @Override
    public int run() throws Exception
    {
        ContentResolver resolver = getContext().getContentResolver();
        int deleted = resolver.delete(mPlaylistUri, null, null);
        // Zero deleted rows, for example when the playlist no longer exists, is reported as an
        // error.
        return (deleted == 0) ? Job.RESULT_ERROR : Job.RESULT_SUCCESS;
    }
    
    @Override
    public String toString()
    {
        return "DeletePlaylistJob";
    }

}
