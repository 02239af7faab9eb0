package com.amazon.mp3.amp.activity.nowplaying;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;

/* package */ class PlaybackStateMonitor {
    /**
     * Defaults of -1 and 0 stand until the service answers or a broadcast arrives. They match the
     * fallbacks used when a broadcast lacks its extras.
     */
    private long mPlaybackId = -1;
    private int mPlaybackState = 0;
    private boolean mShuffled;
    private Context mContext;
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            long playbackId = -1;
            int playbackState = 0;
            boolean shuffled = false;
            boolean success = false;
            IPlaybackService playbackService;
            try {
                playbackService = IPlaybackService.Stub.asInterface(service);
                playbackId = playbackService.getTrackId();
                playbackState = playbackService.getPlayState();
                shuffled = playbackService.isShuffleEnabled();
                success = true;
            } catch (RemoteException e) {
                // Ignore exception; until we have a valid binding we assume stopped state.
            } finally {
                // Unbinding in finally means the binding never outlives this callback, whether or
                // not the remote calls threw.
                PlaybackServiceUtil.unbindFromService(mContext, mPlayerServiceConnection);
            }
            // Fields and the observer change only if all three reads succeeded, so a partial
            // snapshot is never published.
            if (success) {
                mPlaybackId = playbackId;
                mPlaybackState = playbackState;
                mShuffled = shuffled;
                mObserver.onShuffleStateChanged(mShuffled);
                mObserver.onPlaybackStateChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    /** Whether initial playback binding performed. */
    private boolean mInitialBindComplete;

    /** Observer fired when playback state changes. */
    private Observer mObserver;

    /** Interesting events related to playback state. */
    private static final IntentFilter INTENT_FILTER;

    /** Null object pattern implementation of {@link Observer}. */
    private static final Observer NULL_OBSERVER = new Observer() {
        public void onNowPlayingMutated(int mutation) {
            /* No Op */
        }
        public void onPlaybackStateChanged() {
            /* No Op */
        }
        public void onShuffleStateChanged(boolean shuffleOn) {
            /* No Op */
        }
        public void onSeekComplete() {
            /* No Op */
        }
    };

    static {
        // Interesting events pertaining to playback state monitoring.
        INTENT_FILTER = new IntentFilter();
        // Every action added here must have a matching branch in mPlaybackReceiver, or it is
        // received and then ignored.
        INTENT_FILTER.addAction("com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED");
        INTENT_FILTER.addAction("com.amazon.mp3.shufflestatechanged");
        INTENT_FILTER.addAction("com.amazon.mp3.playstatechanged");
        INTENT_FILTER.addAction("com.amazon.mp3.metachanged");
        INTENT_FILTER.addAction("com.amazon.mp3.seekcomplete");
    }

    /*
     * Receiver that listens for playstate and metadata change and updates the
     * state of this monitor accordingly.
     */
    private BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.amazon.mp3.amp.provider.NowPlaying.ACTION_NOW_PLAYING_MUTATED".equals(action)) {
                int mutation = intent.getIntExtra("com.amazon.mp3.amp.provider.NowPlaying.EXTRA_MUTATION_FLAGS", 0);
                mObserver.onNowPlayingMutated(mutation);
            } else if ("com.amazon.mp3.playstatechanged".equals(action)) {
                // A play state change overwrites both id and state. Missing extras reset them to
                // -1 and 0.
                mPlaybackId = intent.getLongExtra("com.amazon.mp3.id", -1);
                mPlaybackState = intent.getIntExtra("com.amazon.mp3.playstate", 0);
                mObserver.onPlaybackStateChanged();
            } else if ("com.amazon.mp3.shufflestatechanged".equals(action)) {
                mShuffled = intent.getBooleanExtra("shuffle_enabled_key", false);
                mObserver.onShuffleStateChanged(mShuffled);
            } else if ("com.amazon.mp3.metachanged".equals(action)) {
                // Metadata changes update only the id; the last known play state is kept.
                mPlaybackId = intent.getLongExtra("com.amazon.mp3.id", -1);
                mObserver.onPlaybackStateChanged();
            } else if ("com.amazon.mp3.seekcomplete".equals(action)) {
                mObserver.onSeekComplete();
            }

        }
    };

    /**
     * Interface use to signify changes in playback state.
     *
     */
    public interface Observer {
        /**
         * Invoked when the playback state changes.
         */
        void onPlaybackStateChanged();
        /**
         * Invoked when the shuffle state changes.
         *
         * @param shuffle {@code true} if shuffle mode in on
         */
        void onShuffleStateChanged(boolean shuffle);
        /**
         * Invoked when the now playing queue is changed.
         *
         * @param mutation Type of queue mutation.
         */
        void onNowPlayingMutated(int mutation);
        void onSeekComplete();
    }

    /**
     * Constructs a monitor that will signal the specified
     * observer when appropriate.
     *
     * @param context Context used to bind/unbind form playback service.
     * @param observer Observer of playback state changes.
     */
    public PlaybackStateMonitor(Context context, Observer observer) {
        // Callbacks call mObserver without a null check, so a null observer is rejected here.
        // unregisterObserver swaps in NULL_OBSERVER instead of null.
        if (observer == null) {
            throw new IllegalArgumentException("Observer cannot be null!");
        }
        // The application context is used to bind, unbind, register and unregister, so those calls
        // always pair on the same context.
        mContext = context.getApplicationContext();
        mObserver = observer;
    }

    public long getPlaybackId() {
        return mPlaybackId;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public boolean isShuffleEnabled() {
        return mShuffled;
    }

    /**
     * Should be called when {@link android.app.Activity#onCreate(Bundle)} of
     * the observed activity is invoked.
     *
     * @param savedInstanceState Saved instance state bundle.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Must be paired with onDestroy. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        mContext.registerReceiver(mPlaybackReceiver, INTENT_FILTER);
    }

    /**
     * Should be called when {@link android.app.Activity#onDestroy} of the
     * observed activity is invoked.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(mPlaybackReceiver);
    }

    /**
     * Should be called when {@link android.app.Activity#onWindowFocusChanged(boolean)}
     * is invoked for the observed activity.
     *
     * @param hasFocus {@code true} if the specified activity has window focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // Binds only on the first gain of focus. Later focus changes rely on broadcasts alone.
        if (hasFocus && (!mInitialBindComplete)) {
            PlaybackServiceUtil.bindToService(mContext, mPlayerServiceConnection);
            mInitialBindComplete = true;
        }
    }

    /**
     * Only the current observer may be removed. It is replaced by NULL_OBSERVER so late broadcasts
     * or service callbacks have somewhere to go.
     */
    public void unregisterObserver(Observer observer) {
        if (observer != mObserver) {
            throw new IllegalArgumentException("Specified Observer not registered");
        }
        mObserver = NULL_OBSERVER;
    }
}
