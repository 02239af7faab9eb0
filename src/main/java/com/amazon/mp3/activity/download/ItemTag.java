/*
 * Holds one download list row's item ID and its four TextViews so a row's widgets are found once
 * and reused.
 */
package com.amazon.mp3.activity.download;

import android.view.View;
import android.widget.TextView;

import com.amazon.mp3.R;

class ItemTag {

	private long mItemId;

	private TextView mLine1;
	private TextView mLine2;
	private TextView mLine2FileSize;
	private TextView mLine3;

	ItemTag(long itemID) {
		mItemId = itemID;
	}

	/**
	 * A null view leaves every TextView field null; the ID stays 0 until setItemID is called.
	 */
	ItemTag(View item) {
		if (item != null) {
			mLine1 = (TextView) item.findViewById(R.id.DownloadListItemLine1);
			mLine2 = (TextView) item.findViewById(R.id.DownloadListItemLine2);
			mLine2FileSize = (TextView) item.findViewById(R.id.DownloadListItemFileSize);
			mLine3 = (TextView) item.findViewById(R.id.DownloadListItemLine3);
		}
	}

	long getItemID() {
		return mItemId;
	}

	TextView getLine1() {
		return mLine1;
	}

	TextView getLine2() {
		return mLine2;
	}

	TextView getLine2FileSize() {
		return mLine2FileSize;
	}

	TextView getLine3() {
		return mLine3;
	}

	void setItemID(long itemID) {
		mItemId = itemID;
	}

}
