/*
 * Runs music playback as an Android service. The now-playing list is read through a content
 * cursor, mCursor, whose position is the current track, and a StreamingPlayer plays whatever
 * StreamProxy resolves for that track. Commands arrive as broadcasts, start intents and binder
 * calls, and all of them are routed into the same methods. startPlayback asks StreamProxy for a
 * playback URI, streamPrepared hands that URI to the player, and the player's prepared callback
 * either plays with a volume fade-in or parks in a paused state. mPlayState is broadcast on every
 * change, and the track row and playback time are saved to preferences whenever playback starts or
 * goes idle, then restored lazily when a command finds no cursor.
 */
package com.amazon.mp3.amp.service.player;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingLockScreenActivity;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.widget.PlayerWidgetProvider;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.ServiceBase;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.media.AudioTransport;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.SimpleNotification;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background service that controls playback.
 */
public class PlaybackService extends ServiceBase
                              implements StreamProxy.IStreamUpdates {
    public static final int ERROR_VALUE = -1;

    public static final int UNDEFINED_VALUE = -1;

    // Constants used for checking repeat mode
    public static final int REPEAT_NONE = 0;
    /**
     * REPEAT_ONE makes onCompletion rewind and restart the same track. REPEAT_ALL makes next and
     * prev wrap around the ends of the list. moveToNextRepeatMode cycles NONE, ALL, ONE and back
     * to NONE.
     */
    public static final int REPEAT_ONE = 1;
    public static final int REPEAT_ALL = 2;

    // Shared playback service constants
    public static final String SERVICECMD = "com.amazon.mp3.playerservicecommand";
    /**
     * Names the string extra that carries a short command. PlaybackBroadcastReceiver checks each
     * command value as an alternative to the matching action, so a SERVICECMD intent whose command
     * is next behaves like NEXT_ACTION.
     */
    public static final String CMDNAME = "command";
    public static final String CMDPLAYTRACK = "playtrack";
    public static final String CMDPLAYPAUSE = "playpause";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDNEXT = "next";
    public static final String CMDSTOP = "stop";
    /**
     * Extras of ACTION_META_CHANGED and ACTION_PLAYSTATE_CHANGED. EXTRA_ID holds the _id column of
     * the current row, or NO_TRACK when the cursor is not on a row.
     */
    public static final String EXTRA_ID = "com.amazon.mp3.id";
    public static final String EXTRA_ARTIST_NAME = "com.amazon.mp3.artist";
    public static final String EXTRA_ALBUM_NAME = "com.amazon.mp3.album";
    public static final String EXTRA_TRACK_NAME = "com.amazon.mp3.track";
    public static final String EXTRA_PLAYSTATE = "com.amazon.mp3.playstate";
    public static final String EXTRA_TRACK_COUNT_INT_KEY = "track_count_int_key";
    public static final String EXTRA_TRACK_POSITION_INT_KEY = "track_position_int_key";
    public static final String NEXT_REPEAT_MODE_ACTION = "com.amazon.mp3.nextrepeatmode";
    public static final String NEXT_ACTION = "com.amazon.mp3.playerservicecommand.next";
    /**
     * Works like NEXT_ACTION but passes force=true to next, so completeTrackAdvance plays the new
     * track even when nothing was playing or loading.
     */
    public static final String NEXT_ACTION_FORCE_PLAY = "com.amazon.mp3.playerservicecommand.next_force_play";
    public static final String PREVIOUS_ACTION = "com.amazon.mp3.playerservicecommand.previous";
    public static final String PAUSE_ACTION = "com.amazon.mp3.playerservicecommand.pause";
    public static final String PLAY_ACTION = "com.amazon.mp3.playerservicecommand.play";
    public static final String PLAYORPAUSE_ACTION = "com.amazon.mp3.playerservicecommand.togglepause";
    public static final String STOP_ACTION = "com.amazon.mp3.playerservicecommand.stop";
    /**
     * Seeks to the percentage given under SEEK_TO_PERCENT_KEY. Without that extra the current
     * percentage is used, so the seek lands at roughly the current spot.
     */
    public static final String SEEK_ACTION = "com.amazon.mp3.playerservicecommand.seek";
    public static final String PLAYTRACK_ACTION = "com.amazon.mp3.playerservicecommand.playtrack";
    public static final String TOGGLE_SHUFFLE_MODE_ACTION = "com.amazon.mp3.toggleshuffle";
    /**
     * Int extra with the zero-based cursor row to play. When it is absent the receiver passes
     * NO_TRACK, which moveCursor rejects, so the cursor stays on its current row and that row is
     * loaded.
     */
    public static final String PLAY_TRACK_KEY = "play_track_key";
    public static final String SEEK_TO_PERCENT_KEY = "seek_to_percent_key";
    public static final String EXTRA_REPEAT_STATE_KEY = "repeat_state_key";
    public static final String EXTRA_SHUFFLE_ENABLED_BOOLEAN_KEY = "shuffle_enabled_key";

    // Playstate values
    public static final int PLAYSTATE_STOPPED = 0;
    /**
     * Values of mPlayState, broadcast as EXTRA_PLAYSTATE. LOADING covers the wait between
     * startPlayback and the prepared callback for remote tracks. During LOADING, playOrPause and
     * pause only record a request to pause once the track is prepared.
     */
    public static final int PLAYSTATE_PAUSED = 1;
    public static final int PLAYSTATE_LOADING = 2;
    public static final int PLAYSTATE_PLAYING = 3;

    // Playstate broadcast constants
    public static final String ACTION_PLAYSTATE_CHANGED = "com.amazon.mp3.playstatechanged";
    /**
     * Sent by notifyMetadataChanged each time setTrack moves to a given track. It carries the id,
     * artist, album and title of the new cursor row.
     */
    public static final String ACTION_META_CHANGED = "com.amazon.mp3.metachanged";
    public static final String ACTION_REPEAT_STATE_CHANGED = "com.amazon.mp3.repeatstatechanged";
    public static final String ACTION_SHUFFLE_STATE_CHANGED = "com.amazon.mp3.shufflestatechanged";
    /**
     * Sent from the player's seek-complete callback, with no extras.
     */
    public static final String ACTION_SEEK_COMPLETE = "com.amazon.mp3.seekcomplete";

    // cursor position constants
    public static final int NO_TRACK = -1;
    /**
     * Passed to setTrack to mean "keep the current row": setTrack then only sets up the cursor,
     * without stopping the player or moving the cursor. It is kept distinct from NO_TRACK (-1),
     * which setTrack treats as a move that moveCursor then rejects.
     */
    private static final int CURRENT_TRACK = -2;

    /**
     * Handed to every client by onBind. It is created once in the constructor, so all clients
     * share the same stub.
     */
    private final IBinder mBinder;

    /**
     * Created in onCreate and set to null in onDestroy; paths that can run after destruction check
     * for null. The player's own state can differ from mPlayState. For example, during a fade-out
     * mPlayState is already PAUSED while the player is still playing.
     */
    private StreamingPlayer mPlayer;
    // whether the player is stopped, paused, loading or playing
    private int mPlayState;
    // differentiate pause events when audio focus is lost transiently
    private boolean mPausedByTransientLossOfFocus;
    /**
     * Held only in memory, since nothing in this class writes it to preferences. It starts as
     * REPEAT_NONE after each creation and is reset to REPEAT_NONE whenever a mutation carries
     * FLAG_LIST_SET.
     */
    private int mRepeatMode;
    /**
     * The latest startId seen by handleStart, or -1 before the first start. stopSelf with this id
     * stops the service only if no newer start request has arrived since.
     */
    private int mServiceStartId;
    /**
     * Resolves track URIs to playable URIs, prefetches upcoming tracks and reports the download
     * rate for metrics. It is created in onCreate and closed in onDestroy.
     */
    private StreamProxy mStreamProxy;
    private HeadsetControlsReceiver mHeadsetControlsReceiver;
    /**
     * onCreate creates exactly one of this and mAudioFocusWrapper, depending on
     * PlaybackServiceUtil.isAudioFocusAvailable. play() requests focus only when
     * mAudioFocusWrapper is set.
     */
    private PhoneStateListenerWrapper mPhoneStateListenerWrapper;
    private AudioFocusWrapper mAudioFocusWrapper;
    // cursor pointer on the now playing list
    private Cursor mCursor;

    /**
     * Id of the ongoing notification used for foreground mode. showPlayingNotification passes it
     * to startForegroundCompat, and every stopForegroundCompat call passes the same id.
     */
    public static final int NOTIFICATION_ID = 1337;

    /** Delay before the service is shut down when idle */
    private static final int SERVICE_IDLE_DELAY = 60 * 1000;

    /**
     * Only plain defaults, the widget provider, the idle-stop handler and the binder are set up
     * here. Everything that needs the service as a Context is built in onCreate.
     */
    public PlaybackService() {
        mPlayState = PLAYSTATE_STOPPED;
        mRepeatMode = REPEAT_NONE;
        mServiceStartId = -1;
        mPlaybackPositionOnRestore = -1;
        mAppWidgetProvider = PlayerWidgetProvider.getInstance();

        /**
         * Handler used to shutdown the service if the user leaves the app open too
         * long without playback activity.
         */
        mDelayedStopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                synchronized(this) {
                    // The stream proxy server is killed only when the player is neither playing
                    // nor paused, so a paused player keeps the proxy running.
                    if (!mPlayer.isPlaying() && !mPlayer.isPaused()) {
                        mStreamProxy.killServerIfNotBusy();
                    }

                    // The stop is skipped while playing and while an automatic resume after a call
                    // or transient focus loss is pending. A user-paused service is therefore asked
                    // to stop once the delay has passed.
                    if (!mPlayer.isPlaying() && !mPausedByTransientLossOfFocus) {
                        Log.verbose(LOGTAG, "DelayedStopHandler stopping service");
                        stopSelf(mServiceStartId);
                    } else {
                        Log.verbose(LOGTAG, "Called DelayedStopHandler but service is still being used");
                    }
                }
            }
        };

        mBinder = new PlaybackServiceStub(this);
    }

    /**
     * Holds the service through a WeakReference, so a binder that a client keeps does not by
     * itself keep the service object reachable. Each method forwards to the service, and once the
     * service has been collected it returns a fixed fallback: -1, null, false, 0 or
     * PLAYSTATE_STOPPED.
     */
    static class PlaybackServiceStub extends IPlaybackService.Stub {
        private WeakReference<PlaybackService> mService;

        public PlaybackServiceStub(PlaybackService service) {
            mService = new WeakReference<PlaybackService>(service);
        }

        @Override
        public long getAlbumArtId() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getAlbumArtId();
            }
            return -1;
        }

        @Override
        public long getAlbumId() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getAlbumId();
            }
            return -1;
        }

        @Override
        public String getAlbumName() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getAlbumName();
            }
            return null;
        }

        @Override
        public String getArtistName() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getArtistName();
            }
            return null;
        }

        @Override
        public long getDuration() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getDuration();
            }
            return -1;
        }

        @Override
        public String getLuid() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getLuid();
            }
            return null;
        }

        @Override
        public int getPlayState() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                // Reads mPlayState directly, without taking the service lock.
                return tempService.mPlayState;
            }
            return PlaybackService.PLAYSTATE_STOPPED;
        }

        @Override
        public long getPosition() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getPlaybackPositionMs();
            }
            return -1;
        }

        @Override
        public int getPositionAsPercent() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getPositionAsPercent();
            }
            return -1;
        }

        @Override
        public int getRepeatMode() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getRepeatMode();
            }
            return 0;
        }

        @Override
        public String getSource() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getSource();
            }
            return null;
        }

        @Override
        public int getStreamDownloadProgressAsPercent() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getStreamDownloadProgressAsPercent();
            }
            return -1;
        }

        @Override
        public int getTrackCount() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getTrackCount();
            }
            return -1;
        }

        @Override
        public long getTrackId() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getTrackId();
            }
            return -1;
        }

        @Override
        public String getTrackName() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.getTrackName();
            }
            return null;
        }

        @Override
        public int getTrackPosition() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                // Uses the restoring variant, so a client that asks right after a restart triggers
                // restorePlaybackState instead of getting -1 for a missing cursor.
                return tempService.getTrackPositionAfterRestore();
            }
            return -1;
        }

        @Override
        public boolean isLoading() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.isLoading();
            }
            return false;
        }

        @Override
        public boolean isPlaying() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.isPlaying();
            }
            return false;
        }

        @Override
        public boolean isShuffleEnabled() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.isShuffleEnabled();
            }
            return false;
        }

        @Override
        public void moveToFirstAndPause() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                tempService.moveToFirstAndPause();
            }
        }

        @Override
        public void next() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                // Never forces playback: the new track starts only if something was already
                // playing or loading. The playback that ends is logged with the reason userNext.
                tempService.next(false, "userNext");
            }
        }

        @Override
        public boolean nowPlayingHasSongs() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                // Restores the saved state first when there is no cursor yet, so a freshly
                // restarted service reports its saved list.
                return tempService.nowPlayingHasSongsAfterRestore();
            }
            return false;
        }

        @Override
        public void playOrPause() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                tempService.playOrPause();
            }
        }

        @Override
        public void prev() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                tempService.prev(false);
            }
        }

        @Override
        public int seekToPercent(int pct) {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.seekToPercent(pct);
            }
            return -1;
        }

        @Override
        public long seekToTime(long millis) {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                return tempService.seekToTime(millis);
            }
            return -1;
        }

        @Override
        public void setRepeatMode(int mode) {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                tempService.setRepeatMode(mode);
            }
        }

        @Override
        public void setShuffleEnabled(boolean enabled) {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                tempService.setShuffleEnabled(enabled);
            }
        }

        @Override
        public void showPlayingNotification() {
            PlaybackService tempService = mService.get();
            if (tempService != null) {
                tempService.showPlayingNotification();
            }
        }
    }

    /**
     * Single dispatcher for playback commands. It receives the registered broadcasts and is also
     * called directly by handleStart with each start intent. Each intent is matched by its action
     * or by its command extra, the first matching branch wins, and unmatched intents are ignored.
     */
    private class PlaybackBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized(this) {
                // mPlayer is null after onDestroy, so late intents are dropped here.
                if (mPlayer == null) {
                    Log.warning(LOGTAG, "Receieved an intent but have a null MediaPlayer");
                } else if (intent == null) {
                    Log.debug(LOGTAG, "Receieved a null intent - bailing");
                } else {
                    final String action = intent.getAction();
                    String cmd = intent.getStringExtra("command");

                    // Intents that have neither an action nor a command extra are ignored.
                    if (null != action || null != cmd) {
                        Log.verbose(LOGTAG, "BroadcastReceiver.onReceive: %s, cmd %s", action, cmd);

                        if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action) || NEXT_ACTION_FORCE_PLAY.equals(action)) {
                            // Without a cursor, next and previous only restore the saved track and
                            // position. They neither advance nor start playback.
                            if (mCursor == null) {
                                restorePlaybackState();
                            } else {
                                next(NEXT_ACTION_FORCE_PLAY.equals(action),
                                        "userNext");
                            }
                        } else if (CMDPREVIOUS.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
                            if (mCursor == null) {
                                restorePlaybackState();
                            } else {
                                prev(false);
                            }
                        } else if (CMDPLAYPAUSE.equals(cmd) || PLAYORPAUSE_ACTION.equals(action)
                                || (PLAY_ACTION.equals(action) && mPlayState != PLAYSTATE_PLAYING
                                        && mPlayState != PLAYSTATE_LOADING)) {
                            // An explicit play/pause cancels any pending auto-resume from a call
                            // or focus loss. Play toggles only when nothing is playing or loading.
                            mPausedByTransientLossOfFocus = false;
                            // With no cursor, the saved state is restored and its track is
                            // started. Otherwise playTrack gets the current row: it toggles pause
                            // when the player is active, and reloads the row when playback is
                            // stopped.
                            if (mCursor == null) {
                                restorePlaybackStateAndPlay();
                            } else {
                                playTrack(mCursor.getPosition());
                            }
                        } else if (CMDPLAYTRACK.equals(cmd) || PLAYTRACK_ACTION.equals(action)) {
                            // Choosing a specific track also cancels any pending automatic resume
                            // after a call or focus loss.
                            mPausedByTransientLossOfFocus = false;
                            int trackPosition = intent.getIntExtra(PLAY_TRACK_KEY, NO_TRACK);

                            Log.verbose(LOGTAG, "%s = %d", PLAY_TRACK_KEY, trackPosition);
                            // The position indexes rows of the cursor, which follow shuffle order
                            // when shuffle is on, because setupCursor then queries the shuffle
                            // URI.
                            playTrack(trackPosition);
                        } else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
                            pause(false, "userStop");
                        } else if (CMDSTOP.equals(cmd) || STOP_ACTION.equals(action)) {
                            stop("userStop");
                        } else if (SEEK_ACTION.equals(action)) {
                            int seekToPercent = intent.getIntExtra(SEEK_TO_PERCENT_KEY, getPositionAsPercent());

                            Log.verbose(LOGTAG, "Intent to seek to %d%%", seekToPercent);
                            seekToPercent(seekToPercent);
                        } else if ("com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED".equals(action)) {
                            // Posted when the now-playing list changes. The extras give the id of
                            // the track to play (or NO_TRACK to start nothing) and NowPlaying
                            // mutation flags such as FLAG_LIST_SET.
                            long currentTrack = intent.getLongExtra(
                                    "com.amazon.mp3.amp.provider.NowPlaying.EXTRA_CURRENT_TRACK_ID", NO_TRACK);
                            int flags =  intent.getIntExtra(
                                    "com.amazon.mp3.amp.provider.NowPlaying.EXTRA_MUTATION_FLAGS", 0);

                            handleNowPlayingMutation(flags, currentTrack);
                        } else if ("appwidgetupdate".equals(cmd)) {
                            // Widget refresh request. The widget ids from the extra are passed
                            // straight to the widget provider.
                            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                            mAppWidgetProvider.updateWidget(PlaybackService.this, appWidgetIds);
                        } else if (NEXT_REPEAT_MODE_ACTION.equals(action)) {
                            moveToNextRepeatMode();
                        } else if (TOGGLE_SHUFFLE_MODE_ACTION.equals(action)) {
                            toggleShuffle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fallback used when audio focus is unavailable: pauses for calls and resumes afterwards.
     * mPausedByTransientLossOfFocus records that the pause came from the phone.
     */
    private class PhoneStateListenerWrapper {

        private final String LOGTAG = PlaybackService.LOGTAG + "_" + "PhoneStateListener";

        private PhoneStateListener mCallStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch(state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    Log.verbose(LOGTAG, "Phone is idle");
                    // Resumes only a pause that was recorded as transient, so music the user
                    // paused before the call stays paused.
                    if (!isPlaying() && mPausedByTransientLossOfFocus) {
                        // Resume playback that was paused by the call.
                        mPausedByTransientLossOfFocus = false;
                        play();
                    }
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    Log.verbose(LOGTAG, "Phone is active");
                    // The off-hook state covers both answered and outgoing calls. Passing true
                    // marks the pause for resumption when the phone goes idle again.
                    pause(true, "systemStop");
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    int ringvolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
                    Log.verbose(LOGTAG, "Incoming call, ring volume: %d", ringvolume);
                    // With the ringer volume at 0, playback continues while the phone rings; an
                    // answered call still pauses it through the off-hook state.
                    if (ringvolume > 0) {
                        pause(true, "systemStop");
                    }
                    break;
                }
                default: {
                    Log.verbose(LOGTAG, "Unknown call state received");
                    break;
                }
                }
            }
        };

        public PhoneStateListener getPhoneStateListener() {
            return mCallStateListener;
        }
    }

    /**
     * Audio focus handling. A permanent loss pauses for good. A transient loss, including a
     * duckable one, pauses with the resume flag set. Regaining focus resumes only a transient
     * pause.
     */
    private class AudioFocusWrapper {

        /**
         * Stored as Object and cast at each use. The same listener instance goes to both
         * requestAudioFocus and abandonAudioFocus, so the abandon matches the earlier request.
         */
        private Object mFocusListener;

        public AudioFocusWrapper() {

            mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    handleFocusChangeEvent(focusChange);
                }
            };
        }

        private void handleFocusChangeEvent(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.verbose(LOGTAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                    if (isPlaying()) {
                        // If this is a permanent audio focus loss, we do NOT want to resume
                        // playback when we get focus back so we do a normal pause.
                        pause(false, "systemStop");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Treat this event like AUDIOFOCUS_LOSS_TRANSIENT and fall through.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.verbose(LOGTAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    if (isPlaying()) {
                        // If we transiently lost audio focus, after we get it back we want to stay
                        // in the same state we were in, so we need to set
                        // mPausedByTransientLossOfFocus.
                        pause(true, "systemStop");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.verbose(LOGTAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                    // If we have previously lost focus and it was transient then resume playback
                    // from where we left off.
                    if (!isPlaying() && mPausedByTransientLossOfFocus) {
                        mPausedByTransientLossOfFocus = false;
                        play();
                    }
                    break;
                default:
                    Log.error(LOGTAG, "Unknown audio focus change code");
            }
        }

        public void abandonAudioFocus() {
            // The result is only logged; nothing depends on whether the abandon was granted.
            int status = ((AudioManager) PlaybackService.this.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE))
                    .abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) mFocusListener);
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.verbose(LOGTAG, "abandonAudioFocus request granted");
            } else {
                Log.warning(LOGTAG, "abandonAudioFocus request denied");
            }
        }

        /**
         * play() calls this before every start. A denied request makes play() return before any
         * state change, so the service stays in the state it was in.
         */
        public boolean requestAudioFocus() {
            // Request audio focus for playback
            int result = ((AudioManager) PlaybackService.this.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE))
                    .requestAudioFocus((AudioManager.OnAudioFocusChangeListener) mFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.warning(LOGTAG, "requestAudioFocus request denied");
                // Return false since we don't want playback to start
                return false;
            }
            Log.verbose(LOGTAG, "requestAudioFocus request granted");
            return true;
        }
    }

    private static final boolean ENABLE_STREAMING_PLAYBACK_THROTTLE = false;
    /**
     * Delays the start of streaming playback by THROTTLE_DURATION_MILLIS and keeps only the latest
     * request. Each instance takes a new id from sNextPlaybackId, and run() does nothing unless
     * its id is still the latest. All pending runnables share sToken, so they can be removed
     * together from the application's default handler.
     */
    private static final class StreamingPlaybackThrottle implements Runnable {
        public static final int MAX_DOWNLOAD_THREADS = 2;

        private static final long THROTTLE_DURATION_MILLIS = 3000;

        /**
         * Used so it's easy to just simply ignore delayed playback requests if
         * the user has done some other action that will (otherwise) start streaming playback.
         */
        private static AtomicInteger sNextPlaybackId = new AtomicInteger(0);

        /**
         * The token used to cancel pending delayed playback requests.
         */
        private static Object sToken = new Object();

        private WeakReference<PlaybackService> mService;
        private int mTrack;
        private int mPlaybackId;

        private StreamingPlaybackThrottle(PlaybackService s, int track) {
            mPlaybackId = sNextPlaybackId.incrementAndGet();
            mService = new WeakReference<PlaybackService>(s);
            mTrack = track;
        }

        /**
         * Stops current playback and reports LOADING right away. It then replaces any queued
         * delayed start with a new one for the given track. The null reason is passed through stop
         * to the termination metrics.
         */
        public static void startPlaybackDelayed(PlaybackService s, int track) {
            Handler handler = AmazonApplication.getDefaultHandler();

            s.stop(null);

            s.setPlayStateAndNotifyChanged(PLAYSTATE_LOADING);

            // Removing by token cancels the earlier delayed start; the id check in run() still
            // guards any instance that was not removed.
            handler.removeCallbacksAndMessages(sToken);
            handler.postAtTime(new StreamingPlaybackThrottle(s, track), sToken,
                               SystemClock.uptimeMillis() + THROTTLE_DURATION_MILLIS);
        }

        public static void stopPlaybackThrottle() {
            Handler handler = AmazonApplication.getDefaultHandler();

            handler.removeCallbacksAndMessages(sToken);
        }

        @Override
        public void run() {
            // A newer throttle instance has been created since this one, so this request is stale.
            if (mPlaybackId != sNextPlaybackId.get()) {
                return;
            }

            PlaybackService s = mService.get();
            if (s != null) {
                // Playback starts only if the cursor still exists and its current row is still the
                // requested track. For example, if track 3 was requested and the cursor is now on
                // row 4, nothing happens.
                if (s.mCursor == null || s.mCursor.getCount() < mTrack) {
                    Log.info(LOGTAG, "mCursor seems to have changed, delayed playback will not " +
                                     "start");
                } else {
                    if (s.getTrackPosition() != mTrack) {
                        Log.info(LOGTAG, "mCursor position has changed, delayed playback will not " +
                                         "start");
                    } else {
                        s.startPlayback();
                    }
                }
            }
        }
    }

    /**
     * onError passes a new NetworkErrorException or StreamingPlaybackException to
     * PlaybackErrorHandler, depending on whether a DownloadThread was involved.
     */
    public static class LocalPlaybackFileNotFoundException extends Exception {}
    public static class NetworkErrorException extends Exception {}
    public static class StreamingNetworkRestrictionException extends Exception {}
    public static class StreamingPlaybackException extends Exception {}

    private static final String LOGTAG = PlaybackService.class.getSimpleName();

    /**
     * Message codes for mPlayerFadeHandler. Each message moves the volume one step and reposts
     * itself until the fade ends.
     */
    private static final int FADE_IN_MESSAGE = 10;
    private static final int FADE_OUT_MESSAGE = 11;

    /**
     * In prev(), once more than 3000 ms of the track have played, the track restarts instead of
     * moving back a row.
     */
    private static final int PREVIOUS_REWIND_TIME = 3000;

    /**
     * Passed as the default when reading amp_number_of_tracks_to_prefetch from Configuration.
     */
    private static final int DEFAULT_NUMBER_OF_TRACKS_TO_PREFETCH = 2;

    /**
     * When the last client unbinds and nothing is playing or waiting to resume, the service either
     * schedules its idle stop or, if the list is empty, stops at once.
     */
    public boolean onUnbind(Intent intent) {
        synchronized (this) {
            Log.verbose(LOGTAG, "onUnbind()");
            if (!mPlayer.isPlaying() && !mPausedByTransientLossOfFocus) {
                // With songs queued, the service stays alive for SERVICE_IDLE_DELAY, so a quick
                // rebind finds the same cursor.
                if (nowPlayingHasSongs()) {
                    // we can stop unbound service after SERVICE_IDLE_DELAY in idle state
                    Message msg = mDelayedStopHandler.obtainMessage();
                    mDelayedStopHandler.sendMessageDelayed(msg, SERVICE_IDLE_DELAY);
                } else {
                    Log.verbose(LOGTAG, "stopping service");
                    stopSelf(mServiceStartId);
                }
            }

            // Returning true makes the framework call onRebind rather than onBind when a client
            // binds again.
            return true;
        }
    }

    public void onRebind(Intent intent) {
        synchronized (this) {
            // cancel operations from onUnbind
            mDelayedStopHandler.removeCallbacksAndMessages(null);
            Log.verbose(LOGTAG, "onRebind()");
        }
    }

    /**
     * Builds the player and the stream proxy, attaches the player callbacks and every receiver,
     * then starts the idle countdown. onDestroy undoes each registration, so any receiver added
     * here must be unregistered there too.
     */
    public void onCreate() {
        synchronized (this) {
            super.onCreate();
            Log.verbose(LOGTAG, "onCreate()");

            // startPlayback later passes this service again as the IStreamUpdates callback that
            // receives streamPrepared.
            mStreamProxy = new StreamProxy(this);

            mPlayer = new StreamingPlayer();
            // These callbacks route player events back into the service. Completion advances the
            // list, prepared starts playback, errors stop it, seek completion is broadcast and
            // underruns go to metrics.
            mPlayer.setOnCompletionCallback(mPlayerOnCompletionListener);
            mPlayer.setOnErrorListener(mPlayerOnErrorListener);
            mPlayer.setOnPreparedCallback(mPlayerOnPreparedListener);
            mPlayer.setOnSeekCompleteCallback(mPlayerOnSeekCompleteListener);
            mPlayer.setOnPlaybackUnderrunListener(mPlayerOnBufferUnderrunListener);

            // Use audio focus where the platform supports it
            if (PlaybackServiceUtil.isAudioFocusAvailable()) {
                mAudioFocusWrapper = new AudioFocusWrapper();
            } else {
                // If focus isn't available on this platform, fallback to the (old) phone state
                // listener system
                mPhoneStateListenerWrapper = new PhoneStateListenerWrapper();
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // onDestroy unregisters this listener with LISTEN_NONE.
                telephonyManager.listen(mPhoneStateListenerWrapper.getPhoneStateListener(),
                        PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Monitor headset hardkeys
            mHeadsetControlsReceiver = new HeadsetControlsReceiver();
            // Registered here and again in each play().
            mHeadsetControlsReceiver.init(this);
            mHeadsetControlsReceiver.registerHeadsetControlsReceiver();

            IntentFilter localPlaybackControlsReveiver = new IntentFilter();
            localPlaybackControlsReveiver.addAction("com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED");
            localPlaybackControlsReveiver.addAction(PLAYTRACK_ACTION);
            localPlaybackControlsReveiver.addAction(PLAYORPAUSE_ACTION);
            localPlaybackControlsReveiver.addAction(PAUSE_ACTION);
            localPlaybackControlsReveiver.addAction(NEXT_ACTION);
            localPlaybackControlsReveiver.addAction(NEXT_ACTION_FORCE_PLAY);
            localPlaybackControlsReveiver.addAction(PREVIOUS_ACTION);
            localPlaybackControlsReveiver.addAction(SEEK_ACTION);
            localPlaybackControlsReveiver.addAction(STOP_ACTION);
            localPlaybackControlsReveiver.addAction(NEXT_REPEAT_MODE_ACTION);
            localPlaybackControlsReveiver.addAction(TOGGLE_SHUFFLE_MODE_ACTION);
            localPlaybackControlsReveiver.addAction(SERVICECMD);
            // All these actions land in PlaybackBroadcastReceiver. SERVICECMD intents are told
            // apart only by their command extra.
            registerReceiver(mPlaybackCommandReceiver, localPlaybackControlsReveiver);
            Log.verbose(LOGTAG, "Registered playback command receiver");

            IntentFilter repeatAndShuffleRecevier = new IntentFilter();
            repeatAndShuffleRecevier.addAction(ACTION_PLAYSTATE_CHANGED);
            repeatAndShuffleRecevier.addAction(ACTION_REPEAT_STATE_CHANGED);
            repeatAndShuffleRecevier.addAction(ACTION_SHUFFLE_STATE_CHANGED);
            // Turns playstate, repeat and shuffle broadcasts, including the service's own, into
            // widget refreshes.
            registerReceiver(mPlaybackStateChangeRepeater, repeatAndShuffleRecevier);

            // Clear the sticky plug ACTION_HEADSET_PLUG broadcast so that we don't immediately
            // pause on resume.
            // This needs to be done before the headset registered receiver below the way we have
            // the order of things set up currently.
            removeStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));

            // registerReceiver delivers the last sticky intent for a sticky action immediately,
            // and mHeadsetPlugReceiver pauses whenever that intent's state is 0.
            IntentFilter headsetPlugReceiver = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadsetPlugReceiver, headsetPlugReceiver);

            IntentFilter audioBecomingNoisyReceiver = new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mAudioBecomingNoisy, audioBecomingNoisyReceiver);

            IntentFilter mediaUnmountedReceiver = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
            // Unmount broadcasts carry a file URI as their data, and a filter without a data
            // scheme would not match them.
            mediaUnmountedReceiver.addDataScheme("file");
            registerReceiver(mMediaUnmounted, mediaUnmountedReceiver);

            IntentFilter deviceWokenUpReceiver = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(mDeviceWokenUpReceiver, deviceWokenUpReceiver);

            // start countdown for auto-shutdown
            Message msg = mDelayedStopHandler.obtainMessage();
            // The countdown also covers a service that is created but never plays. onBind cancels
            // it, and handleStart and gotoIdleState restart it.
            mDelayedStopHandler.sendMessageDelayed(msg, SERVICE_IDLE_DELAY);

            // at this point we are explicitly not backgrounded
            stopForegroundCompat(NOTIFICATION_ID);

            Log.verbose(LOGTAG, "Creation complete");
        }
    }

    // Used to update the player widgets
    private PlayerWidgetProvider mAppWidgetProvider;

    /**
     * Tears down what onCreate built. It releases focus or the phone listener, leaves foreground
     * mode, closes the player, proxy and cursor, and cancels the idle timer. It then unregisters
     * every receiver, tells DownloadThread and refreshes the widgets.
     */
    public void onDestroy() {
        synchronized (this) {
            Log.verbose(LOGTAG, "onDestroy()");
            if (mPlayer.isPlaying()) {
                Log.error(LOGTAG, "Error: destroyed while still playing.");
            }

            if (mAudioFocusWrapper != null) {
                mAudioFocusWrapper.abandonAudioFocus();
            }

            if (mPhoneStateListenerWrapper != null) {
                final TelephonyManager telephonyManger = (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManger.listen(mPhoneStateListenerWrapper.getPhoneStateListener(),
                        PhoneStateListener.LISTEN_NONE);
            }

            stopForegroundCompat(NOTIFICATION_ID);

            mPlayer.close();
            // With mPlayer null, the receivers and the seek and pause paths that test for null
            // ignore calls that arrive after destruction.
            mPlayer = null;

            mStreamProxy.close();

            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }

            mDelayedStopHandler.removeCallbacksAndMessages(null);

            // Unregister the headset controls receiver
            mHeadsetControlsReceiver.unregisterHeadsetControlsReceiver();

            unregisterReceiver(mPlaybackCommandReceiver);
            unregisterReceiver(mPlaybackStateChangeRepeater);
            unregisterReceiver(mHeadsetPlugReceiver);
            unregisterReceiver(mAudioBecomingNoisy);
            unregisterReceiver(mMediaUnmounted);
            unregisterReceiver(mDeviceWokenUpReceiver);

            Log.verbose(LOGTAG, "Unregistered all receivers");

            // Let the download threads know the service is going away
            DownloadThread.onPlaybackServiceDestroyed();

            // Update any player widgets
            mAppWidgetProvider.updateWidget(this, null);

            super.onDestroy();
            Log.verbose(LOGTAG, "Destroy complete");
        }
    }

    /**
     * Binding cancels any pending idle stop.
     */
    public IBinder onBind(Intent intent) {
        synchronized (this) {
            mDelayedStopHandler.removeCallbacksAndMessages(null);
            return mBinder;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStartCommand is overridden without calling super, so the framework does not also route
        // the start through onStart on platforms that have onStartCommand; either way each start
        // reaches handleStart once.
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY lets the system recreate the service after it is killed. The restart can
        // deliver a null intent, which PlaybackBroadcastReceiver ignores.
        return START_STICKY;
    }

    /**
     * StreamProxy callback for the request made in startPlayback. A null URI, or a player that
     * does not accept the data source, ends in STOPPED and idle. Otherwise playback continues in
     * mPlayerOnPreparedListener.
     */
    @Override
    public void streamPrepared(Uri contentUri, DownloadThread downloadThread,
            File backedFile) {
        synchronized (this) {
            // Recorded before the null check, so getPlaybackCacheFile returns the file from the
            // latest callback even when that callback fails.
            mCacheFile = backedFile;
            if (contentUri == null) {
                Log.debug(LOGTAG, "streamPrepared result: track content uri is null - " +
                        "can't set track");
                setPlayStateAndNotifyChanged(PLAYSTATE_STOPPED);
                gotoIdleState("error");
            } else {
                Log.verbose(LOGTAG, "streamPrepared result: track content uri: %s",
                        contentUri.toString());
                boolean awaitingPrepareCallback = mPlayer.setDataSourceAsync(
                        PlaybackService.this, contentUri, downloadThread);
                if (awaitingPrepareCallback) {
                    Log.verbose(LOGTAG, "Data source set - awaiting callback...");
                } else {
                    Log.debug(LOGTAG, "Could not set data source - NOT awaiting callback");
                    setPlayStateAndNotifyChanged(PLAYSTATE_STOPPED);
                    gotoIdleState("error");
                }
            }
        }
    }

    /**
     * Returns the number of tracks in the now playing list.
     *
     * @return the number of tracks, or NO_TRACK if there is no cursor
     */
    public int getTrackCount() {
        synchronized (this) {
            return mCursor == null ? NO_TRACK : mCursor.getCount();
        }
    }

    /**
     * Returns the id of the current track
     *
     * @return the current track ID
     */
    public long getTrackId() {
        synchronized (this) {
            long trackId = NO_TRACK;

            // Every metadata getter reads a column of the current row only when the cursor is on a
            // real row. Before the first row or after the last, they return NO_TRACK or null. The
            // column names match those requested in setupCursor.
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                trackId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
            }

            return trackId;
        }
    }

    public String getTrackName() {
        synchronized(this) {
            String name = null;

            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                name = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
            }

            return name;
        }
    }

    public String getArtistName() {
        synchronized(this) {
            String name = null;
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                name = mCursor.getString(mCursor.getColumnIndexOrThrow("artist"));
            }

            return name;
        }
    }

    public long getAlbumId() {
        synchronized(this) {
            long albumId = NO_TRACK;
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                albumId = mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));
            }

            return albumId;
        }
    }

    public long getAlbumArtId() {
        synchronized(this) {
            long albumArtId = NO_TRACK;
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                albumArtId = mCursor.getLong(
                        mCursor.getColumnIndexOrThrow("album_art_id"));
            }

            return albumArtId;
        }
    }

    public String getAlbumName() {
        synchronized(this) {
            String name = null;
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                name = mCursor.getString(mCursor.getColumnIndexOrThrow("album"));
            }

            return name;
        }
    }

    public String getSource() {
        synchronized(this) {
            String source = null;
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                source = mCursor.getString(mCursor.getColumnIndexOrThrow("source"));
            }
            return source;
        }
    }

    public String getLuid() {
        synchronized(this) {
            String luid = null;
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                luid = mCursor.getString(mCursor.getColumnIndexOrThrow("luid"));
            }
            return luid;
        }
    }

    /**
     * Return the duration of the current track in milliseconds.
     */
    public long getDuration() {
        // For Cirrus content URIs the duration is read through PlaybackServiceUtil and multiplied
        // by 1000 to give milliseconds. Otherwise, or if that lookup throws IllegalStateException,
        // the player's own duration is used.
        synchronized (this) {
            if (mPlayer == null) {
                return -1;
            }
            if (mCursor != null && mCursor.getCount() > 0) {
                Uri uri = NowPlaying.getTrackUri(mCursor);

                if (uri != null) {
                    if (CirrusMediaSource.match(uri)) {
                        try {
                            return 1000L * PlaybackServiceUtil.getDurationFromCirrusContentUri(this, uri);
                        } catch (IllegalStateException e) {
                            // Fall back to the player's duration
                        }
                    }
                }
            }

            return mPlayer.getDuration();
        }
    }

    /**
     * True if the current track is playing, false otherwise.
     */
    public boolean isPlaying() {
        synchronized(this) {
            return mPlayState == PLAYSTATE_PLAYING;
        }
    }

    public boolean isLoading() {
        synchronized(this) {
            return mPlayState == PLAYSTATE_LOADING;
        }
    }

    /**
     * Returns -1 when there is no cursor, or when it is before the first row or after the last.
     */
    public int getTrackPosition() {
        synchronized (this) {
            if (mCursor != null && !mCursor.isBeforeFirst() && !mCursor.isAfterLast()) {
                return mCursor.getPosition();
            }

            return -1;
        }
    }

    /**
     * This method allows us to read restored state on-demand, which means we don't have to worry
     * about all of the synchronous code that will be thrown in after the service is restarted and
     * doubt whether or not we may get called before mCursor is populated.
     */
    public int getTrackPositionAfterRestore() {
        // Not synchronized itself; restorePlaybackState goes through the synchronized setTrack,
        // and getTrackPosition is synchronized too.
        if (mCursor == null) {
            restorePlaybackState();
        }

        return getTrackPosition();
    }

    /**
     * Looks only at the existing cursor and never restores saved state, unlike
     * nowPlayingHasSongsAfterRestore.
     */
    public boolean nowPlayingHasSongs() {
        synchronized (this) {
            if (mCursor == null) {
                return false;
            }
            return mCursor.getCount() > 0;
        }
    }

    /**
     * This method allows us to read restored state, which means we don't have to worry
     * about all of the synchronous code that will be thrown in after the service is restarted and
     * doubt whether or not we may get called before mCursor is populated.
     */
    public boolean nowPlayingHasSongsAfterRestore() {
        if(mCursor == null){
            restorePlaybackState();
        }
        return nowPlayingHasSongs();
    }

    /**
     * Shuffle is stored only in the default shared preferences and is read fresh on every call.
     */
    public boolean isShuffleEnabled() {
        synchronized (this) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            return prefs.getBoolean(getString(R.string.setting_key_shuffle_enabled), false);
        }
    }

    public void setShuffleEnabled(boolean enabled) {
        synchronized (this) {
            // Writes and broadcasts only on an actual change, so setting the current value sends
            // nothing.
            if (isShuffleEnabled() != enabled) {
                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor settings = prefs.edit();
                settings.putBoolean(getString(R.string.setting_key_shuffle_enabled), enabled);
                // commit() writes synchronously, so the value is stored before the broadcast goes
                // out.
                settings.commit();

                Log.verbose(LOGTAG, "Setting shuffled to: %s", enabled);

                Intent intent = new Intent(ACTION_SHUFFLE_STATE_CHANGED);
                intent.putExtra(EXTRA_SHUFFLE_ENABLED_BOOLEAN_KEY, enabled);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Local tracks count as fully downloaded (100). For remote tracks the player reports progress,
     * and the result is 0 once mPlayer is gone.
     */
    public int getStreamDownloadProgressAsPercent() {
        synchronized(this) {
            if (mPlaybackIsRemote) {
                if (mPlayer == null) {
                    return 0;
                }

                return mPlayer.getDownloadProgressPercent();
            }

            return 100;
        }
    }

    /**
     * Returns the current playback position in milliseconds. If the playback is over streamed
     * content, this is the position of the demuxed audio stream.
     *
     * @return The current position in milliseconds
     */
    public long getPlaybackPositionMs() {
        synchronized (this) {
            if (mPlayer == null) {
                return -1;
            } else {
                return mPlayer.getPositionMs();
            }
        }
    }

    /**
     * File handle to the cache file location where the user's current "Now Playing" song is backed
     * up.  <br/><br/>
     *
     * THIS IS NOT THREADSAFE.  IF YOU USE THIS CALL, YOU ARE RISKING THAT THIS FILE COULD GO
     * AWAY ON YOU AT ANY TIME.
     *
     * @return the file, which may not exist
     */
    public File getPlaybackCacheFile() {
        return mCacheFile;
    }

    /**
     * Toggles when the requested row is already current and the player is active; otherwise it
     * stops, moves to the row and loads it. For example, with the cursor on row 2 and that track
     * playing, playTrack(2) pauses, while playTrack(3) starts loading row 3.
     */
    public void playTrack(int position) {
        synchronized(this) {
            if (mCursor != null
                    && position == mCursor.getPosition()
                    && (mPlayer.isPlaying() || mPlayer.isPaused() || mPlayer.isPrepared() || isLoading())
                    && mPlayState != PLAYSTATE_STOPPED) {
                Log.verbose(LOGTAG, "PlayTrack() toggle");
                playOrPause();
            } else {
                Log.verbose(LOGTAG, "PlayTrack() %d", position);
                mPlayer.stop();  // stops any existing player, for safety
                // A deliberate track change discards any restored offset, so the new track starts
                // from 0.
                mPlaybackPositionOnRestore = -1;
                setTrack(position);
                startPlayback();
            }
        }
    }

    /**
     * Maps a track id to its row index in the order the cursor uses: shuffle order when shuffle is
     * on, user order otherwise. This must agree with the URI chosen in setupCursor for ids and
     * rows to line up.
     */
    private int getIndexFromId(long id) {
        NowPlaying nowPlaying = NowPlaying.getInstance(this);
        if (isShuffleEnabled()) {
            return nowPlaying.getShuffleOrderIndexForId(id);
        }
        return nowPlaying.getUserOrderIndexForId(id);
    }

    /**
     * Branches on mPlayState rather than on the player. PLAYING pauses, LOADING marks a pause for
     * when preparation finishes, PAUSED resumes, and STOPPED reloads the current row.
     */
    private void playOrPause() {
        if (mPlayer != null) {
            if (mPlayState == PLAYSTATE_PLAYING) {
                Log.verbose(LOGTAG, "pausing");
                pause(false, "userStop");
            } else if (mPlayState == PLAYSTATE_LOADING) {
                Log.verbose(LOGTAG, "playing");
                mPauseWhenPossible = true;
            } else if (mPlayState == PLAYSTATE_PAUSED) {
                Log.verbose(LOGTAG, "playing from pause");
                play();
            } else if (mPlayState == PLAYSTATE_STOPPED) {
                Log.verbose(LOGTAG, "playing from stopped");
                // getTrackPosition can return -1. playTrack then hands it to moveCursor, which
                // rejects it and leaves the cursor where it is.
                playTrack(getTrackPosition());
            } else {
                Log.verbose(LOGTAG, "playOrPause() - doing nothing");
            }
        } else {
            Log.warning(LOGTAG, "playOrPause called when mPlayer is null!");
        }
    }

    /**
     * restorePlaybackState may leave mPlaybackPositionOnRestore set; the prepared callback then
     * seeks to the saved time before playing.
     */
    private void restorePlaybackStateAndPlay() {
        restorePlaybackState();
        startPlayback();
    }

    /**
     * Flips the stored shuffle setting and reorders the list. Enabling shuffles around the current
     * row. Disabling broadcasts the now-playing-mutated action; this service receives that
     * broadcast itself and re-queries the cursor with the unshuffled URI.
     */
    private void toggleShuffle() {
        synchronized (this) {
            setShuffleEnabled(!isShuffleEnabled());

            if (isShuffleEnabled()) {
                int position = NO_TRACK;
                if (mCursor != null) {
                    position = mCursor.getPosition();
                }
                NowPlaying.getInstance(this).shuffle(position);
            } else {
                sendBroadcast(new Intent("com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED"));
            }
        }
    }

    /**
     * Reloads the cursor after the now playing list changed and plays the given track, if any.
     */
    private void handleNowPlayingMutation(int flags, long currentTrackId) {
        // The playback under way is logged as ended before the cursor is rebuilt.
        if (isLoading() || isPlaying()) {
            logPlaybackTerminated("userStop");
        }

        // Setting the list resets the cursor to the first track and turns repeat off
        if ((flags & NowPlaying.FLAG_LIST_SET) != 0) {
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            setRepeatMode(REPEAT_NONE);
        }

        // Re-queries the list and keeps the cursor on the previously current track if that track
        // is still present. Otherwise it stops playback and moves to row 0, paused.
        setupCursor();

        // With no track requested, only observers and prefetching are updated. A given id is
        // translated to its new row and that row is played.
        if (currentTrackId == NO_TRACK) {
            notifyPlaystateChange();
            prefetchTracks();
        } else {
            playTrack(getIndexFromId(currentTrackId));
        }
    }

    /**
     * Advances one row, wrapping to row 0 under REPEAT_ALL. For a list of 5 tracks on row 4,
     * REPEAT_NONE returns with nothing changed, while REPEAT_ALL moves to row 0. With REPEAT_ALL
     * and a single track, the track is rewound instead and restarted only when force is set. The
     * reason is what metrics record for the playback that ends.
     */
    public void next(boolean force, String reason) {
        synchronized (this) {
            // If there is no cursor than there are no songs
            if (mCursor == null) {
                showNoSongsToast();
            } else {
                // If the cursor is before first then we need to make sure we move the cursor to
                // the first valid position.
                if (mCursor.isBeforeFirst()) {
                    mCursor.moveToFirst();
                }
                // If we are in repeat all mode but there is only one song than just reset the
                // song to zero.
                if (mRepeatMode == REPEAT_ALL && mCursor.getCount() == 1) {
                    seekToTime(0);
                    if (force) {
                        mPlayer.start();
                    }
                } else {
                    // Advance to the next track and notify our observers.
                    int nextPosition = mCursor.getPosition() + 1;
                    if (nextPosition < mCursor.getCount()) {
                        // nothing to do here just advance as normal
                    } else if (mRepeatMode == REPEAT_ALL && mCursor.getCount() > 1) {
                        // advance to the first track on repeat all
                        Log.verbose(LOGTAG, "Repeat all is on - advancing to first track in list");
                        nextPosition = 0;
                    } else {
                        Log.verbose(LOGTAG, "Can't advance to next track");
                        return;
                    }

                    // log the end of playback here because at this point we know we will play
                    // a new track right after
                    if (isLoading() || isPlaying()) {
                        logPlaybackTerminated(reason);
                    }
                    // Whether the new track plays or only becomes current depends on force and on
                    // whether something was playing or loading.
                    completeTrackAdvance(nextPosition, force);
                }
            }
        }
    }

    /**
     * Checks run in order. No cursor shows a toast; a single track under REPEAT_ALL rewinds; row 0
     * without REPEAT_ALL rewinds; more than PREVIOUS_REWIND_TIME played rewinds; otherwise the
     * cursor moves back one row. For example, on row 3 at 2000 ms it moves to row 2, but at 5000
     * ms it restarts row 3.
     */
    public void prev(boolean force) {
        synchronized (this) {
            // If there is no cursor than there are no songs
            if (mCursor == null) {
                showNoSongsToast();
                // If there is only one song just repeat that one song.
            } else if (mRepeatMode == REPEAT_ALL && mCursor.getCount() == 1) {
                seekToTime(0);
                if (force) {
                    mPlayer.start();
                }
                // Don't advance if we are at the first position in the now playing list
            } else if (mRepeatMode != REPEAT_ALL && mCursor.getPosition() == 0) {
                seekToTime(0);
                // Seek to the beginning of the current track instead of advancing to the previous
            } else if (mPlayer.isPlayingOrPaused() && getPlaybackPositionMs() > PREVIOUS_REWIND_TIME) {
                seekToTime(0);
            } else {
                // Put the cursor on the last track if it has recently finished.
                if (mCursor.isAfterLast()) {
                    mCursor.moveToLast();
                }

                // Move the cursor back to the previous track and notify our observers.
                int prevPosition = mCursor.getPosition() - 1;
                if (prevPosition >= 0) {
                    // nothing to do here just back up as normal
                } else if (mRepeatMode == REPEAT_ALL && mCursor.getCount() > 1) {
                    // back up to the last track on repeat all
                    Log.verbose(LOGTAG, "Repeat all is on - advancing to last track in list");
                    // For example, with 5 tracks on row 0 under REPEAT_ALL, the previous row
                    // becomes row 4.
                    prevPosition = mCursor.getCount() - 1;
                } else {
                    Log.verbose(LOGTAG, "Can't advance to previous track");
                    return;
                }

                // log the end of playback here because at this point we know we will play
                // a new track right after
                if (isLoading() || isPlaying()) {
                    logPlaybackTerminated("userPrev");
                }
                completeTrackAdvance(prevPosition, force);
            }
        }
    }

    /**
     * Plays the new row when forced or when playback was already active. Otherwise it only moves
     * to the row and reports STOPPED, so skipping while paused leaves the new track unloaded until
     * play is pressed.
     */
    private void completeTrackAdvance(int newTrackPosition, boolean force) {
        // Drops any pending restore seek, because that seek belongs to the track being left.
        mPlaybackPositionOnRestore = -1;
        if (force || isLoading() || isPlaying()) {
            playTrack(newTrackPosition);
        } else {
            setTrack(newTrackPosition);
            setPlayStateAndNotifyChanged(PlaybackService.PLAYSTATE_STOPPED);
        }
    }

    /**
     * Toggles between repeat modes: no repeat, repeat all, and repeat one.
     */
    private void moveToNextRepeatMode() {
        // Mode values other than the three repeat constants are left unchanged.
        synchronized (this) {
            // When the user toggles between the repeat modes, they should "wrap around"
            if (mRepeatMode == REPEAT_NONE) {
                setRepeatMode(REPEAT_ALL);
            } else if (mRepeatMode == REPEAT_ALL) {
                setRepeatMode(REPEAT_ONE);
            } else if (mRepeatMode == REPEAT_ONE) {
                setRepeatMode(REPEAT_NONE);
            }
        }
    }

    /**
     * Any int is accepted and broadcast as it is. The extras also carry the current row and the
     * track count, both -1 when there is no cursor.
     */
    public void setRepeatMode(int repeatMode) {
        synchronized (this) {
            mRepeatMode = repeatMode;

            Log.verbose(LOGTAG, "Repeat mode is: %d", mRepeatMode);
            Intent intent = new Intent(ACTION_REPEAT_STATE_CHANGED);
            intent.putExtra(EXTRA_REPEAT_STATE_KEY, mRepeatMode);
            intent.putExtra(EXTRA_TRACK_POSITION_INT_KEY, getTrackPosition());
            intent.putExtra(EXTRA_TRACK_COUNT_INT_KEY, getTrackCount());
            sendBroadcast(intent);
        }
    }

    /**
     * True while the cursor is before its last row. For example, row 3 of 5 gives true and row 4
     * gives false. A cursor before the first row of a non-empty list also gives true.
     */
    private boolean thereAreMoreSongs() {
        synchronized (this) {
            if (mCursor == null) {
                return false;
            } else {
                Log.verbose(LOGTAG, "pos %d, count %d", mCursor.getPosition(), mCursor.getCount());
                return (mCursor.getPosition() < (mCursor.getCount() - 1));
            }
        }
    }

    /**
     * Get the current repeat mode
     *
     * @return the repeat mode
     */
    public int getRepeatMode() {
        synchronized(this) {
            return mRepeatMode;
        }
    }

    /**
     * Shows a toast when the user tries to change tracks and there are no songs
     * in their now playing list.
     */
    private void showNoSongsToast() {
        Toast.makeText(PlaybackService.this,
                R.string.dmusic_playback_error_no_songs_in_now_playing,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Set when a pause is requested while a track is still loading; the prepared callback then
     * goes to PAUSED instead of playing. startPlayback clears it for each new load, and the
     * prepared callback clears it when it acts on it.
     */
    private boolean mPauseWhenPossible;
    private long mPlaybackPositionOnRestore = -1;  // should only be non-negative value during a cursor/player sync operation
    /**
     * Idle-stop timer. onBind and onRebind cancel it. onCreate, onUnbind, handleStart and
     * gotoIdleState post a stop check SERVICE_IDLE_DELAY later.
     */
    private Handler mDelayedStopHandler;

    /**
     * Whether the last startPlayback resolved to a remote stream. It controls LOADING, the
     * download progress value and whether metrics get the luid.
     */
    private boolean mPlaybackIsRemote ;
    /**
     * Cache file reported by the latest streamPrepared.
     */
    private File mCacheFile;

    // Headset and phone listeners
    private BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra defaults to 1, so only an explicit 0, meaning unplugged,
            // pauses.
            int state = intent.getIntExtra("state", 1);
            if (0 == state) {
                Log.verbose(LOGTAG, "Headset has been unplugged");
                // Recorded as a permanent pause, so plugging the headset back in does not resume.
                pause(false, "systemStop");
            } else {
                Log.verbose(LOGTAG, "Headset has been plugged in");
            }
        }
    };

    private BroadcastReceiver mAudioBecomingNoisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(LOGTAG, "Audio is about to get noisy");
            // Sent when audio output is about to move to the speaker; playback pauses permanently,
            // as it does on unplug.
            pause(false, "systemStop");
        }
    };

    private BroadcastReceiver mPlaybackCommandReceiver = new PlaybackBroadcastReceiver();

    private BroadcastReceiver mDeviceWokenUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens the lock-screen player on screen-on only when the lock-screen preference is on
            // and mPlayState is PLAYING; paused or loading playback opens nothing.
            if (PreferenceManager.getDefaultSharedPreferences(PlaybackService.this).getBoolean(
                    getString(R.string.setting_key_enable_lock_screen_controls), false)) {
                if (isPlaying()) {
                    Intent i = new Intent();
                    // SINGLE_TOP and REORDER_TO_FRONT reuse an existing lock-screen activity
                    // instead of stacking a new one. NEW_TASK is required to start an activity
                    // from a service context.
                    i.setClass(context, NowPlayingLockScreenActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PlaybackService.this.startActivity(i);
                }
            }
        }
    };

    /**
     * Listens to the service's own state broadcasts, so widgets refresh after each playstate,
     * repeat or shuffle change, whichever path sent it.
     */
    private BroadcastReceiver mPlaybackStateChangeRepeater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           // Update any player widgets
           mAppWidgetProvider.updateWidget(PlaybackService.this, null);
        }
    };

    private BroadcastReceiver mMediaUnmounted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause(false, "systemStop");
            // The list is cleared and mCursor closed and dropped, so the save below writes NO_TRACK
            // as the cursor position.
            NowPlaying.getInstance(context).clear();
            // Locks the service while dropping the cursor, as the other methods that use mCursor
            // do.
            synchronized (PlaybackService.this) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = null;
            }
            savePlaybackState();
        }
    };

    /**
     * Fades the media player in and out
     */
    private Handler mPlayerFadeHandler = new Handler() {
        // Each step waits 10 ms and moves 10 entries through the 100-entry S_CURVE_COEFFS. A full
        // fade therefore takes about 10 steps, roughly 100 ms plus handler latency.
        private static final long FADE_MSG_DELAY_MS = 10l;
        private static final int FADE_IN_INDEX_SKIP = 10;
        private static final int FADE_OUT_INDEX_SKIP = 10;

        // current index into S_CURVE_COEFFS
        private int mCurrentVolumeIndex = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_IN_MESSAGE:
                    // This is a fade in media player move operation so increase the current
                    // volume index and make sure we don't go above the last index in the
                    // coefficient array.
                   if(mPlayer.isPlaying()) {
                        // Fade-in trace: the index goes 10, 20 and so on up to 90, setting the
                        // matching coefficient each time. The step that reaches 100 clamps to 99,
                        // sets full volume and posts nothing more.
                        mCurrentVolumeIndex += FADE_IN_INDEX_SKIP;
                        if (mCurrentVolumeIndex < S_CURVE_COEFFS.length) {
                            mPlayerFadeHandler.sendEmptyMessageDelayed(FADE_IN_MESSAGE, FADE_MSG_DELAY_MS);
                        } else {
                            mCurrentVolumeIndex = S_CURVE_COEFFS.length - 1;
                        }
                        mPlayer.setVolume(S_CURVE_COEFFS[mCurrentVolumeIndex]);
                    } else {
                        // The first fade-in message finds the player not yet playing, so it starts
                        // the player at zero volume and schedules the first step.
                        mCurrentVolumeIndex = 0;
                        mPlayer.setVolume(S_CURVE_COEFFS[mCurrentVolumeIndex]);
                        mPlayer.start();
                        mPlayerFadeHandler.sendEmptyMessageDelayed(FADE_IN_MESSAGE, FADE_MSG_DELAY_MS);
                    }
                    break;
                case FADE_OUT_MESSAGE:
                    // This is a fade out operation on the media play so make sure it is playing
                    // to begin with and check to make sure we don't try and set the index negative.
                    if(mPlayer.isPlaying()) {
                        // Fade-out trace from full volume: 99, 89 and so on down to 9, then -1.
                        // That last step clamps to 0, pauses the player and sets volume 0. The
                        // index is shared with fade-in, so a fade that starts mid-way continues
                        // from the current level.
                        mCurrentVolumeIndex -= FADE_OUT_INDEX_SKIP;
                        if (mCurrentVolumeIndex > 0) {
                            mPlayerFadeHandler.sendEmptyMessageDelayed(FADE_OUT_MESSAGE, FADE_MSG_DELAY_MS);
                        } else {
                            mCurrentVolumeIndex = 0;
                            mPlayer.pause();
                        }
                        mPlayer.setVolume(S_CURVE_COEFFS[mCurrentVolumeIndex]);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Volume levels for fading, indexed by mCurrentVolumeIndex: 100 entries rising from 0.0 to
     * 1.0, so valid indices run from 0 to 99.
     */
    static final float[] S_CURVE_COEFFS = {
        0.000000f, 0.000252f, 0.001007f, 0.002264f, 0.004023f, 0.006281f,
        0.009036f, 0.012285f, 0.016026f, 0.020254f, 0.024964f, 0.030154f,
        0.035816f, 0.041946f, 0.048537f, 0.055582f, 0.063075f, 0.071008f,
        0.079373f, 0.088162f, 0.097365f, 0.106973f, 0.116978f, 0.127368f,
        0.138133f, 0.149263f, 0.160745f, 0.172570f, 0.184724f, 0.197195f,
        0.209972f, 0.223040f, 0.236387f, 0.250000f, 0.263864f, 0.277967f,
        0.292292f, 0.306827f, 0.321557f, 0.336466f, 0.351540f, 0.366763f,
        0.382121f, 0.397597f, 0.413176f, 0.428843f, 0.444581f, 0.460375f,
        0.476209f, 0.492067f, 0.507933f, 0.523791f, 0.539625f, 0.555419f,
        0.571157f, 0.586824f, 0.602403f, 0.617879f, 0.633237f, 0.648460f,
        0.663534f, 0.678443f, 0.693173f, 0.707708f, 0.722033f, 0.736136f,
        0.750000f, 0.763613f, 0.776960f, 0.790028f, 0.802805f, 0.815276f,
        0.827430f, 0.839255f, 0.850737f, 0.861867f, 0.872632f, 0.883022f,
        0.893027f, 0.902635f, 0.911838f, 0.920627f, 0.928992f, 0.936925f,
        0.944418f, 0.951463f, 0.958054f, 0.964184f, 0.969846f, 0.975036f,
        0.979746f, 0.983974f, 0.987715f, 0.990964f, 0.993719f, 0.995977f,
        0.997736f, 0.998993f, 0.999748f, 1.000000f
    };

    /**
     * Common start path. It records the start id, sends the start intent through the same
     * dispatcher as broadcasts, then restarts the idle countdown.
     */
    private void handleStart(Intent intent, int startId) {
        synchronized (this) {
            mServiceStartId = startId;

            // Handle any commands received through an intent.
            mPlaybackCommandReceiver.onReceive(this, intent);

            // start countdown for auto-shutdown
            mDelayedStopHandler.removeCallbacksAndMessages(null);
            // The countdown restarts after every start, even for commands that begin playback; the
            // stop check itself skips stopping while playing.
            Message msg = mDelayedStopHandler.obtainMessage();
            mDelayedStopHandler.sendMessageDelayed(msg, SERVICE_IDLE_DELAY);
        }
    }

    /**
     * Posts an ongoing notification for the current track and enters foreground mode; tapping the
     * notification opens the now-playing library view. Title and artist come from the current
     * cursor row and are null when there is no row.
     */
    public void showPlayingNotification() {
        Intent intent =  LibraryActivityFactory.getIntentForContentUri(
                this, MediaProvider.NowPlaying.CONTENT_URI);
        SimpleNotification status = new SimpleNotification(
                PlaybackService.this,
                R.drawable.icon_notification_playing,
                getTrackName(),
                getArtistName(),
                intent);

        status.audioStreamType = AudioManager.STREAM_MUSIC;
        status.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        startForegroundCompat(NOTIFICATION_ID, status);
    }

    /**
     * The only place mPlayState changes after construction, so every state change is broadcast.
     */
    private void setPlayStateAndNotifyChanged(int playState) {
        mPlayState = playState;
        notifyPlaystateChange();
    }

    /**
     * Starts the prepared track with a fade in.
     */
    private void play() {
        // Starts a prepared or paused player: requests focus, saves state, enters foreground mode,
        // reports PLAYING and fades in. Not locked itself; it runs from the prepared callback,
        // playOrPause, and the phone and focus listeners.
        Log.verbose(LOGTAG, "play");

        // If we aren't prepared and we aren't paused and we aren't stopped
        // what are we trying to do?  You can't get here unless either we are paused or loading
        if (!mPlayer.isPrepared() && !mPlayer.isPaused() && mPlayState != PLAYSTATE_PAUSED) {
            // Nothing to resume: the player has no prepared track, is not paused, and the service
            // is not PAUSED.
            return;
        }

        // Play only if we are allowed to
        if (mAudioFocusWrapper != null && !mAudioFocusWrapper.requestAudioFocus()) {
            return;
        }

        // Register the headset controls
        mHeadsetControlsReceiver.registerHeadsetControlsReceiver();

        // Saving at each start keeps the saved row and time on this track if the service is killed
        // while playing.
        savePlaybackState();

        showPlayingNotification();

        final Intent coverflowIntent =
                AudioTransport.getStopIntent();
        sendBroadcast(coverflowIntent);

        String luid = null;
        if (mPlaybackIsRemote) {
            luid = getLuid();
        }

        // Metrics get the luid only for remote playback; local playback is reported with null.
        MetricsLogger.playbackStarted(luid);


        setPlayStateAndNotifyChanged(PLAYSTATE_PLAYING);

        // The volume ramps up after PLAYING is reported, and the first fade message calls start()
        // on the player.
        startAndFadeIn();
    }

    /**
     * Clearing pending fade messages first stops a running fade-out from pausing the player after
     * this fade-in begins.
     */
    private void startAndFadeIn(){
        // begin fading
        mPlayerFadeHandler.removeCallbacksAndMessages(null);
        mPlayerFadeHandler.sendEmptyMessage(FADE_IN_MESSAGE);
    }

    /**
     * Clearing pending fade messages first stops a running fade-in from raising the volume again
     * during this fade-out.
     */
    private void fadeOutAndPause(){
        // begin fading
        mPlayerFadeHandler.removeCallbacksAndMessages(null);
        mPlayerFadeHandler.sendEmptyMessage(FADE_OUT_MESSAGE);
    }

    /**
     * Pause the music, or pause as soon as the player is prepared if it is still loading.
     */
    private void pause(boolean tempLoss, String reason) {
        // There are three outcomes. A track that is actually playing fades out and goes PAUSED and
        // idle. A track still preparing or loading is flagged to pause once prepared. Anything
        // else, such as a stopped player, is left alone. tempLoss is stored in both active cases,
        // so the phone and focus handlers know whether to resume.
        synchronized(this) {
            Log.verbose(LOGTAG, "pause");
            if (mPlayer != null) {
                // Requires both the player and mPlayState to be playing. During a fade-out
                // mPlayState is already PAUSED, so a second pause has no effect.
                if (mPlayer.isPlaying() && isPlaying()) {
                    mPausedByTransientLossOfFocus = tempLoss;
                    fadeOutAndPause();
                    setPlayStateAndNotifyChanged(PLAYSTATE_PAUSED);
                    gotoIdleState(reason);
                } else if (mPlayer.isPendingPrepared() || isLoading()) {
                    mPausedByTransientLossOfFocus = tempLoss;
                    mPauseWhenPossible = true;
                }
            }
        }
    }

    /**
     * Stops whatever is loading or playing, reports STOPPED and goes idle with the given reason,
     * which may be null, as it is from StreamingPlaybackThrottle.
     */
    private void stop(String reason) {
        Log.verbose(LOGTAG, "stop");
        mStreamProxy.clearStreamUpdatesCallback();
        if (mPlayer != null) {
            mPlayer.stop();
        }
        setPlayStateAndNotifyChanged(PLAYSTATE_STOPPED);
        gotoIdleState(reason);
    }

    /**
     * Asynchronously load the track at the current cursor position.
     */
    private void startPlayback() {
        // Starts loading the current row and returns before playback begins. The chain is
        // StreamProxy.getPlaybackUriAsync, then streamPrepared, then the player's prepared
        // callback, which plays or pauses.
        boolean remote;

        synchronized(this) {
            // A missing or empty list is only logged, and the state stays as it was.
            if (mCursor == null || mCursor.getCount() <= 0) {
                Log.warning(LOGTAG, "no cursor - bailing");
                return;
            }

            Log.verbose(LOGTAG, "cursor at position %d of %d",
                    mCursor.getPosition(), mCursor.getCount());

            // A row without a URI throws, unlike the empty-list case, which returns quietly.
            Uri uri = NowPlaying.getTrackUri(mCursor);
            if (uri == null) {
                throw new IllegalArgumentException("Null URI at cursor position " +
                        mCursor.getPosition());
            }

            final Intent coverflowIntent =
                    AudioTransport.getStopIntent();
            sendBroadcast(coverflowIntent);

            Log.verbose(LOGTAG, "Now Playing track uri: %s", uri.toString());
            // A pause requested during an earlier load must not carry over to this one.
            mPauseWhenPossible = false;

            StreamProxy.GetPlaybackUriResponse response =
                    mStreamProxy.getPlaybackUriAsync(uri, this);

            mPlaybackIsRemote = response.mIsRemote;
            if (mPlaybackIsRemote) {
                // Only remote playback shows LOADING; a local track keeps the previous state until
                // play() sets PLAYING.
                setPlayStateAndNotifyChanged(PLAYSTATE_LOADING);
            }

            // For metrics, a full cache hit is also reported as remote.
            remote = response.mIsRemote ||
                     response.mCacheHitStatus == StreamCache.CACHE_FULL_HIT;

            String luid = null;
            if (remote) {
                luid = getLuid();
            }

            MetricsLogger.playbackInitiated(remote, response.mCacheHitStatus, luid);
        }
    }

    /**
     * Re-queries the now-playing list and puts the cursor back on the current track by id, using
     * the shuffle URI when shuffle is on. If the track has left the list, playback stops and the
     * cursor moves to row 0, paused.
     */
    private void setupCursor() {
        synchronized(this) {
            final String[] columns = {
                    "_id", "source", "luid", "title", "artist", "album", "album_id", "album_art_id" };
            // Read before the old cursor is closed below, because getTrackId takes the id from the
            // old cursor's current row.
            final long ID = getTrackId();
            final Uri uri =
                    isShuffleEnabled() ? MediaProvider.NowPlaying.SHUFFLE_CONTENT_URI :
                                         MediaProvider.NowPlaying.CONTENT_URI;
            Log.verbose(LOGTAG, "Setting cursor content uri: %s", uri);

            if (mCursor != null) {
                mCursor.close();
            }
            // The query can return null. mCursor then stays null, and later calls treat that as no
            // list.
            mCursor = this.getContentResolver().query(uri, columns, null, null, null);
            if (mCursor != null) {
                // If there is no current track, move to the first track in the now playing list.
                if (ID == NO_TRACK) {
                    mCursor.moveToFirst();
                } else {
                    // Look for where the current track may have been moved to.
                    int index = getIndexFromId(ID);

                    // If the track is still in the list then set the cursor to its position.
                    if (index > -1 && index < mCursor.getCount()) {
                        // For example, if the track that was on row 2 is now at index 5 of a 7-row
                        // list, the cursor moves to 5. An index of -1, or of 7 or more, counts as
                        // removed.
                        mCursor.moveToPosition(index);
                    } else {
                        // The track that was being played is no longer in the now playing list.
                        if (mPlayState != PLAYSTATE_STOPPED) {
                            stop("userStop");
                        }
                        // Finally we need to update the cursor position and put ourselves in a paused state
                        // so clients will not try and play anything.
                        moveToFirstAndPause();
                    }
                }
            }
        }
    }

    /**
     * Moves only to a valid row; out-of-range positions are logged and the cursor keeps its row.
     * For example, with 5 rows, 4 is accepted while 5 and -1 are rejected.
     */
    private void moveCursor(int trackPosition) {
        synchronized(this) {
            if (mCursor != null) {
                // move to track

                if (trackPosition > mCursor.getCount() - 1) {
                    Log.debug(LOGTAG,
                            "Track position %d larger than max position %d - can't set cursor",
                            trackPosition,
                            mCursor.getCount() - 1);
                } else if (trackPosition < 0) {
                    Log.debug(LOGTAG,
                            "Track position %d less than zero - can't set cursor",
                            trackPosition);
                } else {
                    Log.verbose(LOGTAG, "Setting cursor to track %d", trackPosition);
                    mCursor.moveToPosition(trackPosition);
                }
            }
        }
    }

    /**
     * Makes sure a cursor exists. Then, for any track other than CURRENT_TRACK, it stops the
     * player, moves the cursor and broadcasts the new metadata. Pending fade messages are dropped
     * first, so a fade cannot act on the player after it has been stopped for the new track.
     */
    private void setTrack(int track) {
        synchronized(this) {
            // Get rid of any remaining messages in the queue.
            mPlayerFadeHandler.removeCallbacksAndMessages(null);
            // If there is no cursor yet, set it up from the now playing list.
            if (mCursor == null) {
                Log.verbose(LOGTAG, "cursor is null - fetching cursor from NowPlaying provider");
                setupCursor();
            }
            if (track != CURRENT_TRACK) {
                mPlayer.stop();
                moveCursor(track);
                // Notify our observers
                notifyMetadataChanged();
            }
        }
    }

    /**
     * Function moves cursor to first track and puts service in paused state.
     */
    private void moveToFirstAndPause() {
        // Builds the cursor if needed, requests a pause, which acts only on a playing or loading
        // track, and moves to row 0. setupCursor reaches this only with a non-null cursor, so the
        // two do not recurse.
        if (mCursor == null) {
            setupCursor();
        }

        if (mCursor != null) {
            pause(false, "userStop");
            moveCursor(0);
        }
    }

    /**
     * Common idle path after a pause, stop or error. It restarts the idle countdown, saves the row
     * and time, leaves foreground mode and logs the end of playback with the reason.
     */
    private void gotoIdleState(String reason) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, SERVICE_IDLE_DELAY);

        // persist state in case we get restarted
        savePlaybackState();

        stopForegroundCompat(NOTIFICATION_ID);

        logPlaybackTerminated(reason);
    }

    /**
     * Sent on every play-state change. The row and count extras are left out when there is no
     * cursor, so receivers need their own defaults.
     */
    private void notifyPlaystateChange() {
        synchronized(this) {
            Intent intent = new Intent(ACTION_PLAYSTATE_CHANGED);
            intent.putExtra(EXTRA_PLAYSTATE, mPlayState);
            intent.putExtra(EXTRA_ID, getTrackId());
            intent.putExtra(EXTRA_SHUFFLE_ENABLED_BOOLEAN_KEY, isShuffleEnabled());
            intent.putExtra(EXTRA_REPEAT_STATE_KEY, getRepeatMode());
            if (mCursor != null) {
                intent.putExtra(EXTRA_TRACK_POSITION_INT_KEY, mCursor.getPosition());
                intent.putExtra(EXTRA_TRACK_COUNT_INT_KEY, mCursor.getCount());
            }

            sendBroadcast(intent);
        }
    }

    /**
     * Records why playback ended, together with the download rate measured by StreamProxy.
     */
    private void logPlaybackTerminated(String reason) {
        MetricsLogger.playbackTerminated(reason, mStreamProxy.getDataDownloadRateBps());
    }

    /**
     * Reads every field from the cursor's current row, so it must run after the cursor has moved;
     * setTrack calls it right after moveCursor.
     */
    private void notifyMetadataChanged() {
        Log.verbose(LOGTAG, "Notifying of change: %s", ACTION_META_CHANGED);
        Intent intent = new Intent(ACTION_META_CHANGED);
        intent.putExtra(EXTRA_ID, getTrackId());
        intent.putExtra(EXTRA_ARTIST_NAME, getArtistName());
        intent.putExtra(EXTRA_ALBUM_NAME, getAlbumName());
        intent.putExtra(EXTRA_TRACK_NAME, getTrackName());
        sendBroadcast(intent);

        Log.verbose(LOGTAG, "Metadata changed: (%d) %s - %s [%s]",
                getTrackId(), getArtistName(), getTrackName(), getAlbumName());

        // Update any player widgets
        mAppWidgetProvider.updateWidget(this, null);
    }

    /**
     * Queues the upcoming tracks for prefetching and restores the cursor position afterwards.
     */
    private void prefetchTracks() {
        // enqueuePrefetchTracks walks the shared cursor forward, so the row is put back in the
        // finally block. Without that, the metadata getters and the next track change would act on
        // a prefetched row.
        synchronized (this) {
            if (mCursor == null) {
                Log.debug(LOGTAG, "Cursor is null - can't prefetch any tracks");
                return;
            }

            final int pos = mCursor.getPosition();
            try {
                enqueuePrefetchTracks();
            } finally {
                mCursor.moveToPosition(pos);
            }
        }
    }

    /**
     * Collects the URIs of the tracks after the current row and hands them to StreamProxy in play
     * order. With 5 rows, current row 3 and 2 tracks to prefetch, REPEAT_NONE queues row 4 only,
     * while REPEAT_ALL queues rows 4 and 0. Rows without a URI are logged and skipped. Relies on
     * prefetchTracks to restore the cursor afterwards.
     */
    private void enqueuePrefetchTracks() {
        final LinkedList<Uri> prefetchUris = new LinkedList<Uri>();
        final Configuration config = Configuration.getInstance();

        // A count of zero or less queues nothing, and StreamProxy still receives the empty list.
        final int numberOfTracksToPrefetch = config.getInteger(
                "amp_number_of_tracks_to_prefetch",
                DEFAULT_NUMBER_OF_TRACKS_TO_PREFETCH);

        for (int i = 0; i < numberOfTracksToPrefetch; i++) {
            mCursor.moveToNext();

            if (mCursor.isAfterLast() && mRepeatMode == REPEAT_ALL) {
                mCursor.moveToFirst();
            } else if (mCursor.isAfterLast()) {
                break;
            }

            final Uri upcomingPrefetchUri = NowPlaying.getTrackUri(mCursor);

            // If there is a next track on the cursor, queue it up
            if (upcomingPrefetchUri == null) {
                Log.warning(LOGTAG,
                        "Null content Uri returned from cursor at position %d",
                        mCursor.getPosition());
            } else {
                prefetchUris.addLast(upcomingPrefetchUri);
            }
        }

        mStreamProxy.prefetchTracks(prefetchUris);
    }

    /**
     * Each underrun is counted as one rebuffering in metrics.
     */
    private StreamingPlayer.OnPlaybackUnderrunListener mPlayerOnBufferUnderrunListener =
            new StreamingPlayer.OnPlaybackUnderrunListener() {
        @Override
        public void onPlaybackUnderrun(StreamingPlayer player) {
            MetricsLogger.streamingRequiredReBuffering();
        }
    };

    private StreamingPlayer.OnSeekCompleteListener mPlayerOnSeekCompleteListener =
            new StreamingPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(StreamingPlayer player) {
            Log.verbose(LOGTAG, "Player seek complete");
            sendBroadcast(new Intent(ACTION_SEEK_COMPLETE));
        }
    };

    /**
     * Runs once the data source set in streamPrepared is ready. A restore offset is applied first.
     * Playback then starts, or stays PAUSED if a pause arrived during loading, and the next tracks
     * are prefetched in both cases.
     */
    private StreamingPlayer.OnPreparedListener mPlayerOnPreparedListener =
            new StreamingPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(StreamingPlayer player) {
            Log.verbose(LOGTAG, "Player is prepared");
            MetricsLogger.playbackPlayerPrepared();

            // seekToTime clears mPlaybackPositionOnRestore itself, but the value has already been
            // passed as the argument, so the seek still targets the saved time.
            if (mPlaybackPositionOnRestore != -1) {
                seekToTime(mPlaybackPositionOnRestore);
                mPlaybackPositionOnRestore = -1;
            }

            if (mPauseWhenPossible) {
                mPauseWhenPossible = false;
                setPlayStateAndNotifyChanged(PLAYSTATE_PAUSED);
                gotoIdleState("userStop");
            } else {
                play();
            }
            prefetchTracks();
        }
    };

    /**
     * End of track. REPEAT_ONE restarts the same track. Remaining rows or REPEAT_ALL advance with
     * force, so the next track plays. At the end of the list, playback stops, a finish broadcast
     * is sent and the now-playing list is cleared.
     */
    private StreamingPlayer.OnCompletionListener mPlayerOnCompletionListener =
            new StreamingPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(StreamingPlayer player) {
            synchronized (this) {
                if (mRepeatMode == REPEAT_ONE) {
                    seekToTime(0);
                    // start() is called on the player directly, so no new load, fade-in or state
                    // broadcast happens.
                    mPlayer.start();
                } else if (thereAreMoreSongs() || mRepeatMode == REPEAT_ALL) {
                    Log.verbose(LOGTAG, "Reached end of song, playing next");
                    // Under REPEAT_ALL with a single track, next rewinds and restarts that track
                    // instead of moving rows.
                    next(true, "trackFinished");
                } else {
                    Log.verbose(LOGTAG, "Reached end of song, no more to play");
                    stop("trackFinished");
                    // Notify that playback finished and clear the Now Playing list.
                    sendBroadcast(new Intent("com.amazon.mp3.amp.activity.nowplaying.finish"));
                    NowPlaying.getInstance(PlaybackService.this).clear();
                }
            }
        }
    };

    /**
     * Any player error stops playback and goes idle before the user is notified. A non-null
     * DownloadThread selects the network error notice, and null selects the generic streaming one.
     */
    private StreamingPlayer.OnErrorListener mPlayerOnErrorListener =
            new StreamingPlayer.OnErrorListener() {

        @Override
        public void onError(StreamingPlayer player, int what, int extra, DownloadThread dt) {
            setPlayStateAndNotifyChanged(PLAYSTATE_STOPPED);
            gotoIdleState("error");

            Log.debug(LOGTAG, "StreamingPlayer error - creating notification");
            if (dt == null) {
                PlaybackErrorHandler.handleNotification(PlaybackService.this,
                        new StreamingPlaybackException());
            } else {
                PlaybackErrorHandler.handleNotification(PlaybackService.this,
                        new NetworkErrorException());
            }

            CirrusErrorLogger.getInstance()
                    .log(CirrusError.MEDIA_PLAYBACK_ERROR, "StreamingPlayer error - download: "
                    + ((dt == null) ? "null" : "not null"));
        }
    };

    /**
     * Clamps the target into the range 0 to duration before seeking and returns the player's
     * result, or -1 when there is no player or no track. For example, on a 180000 ms track, 200000
     * seeks to 180000 and -5 seeks to 0.
     */
    public long seekToTime(long timeMs) {
        synchronized(this) {
            Log.verbose(LOGTAG, "seeking to %d", timeMs);
            // Any explicit seek replaces a pending restore seek.
            mPlaybackPositionOnRestore = -1;
            if (mPlayer == null || mCursor == null || mCursor.getCount() <= 0) {
                return -1;
            }

            if (timeMs < 0) {
                Log.warning(LOGTAG, "Trying to seek to < 0ms");
                timeMs = 0;
            }

            if (timeMs > getDuration()) {
                Log.warning(LOGTAG, "Trying to seek past end of song");
                timeMs = getDuration();
            }
            return mPlayer.seek(timeMs);
        }
    }

    /**
     * Converts a percentage of the duration into milliseconds, rounded to the nearest value, and
     * returns where the seek landed as a percentage. For example, 25% of 200000 ms is 50000.0,
     * adding 0.5 and truncating gives 50000, and a landing at 50000 reports 25. A zero or unknown
     * duration reports 0.
     */
    public int seekToPercent(int percent) {
        synchronized(this) {
            // The assert only fires when the VM runs with assertions enabled. Otherwise
            // out-of-range values reach seekToTime, which clamps the resulting time.
            assert percent >= 0 && percent <= 100;

            long durationMs = getDuration();
            float positionMs = 1e-2f * percent * durationMs;

            Log.verbose(LOGTAG, "Calculated seek time of %1.1fms", positionMs);

            positionMs += 0.5f;  // for rounding

            long seekToMs = seekToTime((long) positionMs);
            if (durationMs > 0) {
                return (int) (100 * seekToMs / durationMs);
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the current playback position as a percentage of the track duration.
     */
    public int getPositionAsPercent() {
        // For example, 30000 ms into a 120000 ms track gives 25. A zero or unknown duration
        // reports 0.
        synchronized(this) {
            long duration = getDuration();
            if (duration <= 0) {
                return 0;
            }

            int percent = (int)((100 * getPlaybackPositionMs()) / duration);
            assert percent >= 0 && percent <= 100;

            return percent;
        }
    }

    /**
     * Save the current playback state (cursor position and playback position).
     */
    private void savePlaybackState() {
        // NO_TRACK and -1 are stored when there is no cursor or no player.
        int position = mCursor == null ? NO_TRACK : mCursor.getPosition();
        long ms = mPlayer == null ? -1 : mPlayer.getPositionMs();

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.setting_key_playback_service_cursor_position), position);
        editor.putLong(getString(R.string.setting_key_playback_service_playback_position), ms);
        // commit() writes synchronously, so the state is stored before any kill that follows.
        editor.commit();
        Log.verbose(LOGTAG, "Saved playback state: %d, %d", position, ms);
    }

    /**
     * Loads the persisted state and moves the cursor back to the track the user was
     * previously playing.
     */
    private void restorePlaybackState() {
        // Moves the cursor to the saved row and, only if it landed there, queues the saved time
        // for the next prepared callback; it never starts playback. For example, with saved row 3
        // and time 42000, a list that still has row 3 makes the next load seek to 42000. If the
        // list is now shorter, the cursor stays where it was and no time is restored.
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        int restoredTrackPosition = prefs.getInt(
                getString(R.string.setting_key_playback_service_cursor_position), NO_TRACK);

        // setTrack also stops the player and broadcasts metadata, so calling this while a track is
        // playing halts it.
        Log.verbose(LOGTAG, "Trying to restore playback to track: %d", restoredTrackPosition);
        // Call setTrack first as it sets up the cursor if there is none and moves it into
        // position.
        setTrack(restoredTrackPosition);

        // Also the cursor position might have been altered due to a now playing content change.
        if (getTrackPosition() == restoredTrackPosition) {
            // At this point we can restore the saved position of the previous track.
            mPlaybackPositionOnRestore =
                    prefs.getLong(getString(R.string.setting_key_playback_service_playback_position),
                            NO_TRACK);
        }
    }
}
