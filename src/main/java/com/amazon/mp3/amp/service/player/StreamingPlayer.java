package com.amazon.mp3.amp.service.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;

import com.amazon.mp3.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;

/**
 * Wrapper for the Android MediaPlayer that exposes only the calls we need to make and watches
 * playback for buffer underruns.
 */
class StreamingPlayer implements Closeable {
	/**
	 * Carries the download feeding its data source, so player callbacks can find the stream a
	 * player belonged to.
	 */
	static final class CustomMediaPlayer extends MediaPlayer {
		/* The download feeding this player's data source. */
		private volatile DownloadThread   mDownload;

		private CustomMediaPlayer(DownloadThread download) {
			mDownload = download;
		}
	}

	public interface OnCompletionListener {
		void onCompletion(StreamingPlayer streamingPlayer);
	}

	public interface OnErrorListener {
		void onError(StreamingPlayer streamingPlayer, int errorCode, int extra, DownloadThread download);
	}

	public interface OnPlaybackUnderrunListener {
		void onPlaybackUnderrun(StreamingPlayer streamingPlayer);
	}

	public interface OnPreparedListener {
		void onPrepared(StreamingPlayer streamingPlayer);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(StreamingPlayer streamingPlayer);
	}

	private static class PlayerState {
		public final static int UNINITIALIZED    = 0;
		public final static int INITIALIZED      = 1;
		public final static int DATA_SOURCE_SET  = 2;
		public final static int PENDING_PREPARED = 3;
		public final static int PREPARED         = 4;
		public final static int PLAYING          = 5;
		public final static int PLAYBACK_COMPLETED = 6;
		public final static int PAUSED           = 7;
		public final static int STOPPED          = 8;
	}

	public static final int ERROR_VALUE = -1;

	private static final int MAX_MEDIA_PLAYER_INSTANCES = 3;

	private static final long NANO_SECONDS_PER_MILLI_SECOND = 1000000L;

	/* Used for determining if we are experiencing an underrun of the playback buffer. */
	private static final long TIMING_COMPARISON_THRESHOLD_MS = 100;

	private static final long PLAYBACK_POSITION_MONITOR_PERIOD_MS = 500;

	// Used after a seek completes.
	private static final long RESTART_MONITOR_AFTER_SEEK_DELAY_MS = 2000;

	// Used after start() before the monitor begins checking again.
	private static final long RESTART_MONITOR_AFTER_START_DELAY_MS = 1000;

	private static final String LOGTAG = "StreamingPlayer";

	/**
	 * Every player created and not yet released, including stale ones still preparing; holds at
	 * most MAX_MEDIA_PLAYER_INSTANCES entries.
	 */
	private HashSet<CustomMediaPlayer> mAllMediaPlayers = new HashSet<CustomMediaPlayer>(MAX_MEDIA_PLAYER_INSTANCES);

	private CustomMediaPlayer         mActivePlayer;
	private OnCompletionListener      mOnCompletionCallback     = null;
	private OnSeekCompleteListener    mOnSeekCompleteCallback   = null;
	private OnErrorListener           mOnErrorListener          = null;
	private OnPlaybackUnderrunListener mOnUnderrunListener      = null;
	private OnPreparedListener        mOnPreparedCallback       = null;
	private int                       mPlayerState;

	// These are used to determine if we are running out of data on the buffer.
	private long                      mLastPlaybackPosition;
	private long                      mLastPlaybackPositionEventTime;
	private Handler                   mHandler;
	private boolean                   mPlaybackBufferUnderrunDetected;
	private int                       mBufferingPercent;

	public StreamingPlayer() {
		mHandler = new Handler();

		resetPlaybackMonitor();

		setState(PlayerState.INITIALIZED);
	}

	// -------------------------------------------------------------- Private methods

