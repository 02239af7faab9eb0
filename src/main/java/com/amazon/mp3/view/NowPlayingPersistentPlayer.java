package com.amazon.mp3.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackService;
import com.amazon.mp3.util.Log;

/**
 * The PersistentPlayer controller for use in the Now Playing view, which
 * shows the shuffle and repeat mode toggle buttons.
 */
public class NowPlayingPersistentPlayer extends PersistentPlayer {
    protected static final String LOGTAG = "NowPlayingPersistentPlayer";

    private ImageButton mShuffleButton;
    private ImageButton mRepeatButton;
    private BroadcastReceiver mStateChangedReceiver;

    public NowPlayingPersistentPlayer(final Activity activity, final IPlaybackService service, final ViewGroup rootView) {
        super(activity, service, rootView);

        //Register for broadcasts about state changes
        mStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Both handled actions fall through to the track-advance refresh. A missing
                // position or count arrives as -1, and a missing repeat state arrives as 0, unlike
                // the -1 default used above.
                String action = intent.getAction();
                if (action.equals("com.amazon.mp3.repeatstatechanged")) {
                    // -1 marks a missing extra. Only the repeat modes are passed on, because
                    // updateRepeatImage throws for anything else.
                    int repeatState = intent.getIntExtra("repeat_state_key", -1);
                    if (repeatState >= PlaybackService.REPEAT_NONE && repeatState <= PlaybackService.REPEAT_ALL) {
                        updateRepeatImage(repeatState);
                    } else {
                        Log.warning(LOGTAG, "Ignoring unknown repeat state: " + repeatState);
                    }
                }
                else if (action.equals("com.amazon.mp3.shufflestatechanged")) {
                    updateShuffleImage(intent.getBooleanExtra("shuffle_enabled_key", false));
                }
                // Refresh the track advance buttons for the current position and repeat state
                updateTrackAdvanceButtons(intent.getIntExtra("track_position_int_key", -1), intent.getIntExtra("track_count_int_key", -1), intent.getIntExtra("repeat_state_key", 0));
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.amazon.mp3.repeatstatechanged");
        intentFilter.addAction("com.amazon.mp3.shufflestatechanged");
        mActivity.getApplicationContext().registerReceiver(mStateChangedReceiver, intentFilter);

        mShuffleButton = (ImageButton)activity.findViewById(R.id.PersistentPlayerShuffleButton);
        mShuffleButton.setOnClickListener(mPlayerShuffleButtonClickListener);
        mRepeatButton = (ImageButton)activity.findViewById(R.id.PersistentPlayerRepeatButton);
        mRepeatButton.setOnClickListener(mPlayerRepeatButtonClickListener);
        // If the service can't be reached, the buttons keep their layout images until a state
        // broadcast arrives. A repeat mode outside 0 to 2 throws IllegalArgumentException, which
        // this catch does not handle.
        try {
            updateShuffleImage(mPlaybackService.isShuffleEnabled());
            updateRepeatImage(mPlaybackService.getRepeatMode());
        }
        catch (RemoteException exc) {
            Log.error(LOGTAG, "Bad call to player service", exc);
        }
    }
    @Override
    /**
     * Unregister the BroadcastReceiver that observes shuffle/repeat changes
     */
    public void close() {
        // Calling close() a second time would make unregisterReceiver throw, since the receiver is
        // already gone.
        mActivity.getApplicationContext().unregisterReceiver(mStateChangedReceiver);
        super.close();
    }
    /**
     * Sets the repeat image given a repeat state
     *
     * @param state the repeat state
     */
    private void updateRepeatImage(final int state) {
        switch (state) {
        case PlaybackService.REPEAT_NONE:
            mRepeatButton.setImageResource(R.drawable.player_repeat_none_button);
            break;
        case PlaybackService.REPEAT_ONE:
            mRepeatButton.setImageResource(R.drawable.player_repeat_one_button);
            break;
        case PlaybackService.REPEAT_ALL:
            mRepeatButton.setImageResource(R.drawable.player_repeat_all_button);
            break;
        // Callers must pass a repeat mode. The receiver filters its input before calling this.
        default:
            throw new IllegalArgumentException("Invalid repeat state: " + state);
        }
    }
    /**
     * Updates the shuffle button's image
     *
     * @param onState true if shuffling is enabled
     */
    private void updateShuffleImage(final boolean onState) {
        if(onState) mShuffleButton.setImageResource(R.drawable.player_shuffle_on_button);
        else mShuffleButton.setImageResource(R.drawable.player_shuffle_off_button);
    }
    @Override
    protected void handlePlaystateChange() {
        // nothing to update here
    }

    private OnClickListener mPlayerShuffleButtonClickListener = new OnClickListener() {
        public void onClick(final View view) {
            // Clicks only broadcast a request. The button images change only when the matching
            // state-changed broadcast comes back to the receiver.
            Intent intent = new Intent("com.amazon.mp3.toggleshuffle");
            mActivity.sendBroadcast(intent);
        }
    };

    private OnClickListener mPlayerRepeatButtonClickListener = new OnClickListener() {
        public void onClick(final View view) {
            Intent intent = new Intent("com.amazon.mp3.nextrepeatmode");
            mActivity.sendBroadcast(intent);
        }
    };
}
