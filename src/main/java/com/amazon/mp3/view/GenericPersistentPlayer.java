/*
 * Shows the playback service's track and artist names in two text lines and refreshes them on each
 * playstate change reported through handlePlaystateChange. Clicking an invisible region over the
 * player starts the Now Playing screen.
 */
package com.amazon.mp3.view;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.util.Log;

/**
 * The PersistentPlayer controller for the default or generic look and feel
 * that has two lines of track information and opens Now Playing when its
 * background is pressed
 */
public class GenericPersistentPlayer extends PersistentPlayer {
    protected static final String LOGTAG = "GenericPersistentPlayer";

    TextView mTextLine1, mTextLine2;

    public GenericPersistentPlayer(final Activity activity, final IPlaybackService service, final ViewGroup rootView) {
        super(activity, service, rootView);
        mTextLine1 = (TextView)mActivity.findViewById(R.id.PersistentPlayerTextLine1);
        mTextLine2 = (TextView)mActivity.findViewById(R.id.PersistentPlayerTextLine2);
        // Fills both lines at once, so the current track shows before any playstate change
        // arrives.
        updateTextViews();
        View pressRegion = mActivity.findViewById(R.id.PersistentPlayerInvisibleButton);
        // The listener field is already set here, because field initializers run after super() and
        // before the rest of this constructor.
        pressRegion.setOnClickListener(mOnBackgroundClickedListener);
    }
    private void updateTextViews() {
        // A RemoteException is only logged; if getTrackName fails, neither line changes.
        try {
            mTextLine1.setText(mPlaybackService.getTrackName());
            mTextLine2.setText(mPlaybackService.getArtistName());
        } catch (RemoteException e) {
            Log.warning(LOGTAG, "Could not connect to remote service", e);
        }
    }
    @Override
    protected void handlePlaystateChange() {
        updateTextViews();
    }

    private OnClickListener mOnBackgroundClickedListener = new OnClickListener() {
        public void onClick(View v) {

            // Copies the intent that LibraryActivityFactory builds for the Now Playing content URI
            // and starts it.
            Intent i = new Intent(LibraryActivityFactory.getIntentForContentUri(mActivity, MediaProvider.NowPlaying.CONTENT_URI));
            mActivity.startActivity(i);
        }
    };
}