	/**
	 * Initialize a new MediaPlayer and assign it to mActivePlayer.
	 *
	 * @return true if initialized, false otherwise.
	 */
	private boolean createMediaPlayer(Context context, DownloadThread download) {
		resetPlaybackMonitor();

		/* A player that is still preparing is left alone; onPrepared() releases it if it
		 * isn't the active player. */
		if (getState() != PlayerState.PENDING_PREPARED) {
			releaseMediaPlayer(mActivePlayer);
		}

		// Create our active player
		if (mAllMediaPlayers.size() >= MAX_MEDIA_PLAYER_INSTANCES) {
			// Players still preparing stay in mAllMediaPlayers until onPrepared() or onError()
			// releases them, so they count toward the limit of three.
			Log.debug(LOGTAG, "Can't create new media player - too many");
			return false;
		}
		
		Log.debug(LOGTAG, "Creating media player - %d already exist", mAllMediaPlayers.size());

		CustomMediaPlayer mediaPlayer = new CustomMediaPlayer(download);

		mediaPlayer.setOnErrorListener(mErrorListener);
		mediaPlayer.setOnCompletionListener(mCompletionListener);
		mediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
		// New players start muted; nothing is heard until setVolume() is called with a non-zero
		// value.
		mediaPlayer.setVolume(0.0f, 0.0f);
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mAllMediaPlayers.add(mediaPlayer);
		mActivePlayer = mediaPlayer;

		return true;
	}

	private int getState() {
		return mPlayerState;
	}

	/**
	 * Sometimes we need to use more than one media player if the current one errors and we're in the middle
	 * of a file, for example.
	 *
	 * @param mediaPlayer MediaPlayer instance associated with this StreamingPlayer
	 */
	private void releaseMediaPlayer(CustomMediaPlayer mediaPlayer) {
		if (mediaPlayer == mActivePlayer) {
			resetPlaybackMonitor();
		}

		if (mediaPlayer != null) {
			if (!mAllMediaPlayers.remove(mediaPlayer)) {
				Log.warning(LOGTAG, "Tried to remove media player from players list but it doesn't exist");
			}

			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					setState(PlayerState.STOPPED);
				}
			} catch (IllegalStateException e) {
				Log.error(LOGTAG, "Couldn't stop media player", e);
			}

			Log.debug(LOGTAG, "Releasing media player - %d remain", mAllMediaPlayers.size());
            // Done before release(), since a released MediaPlayer can no longer be used.
            PlaybackEqualizer.getInstance().releaseEqualizer(mediaPlayer);
			mediaPlayer.release();
			
			if (mediaPlayer == mActivePlayer || mActivePlayer == null) {
				setState(PlayerState.UNINITIALIZED);
			}

