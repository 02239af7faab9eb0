package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.service.job.Job;

public class RenamePlaylistJob extends Job {

	private final String mSourceId;
	private final String mName;
	private final long mPlaylistId;

	public RenamePlaylistJob(String sourceId, String name, long playlistId) {
		mSourceId = sourceId;
		mName = name;
		mPlaylistId = playlistId;
	}
	
	@Override
	public void cancel() {
		// nothing to cancel
	}

	/**
	 * A failed rename is not retried automatically.
	 */
	@Override
	public boolean restartable() {
		// don't restart this job
		return false;
	}
	
	/**
	 * Returns RESULT_ERROR when no playlist row was updated and RESULT_SUCCESS otherwise.
	 */
	@Override
	public int run() throws Exception {
		// get the context resolver and create a content values
		final ContentResolver resolver = getContext().getContentResolver();
		final ContentValues values = new ContentValues();
		
		// set the name value
		values.put("name", mName);
		
		int updateResult = resolver.update(MediaProvider.UdoPlaylists.getContentUri(mSourceId, mPlaylistId), values, null, null);
		if (updateResult == 0) {
			return Job.RESULT_ERROR;
		} else {
			return Job.RESULT_SUCCESS;
		}
	}
	
	@Override
	public String toString() {
		return "RenamePlaylistJob";
	}
}
