/*
 * Creates a playlist by inserting a row holding only its name into the playlists URI of one source
 * through the ContentResolver. run keeps the URI the insert returns, and getPlaylistUri gives it
 * back afterward; it stays null before run and after a failed insert.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.service.job.Job;

public class CreatePlaylistJob extends Job
{   
    private String mSourceId;
    private String mName;
    private Uri    mResult;
    
    public CreatePlaylistJob(String sourceId, String name)
    {
        mSourceId = sourceId;
        mName     = name;
    }

    @Override
    public void cancel()
    {
    
    }

    public Uri getPlaylistUri()
    {
        if (mResult == null)
        {
            return null;
        }
        
        return mResult;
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
        ContentValues values = new ContentValues();
        values.put("name", mName);
        mResult = resolver.insert(MediaProvider.UdoPlaylists.getContentUri(mSourceId), values);
        // A null URI from insert means no row was created, so the job reports an error.
        return (mResult == null) ? Job.RESULT_ERROR : Job.RESULT_SUCCESS;
    }

    @Override
    public String toString()
    {
        return "CreatePlaylistJob";
    }
}
