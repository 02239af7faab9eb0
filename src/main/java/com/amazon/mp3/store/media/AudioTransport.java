/*
 * Plays short sample audio for the tracks of a track list, one at a time, through a process-wide
 * singleton. Each play request builds a sample URL from the track's ASIN and creates a MediaPlayer
 * that prepares asynchronously. That player starts in onPrepared only if it is still the active
 * player. Every created player is tracked in a set, so releasing one twice does nothing and stale
 * players can still be cleaned up. State and index use negative sentinels and are reported to one
 * optional listener whenever they change. Completion may advance to the next track, while errors,
 * lost audio focus and the stop broadcast all end playback.
 */
package com.amazon.mp3.store.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.util.Log;

import java.util.HashSet;

public final class AudioTransport {

    private static final String TAG = "AudioTransport";

    public static final String ACTION_STOP = "action_stop";

    /**
     * Index sentinel; valid indices are 0 or greater, so -1 never clashes with a real track.
     */
    public static final int PLAYBACK_INDEX_STOPPED = -1;

    /**
     * The states are negative so they cannot be mistaken for playback indices passed through the
     * same listener.
     */
    public static final int PLAYBACK_STATE_STOPPED = -1;
    public static final int PLAYBACK_STATE_PAUSED = -2;
    public static final int PLAYBACK_STATE_PLAYING = -3;
    public static final int PLAYBACK_STATE_BUFFERING = -4;
    public static final int PLAYBACK_STATE_ABOUT_TO_START =-5;

    private class AudioFocusManager {
        private AudioManager mAudioManager;
        private Object mFocusListener;

