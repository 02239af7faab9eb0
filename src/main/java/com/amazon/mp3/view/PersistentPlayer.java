/*
 * Keeps a bottom-docked playback bar over an activity's content in step with a playback service
 * interface, and slides the bar in or out. The constructor registers an application-context
 * broadcast receiver and wires the play/pause, previous and next controls, so close() must be
 * called to unregister that receiver. Broadcasts update the play button image and the next
 * button's enabled state, then hand off to the subclass hook handlePlaystateChange(). Visibility
 * is one static flag shared by all instances; show() and hide() set it first, and changeMargins()
 * then reads it to resize the content view's bottom margin.
 */
package com.amazon.mp3.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackService;
import com.amazon.mp3.util.Log;

import java.io.Closeable;

/**
 * Instances come from createPersistentPlayer; a subclass must implement handlePlaystateChange,
 * which the shared receiver calls after updating the buttons.
 */
public abstract class PersistentPlayer implements Closeable {
    /**
     * Type codes accepted by createPersistentPlayer and getLayoutResourceId; any other value makes
     * both of them throw.
     */
    public static final int PLAYER_TYPE_GENERIC = 0;
    public static final int PLAYER_TYPE_NOW_PLAYING = 1;

    protected static final String LOGTAG = "PersistentPlayer";

    /**
     * Class-wide and guarded by the class lock, so all instances and the wrapper see one value; it
     * is set before the view change, not after the animation ends.
     */
    private static boolean sVisible = false;
    /**
     * Slide length in milliseconds; show() waits this plus 100 ms before recomputing margins.
     */
    private static final int ANIMATION_DURATION = 250;

    protected Activity mActivity;
    protected ViewGroup mContentViewGroup;
    protected IPlaybackService mPlaybackService;

    private Interpolator mInterpolator;
    private RelativeLayout mPersistentPlayerViewGroup;
    private ImageButton mPlayPauseButton;
    private ProgressBar mProgressBar;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;

    /**
     * Receives metachanged, playstatechanged and the two now-playing finish actions; every action
     * other than the finish ones passes its track extras to updateTrackAdvanceButtons and then
     * calls the subclass hook.
     */
    private BroadcastReceiver mPlaystateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The finish actions hide the bar with animation and return early, skipping the button
            // updates and handlePlaystateChange.
            if (action.equals("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish") ||
                action.equals("com.amazon.mp3.amp.activity.nowplaying.finish")) {
                hide(true);
                return;
            }
            if (action.equals("com.amazon.mp3.playstatechanged")) {
                // since playstate changed check if we need to put a loading image or
                // switch to a playing image
                switch (intent.getIntExtra("com.amazon.mp3.playstate", 0)) {
                    case PlaybackService.PLAYSTATE_LOADING:
                        setLoadingImage();
                        break;
                    case PlaybackService.PLAYSTATE_PLAYING:
                        setPlayButtonImage(true);
                        break;
                    default:
                        setPlayButtonImage(false);
                        break;
                }
            }

            // update the next button
            updateTrackAdvanceButtons(intent.getIntExtra("track_position_int_key", -1),
                intent.getIntExtra("track_count_int_key", -1),
                intent.getIntExtra("repeat_state_key", 0));

