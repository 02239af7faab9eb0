/*
 * Shows the current download's album art, a progress bar and four status text lines in a frame
 * layout inflated from the download_status layout. Art comes from a background AlbumArtThread that
 * looks up an image URL by ASIN and downloads the bitmap, posting every view change through
 * mHandler. mHandler is bound to the thread that built the view. The last requested ASIN and the
 * running thread are shared with that worker under this object's lock. reset() and
 * updateAlbumArtImage() can be called off the UI thread, but updateProgress() and
 * updateTextViews() touch views directly.
 */
package com.amazon.mp3.activity.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.BitmapHttpClient;
import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

class DownloadStatusView extends FrameLayout {

	private Context mContext;
	private Handler mHandler = new Handler();
	private ImageView mImageView;
	private String mLastAlbumArtImageASIN = "";
	private Drawable mLastDrawable;
	private ProgressBar mProgressBar;
	private TextView mStatusText1;
	private TextView mStatusText2;
	private TextView mStatusText3;
	private TextView mStatusText4;
	private AlbumArtThread mAlbumArtThread;

	public DownloadStatusView(Context context) {
		super(context);
		initialize();
	}

	public DownloadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		mContext = getContext();
		View view = View.inflate(mContext, R.layout.download_status, null);
		// -1 is the MATCH_PARENT value, so the inflated layout fills the width and wraps its
		// height.
		addView(view, new FrameLayout.LayoutParams(-1, LayoutParams.WRAP_CONTENT));
		mImageView = (ImageView) view.findViewById(R.id.DownloadStatusImageView);
		mStatusText1 = (TextView) view.findViewById(R.id.DownloadStatusText1);
		mStatusText2 = (TextView) view.findViewById(R.id.DownloadStatusText2);
		mStatusText3 = (TextView) view.findViewById(R.id.DownloadStatusText3);
		mStatusText4 = (TextView) view.findViewById(R.id.DownloadStatusText4);
		mProgressBar = (ProgressBar) view.findViewById(R.id.DownloadStatusProgressBar);
		mImageView.setImageResource(R.drawable.artwork_placeholder);
	}

	/**
	 * Clearing the remembered ASIN means the next updateAlbumArtImage call fetches again even for
	 * the same ASIN; view changes are posted so this may run on any thread.
	 */
	public void reset() {
		synchronized(this) {
			mLastAlbumArtImageASIN = null;
		}
		mHandler.post(new Runnable() {
			public void run() {
				mProgressBar.setProgress(0);
				mStatusText1.setText(null);
				mStatusText2.setText(null);
				mStatusText3.setText(null);
				mStatusText4.setText(null);
				mStatusText4.setVisibility(View.GONE);

				mImageView.setImageResource(R.drawable.artwork_placeholder);
			}
		});
	}

	public void setGroupedItemVisibility(int visibility) {
		mStatusText4.setVisibility(visibility);
	}

	/**
	 * A null ASIN shows the placeholder; a repeat of the last ASIN does nothing; any other ASIN
	 * interrupts the previous fetch and starts a new AlbumArtThread.
	 */
	public void updateAlbumArtImage(String imageASIN) {
		synchronized(this) {
			if (imageASIN == null) {
				mHandler.post(new Runnable() {
					public void run() {
						mImageView.setImageResource(R.drawable.artwork_placeholder);
					}
				});
				mLastAlbumArtImageASIN = null;
				return;
			}

			if (imageASIN != null &&
			    mLastAlbumArtImageASIN != null &&
			    mLastAlbumArtImageASIN.equals(imageASIN)) { 
				return;
		    }

			mLastAlbumArtImageASIN = imageASIN;

			// Interrupting the old thread makes its pending posted runnables return early, so a
			// slow old fetch cannot overwrite the newer art.
			if (mAlbumArtThread != null) {
				mAlbumArtThread.interrupt();
				mAlbumArtThread = null;
			}

			// Saved so the worker can reuse the drawable already shown when the looked-up URL
			// matches the one it last loaded.
			mLastDrawable = mImageView.getDrawable();
			mAlbumArtThread = new AlbumArtThread(imageASIN);
			mAlbumArtThread.start();
		}
	}

	public void updateProgress(int value) {
		// Sets the bar directly, so the caller must be on the thread that owns the views.
		mProgressBar.setProgress(value);
	}

	public void updateTextViews(String text1,
								String text2,
								String text3,
								String text4) {
		mStatusText1.setText(text1);
		mStatusText2.setText(text2);
		mStatusText3.setText(text3);
		mStatusText4.setText(text4);
	}

	/**
	 * Worker thread that fetches the art for one ASIN; isInterrupted() in its runnables reads this
	 * thread's flag even though they run on the handler's thread.
	 */
	private class AlbumArtThread extends Thread {
		private static final String TAG = "DownloadStatusView.AlbumArtThread";
		private static final int sALBUM_ART_TIMEOUT = 4 * 1000;

		private Drawable mImage;
		private String mAsin;
		private String mLastUrl;
		private Runnable mUpdateImageView = new Runnable() {
			public void run() {
				if (isInterrupted()) {
					return;
				}

				if (mImage != null) {
					mImageView.setImageDrawable(mImage);
				}
			}
		};
		private Runnable mUpdateImageViewNoAlbumArt = new Runnable() {
			public void run() {
				if (isInterrupted()) {
					return;
				}

				mImageView.setImageResource(R.drawable.artwork_placeholder);
			}
		};

		public AlbumArtThread(String asin) {
			super();
			setName(TAG);
			mAsin = asin;
		}

		public void run() {
			// Shows the placeholder if the lookup has not finished within 4000 ms. If the lookup
			// ends later, a downloaded image can still replace it.
			mHandler.postDelayed(mUpdateImageViewNoAlbumArt, sALBUM_ART_TIMEOUT);

			try {

				String url = null;
				try {
					String baseUrl = Configuration.getInstance()
					    .getString("url_lookup");
					baseUrl += "?clientid=android";
					String lookupUrl = baseUrl + "&ASIN=" + mAsin;
					XmlHttpClient client = new XmlHttpClient();

					try {
						TrackList tracks = TrackList.createFromXmlDocument(
								client.execute(Uri.parse(lookupUrl)).getResult());
						if (tracks != null && tracks.size() > 0) {
							// Takes the "imageMedium" value of the first track only; an empty list
							// leaves url null and nothing more is posted.
							url = tracks.get(0).getValue("imageMedium");
						}
					} finally {
						IoUtil.close(client);
					}
				} catch (Exception e) {
		    		Log.debug(TAG, "Caught exception - lookup failed");
		    		mHandler.post(new Runnable() {
		    			public void run() {
		    				mImageView.setImageResource(R.drawable.artwork_placeholder);
		    			}
		    		});
				}

				// The lookup has ended, whether it succeeded or failed, so the timeout placeholder
				// is cancelled.
				mHandler.removeCallbacks(mUpdateImageViewNoAlbumArt);

				if (url != null && url.length() > 0) {
					if (url.equals(mLastUrl)) {
						mImage = mLastDrawable;
					} else {
						Bitmap bitmap = BitmapHttpClient.bitmapFromUrl(url);
						mImage = bitmap != null ? new BitmapDrawable(bitmap) : null;
					}

					// Posts only when an image was obtained and it differs from what the view
					// currently shows.
					if (mImage != null && mImageView.getDrawable() != mImage) {
						mLastUrl = url;
						mHandler.post(mUpdateImageView);
					}
				}
			} finally {
				synchronized(DownloadStatusView.this) {
					// Clears the field only if no newer thread has replaced this one, so the newer
					// thread's reference is kept.
					if (mAlbumArtThread == this) {
						mAlbumArtThread = null;
					}
				}
			}
		}
	}
}