        public AudioFocusManager(Context context) {
            mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS: // fall through
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // fall through
                    // Every kind of focus loss, including one that only allows ducking, stops
                    // playback fully and releases the active player.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                        stop();
                        break;
                    }
                    // Regaining focus deliberately leaves playback stopped; the user has to call
                    // play or resume again.
                    case AudioManager.AUDIOFOCUS_GAIN: // fall through
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: // fall through
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
                        // don't autostart here
                        break;
                    }
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        break;
                    }
                }
            };
        }

        public void requestAudioFocus() {
            // Transient focus on the music stream is requested each time a player starts.
            mAudioManager.requestAudioFocus(
                (AudioManager.OnAudioFocusChangeListener)mFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        public void abondonAudioFocus() {
            mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mFocusListener);
        }
    }

    public interface OnPlaybackChangedListener {
        void onPlaybackStateChanged(int state);
        void onPlaybackIndexChanged(int index);
    }

    private static AudioTransport sInstance;

    /**
     * Upper bound on the number of live players in mAllMediaPlayers, enforced only while
     * mResetHackEnabled is true.
     */
    private static final int MAX_PLAYERS = 3;

    private Context mContext;
    private TrackList mTracks;
    private MediaPlayer mActivePlayer;
    /**
     * Holds every player created and not yet released; releaseMediaPlayer ignores any player
     * missing from here, so a second release of the same player is a no-op.
     */
    private HashSet<MediaPlayer> mAllMediaPlayers;
    private boolean mAutoAdvance;
    private int mPlaybackIndex;
    private String mPlaybackAsin;
    private int mPlaybackState;
    private OnPlaybackChangedListener mOnPlaybackChangedListener;
    private AudioFocusManager mAudioFocusManager;

    /**
     * Read from configuration, defaulting to true. When set, it caps the player count and keeps a
     * buffering player alive when switching tracks.
     */
    boolean mResetHackEnabled;

    private BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.debug(TAG, "BroadcastReceiver.onReceive - action: %s", action);
            if (action.equals(ACTION_STOP)) {
                stop();
            }
        }
    };

    private OnPreparedListener mOnPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            synchronized (AudioTransport.this) {
                // If the media player isn't the active player, then we should release it
                if (mediaPlayer == mActivePlayer) {
                    startActivePlayer();
                } else {
                    releaseMediaPlayer(mediaPlayer);
                }
            }
        }
    };

    private OnErrorListener mOnErrorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int type, int extra) {
            Log.debug(TAG, "MediaPlayer.onError: %d, %d", type, extra);
            // The failed player is released first, so stop then finds it already gone from the set
            // and does not release it again.
            releaseMediaPlayer(mediaPlayer);
            stop();
            return true;
        }
    };

    private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // See if we need to advance
            synchronized (AudioTransport.this) {
                // Example with 3 tracks: ending at index 1 gives 2 < 3 and plays index 2; ending
                // at index 2 gives 3, which is not < 3, so playback stops.
                if (mAutoAdvance && (1 + mPlaybackIndex) < mTracks.size()) {
                    playNext();
                } else {
                    setPlaybackState(PLAYBACK_STATE_STOPPED);
                }
            }
            // After playNext, this player was usually already released, so this call does nothing;
            // when playback stops instead, it clears the active player and the index.
            releaseMediaPlayer(mediaPlayer);
        }
    };

    private OnBufferingUpdateListener mOnBufferingListener = new OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    private AudioTransport(Context context) {
        mAllMediaPlayers = new HashSet<MediaPlayer>();
        mAutoAdvance = true;
        mPlaybackAsin = "";
        mPlaybackIndex = PLAYBACK_INDEX_STOPPED;
        mPlaybackState = PLAYBACK_STATE_STOPPED;
        mContext = context;

        mResetHackEnabled = Configuration.getInstance().getBoolean("transport_reset_hack_enabled", true);

        // Without focus support the manager stays null, and every focus call below checks for
        // that.
        if (PlaybackServiceUtil.isAudioFocusAvailable()) {
            mAudioFocusManager = new AudioFocusManager(mContext);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP);
        // The receiver is registered on the application context and is only unregistered in
        // finalize.
        mContext.registerReceiver(mPlaybackReceiver, filter);
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mediaPlayer.setOnErrorListener(mOnErrorListener);
        mediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mediaPlayer.setOnBufferingUpdateListener(mOnBufferingListener);

        synchronized (this) {
            mAllMediaPlayers.add(mediaPlayer);
        }

        return mediaPlayer;
    }

    private MediaPlayer createMediaPlayerForIndex(int index) {
        // Grab the sample url
        String sampleURL;
        synchronized (this) {
            sampleURL = getSampleURLForTrack(mTracks.get(index));
            // A missing or empty URL yields null, so the caller reports STOPPED instead of
            // starting.
            if (sampleURL == null || sampleURL.length() == 0) {
                return null;
            }
        }

        MediaPlayer mediaPlayer = createMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(sampleURL);
            // Returns at once; playback starts later in mOnPreparedListener.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            CirrusErrorLogger.getInstance().log(CirrusError.PREVIEW_ERROR, "Cannot create media player");
            Log.debug(TAG, "createMediaPlayerForIndex() failed", e);
            // Removes the broken player from the tracked set before the method returns null.
            releaseMediaPlayer(mediaPlayer);
            mediaPlayer = null;
        }

        return mediaPlayer;
    }

    public static AudioTransport getInstance(Context context) {
        synchronized(AudioTransport.class) {
            if (sInstance == null) {
                // The application context is kept so that the singleton never holds an activity.
                sInstance = new AudioTransport(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Example: ASIN "B1" gives the configured base URL followed by "?clientid=android&ASIN=B1"; a
     * null or empty ASIN returns null.
     */
    private String getSampleURLForTrack(Track track) {
        String trackAsin = track.getValue("ASIN");
        if (trackAsin != null && trackAsin.length() > 0) {
            String url = Configuration.getInstance().getString("url_sample_track");
            url += "?clientid=android";
            url += "&ASIN=" + trackAsin;
            return url;
        }
        return null;
    }

    public static Intent getStopIntent() {
        return new Intent(ACTION_STOP);
    }

    private boolean playTrackAtIndex(int index) {

        synchronized (this) {

            // mTracks must have been set through setTrack or setTrackList before any play call.
            if (index < 0 || index >= mTracks.size()) {
                return false;
            }

            if (mResetHackEnabled && mAllMediaPlayers.size() >= MAX_PLAYERS) { // don't create too many players
                return false;
            }

            // Deluxe tracks are not played
            if (mTracks.get(index).isDeluxe()) {
                // Deluxe tracks are refused before any player is released, so the current playback
                // continues.
                return false;
            }

            // With the flag set, a still-buffering old player is left alive here; it is released
            // later in onPrepared because it is no longer the active player.
            if (mResetHackEnabled) {
                // Clean up the old player only if we're not buffering
                if (mPlaybackState != PLAYBACK_STATE_BUFFERING) {
                    releaseMediaPlayer(mActivePlayer);
                }
            } else {
                releaseMediaPlayer(mActivePlayer);
            }

            mActivePlayer = null;
            // Resetting the index first means replaying the same index still reports two index
            // changes to the listener.
            setPlaybackIndex(PLAYBACK_INDEX_STOPPED);

            // Ignore if the player can't be made
            MediaPlayer mediaPlayer = createMediaPlayerForIndex(index);
            if (mediaPlayer != null) {
                mActivePlayer = mediaPlayer;

                // A pause command is broadcast before the sample begins so that it does not
                // overlap other playback.
                Intent intent = new Intent("com.amazon.mp3.playerservicecommand.pause");
                mContext.sendBroadcast(intent);

                // Set the new state and index
                setPlaybackState(PLAYBACK_STATE_BUFFERING);
                setPlaybackIndex(index);
                return true;
            } else {
                setPlaybackState(PLAYBACK_STATE_STOPPED);
                return false;
            }
        }
    }

    private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        synchronized (this) {
            // Ignore unknown media players
            if (mediaPlayer != null && mAllMediaPlayers.remove(mediaPlayer)) {
                try {
                    // Ensure that the player is stopped
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    Log.debug(TAG, "releaseMediaPlayer: mediaPlayer.stop() threw: ", e);
                }

                // Releasing the active player clears it and the index but does not change the
                // state.
                if (mediaPlayer == mActivePlayer) {
                    mActivePlayer = null;
                    setPlaybackIndex(PLAYBACK_INDEX_STOPPED);
                }
            }
        }
    }

    private void setPlaybackIndex(int playbackIndex) {
        synchronized (this) {
            // The listener is notified only when the value actually changes; the ASIN is refreshed
            // along with the index.
            if (mPlaybackIndex != playbackIndex) {
                mPlaybackIndex = playbackIndex;

                mPlaybackAsin =
                    (mPlaybackIndex != PLAYBACK_INDEX_STOPPED) ? mTracks.get(mPlaybackIndex).getValue("ASIN") : "";

                if (mOnPlaybackChangedListener != null) {
                    mOnPlaybackChangedListener.onPlaybackIndexChanged(mPlaybackIndex);
                }
            }
        }
    }

    private void setPlaybackState(int playbackState) {
        synchronized (this) {
            if (mPlaybackState != playbackState) {
                mPlaybackState = playbackState;

                if (mOnPlaybackChangedListener != null) {
                    mOnPlaybackChangedListener.onPlaybackStateChanged(mPlaybackState);
                }
            }
        }
    }

    private void startActivePlayer() {
        // Callers hold the lock. The listener sees ABOUT_TO_START and then PLAYING, one after the
        // other.
        setPlaybackState(PLAYBACK_STATE_ABOUT_TO_START);

        // Request audio focus so that other content is paused
        if (mAudioFocusManager != null) {
            mAudioFocusManager.requestAudioFocus();
        }

        mActivePlayer.start();
        setPlaybackState(PLAYBACK_STATE_PLAYING);
    }

    @Override
    protected void finalize() throws Throwable {
        mContext.unregisterReceiver(mPlaybackReceiver);

        stop();

        super.finalize();
    }

    public String getASINAtIndex(int index) {
        if (mTracks != null && index < mTracks.size()) {
            return mTracks.get(index).getASIN();
        } else {
            return "";
        }
    }

    public OnPlaybackChangedListener getOnPlaybackChangedListener() {
        return mOnPlaybackChangedListener;
    }

    public String getPlaybackASIN() {
        synchronized (this) {
            return mPlaybackAsin;
        }
    }

    public int getPlaybackIndex() {
        return mPlaybackIndex;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public int getPlaybackTimeRemaining() {
        synchronized (this) {
            if (mPlaybackState == PLAYBACK_STATE_PLAYING) {
                try {
                    // Each value is rounded to seconds separately, e.g. a duration of 30500 ms
                    // gives 31 and a position of 10400 ms gives 10, for 21 remaining; the result
                    // is 0 when not playing or when the player throws.
                    return (int)Math.round(mActivePlayer.getDuration() / 1000.0) -
                            (int)Math.round(mActivePlayer.getCurrentPosition() / 1000.0);
                } catch (RuntimeException rte) {
                    Log.debug(TAG, "getPlaybackTimeRemaining() failed.");
                }
            }
            return 0;
        }
    }

    public boolean pause() {
        synchronized (this) {
            if (mActivePlayer != null && mActivePlayer.isPlaying()) {
                mActivePlayer.pause();
                setPlaybackState(PLAYBACK_STATE_PAUSED);
                return true;
            }
            return false;
        }
    }

    public boolean playAt(int index) {
        return playTrackAtIndex(index);
    }

    public boolean playNext() {
        // From the stopped index -1 this plays index 0.
        return playTrackAtIndex(1 + mPlaybackIndex);
    }

    public boolean playPrev() {
        // Clamped at 0, so both index 0 and the stopped state play track 0.
        return playTrackAtIndex(Math.max(0, mPlaybackIndex - 1));
    }

    public boolean resume() {
        synchronized (this) {
            // Only a paused player can be resumed; any other state returns false.
            if (mPlaybackState != PLAYBACK_STATE_PAUSED) {
                return false;
            }
            startActivePlayer();
            return true;
        }
    }

    public void setAutoAdvance(boolean autoAdvance) {
        mAutoAdvance = autoAdvance;
    }

    public void setOnPlaybackChangedListener(OnPlaybackChangedListener listener) {
        mOnPlaybackChangedListener = listener;
    }

    public void setTrack(Track track) {
        // Wraps the single track in a new list, replacing any earlier list.
        TrackList trackList = new TrackList();
        trackList.add(track);
        setTrackList(trackList);
    }

    public void setTrackList(TrackList trackList) {
        synchronized (this) {
            mTracks = trackList;
        }
    }

    public void stop() {
        synchronized (this) {
            // Release the active player unless it is still buffering
            if (mPlaybackState != PLAYBACK_STATE_BUFFERING) {
                releaseMediaPlayer(mActivePlayer);
            }

            mActivePlayer = null;

            // The listener is notified of the state change before the index change.
            setPlaybackState(PLAYBACK_STATE_STOPPED);
            setPlaybackIndex(PLAYBACK_INDEX_STOPPED);
            if (mAudioFocusManager != null) {
                mAudioFocusManager.abondonAudioFocus();
            }
        }
    }
}