            // do remaining steps depending on the derived class
            handlePlaystateChange();
        }

    };

    /**
     * A null service is rejected up front because the listeners and initial updates below call it
     * directly; the activity must already contain the player views looked up here, since their
     * results are cast and used at once.
     */
    protected PersistentPlayer(Activity parentActivity, IPlaybackService playerService,
                               ViewGroup viewGroup) {
        if (playerService == null) {
            throw new RuntimeException("null playerService given to PersistentPlayer");
        }

        mActivity = parentActivity;
        mPlaybackService = playerService;
        mContentViewGroup = viewGroup;

        // set up a playstate listener since we must get this one
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.mp3.metachanged");
        filter.addAction("com.amazon.mp3.playstatechanged");
        filter.addAction("com.amazon.mp3.amp.activity.nowplaying.finish");
        filter.addAction("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish");
        // we need to get the playstate changes even after this activity is stopped;
        // receiver must be unregistered in close()
        mActivity.getApplicationContext().registerReceiver(mPlaystateChangedReceiver, filter);

        // The bar starts GONE and stays so until show() or hide() gives it a real visibility.
        mPersistentPlayerViewGroup =
            (RelativeLayout) mActivity.findViewById(R.id.PersistentPlayerViewGroup);
        mPersistentPlayerViewGroup.setVisibility(View.GONE);

        // Accelerating curve shared by the show and hide slides.
        mInterpolator = AnimationUtils.loadInterpolator(mActivity, android.R.anim.accelerate_interpolator);

        // map player buttons
        mProgressBar = (ProgressBar) mActivity.findViewById(android.R.id.progress);
        // The spinner takes the play button's place while loading, so it gets the same toggle
        // listener to keep the control clickable.
        mProgressBar.setOnClickListener(mPlayerPlayButtonClickListener);

        mPlayPauseButton = (ImageButton) mActivity.findViewById(R.id.PersistentPlayerPlayButton);
        mPlayPauseButton.setOnClickListener(mPlayerPlayButtonClickListener);

        mPrevButton = (ImageButton) mActivity.findViewById(R.id.PersistentPlayerPrevButton);
        mPrevButton.setOnClickListener(mPlayerPrevButtonClickListener);
        mNextButton = (ImageButton) mActivity.findViewById(R.id.PersistentPlayerNextButton);
        mNextButton.setOnClickListener(mPlayerNextButtonClickListener);
        // Initial next-button state is pulled from the service once; later changes arrive through
        // the receiver. On a RemoteException the button is left as it was.
        try {
            updateTrackAdvanceButtons(mPlaybackService.getTrackPosition(),
                mPlaybackService.getTrackCount(),
                mPlaybackService.getRepeatMode());
        } catch (RemoteException e) {
            Log.error(LOGTAG, "Bad call to player service", e);
        }

        updatePlaybackButton();
    }

    /**
     * Reads the static flag rather than the bar's view visibility, so callers must call setVisible
     * first. Example: a 64 px tall bar gives (int)(0.5 + 48.0) = 48 px of bottom margin; a bar not
     * yet laid out has height 0 and gives 0. When hidden the margin is reset to 0. The content
     * view must carry RelativeLayout.LayoutParams or the cast fails.
     */
    private void changeMargins() {
        // get the layout for the main view and change its margins
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) mContentViewGroup.getLayoutParams();
        int bottomMarginPx = 0;
        if (isVisible()) {
            // use three quarters of the player's height, rounded, as the bottom margin
             bottomMarginPx =
                (int) (0.5f + (((float) mPersistentPlayerViewGroup.getHeight()) * 0.75f));
            Log.verbose(LOGTAG, "bottom margin set to %d", bottomMarginPx);
        }

        // Left, top and right margins are carried over; only the bottom one changes.
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                          bottomMarginPx);
        mContentViewGroup.setLayoutParams(params);
    }

    public static PersistentPlayer createPersistentPlayer(int type, Activity parentActivity,
            IPlaybackService playerService, ViewGroup viewGroup) {
        switch (type) {
            case PLAYER_TYPE_GENERIC:
                return new GenericPersistentPlayer(parentActivity, playerService, viewGroup);
            case PLAYER_TYPE_NOW_PLAYING:
                return new NowPlayingPersistentPlayer(parentActivity, playerService, viewGroup);
            default:
                throw new IllegalArgumentException("Can't create persistent player of type " + type);
        }
    }

    /**
     * Layout the host should inflate for a type; unlike the factory, an unknown type raises
     * IllegalStateException here.
     */
    public static int getLayoutResourceId(int type) {
        int layoutId;
        switch (type) {
            case PLAYER_TYPE_GENERIC:
                layoutId = R.layout.common_persistent_player;
                break;
            case PLAYER_TYPE_NOW_PLAYING:
                layoutId = R.layout.amp_now_playing_player;
                break;
            default:
                throw new IllegalStateException("Bad persistent player type specified");
        }

        return layoutId;
    }

    /**
     * Synchronized on the class object so a read on any thread sees the latest setVisible write.
     */
    public static boolean isVisible() {
        synchronized (PersistentPlayer.class) {
            return sVisible;
        }
    }

    /**
     * The play button becomes INVISIBLE rather than GONE, so it keeps its layout space while the
     * spinner shows.
     */
    private void setLoadingImage() {
        mPlayPauseButton.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes setLoadingImage and picks the pause icon while playing, the play icon otherwise.
     */
    private void setPlayButtonImage(boolean isPlaying) {
        mPlayPauseButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        if (isPlaying) {
            mPlayPauseButton.setImageResource(R.drawable.player_pause_button);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.player_play_button);
        }
    }

    public static void setVisible(boolean visible) {
        synchronized (PersistentPlayer.class) {
            sVisible = visible;
        }
    }

    /**
     * Any exception from the interface call, not only RemoteException, falls back to a togglepause
     * command intent started on PlaybackService, so the toggle still reaches the service.
     */
    private View.OnClickListener mPlayerPlayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mPlaybackService.playOrPause();
            } catch (Exception e) {
                // fall back to sending the command to the service directly
                Log.warning(LOGTAG, "Exception while calling playback service: %s",
                            e.getClass());
                Intent intent = new Intent("com.amazon.mp3.playerservicecommand.togglepause");
                intent.setClass(mActivity, PlaybackService.class);
                mActivity.startService(intent);
            }
        }
    };

    /**
     * Same fallback as the play button, using the previous command.
     */
    private View.OnClickListener mPlayerPrevButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mPlaybackService.prev();
            } catch (Exception e) {
                // fall back to sending the command to the service directly
                Log.warning(LOGTAG, "Exception while calling playback service: %s",
                            e.getClass());
                Intent intent = new Intent("com.amazon.mp3.playerservicecommand.previous");
                intent.setClass(mActivity, PlaybackService.class);
                mActivity.startService(intent);
            }
        }
    };

    /**
     * Same fallback as the play button, using the next command.
     */
    private View.OnClickListener mPlayerNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mPlaybackService.next();
            } catch (Exception e) {
                // fall back to sending the command to the service directly
                Log.warning(LOGTAG, "Exception while calling playback service: %s",
                                e.getClass());
                Intent intent = new Intent("com.amazon.mp3.playerservicecommand.next");
                intent.setClass(mActivity, PlaybackService.class);
                mActivity.startService(intent);
            }
        }
    };


    /**
     * Loading takes priority over playing. If the first service call throws, both flags stay false
     * and the play icon is shown.
     */
    private void updatePlaybackButton() {
        boolean playerLoading = false;
        boolean playerPlaying = false;
        try {
            playerLoading = mPlaybackService.isLoading();
            playerPlaying = mPlaybackService.isPlaying();
        } catch (RemoteException e) {
            Log.error(LOGTAG, "Bad call to player service", e);
        }
        if (playerLoading) {
            setLoadingImage();
        } else {
            setPlayButtonImage(playerPlaying);
        }
    }

    /**
     * Call once per instance; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void close() {
        // remove the listener
        mActivity.getApplicationContext().unregisterReceiver(mPlaystateChangedReceiver);
    }

    public ImageButton getPlayPauseButton() {
        return mPlayPauseButton;
    }

    /**
     * Runs on the main thread after the receiver has updated the buttons; it is not reached for
     * the two finish actions.
     */
    protected abstract void handlePlaystateChange();

    /**
     * The flag is cleared first so changeMargins resets the bottom margin to 0 at once. The
     * animated path slides the bar down by its own height and leaves it INVISIBLE, holding its
     * layout space, where the instant path uses GONE.
     */
    public void hide(boolean animate) {
        setVisible(false);
        if (!animate) {
            mPersistentPlayerViewGroup.setVisibility(View.GONE);
            changeMargins();
        } else {
            Animation anim = new TranslateAnimation(0, 0, 0, mPersistentPlayerViewGroup.getHeight());
            anim.setDuration(ANIMATION_DURATION);
            anim.setInterpolator(mInterpolator);
            mPersistentPlayerViewGroup.startAnimation(anim);
            mPersistentPlayerViewGroup.setVisibility(View.INVISIBLE);
            changeMargins();
        }
    }

    /**
     * The animated path slides up from one bar-height below. The margin update is delayed 350 ms
     * (250 + 100) so it runs after the slide ends; new Handler() binds to the calling thread's
     * looper, so call this from a looper thread such as the UI thread.
     */
    public void show(boolean animate) {
        setVisible(true);
        if (!animate) {
            mPersistentPlayerViewGroup.setVisibility(View.VISIBLE);
            changeMargins();
        } else {
            Animation anim = new TranslateAnimation(0, 0, mPersistentPlayerViewGroup.getHeight(), 0);
            anim.setDuration(ANIMATION_DURATION);
            anim.setInterpolator(mInterpolator);
            mPersistentPlayerViewGroup.
                startAnimation(anim);
            mPersistentPlayerViewGroup.setVisibility(View.VISIBLE);
            // wait until after animation to change margins
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    changeMargins();
                }
            }, ANIMATION_DURATION + 100);
        }
    }

    /**
     * A failed service call counts as an empty queue, so the bar is hidden.
     */
    public void showIfRequired(boolean animate) {
        boolean hasSongs;
        try {
            hasSongs = mPlaybackService.nowPlayingHasSongs();
        } catch (RemoteException e) {
            hasSongs = false;
        }

        if (hasSongs) {
            show(animate);
        } else {
            hide(animate);
        }
    }

    /**
     * The broadcast defaults of -1 (no extras) leave the button unchanged. Example: with 5 tracks,
     * position 3 enables next. Position 4 disables it unless the repeat mode is REPEAT_ALL. Only
     * the next button is changed here.
     */
    protected void updateTrackAdvanceButtons(int trackPosition, int trackCount, int repeatMode) {
        // make sure the values passed in are valid
        if (trackPosition < 0 || trackCount < 1) {
            return;
        }

        // see whether the repeat mode is set to repeat all
        boolean repeatMayChangeNextTracks = (repeatMode == PlaybackService.REPEAT_ALL);

        // if we are in repeat mode or the track is something other than the last track then the
        // "next" button should be enabled
        mNextButton.setEnabled((repeatMayChangeNextTracks || trackPosition < (trackCount - 1)) ?
                true : false);
    }
}
