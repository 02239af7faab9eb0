/*
 * Finds the download screen's views from the activity once and hands them out through getters. It
 * also sets up the action bar and starts the progress bar at zero.
 */
package com.amazon.mp3.activity.download;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

class Views {

	private DownloadStatusView mDownloadStatusView;
	private View mDownloadsListHeaderView;
	private View mDownloadsView;
	private ListView mListView;
	private ActionBar mActionBar;
	private ImageButton mStartPauseButton;

	Views(Activity activity) {
		final View container = activity.findViewById(R.id.DownloadsViewContainer);
		mDownloadsView = container.findViewById(R.id.DownloadsView);
		mDownloadStatusView = (DownloadStatusView) container.findViewById(R.id.DownloadStatusView);
		mListView = (ListView) container.findViewById(R.id.DownloadListView);
		// -1 as an ARGB int is opaque white, used as the list's scrolling cache colour.
		mListView.setCacheColorHint(-1);
		// Inflated with no parent, so this header is not attached here; the caller adds it to the
		// list.
		mDownloadsListHeaderView = activity.getLayoutInflater().inflate(
				R.layout.download_list_header_view, null);

		// configure custom action bar.
		mActionBar = (ActionBar)activity.findViewById(R.id.ActionBar);
		ActionBarUtil.setupActionBar(mActionBar, DownloadActivity.class);

		// The start/pause button is looked up inside the status view, not the activity's
		// container.
		mStartPauseButton = (ImageButton)mDownloadStatusView.findViewById(R.id.DownloadStatusStartPauseButton);
		mDownloadStatusView.updateProgress(0);
	}

	ActionBar getActionBar() {
		return mActionBar;
	}

	ListView getDownloadListView() {
		return mListView;
	}

	DownloadStatusView getDownloadStatusView() {
		return mDownloadStatusView;
	}

	View getDownloadsListHeaderView() {
		return mDownloadsListHeaderView;
	}

	View getDownloadsView() {
		return mDownloadsView;
	}
    ImageButton getStartPauseButton() {
        return mStartPauseButton;
    }

}
