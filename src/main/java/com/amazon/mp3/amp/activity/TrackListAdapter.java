/*
 * Binds a track cursor to list rows and indexes it for fast scrolling, with behaviour chosen from
 * the content URI. Single-album views hide album art, number titles by track and show disc
 * headers, while other views show cached art and playlists number titles by list position.
 * changeCursor must run with a non-null cursor before bindView, since it caches the column indices
 * and builds the disc indexer. When isShuffleAndPlayVisible is true, changeCursor wraps the cursor
 * in a HeaderCursor with one extra row, and getView serves that row with a prebuilt shuffle view.
 * The SectionIndexer calls use the disc indexer for single albums when one exists, and the
 * alphabet indexer otherwise.
 */
package com.amazon.mp3.amp.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.db.HeaderCursor;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.util.WindowedAlphabetIndexer;

import java.util.ArrayList;

public class TrackListAdapter extends CursorAdapter implements SectionIndexer {
    /**
     * Column names for track queries; any cursor passed to changeCursor must include the seven
     * columns it looks up with getColumnIndexOrThrow, and DiscIndexer also reads disc_num.
     */
    static final String[] DEFAULT_PROJECTION = new String[] {
        "_id",
        "luid",
        "title",
        "local_uri",
        "track_num",
        "album_id",
        "album_art_id",
        "artist",
        "artist_id",
        "album_artist",
        "album_artist_id",
        "disc_num",
    };

    protected Context mContext;

    /**
     * Column positions refreshed by every non-null changeCursor; until then they stay at zero.
     */
    protected int mIdIndex;
    protected int mTitleIndex;
    protected int mTrackNumIndex;
    protected int mAlbumIdIndex;
    protected int mAlbumArtIdIndex;
    protected int mArtistIndex;
    protected int mLuidIndex;

    /**
     * Both indexers are null until changeCursor receives a cursor, and the disc indexer is only
     * built in single-album mode.
     */
    private WindowedAlphabetIndexer mAlphabetIndexer;
    private DiscIndexer mDiscIndexer;

    private Uri mContentUri;
    private String mAlphabet;
    /**
     * Inflated once and returned as row 0 whenever the shuffle header is visible.
     */
    private View mShuffleAllView;
    private SingleSourceAlbumArtCache mArtCache;
    private boolean mIsSingleAlbum;
    private boolean mIsLocal;
    /**
     * Recomputed on each cursor change; true when a single album's rows have more than one artist,
     * which keeps the artist line visible.
     */
    private boolean mIsCompilation;
    private boolean mIsPlaylist;
    private boolean mIsCirrus;

    /**
     * Stored as the row view's tag by newView; bindView fills the track id, URI and cursor
     * position on every bind.
     */
    protected static class RowViewHolder {
        public long mTrackId;
        public Uri mTrackUri;
        public int mPosition;
        public TextView mHeader;
        public TextView mTitle;
        public TextView mAlbumArt;
        public TextView mArtist;
    }

    public TrackListAdapter(Context context, Uri contentUri, SingleSourceAlbumArtCache cache) {
        // Starts with no cursor, so no rows appear until changeCursor is called.
        super(context, null);

        mShuffleAllView = View.inflate(context, R.layout.amp_library_track_shuffle_row, null);
        mContext = context.getApplicationContext();
        mContentUri = contentUri;
        mIsCirrus = CirrusMediaSource.match(mContentUri);
        String source = MediaProvider.getSource(mContentUri);

        // Falls back to the shared cache for the URI's source when none is passed in.
        if (cache == null) {
            cache = SingleSourceAlbumArtCache.getInstance(context, source);
        }
        mArtCache = cache;

        int match = DefaultUriMatcher.match(mContentUri);
        mIsSingleAlbum = (match == DefaultUriMatcher.SINGLE_ALBUM
                || match == DefaultUriMatcher.ALBUM_TRACK_COLLECTION);
        mIsLocal = "local".equals(source);

        // Set up alphabet index
        mAlphabet = " " + context.getString(R.string.dmusic_library_songs_alphabet);
        // Must be set before enableAlphabetIndexer is called below, because that check reads it.
        mIsPlaylist = MediaProvider.Playlists.isPlaylist(contentUri);
        if (enableAlphabetIndexer()) {
            // getCursor() is still null here; changeCursor rebuilds this indexer with the real
            // cursor and the title column.
            mAlphabetIndexer = new WindowedAlphabetIndexer(getCursor(), 0, mAlphabet);
        }
    }

