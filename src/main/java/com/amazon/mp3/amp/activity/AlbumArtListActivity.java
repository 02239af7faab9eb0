package com.amazon.mp3.amp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.cache.albumart.AsyncAlbumArtCache;

/**
 * Base class for standard list activities that render album art alongside the
 * row information.
 *
 */
public abstract class AlbumArtListActivity extends ListActivity {
    /**
     * The art-loaded receiver is created here but registered only between onResume and onPause, so
     * list redraws for newly cached art happen only while the activity is in the foreground.
     */
    public AlbumArtListActivity() {
        mArtLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAlbumArtLoaded(intent);
            }
        };
    }

    protected boolean albumArtCacheEnabled() {
        return true;
    }

    /**
     * Returns a reference to the AlbumArtCache instance subclasses can use to
     * start/pause/etc. the cache.
     */
    protected abstract AsyncAlbumArtCache getAlbumArtCache();

    /**
     * Convenience method that returns the largest album art thumbnail dimension
     * desired for list thumbnails.
     */
    protected int getAlbumArtSize() {
        return getResources().getDimensionPixelSize(R.dimen.listview_album_art_size);
    }

    /**
     * Called when the album art cache finishes loading an image that might be
     * requested by this activity (according to the intent passed). By default,
     * we force the adapter to redraw its data.
     */
    protected void onAlbumArtLoaded(Intent intent) {
        BaseAdapter adapter = (BaseAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The cache-cleared receiver stays registered from create to destroy, unlike the
        // art-loaded one, so a clear that arrives while paused is still recorded and acted on at
        // the next resume.
        registerReceiver(mCacheClearedReceiver, new IntentFilter("com.amazon.mp3.ACTION_CACHE_CLEARED"));
        init();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mCacheClearedReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume. Unregistering a receiver that is not
        // registered throws, so the two calls must stay in matching lifecycle methods.
        unregisterReceiver(mArtLoadedReceiver);
        getAlbumArtCache().shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mArtLoadedReceiver,
                new IntentFilter("com.amazon.mp3.amp.AlbumArtCache.ACTION_ALBUM_ARTWORK_CACHED"));

        // This applies a reset deferred by a cache clear received while paused. It runs before
        // start() so the cache restarts empty.
        if (mResetCacheOnResume) {
            checkedResetCache();
            mResetCacheOnResume = false;
        }

        if (albumArtCacheEnabled()) {
            getAlbumArtCache().start();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Art loading pauses during any scroll or fling. Once the list is idle, loading resumes
        // and rows are redrawn so thumbnails cached meanwhile appear.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (albumArtCacheEnabled() && !isPaused()) {
                getAlbumArtCache().start();
            }

            // the class that overrides get adapter should return a BaseAdapter derivative
            BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            getAlbumArtCache().pause();
        }

        super.onScrollStateChanged(view, scrollState);
    }

    /**
     * Unlike the other callers, this one tolerates a null cache from getAlbumArtCache().
     */
    private void checkedResetCache() {
        AsyncAlbumArtCache albumArtCache = getAlbumArtCache();
        if (albumArtCache != null) {
            albumArtCache.reset();
            BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void init() {
        if (albumArtCacheEnabled()) {
            getAlbumArtCache().start();
        }
    }

    private BroadcastReceiver mArtLoadedReceiver;
    private boolean mResetCacheOnResume;
    private BroadcastReceiver mCacheClearedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While paused, the reset is only flagged. onResume performs it.
            if (isPaused()) {
                mResetCacheOnResume = true;
            } else {
                checkedResetCache();
            }
        }
    };
}
