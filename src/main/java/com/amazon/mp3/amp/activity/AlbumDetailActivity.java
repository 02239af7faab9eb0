/*
 * Shows the tracks of one album under a header holding its name, artist, artwork, a shop-by-artist
 * link and, for Cirrus URIs, a download button. onCreate inflates the header and wires the button
 * in initViews, then init restores saved state, queries the album URI for header metadata and
 * builds the shop link. When the job session connects, onSessionConnected queues an AlbumArtJob,
 * and onJobFinished puts its drawable into the header; mAlbumArtJob and mArtwork together ensure
 * only one fetch is pending. A purchase launch adds a toast on first resume and, after a confirmed
 * download, a delayed dialog.
 */
package com.amazon.mp3.amp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.activity.util.ShopLinkUtil;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.dialog.PostPurchaseDialog;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

/**
 * Shows all the tracks belonging to a particular album.
 *
 */
public class AlbumDetailActivity extends TrackListActivity {

    /**
     * Columns read by initHeaderMetadata from the album URI, not from the tracks URI.
     */
    private static final String[] HEADER_PROJECTION = new String[] {
        "title",
        "artist",
        "album_art_id",
    };

    private static final long DEFAULT_DIALOG_DELAY_MILLIS = 3500;
    /**
     * Saved-state key that keeps the toast from being shown again when the activity is recreated.
     */
    private static final String EXTRA_POST_PURCHASE_TOAST_DISPLAYED =
        "com.amazon.mp3.EXTRA_POST_PURCHASE_TOAST_DISPLAYED";
    public  static final String EXTRA_STARTED_FROM_PURCHASE =
        "com.amazon.mp3.EXTRA_STARTED_FROM_PURCHASE";
    private static final String EXTRA_ALBUM_ART_JOB = "com.amazon.mp3.EXTRA_ALBUM_ART_JOB";
    /**
     * Assigned once when the class loads and used by both showDialog and onCreateDialog.
     */
    private static final int POST_PURCHASE_DIALOG_ID = UniqueCodeUtil.nextUniqueCode();

    @Override
    public Uri getContentUri() {
        // The inherited URI names the album; the track list appends "tracks" to it, while the
        // header query, album id and download request use the album URI directly.
        Uri uri = super.getContentUri();
        return uri.buildUpon().appendEncodedPath("tracks").build();
    }

    /**
     * When started from a purchase and post-purchase messaging isn't suppressed,
     * shows the post-purchase dialog after a short delay. Called once a download
     * has been confirmed.
     */
    private void checkShowAutoDownloadDialog() {
        if (startedFromPurchase() && !suppressPostPurchaseMessaging()) {
            AmazonApplication.getDefaultHandler().postDelayed(new Runnable() {
                public void run() {
                    // The runnable fires 3.5 seconds later and the activity may have been
                    // destroyed in the meantime.
                    if (!isDestroyed()) {
                        // Removing first makes onCreateDialog build a new dialog instead of
                        // reusing a cached one.
                        removeDialog(POST_PURCHASE_DIALOG_ID);
                        showDialog(POST_PURCHASE_DIALOG_ID);
                    }
                }
            }, DEFAULT_DIALOG_DELAY_MILLIS);
        }
    }