    // We assume cursor is sorted such that each track with same artist is ordered consecutively
    // We short-circuit evaluation so we don't chew through all rows needlessly
    private static final boolean cursorHasMultipleArtists(final Cursor c, final int artistIndex) {
        // Stops at the first row whose artist differs from the first row's, e.g. artists A, A, B
        // returns true after reading the third row; the cursor's position is moved as a side
        // effect.
        boolean isMultipleArtists = false;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String firstArtist = c.getString(artistIndex);
            while (c.moveToNext() && !isMultipleArtists) {
                isMultipleArtists |= !c.getString(artistIndex).equals(firstArtist);
            }
        }
        return isMultipleArtists;
    }

    private Uri getTrackContentUri(Cursor cursor) {
        Uri uri = null;
        if (cursor != null) {
            String source = MediaProvider.getSource(mContentUri);
            // Cirrus tracks are addressed by a string luid, others by a numeric one.
            if (mIsCirrus) {
                uri = MediaProvider.Tracks.getContentUri(source, cursor.getString(mLuidIndex));
            } else {
                uri = MediaProvider.Tracks.getContentUri(source, cursor.getLong(mLuidIndex));
            }
        }
        return uri;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The shuffle row carries no RowViewHolder tag, so there is nothing to bind.
        if (view == mShuffleAllView) {
            return;
        }

        RowViewHolder row = (RowViewHolder)view.getTag();

        // The artist line is hidden only for a single album that is not a compilation.
        if (mIsSingleAlbum && !mIsCompilation) {
            row.mArtist.setVisibility(View.GONE);
        } else {
            row.mArtist.setVisibility(View.VISIBLE);
        }

        row.mTrackUri = getTrackContentUri(cursor);
        row.mPosition = cursor.getPosition();
        row.mTrackId = cursor.getLong(mIdIndex);
        row.mArtist.setText(cursor.getString(mArtistIndex));

        // This is the position of the track within the album if this context
        // is an album, so that we can display it instead of an arbitrary
        // position in the list.
        int trackPosition = cursor.getInt(mTrackNumIndex);
        if (mIsSingleAlbum) {
            row.mAlbumArt.setVisibility(View.GONE);
            if (mIsLocal && trackPosition > 1000) {
                // Local track numbers above 1000 carry extra leading digits that are removed here,
                // e.g. 2005 becomes 2005 - 2000 = 5.
                trackPosition -= (trackPosition / 100) * 100;
            }

            boolean showHeader = false;
            // Headers appear only when the album spans several discs, on the row where a disc's
            // section starts.
            if (mDiscIndexer.getCount() > 1) { 
                int pos = cursor.getPosition();
                int discSection = mDiscIndexer.getSectionForPosition(pos);
                if (discSection > -1 && mDiscIndexer.getPositionForSection(discSection) == pos) {
                    row.mHeader.setText(mDiscIndexer.getTitleForSection(discSection));
                    showHeader = true;
                }
            }
            row.mHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        } else {
            long albumId = cursor.getLong(mAlbumIdIndex);
            long albumArtId = cursor.getLong(mAlbumArtIdIndex);

            row.mAlbumArt.setVisibility(View.VISIBLE);
            if (mArtCache != null) {
                // Art is looked up by both the art id and the album id and set as the row's
                // background.
                row.mAlbumArt.setBackgroundDrawable(mArtCache.get(albumArtId, albumId));
            }
        }

        String title = cursor.getString(mTitleIndex);
        if (mIsPlaylist) {
            // The shuffle header row already shifts positions by one
            int globalPosition = isShuffleAndPlayVisible() ? cursor.getPosition() : 1 + cursor.getPosition();
            title = String.valueOf(globalPosition) + ". " + title;
        } else if (mIsSingleAlbum && trackPosition > 0) {
            title = String.valueOf(trackPosition) + ". " + title;
        }

        row.mTitle.setText(title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeCursor(Cursor cursor) {
        // The unwrapped cursor is kept so the alphabet indexer and artist check never see the
        // added header row.
        Cursor origCursor = cursor;

        if (cursor != null && isShuffleAndPlayVisible()) {
            cursor = new HeaderCursor(cursor, 1);
        }

        // Handing the wrapped cursor to the base class makes list positions include the header
        // row.
        super.changeCursor(cursor);

        if (cursor == null) {
            mAlphabetIndexer = null;
            mDiscIndexer = null;
            mIsCompilation = false;
        } else {
            // getColumnIndexOrThrow throws IllegalArgumentException if a required column is
            // missing.
            mIdIndex = cursor.getColumnIndexOrThrow("_id");
            mTitleIndex = cursor.getColumnIndexOrThrow("title");
            mTrackNumIndex = cursor.getColumnIndexOrThrow("track_num");
            mAlbumIdIndex = cursor.getColumnIndexOrThrow("album_id");
            mAlbumArtIdIndex = cursor.getColumnIndexOrThrow("album_art_id");
            mArtistIndex = cursor.getColumnIndexOrThrow("artist");
            mLuidIndex = cursor.getColumnIndexOrThrow("luid");

            if (enableAlphabetIndexer()) {
                mAlphabetIndexer = new WindowedAlphabetIndexer(origCursor, mTitleIndex, mAlphabet);
            }

            if (mIsSingleAlbum) {
                // Built on the wrapped cursor so that disc start positions match list positions,
                // including the header offset.
                mDiscIndexer = new DiscIndexer(cursor);
                mIsCompilation = cursorHasMultipleArtists(origCursor, mArtistIndex);
            }
        }
    }

    protected boolean enableAlphabetIndexer() {
        // Don't enable for playlists or play queue.
        return !mIsPlaylist;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns -1 when neither indexer exists.
        if (mIsSingleAlbum && mDiscIndexer != null) {
            return mDiscIndexer.getPositionForSection(sectionIndex); 
        }
        return mAlphabetIndexer != null ? mAlphabetIndexer.getPositionForSection(sectionIndex) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSectionForPosition(int position) {
        if (mIsSingleAlbum && mDiscIndexer != null) {
            return mDiscIndexer.getSectionForPosition(position);
        }
        return mAlphabetIndexer != null ? mAlphabetIndexer.getSectionForPosition(position) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getSections() {
        if (mIsSingleAlbum && mDiscIndexer != null) {
            // The sections are Disc objects, whose toString returns the disc number.
            return mDiscIndexer.mDiscs.toArray(new Object[mDiscIndexer.mDiscs.size()]);
        }

        return mAlphabetIndexer != null ? mAlphabetIndexer.getSections() : new Object[0];
    }

    protected int getDefaultRowLayoutId() {
        return R.layout.amp_library_track_row;
    }

    /**
     * The base adapter never shows the shuffle row; overriding this to return true enables the
     * header cursor and row 0.
     */
    public boolean isShuffleAndPlayVisible() {
        return false;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        if (isShuffleAndPlayVisible()) {
            if (position == 0) {
                return mShuffleAllView;
            } else {
                // Reset this to null; it might have been set to be the shuffle view.
                if(convertView == mShuffleAllView) {
                    // Without this, the base adapter would recycle the shuffle view and bindView
                    // would skip it, leaving a track row that shows the shuffle layout.
                    convertView = null;
                }
            }
        }

        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each row gets the layout named by getDefaultRowLayoutId and a holder that caches its
        // four text views.
        final View view = View.inflate(context, getDefaultRowLayoutId(), null);

        RowViewHolder row = new RowViewHolder();
        row.mTitle = (TextView)view.findViewById(R.id.TrackTitle);
        row.mAlbumArt = (TextView)view.findViewById(R.id.AlbumArtwork);
        row.mArtist = (TextView)view.findViewById(R.id.ArtistName);
        row.mHeader = (TextView)view.findViewById(R.id.SectionHeader);
        view.setTag(row);

        return view;
    }

    /**
     * Groups consecutive rows with the same disc number into sections, recording each group's
     * first cursor position.
     */
    private class DiscIndexer {
        private ArrayList<Disc> mDiscs = new ArrayList<Disc>();

        /**
         * Constructor
         *
         * @param c track cursor
         */
        public DiscIndexer(final Cursor c) {
            if (c != null && c.getCount() != 0) {
                final String formatStr = mContext.getString(R.string.dmusic_library_disc_num_header);
                final int discCol = c.getColumnIndex("disc_num");

                int prevDisc = -1;

                // take cursors with or without the shuffle header
                c.moveToPosition(isShuffleAndPlayVisible() ? 0 : -1);
                while (c.moveToNext()) {
                    int discNum = c.getInt(discCol);
                    if (mIsLocal) {
                        // For local files, values under 1000 become disc 1 and larger ones keep
                        // the thousands, e.g. 2005 becomes disc 2.
                        if (discNum < 1000) {
                            discNum = 1; // Make sure disc numbers start at 1
                        } else {
                            discNum /= 1000; // Local files
                        }
                    }

                    // A new section opens only when the disc number differs from the previous row,
                    // so a disc that reappears later gets a second entry.
                    if (discNum != prevDisc) {
                        final Disc disc = new Disc();
                        disc.mStart = c.getPosition();
                        disc.mDiscNum = discNum;
                        disc.mTitle = String.format(formatStr, discNum);
                        mDiscs.add(disc);
                        prevDisc = discNum;
                    }
                }
            }
        }

        public int getCount() {
            return mDiscs.size();
        }

        public int getPositionForSection(int section) {
            // With fewer than two discs, no sections are offered.
            if (mDiscs.size() < 2) {
                return -1;
            }

            return mDiscs.get(section).mStart;
        }

        public int getSectionForPosition(int position) {
            if (mDiscs.size() < 2) {
                return -1;
            }

            if (isShuffleAndPlayVisible() && position == 0) {
                return -1;
            }

            // Scans from the last disc backwards for the first start at or before the position,
            // e.g. starts 1 and 9 with position 12 give section 1.
            for (int i = mDiscs.size() - 1; i >= 0; i--) {
                if (mDiscs.get(i).mStart <= position) {
                    return i;
                }
            }

            // Reached only for positions before the first disc's start.
            return 0;
        }

        public String getTitleForSection(int section) {
            return mDiscs.get(section).mTitle;
        }

        private class Disc {
            public int mStart;
            public int mDiscNum;
            public String mTitle;

            @Override
            public String toString() {
                return String.valueOf(mDiscNum);
            }
        }
    }
}