			if (mediaPlayer == mActivePlayer) {
				mActivePlayer = null;
			}
		}
	}

	/**
	 * Cancels pending monitor runs, reports recovery if an underrun was still flagged, and sets
	 * the reference position to -1 so the next run starts a fresh comparison.
	 */
	private void resetPlaybackMonitor() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mPlaybackPositionMonitor);
		}

		if (mPlaybackBufferUnderrunDetected) {
			mPlaybackBufferUnderrunDetected = false;

			sendPlaybackBufferUnderrunEvent();
		}

		mLastPlaybackPosition = -1;
	}

	private void resetPlaybackMonitorAndRestartWithDelay(long delay) {
		resetPlaybackMonitor();
		
		if (mHandler != null) {
			mHandler.postDelayed(mPlaybackPositionMonitor, delay);
		}
	}

	private void sendPlaybackBufferUnderrunEvent() {
		Log.debug(LOGTAG, "Sending playback buffer underrun event");

		if (mOnUnderrunListener != null) {
			mOnUnderrunListener.onPlaybackUnderrun(this);
		}
	}

	/**
	 * Only a download thread that is still alive is updated; a null player is logged and otherwise
	 * ignored.
	 */
	private void setOkayToKill(CustomMediaPlayer mediaPlayer, boolean isOkay) {
		if (mediaPlayer == null) {
			Log.warning(LOGTAG, "Tried to setOkayToKill on null player");
		} else if (mediaPlayer.mDownload != null && mediaPlayer.mDownload.isAlive()) {
			mediaPlayer.mDownload.setOkayToKill(isOkay);
		}
	}

	// ---------------------------------------------------- Public methods

	public void setOnPreparedCallback(OnPreparedListener onPreparedCallback) {
		// Each listener may be set once; a second registration trips the assert when assertions
		// are enabled.
		assert(mOnPreparedCallback == null);
		mOnPreparedCallback = onPreparedCallback;
	}

	private void setState(int state) {
		mPlayerState = state;
	}
	
	@Override
	public void close() {
		// Only these three callbacks are cleared; the error and underrun listeners stay set, so
		// the reset below can still report an underrun recovery.
		mOnPreparedCallback = null;
		mOnCompletionCallback = null;
		mOnSeekCompleteCallback = null;

		// As in stop(), a preparing player is left for its own callbacks to release, so the leak
		// warning below can fire while one is pending.
		if (mActivePlayer != null && getState() != PlayerState.PENDING_PREPARED) {
			releaseMediaPlayer(mActivePlayer);
		}
		mActivePlayer = null;

		if (mAllMediaPlayers.size() > 0) {
			Log.warning(LOGTAG, "References still exist to media players - could be leaking");
		}

		resetPlaybackMonitor();
		// From here on, resetPlaybackMonitor() and resetPlaybackMonitorAndRestartWithDelay() skip
		// the handler.
		mHandler = null;
	}

	/**
	 * Returns whether the data source for streaming has already been initialized.
	 */
	public boolean dataSourceIsSet() {
		return getState() == PlayerState.DATA_SOURCE_SET;
	}

	/**
	 * @return value defined in android.media.MediaPlayer.OnBufferingUpdateListener
	 */
	public int getBufferingPercent() {
		return mBufferingPercent;
	}

	/**
	 * Returns 0 with no active player or a non-positive total size, and -1 when the active player
	 * has no download.
	 */
	public int getDownloadProgressPercent() {
		if (mActivePlayer == null) {
			return 0;
		}

		DownloadThread download = mActivePlayer.mDownload;

		if (download != null) {
			long total = download.getDownloadSize();
			
			if (total > 0) {
				// Round to the nearest percent
				long position = download.getDownloadProgress();
				// Rounds to the nearest percent: 1,234 of 10,000 gives 12.34 + 0.5, truncated to
				// 12; 1,250 of 10,000 gives 12.5 + 0.5 = 13.
				int percentDownloaded = (int)(0.5f + 100f * position / total);					
				return percentDownloaded;
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}

	/**
	 * @return the duration in milliseconds, -1 if the player isn't prepared yet or there
     *         is no active player.
	 */
	public long getDuration() {
		// A player has no valid duration before preparation, so these states return -1 without
		// asking it.
		switch (getState()) {
		case PlayerState.UNINITIALIZED:
		case PlayerState.INITIALIZED:
		case PlayerState.DATA_SOURCE_SET:
		case PlayerState.PENDING_PREPARED:
			return -1;
		default:
			if (mActivePlayer != null) {
				return mActivePlayer.getDuration();
			}
			return -1;
		}
	}

	/**
	 * @return Timestamp of current point in playback, -1 if there is no active player.
	 */
	public long getPositionMs() {
		if (mActivePlayer == null) {
			return -1;
		}

		return mActivePlayer.getCurrentPosition();
	}

	/**
	 * @return true if the MediaPlayer instance associated with this StreamingPlayer is in a paused state.
	 */
	public boolean isPaused() {
		return getState() == PlayerState.PAUSED;
	}

	/**
	 * @return true if the MediaPlayer instance associated with this StreamingPlayer is in a prepare pending state.
	 */
	public boolean isPendingPrepared() {
		return getState() == PlayerState.PENDING_PREPARED;
	}

	/**
	 * @return true if the MediaPlayer instance associated with this StreamingPlayer is in a playing state.
	 */
	public boolean isPlaying() {
		return getState() == PlayerState.PLAYING;
	}

	public boolean isPlayingOrPaused() {
		return isPlaying() || isPaused();
	}

	/**
	 * @return true if player is in prepared state.
	 */
	public boolean isPrepared() {
		return getState() == PlayerState.PREPARED;
	}

	/**
	 * Pauses the MediaPlayer and sets the state to paused.
	 */
	public void pause() {
		resetPlaybackMonitor();

		if (mActivePlayer != null && getState() == PlayerState.PLAYING) {
			try {
				// The state is set before pause(), so it reads PAUSED even if pause() throws.
				setState(PlayerState.PAUSED);
				mActivePlayer.pause();
			} catch (IllegalStateException e) {
				Log.error(LOGTAG, "This is really bad - we shouldn't be here", e);
			}
		}
	}

	/**
	 * Seek to the selected position in the file.
	 *
	 * @param position Offset in milliseconds into stream.
	 * @return the new seek position if we seek successfully, -1 on failure (invalid state or no active player).
	 */
	public long seek(long position) {
		int state = getState();
		if (state != PlayerState.PREPARED
			&& state != PlayerState.PAUSED
			&& state != PlayerState.PLAYBACK_COMPLETED
			&& state != PlayerState.PLAYING) {
			return -1;
		}

		if (mActivePlayer != null) {
			resetPlaybackMonitor();

			Log.verbose(LOGTAG, "Seeking to %d ms", position);

			// The position is narrowed to int, so values beyond Integer.MAX_VALUE ms wrap. The
			// returned value is the requested position; the seek finishes asynchronously and is
			// reported through mSeekCompleteListener.
			mActivePlayer.seekTo((int) position);

			return position;
		} else {
			return -1;
		}
	}

	/**
	 * Initializes and prepares the MediaPlayer for streaming playback.
	 *
	 * @param context Context to use when creating a new MediaPlayer instance
	 * @param uri Uri of resource to play.
	 */
	public boolean setDataSourceAsync(Context context, Uri uri, DownloadThread download) {
		if (uri == null) {
			Log.warning(LOGTAG, "setDataSource uri is null - returning");
			return false;
		}

		if (!createMediaPlayer(context, download)) {
			return false;
		}

		try {
			// The download is marked not okay to kill while the player prepares; onPrepared() and
			// onError() mark it okay again.
			setOkayToKill(mActivePlayer, false);
			mActivePlayer.setDataSource(uri.toString());
            PlaybackEqualizer.getInstance().attachEqualizerToPlayer(mActivePlayer);
		} catch (IOException e) {
			Log.error(LOGTAG, "IOException opening uri: %s - %s", uri.toString(), e.getMessage());
			setOkayToKill(mActivePlayer, true);
			releaseMediaPlayer(mActivePlayer);
			return false;
		} catch (IllegalArgumentException e) {
			Log.error(LOGTAG, "IllegalArgumentException opening uri: %s - %s", uri.toString(), e.getMessage());
			setOkayToKill(mActivePlayer, true);
			releaseMediaPlayer(mActivePlayer);
			return false;
		}

		// We notify of prepared state in onPrepared callback if that is the
		// active player instance.
		setState(PlayerState.PENDING_PREPARED);
		Log.verbose(LOGTAG, "--------------------PREPARING (ASYNC) %d----------------------", mActivePlayer.hashCode());

		mActivePlayer.setOnPreparedListener(mPreparedListener);
		mActivePlayer.prepareAsync();

		return true;
	}

	public void setOnCompletionCallback(OnCompletionListener callback) {
		assert(mOnCompletionCallback == null);
		mOnCompletionCallback = callback;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		assert(mOnErrorListener == null);
		mOnErrorListener = onErrorListener;
	}

	public void setOnPlaybackUnderrunListener(OnPlaybackUnderrunListener onUnderrunListener) {
		assert(mOnUnderrunListener == null);
		mOnUnderrunListener = onUnderrunListener;
	}

	public void setOnSeekCompleteCallback(OnSeekCompleteListener callback) {
		assert(mOnSeekCompleteCallback == null);
		mOnSeekCompleteCallback = callback;
	}

	/**
	 * Set the MediaPlayer instance's volume in both mix channels.
	 *
	 * @param volume 0 is silent.
	 */
	public void setVolume(float volume) {
		if (mActivePlayer == null) {
			return;
		}

		mActivePlayer.setVolume(volume, volume);
	}

	/**
	 * Starts or resumes playback.
	 */
	public void start() {
		// The state becomes PLAYING even when there is no active player.
		setState(PlayerState.PLAYING);

		if (mActivePlayer != null) {
			mActivePlayer.start();
			// The first run after this delay only records a reference point, so the first
			// comparison happens about 1000 + 500 = 1500 ms after start.
			resetPlaybackMonitorAndRestartWithDelay(RESTART_MONITOR_AFTER_START_DELAY_MS);
		}
	}

	/**
	 * Stops audio playback.
	 */
	public void stop() {
		resetPlaybackMonitor();

		if (mActivePlayer != null && getState() != PlayerState.PENDING_PREPARED) {
			// A player still preparing isn't released here; clearing mActivePlayer below makes
			// onPrepared() release it as stale.
			releaseMediaPlayer(mActivePlayer);
		}

		mActivePlayer = null;
	}

	// ------------------------------------------------------ Listeners

	/**
	 * Logs the error, releases the failed player and reports the error to the registered listener.
	 */
	MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		// Returning true keeps MediaPlayer from also calling the completion listener for the
		// failed player. Only CustomMediaPlayer instances are handled, which covers every player
		// created here.
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
			switch (errorCode) {
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				Log.error(LOGTAG, "Error: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, %d", extra);
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.error(LOGTAG, "Error: MEDIA_ERROR_SERVER_DIED, %d", extra);
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Log.error(LOGTAG, "Error: MEDIA_ERROR_UNKNOWN, %d", extra);
				break;
			default:
				Log.error(LOGTAG, "Error: %d, %d", errorCode, extra);
				break;
			}

			Log.debug(LOGTAG, "Current state: %d", getState());

			if (mediaPlayer instanceof CustomMediaPlayer) {
				CustomMediaPlayer customPlayer = (CustomMediaPlayer) mediaPlayer;
				DownloadThread download = customPlayer.mDownload;

				setOkayToKill(customPlayer, true);

				/* If the failing player isn't the active one and nothing is preparing, release the
				 * active player as well. */
				if (customPlayer != mActivePlayer && getState() != PlayerState.PENDING_PREPARED) {
					setOkayToKill(mActivePlayer, true);
					releaseMediaPlayer(mActivePlayer);
				}

				// The thread reference lets the listener tell which stream failed
				releaseMediaPlayer(customPlayer);

				if (mOnErrorListener != null) {
					mOnErrorListener.onError(StreamingPlayer.this, errorCode, extra, download);
				}
			}

			// Notify that we've handled this error
			return true;
		}
	};

	/**
	 * Check that a pending player really is pending and make it active if so. If this player is not the most
	 * recent one, it should be ended and closed instead.
	 */
	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			Log.verbose(LOGTAG, "-------------------------PREPARED %d--------------------------", mediaPlayer.hashCode());

			if (mediaPlayer instanceof CustomMediaPlayer) {
				CustomMediaPlayer customPlayer = (CustomMediaPlayer) mediaPlayer;
				setOkayToKill(customPlayer, true);

				/* If the active player is different from the player that prepared, we should release the
				 * prepared player. */
				if (mediaPlayer != mActivePlayer) {
					Log.verbose(LOGTAG, "Releasing stale media player");
					releaseMediaPlayer((CustomMediaPlayer) mediaPlayer);
				} else {
					setState(PlayerState.PREPARED);

					if (mOnPreparedCallback != null) {
						mOnPreparedCallback.onPrepared(StreamingPlayer.this);
					}
				}
			}
		}
	};

	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Only notify of completion if this is the player we were expecting this from
			if (mediaPlayer == mActivePlayer) {
				setState(PlayerState.PLAYBACK_COMPLETED);
				if (mOnCompletionCallback != null) {
					mOnCompletionCallback.onCompletion(StreamingPlayer.this);
				}
			}
		}
	};

	MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
			// Only collect if it's from the active player
			if (mediaPlayer == mActivePlayer) {
				mBufferingPercent = percent;
			}
		}
	};

	MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mediaPlayer) {
			Log.verbose(LOGTAG, "Seek complete");

			if (isPlaying()) {
				// The first comparison comes about 2000 + 500 = 2500 ms after the seek completes.
				// Seek completion from any player, not only the active one, reaches this listener.
				resetPlaybackMonitorAndRestartWithDelay(RESTART_MONITOR_AFTER_SEEK_DELAY_MS);
			} else {
				resetPlaybackMonitor();
			}

			if (mOnSeekCompleteCallback != null) {
				mOnSeekCompleteCallback.onSeekComplete(StreamingPlayer.this);
			}

		}
	};
	
	private Runnable mPlaybackPositionMonitor = new Runnable() {
		private final static String LOGTAG = "StreamingPlayer.mPlaybackMonitor";

		@Override
		public void run() {
			if (isPlaying()) {
				// Compares how far playback moved with how much wall time passed since the
				// previous run. Example: 500 ms elapsed but the position moved only 200 ms gives
				// |200 - 500| = 300, over the 100 ms threshold, so an underrun is flagged; moving
				// 480 ms gives 20 and counts as normal. The first run after a reset only records a
				// reference point, since the stored position is then -1, and a position that went
				// backwards is not compared.
				long currentNanoTime = System.nanoTime();
				long currentNanoTimeMs = currentNanoTime / NANO_SECONDS_PER_MILLI_SECOND;
				long currentPlaybackPosition = getPositionMs();

				// Negative positions stop the monitor
				if (currentPlaybackPosition >= 0) {

					// First iteration - we don't have a reference point to reference yet
					if (mLastPlaybackPosition >= 0 && mLastPlaybackPosition <= currentPlaybackPosition) {
						// Check whether playback progress and elapsed time differ significantly
						if (Math.abs(currentPlaybackPosition - mLastPlaybackPosition - (currentNanoTimeMs - mLastPlaybackPositionEventTime)) > TIMING_COMPARISON_THRESHOLD_MS) {
							Log.verbose(LOGTAG, "Playback buffer underrun detected");
							// Detection only sets the flag; the underrun listener is called when
							// the flag clears again, either on the next good sample below or in
							// resetPlaybackMonitor().
							mPlaybackBufferUnderrunDetected = true;
						} else {
							// If we're good, and our buffer was previously found lacking, notify that we can hopefully proceed to playback
							if (mPlaybackBufferUnderrunDetected) {
								sendPlaybackBufferUnderrunEvent();
							}
							mPlaybackBufferUnderrunDetected = false;
						}
					}

					// The monitor reschedules itself only from this branch, so it stops once
					// playback isn't PLAYING or there is no active player (position -1).
					mLastPlaybackPositionEventTime = currentNanoTimeMs;
					mLastPlaybackPosition = currentPlaybackPosition;

					// Run the same check in half a second
					mHandler.postDelayed(mPlaybackPositionMonitor, PLAYBACK_POSITION_MONITOR_PERIOD_MS);
				}
			}
		}
	};
}