    private void checkShowPostPurchaseToast() {
        if (!mPostPurchaseToastDisplayed) {
            // The flag is set before the purchase check, so this runs at most once per activity
            // instance, and onSaveInstanceState carries it across recreation.
            mPostPurchaseToastDisplayed = true;
            if (startedFromPurchase() && !SettingsUtility.getCirrusDownloadPreference(this)) {
                // Each show() queues another short toast, so the message stays up for about three
                // short durations.
                for (int i = 0; i < 3; ++i) {
                    Toast.makeText(this, R.string.dmusic_library_post_purchase_toast,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private long getAlbumId() {
        Uri uri = super.getContentUri();
        // Takes the fourth path segment of the album URI, so a URI with fewer segments or a
        // non-numeric segment there throws.
        return Long.valueOf(uri.getPathSegments().get(3));
    }

    private void init(Bundle savedInstanceState) {
        // A null bundle comes from a fresh start or from onContentUriChanged; in both cases the
        // job id and artwork are cleared so the new album gets its own fetch.
        if (savedInstanceState != null) {
            long jobId = savedInstanceState.getLong(EXTRA_ALBUM_ART_JOB, Job.INVALID);
            mAlbumArtJob = jobId;
            mPostPurchaseToastDisplayed = savedInstanceState.getBoolean(
                    EXTRA_POST_PURCHASE_TOAST_DISPLAYED, false);
        } else {
            mAlbumArtJob = Job.INVALID;
            mArtwork = null;
        }

        // The download button shows only for Cirrus content.
        boolean isCirrusUri = CirrusMediaSource.match(getContentUri());

        View buttonContainer = findViewById(R.id.CirrusDownloadButton);
        if (buttonContainer != null) {
            buttonContainer.setVisibility(isCirrusUri ? View.VISIBLE : View.GONE);
        }

        initHeaderMetadata();
        initShopLink();
    }

    private void initHeaderMetadata() {
        // Display the album name and artist name in the header.
        Cursor c = getContentResolver().query(super.getContentUri(), HEADER_PROJECTION, null, null,
                null);
        // With no cursor the album cannot be shown, so the activity closes.
        if (c == null) {
            finish();
        } else {
            try {
                // Fields update only when exactly one row comes back; otherwise they keep earlier
                // values, which are null and zero on first creation.
                if (c.getCount() == 1 && c.moveToFirst()) {
                    int nameColIndex = c.getColumnIndexOrThrow("title");
                    mAlbumName = c.getString(nameColIndex);

                    int artistColIndex = c.getColumnIndexOrThrow("artist");
                    mArtistName = c.getString(artistColIndex);

                    int artIdColIndex = c.getColumnIndexOrThrow("album_art_id");
                    mAlbumArtId = c.getLong(artIdColIndex);

                    TextView tv = ((TextView) findViewById(R.id.AlbumName));
                    tv.setText(mAlbumName);

                    tv = ((TextView) findViewById(R.id.ArtistName));
                    tv.setText(mArtistName);
                }
            } finally {
                DbUtil.closeCursor(c);
            }
        }
    }

    private void initShopLink() {
        // The artist we're shopping for should be defined by this point.
        TextView shopLink = (TextView) findViewById(R.id.ShopLink);
        // Depends on mArtistName, so initHeaderMetadata must run first; a null intent hides the
        // link.
        final Intent shopIntent = ShopLinkUtil.getArtistSearchIntent(this, mArtistName);
        if (shopIntent != null) {
            shopLink.setVisibility(View.VISIBLE);
            shopLink.setText(R.string.dmusic_library_shop_artist);
            shopLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(shopIntent);
                    MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Artist);
                }
            });
        } else {
            shopLink.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        // The header must be inflated before init runs, since init looks up the name, artist,
        // button and shop-link views inside it.
        ViewStub headerStub = (ViewStub) findViewById(R.id.HeaderViewStub);
        headerStub.setLayoutResource(R.layout.amp_album_detail_header);
        View v = headerStub.inflate();

        ActionBar actionBar = (ActionBar) v.findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(actionBar, getSourceId(), AlbumDetailActivity.class);

        setupPersistentPlayer(R.id.ListActivityMainLayout);

        // Only the listener is set here; init sets visibility from the URI.
        View downloadButton = v.findViewById(R.id.CirrusDownloadButton);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(mDownloadAlbumClickListener);
        }
    }

    private boolean startedFromPurchase() {
        return getIntent().getBooleanExtra(EXTRA_STARTED_FROM_PURCHASE, false);
    }

    private boolean suppressPostPurchaseMessaging() {
        // Messaging is suppressed when the user disabled the dialog or when the Cirrus download
        // preference is on.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string
                .setting_key_suppress_post_purchase_dialog), false) ||
                SettingsUtility.getCirrusDownloadPreference(this);
    }

    @Override
    protected boolean albumArtCacheEnabled() {
        // Turns off the base class's async list cache, which it otherwise starts on create, resume
        // and idle scroll; the header art comes from AlbumArtJob instead.
        return false;
    }

    @Override
    protected boolean enableRetainNonConfigurationInstanceHack() {
        return true;
    }

    @Override
    protected String getSortOrder() {
        // Track order follows the media source the URI belongs to.
        if (CirrusMediaSource.match(getContentUri())) {
            return CirrusMediaSource.getAlbumTrackSortOrder();
        } else {
            return LocalMediaSource.getAlbumTrackSortOrder();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful download confirmation schedules the dialog; any other result goes to
        // the superclass.
        if (requestCode == ConfirmDownloadActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            checkShowAutoDownloadDialog();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onContentUriChanged() {
        // Reload the header for the new album and fetch its artwork
        super.onContentUriChanged();
        // init(null) clears the job and artwork, then the direct onSessionConnected call queues a
        // fetch using the art id just read; this override ignores the version argument.
        init(null);
        onSessionConnected(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views first, because init fills them.
        initViews();
        init(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == POST_PURCHASE_DIALOG_ID) {
            return new PostPurchaseDialog(this).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * The cast holds because the id matched the job this activity queued.
     */
    @Override
    protected void onJobFinished(long id, Job job, int status, Bundle extras) {
        // Only the result of the job this activity queued is used. Resetting the id allows a
        // later session connect to queue another fetch if no artwork was found.
        if (id == mAlbumArtJob) {
            mArtwork = ((AlbumArtJob) job).mResult;
            if (mArtwork != null) {
                ((ImageView) findViewById(R.id.AlbumDetailArtwork)).setImageDrawable(mArtwork);
            }
            mAlbumArtJob = Job.INVALID;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, but the flag limits it to the first one.
        checkShowPostPurchaseToast();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a pending fetch's id across recreation so it is not queued twice; onSessionCreated
        // discards it if the session is new.
        outState.putLong(EXTRA_ALBUM_ART_JOB, mAlbumArtJob);
        outState.putBoolean(EXTRA_POST_PURCHASE_TOAST_DISPLAYED, mPostPurchaseToastDisplayed);
    }

    @Override
    protected void onSessionCreated(long sessionId) {
        super.onSessionCreated(sessionId);
        // A new session holds none of the saved jobs, so a restored art job id is stale and
        // onSessionConnected queues a new fetch.
        mAlbumArtJob = Job.INVALID;
    }

    @Override
    protected void onSessionConnected(long serviceVersion) {
        // At most one art fetch is queued at a time.
        if (mArtwork == null && mAlbumArtJob == Job.INVALID) {
            // Uses the art id from the header query and the album id from the URI; if the query
            // found no single row the art id is still zero.
            mAlbumArtJob = addJob(new AlbumArtJob(getSourceId(), mAlbumArtId, getAlbumId()));
        }
    }

    // Fields

    private OnClickListener mDownloadAlbumClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The album URI is passed here, not the tracks URI.
            startActivityForResult(ConfirmDownloadActivity.getStartIntent(AlbumDetailActivity.this,
                    AlbumDetailActivity.super.getContentUri(), ConfirmDownloadActivity.TYPE_ALBUM,
                    mAlbumName),
                    ConfirmDownloadActivity.REQUEST_CODE);
        }
    };

    /**
     * Job.INVALID means no fetch is pending.
     */
    private long mAlbumArtJob = Job.INVALID;
    private long mAlbumArtId;
    private String mAlbumName;
    private String mArtistName;
    private Drawable mArtwork = null;
    private boolean mPostPurchaseToastDisplayed;

    /**
     * Prefetches the album artwork.
     */
    private static class AlbumArtJob extends Job {

        /**
         * Inputs are fixed at construction; mResult is written by run and read by onJobFinished.
         */
        private final String mSourceId;
        private final long mAlbumArtId;
        private final long mAlbumId;
        private Drawable mResult;

        public AlbumArtJob(String sourceId, long albumArtId, long albumId) {
            mSourceId = sourceId;
            mAlbumId = albumId;
            mAlbumArtId = albumArtId;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean restartable() {
            // A failed or interrupted run is not restarted.
            return false;
        }

        @Override
        public int run() throws Exception {
            // Uses the detail-header art size, not the list thumbnail size the base class
            // provides.
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.album_detail_album_art_size);
            SingleSourceAlbumArtCache cache =
                SingleSourceAlbumArtCache.getInstance(getContext(), mSourceId, size);
            // Loads synchronously on the job's own thread.
            mResult = cache.getOnCurrentThread(mAlbumArtId, mAlbumId);
            // The job succeeds whether or not artwork was found, so mResult may be null.
            return Job.RESULT_SUCCESS;
        }
    }
}
