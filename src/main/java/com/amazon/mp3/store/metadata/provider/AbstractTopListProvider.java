/*
 * Base class for top-list providers that build URLs for top tracks or top albums from
 * configuration, with an optional genre filter and a new-releases flag. Paging is by result offset
 * rather than by page number. The page count and the total result count are fixed values, not
 * taken from server stats.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.metadata.GenreNode;

public abstract class AbstractTopListProvider
{
    public static final String TAG = "AbstractTopListProvider";
    protected static final int ALBUMS = 1;
    protected static int TRACKS = 0;

    private boolean mNewReleasesOnly;
    private int mResultsPerPage = 20;
    private GenreNode mGenreConstraint;

    private int mNumberPages = 5;

    protected AbstractTopListProvider(Context ctx, GenreNode genreConstraint, boolean newReleasesOnly)
    {
        mGenreConstraint = genreConstraint;
        // Overrides the field initializers, leaving two pages of 50 results each.
        mNumberPages = 2;
        mResultsPerPage = 50;
        mNewReleasesOnly = newReleasesOnly;
    }

    public int getPageCount()
    {
        return mNumberPages;
    }

    protected Uri getPageUri(int pageNo, int topListType) 
    {
        Configuration config = Configuration.getInstance();

        // Only TRACKS (0) selects the tracks URL. ALBUMS and any other value select the albums
        // URL.
        String topListUrl = ((topListType == TRACKS)
                ? config.getString("url_top_tracks")
                : config.getString("url_top_albums"));

        topListUrl += "?clientid=android";
        topListUrl += "&numresults=" + getResultsPerPage();
        topListUrl += "&offset=";
        // Page 1 or below uses offset 0. Page 2 at 50 per page uses offset 50, and page 3 uses
        // 100.
        int offset = (pageNo > 1) ? ((pageNo - 1) * getResultsPerPage()) : 0;
        topListUrl += offset;
        if (mGenreConstraint != null) {
            // The genre is identified by GenreNode.getId() of the constraint passed to the
            // constructor.
            topListUrl += "&genrenode=" + mGenreConstraint.getId();
        }
        if (mNewReleasesOnly) {
            topListUrl += "&newreleases=1";
        }
        return Uri.parse(topListUrl);
    }

    public int getResultsPerPage()
    {
        return mResultsPerPage;
    }

    public int getTotalResultsCount() 
    {
        // A fixed 100, which equals the two pages of 50 set in the constructor.
        return 100;
    }
}
