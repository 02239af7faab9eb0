/*
 * Shows the empty-state screen for a Cirrus smart playlist. getStartIntent checks the source and
 * packs the source id and the numeric playlist id; init reads them back, sets up the action bar,
 * the persistent player, the playlist name and a zero song count, then keeps one of two empty
 * views. Id 0 shows the purchases view with a store button, and id 1 shows the uploads view with a
 * learn-more dialog. getContentUri rebuilds the playlist URI from the two stored extras.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.activity.LibraryBaseActivity;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

public class EmptySmartPlaylistActivity extends LibraryBaseActivity {
    private static final String EXTRA_SOURCE_ID =
            "com.amazon.mp3.amp.activity.EXTRA_SOURCE_ID";
    
    private static final String EXTRA_SMART_PLAYLIST_ID =
            "com.amazon.mp3.amp.activity.EXTRA_SMART_PLAYLIST_ID";

    /**
     * Taken from UniqueCodeUtil when the class loads; onCreateDialog matches on this id.
     */
    private static final int LEARN_MORE_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();
    
    private long mPlaylistId;
    private String mSourceId;

    public static Intent getStartIntent(Context context, String sourceId, Uri contentUri) {
        // Any source other than "cirrus" fails here, when the intent is built, rather than later
        // in the activity.
        if (!"cirrus".equals(sourceId)) {
            throw new IllegalArgumentException("EmptySmartPlaylistActivity currently only " +
                    "supports Cirrus smart playlists!");
        }
        
        // Only the numeric id is passed on; getContentUri rebuilds the URI from it.
        long playlistId = PlaylistUtil.getPlaylistId(contentUri);
        
        Intent intent = new Intent(context, EmptySmartPlaylistActivity.class);
        intent.putExtra(EXTRA_SOURCE_ID, sourceId);
        intent.putExtra(EXTRA_SMART_PLAYLIST_ID, playlistId);
        
        return intent;
    }

    private void init() {
        setContentView(R.layout.amp_library_smart_playlist_empty);
        
        mSourceId = getIntent().getStringExtra(EXTRA_SOURCE_ID);
        // Yields -1 when the extra is absent, which reaches the exception branch below.
        mPlaylistId = getIntent().getLongExtra(EXTRA_SMART_PLAYLIST_ID, -1);

        ActionBar actionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(actionBar, mSourceId, getClass());
        setupPersistentPlayer(R.id.EmptySmartPlaylistsViewRoot);

        // Initialize the simple views
        TextView playlistName = (TextView) findViewById(R.id.PlaylistName);
        TextView trackCount = (TextView) findViewById(R.id.TrackCount);
        
        // getContentUri reads mSourceId and mPlaylistId, so it must run after both are read above.
        playlistName.setText(PlaylistUtil.getPlaylistName(this, getContentUri()));

        // Picks the plural form for a quantity of 0 and then formats that string with 0.
        String songsFormat = getResources().getQuantityText(R.plurals.dmusic_library_songs_count, 0)
                .toString();
        trackCount.setText(String.format(songsFormat, 0));
        
        // Finally, find the correct inflated view to show in the activity
        if (mPlaylistId == 0L) {
            setupLatestPurchases();
        } else if (mPlaylistId == 1L) {
            setupLatestUploads();
        } else {
            throw new IllegalArgumentException("Uknonwn smart playlist ID specified");
        }        
    }

    private void setupLatestPurchases() {
        // The layout holds both empty-state views; the one not used is hidden.
        findViewById(R.id.EmptyLatestUploads).setVisibility(View.GONE);
        
        View shopStoreButton = findViewById(R.id.ShopStoreButton);
        shopStoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EmptySmartPlaylistActivity.this, StorefrontActivity.class));
            }
        });
    }
    
    private void setupLatestUploads() {
        findViewById(R.id.EmptyLatestPurchases).setVisibility(View.GONE);
        
        View learnMore = findViewById(R.id.EmptyLatestUploadsLearnMore);
        learnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the dialog before showing it drops the cached instance, so
                // onCreateDialog builds it again on each click.
                removeDialog(LEARN_MORE_DIALOG_ID);
                showDialog(LEARN_MORE_DIALOG_ID);
            }
        });
    }
    
    @Override
    protected Uri getContentUri() {
        // Rebuilt on each call from the two fields set in init.
        return MediaProvider.SmartPlaylists.getContentUri(mSourceId, mPlaylistId);
    }
    
    @Override
    protected String getSourceId() {
        return mSourceId;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        init();
    }

    @Override
    protected Dialog onCreateDialog(int id) {      
        // Builds a dialog whose OK button has no listener, so it only dismisses; other ids go to
        // the parent.
        if (id == LEARN_MORE_DIALOG_ID) { 
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.dmusic_library_empty_smart_uploaded_dialog_title);
            alertDialogBuilder.setMessage(R.string.dmusic_library_empty_smart_uploaded_dialog_desc);
            alertDialogBuilder.setPositiveButton(getString(R.string.dmusic_button_ok), null);

            return alertDialogBuilder.create();
        }
        
        return super.onCreateDialog(id);
    }
}
