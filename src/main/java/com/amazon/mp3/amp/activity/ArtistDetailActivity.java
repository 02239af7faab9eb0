/*
 * Shows one artist as a screen with two tabs, the artist's albums and the artist's songs, built
 * from the content URI and artist name in the launching intent. The header shows the name, a shop
 * link when a store search intent exists, and a download button for the remote source. A new
 * intent with a different content URI finishes this instance and starts a fresh one rather than
 * adding tabs to it.
 */
package com.amazon.mp3.amp.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.util.ShopLinkUtil;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.service.job.JobServiceTabActivity;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.view.ActionBarUtil;

public class ArtistDetailActivity extends JobServiceTabActivity {
    public static final String EXTRA_CONTENT_URI = "com.amazon.mp3.amp.activity.EXTRA_CONTENT_URI";
    public static final String EXTRA_ARTIST_NAME = "com.amazon.mp3.amp.activity.EXTRA_ARTIST_NAME";

    private Uri mContentUri;
    private Uri mAlbumsUri;
    private Uri mTracksUri;
    private String mArtistName;
    private View mShopLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
    }

    /**
     * The extras are read without a null check, so a new intent has to carry EXTRA_CONTENT_URI.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        /*
         * finish and spawn a new activity if our content url is different
         * this is ensure that we don't keep popping in new tabs on the
         * same instance of the activity
         */
        Uri contentUri = intent.getExtras().getParcelable(EXTRA_CONTENT_URI);

        if (!mContentUri.equals(contentUri)) {
            finish();
            startActivity(intent);
        }
    }

    /**
     * The artist row id is the fourth path segment of the content URI; a segment that is not a
     * number makes Long.valueOf throw NumberFormatException.
     */
    private void init() {
        mContentUri = getIntent().getExtras().getParcelable(EXTRA_CONTENT_URI);
        long rowId = Long.valueOf(mContentUri.getPathSegments().get(3));
        String source = MediaProvider.getSource(mContentUri);
        mArtistName = getIntent().getExtras().getString(EXTRA_ARTIST_NAME);
        // The albums tab is found by artist name, while the songs tab below uses the row id.
        mAlbumsUri = MediaProvider.Artists.Albums.getContentUri(source, mArtistName);

        // setup tabs
        mTracksUri = MediaProvider.Artists.Tracks.getContentUri(source, rowId);
        Intent intent = LibraryActivityFactory.getIntentForContentUri(this, mAlbumsUri);
        // Both tabs pass the hide-artist-detail flag, since the user is already on this artist's
        // page. The literal key on the songs tab equals the value of
        // AlbumListActivity.EXTRA_CONTEXT_MENU_FLAGS.
        intent.putExtra(AlbumListActivity.EXTRA_CONTEXT_MENU_FLAGS,
                AlbumListActivity.FLAG_CONTEXT_MENU_HIDE_ARTIST_DETAIL);
        getTabHost().addTab(getString(R.string.dmusic_library_albums_tab), intent);

        intent = LibraryActivityFactory.getIntentForContentUri(this, mTracksUri);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CONTEXT_MENU_FLAGS",
                TrackListActivity.FLAG_CONTEXT_MENU_HIDE_ARTIST_DETAIL);
        getTabHost().addTab(getString(R.string.dmusic_library_songs_tab), intent);

        ActionBarUtil.setupActionBar(getCustomActionBar(), source, ArtistDetailActivity.class);
        View title = getTabHost().setViewStub(R.layout.amp_artist_detail_header);
        View downloadButton = title.findViewById(R.id.CirrusDownloadButton);
        TextView artistNameView = (TextView) title.findViewById(R.id.ArtistName);
        downloadButton.setOnClickListener(mOnDownloadClickListener);
        artistNameView.setText(mArtistName);
        mShopLink = title.findViewById(R.id.ShopLink);
        initShopLink();

        // The download button is shown only for the remote source; otherwise it keeps the
        // visibility set by the layout.
        if (CirrusMediaSource.match(mContentUri)) {
            downloadButton.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(ConfirmDownloadActivity.getStartIntent(ArtistDetailActivity.this, mContentUri,
                                                                 ConfirmDownloadActivity.TYPE_ARTIST,
                                                                 mArtistName));
        }
    };

    /**
     * True only when the albums query returns a cursor with exactly one row; a null cursor or any
     * other count gives false, and the cursor is closed in every case.
     */
    private boolean artistHasExactlyOneAlbum() {
        final ContentResolver cr = getContentResolver();
        final String[] proj = {
            "_id",
        };
        Cursor cursor = cr.query(mAlbumsUri, proj, null, null, null);
        try {
            if (cursor != null && cursor.getCount() == 1) {
                return true;
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        return false;
    }

    /**
     * Runs the same albums query as artistHasExactlyOneAlbum and lets DbUtil read a long value
     * from the result.
     */
    private long getSingleAlbumId() {
        final ContentResolver cr = getContentResolver();
        final String[] proj = {
            "_id",
        };
        return DbUtil.longFromCursor(cr.query(mAlbumsUri, proj, null, null, null));
    }

    /**
     * Initializes the ShopLink icon and Intent.
     */
    public void initShopLink() {
        final Intent shopIntent = ShopLinkUtil.getArtistSearchIntent(this, mArtistName);

        if (shopIntent != null) {
            mShopLink.setVisibility(View.VISIBLE);
            mShopLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(shopIntent);
                    MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Artist);
                }
            });
            return;
        }
       // INVISIBLE hides the link but keeps its space in the header layout.
       mShopLink.setVisibility(View.INVISIBLE);
    }

    private static boolean GO_TO_ALBUM_DETAIL_IF_EXACTLY_ONE_ALBUM;
}
