/*
 * Base class for paging through an artist's list results from a web service. Pages are grouped
 * into meta pages of two pages each. The constructor turns the meta page offset into a page
 * offset, and getPageUri adds it to each requested page number. Subclasses supply the base URL and
 * the XML parsing, and call parseStats when they meet a stats element. The first Stats parsed is
 * cached under mStatsLock and then supplies the page size, the total count and the page counts.
 * Before any stats arrive, the getters use defaults.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.store.metadata.MetadataMap;
import com.amazon.mp3.store.metadata.Stats;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.AbstractCollection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractArtistListProvider
{
    public static final String TAG = "AbstractArtistListProvider";

    private String mArtistAsin;
    private int mResultsPerPage;
    private int mPagesPerMetaPage;

    protected AbstractArtistListProvider(Context ctx, String artistAsin, int metaPageOffset)
    {
        mArtistAsin = artistAsin;
        mResultsPerPage = 50;
        mPagesPerMetaPage = 2;
        // Meta page offset 3 with two pages per meta page gives a page offset of 6.
        mPageOffset = metaPageOffset * mPagesPerMetaPage;
    }

    protected abstract AbstractCollection<? extends MetadataMap> createFromXmlDocument(XmlPullParser parser)
            throws XmlPullParserException, IOException;
    protected abstract String getBaseUrl();

    /**
     * The meta page offset is the pages offset divided by the number of pages per meta page.
     */
    private int mPageOffset;
    
    /**
     * Cached statistics about artist lists
     */
    private Stats mStats;
    /**
     * Every read and the single write of mStats happen while holding this lock.
     */
    private Object mStatsLock = new Object();

    public int getMetaPageOffset()
    {
        // Reverses the constructor: a page offset of 6 divided by 2 gives 3.
        return (mPageOffset / mPagesPerMetaPage);
    }
    
    public int getPageCount()
    {
        // At most two pages per meta page, and fewer when the stats report only one page in total.
        return Math.min(getTotalNumberPages(), mPagesPerMetaPage);
    }
    
    protected Uri getPageUri(int pageNo) 
    {
        StringBuilder builder = new StringBuilder(getBaseUrl());
        builder.append("?ASIN=");
        builder.append(mArtistAsin);
        builder.append("&pagesize=");
        builder.append(getResultsPerPage());
        builder.append("&pagenumber=");
        // pageNo is relative to the meta page. With meta page offset 1, the page offset is 2, so
        // pageNo 1 becomes pagenumber 3.
        builder.append(pageNo + mPageOffset);
        builder.append("&clientid=");
        builder.append("android");
        return Uri.parse(builder.toString());
    }
    
    public int getResultsPerPage()
    {
        // Falls back to 50 when there are no stats yet or pageSize is not an integer.
        int resultsPerPage = mResultsPerPage;
        synchronized (mStatsLock) {
            if (mStats != null) {
                try {
                    resultsPerPage = Integer.parseInt(mStats.getValue("pageSize"));
                }
                catch (NumberFormatException nfe) {
                    Log.warning(TAG, "Could not format number", nfe);
                }
            }
        }
        return resultsPerPage;
    }

    /**
     * Total pages is ceil(totalCount / pageSize), computed in float so the fraction survives: a
     * total of 120 at 50 per page gives 3. The result is 1 when there are no stats or a number
     * does not parse.
     */
    private int getTotalNumberPages() 
    {
        int totalNumberPages = 1;
        synchronized (mStatsLock) {
            if (mStats == null) return totalNumberPages;

            try {
                float resultsPerPage = Integer.parseInt(mStats.getValue("pageSize"));
                float totalResultsCount = Integer.parseInt(mStats.getValue("totalCount"));
                totalNumberPages = (int) Math.ceil(totalResultsCount / resultsPerPage);

            } catch (NumberFormatException nfe) {
                Log.warning(TAG, "Could not format number", nfe);
            }
        }
        return totalNumberPages;
    }

    public int getTotalResultsCount() 
    {
        int totalResultsCount = 0;
        synchronized (mStatsLock) {
            if (mStats == null) return totalResultsCount;

            try {
                totalResultsCount = Integer.parseInt(mStats.getValue("totalCount"));
            } catch (NumberFormatException nfe) {
                Log.warning(TAG, "Could not format number", nfe);
            }
        }
        return totalResultsCount;
    }

    public int getResultsPerMetaPage()
    {
        // Uses the fixed 50 rather than the stats page size, so this is always 50 * 2 = 100.
        return mResultsPerPage * mPagesPerMetaPage;
    }
    
    protected void parseStats(XmlPullParser parser)
    {
        synchronized (mStatsLock) {
            // Only the first stats element is kept; any later ones are ignored.
            if (mStats == null) {
                mStats = Stats.createFromXmlNode(parser);
            }
        }
    }

    public int getNumberMetaPages()
    {
        // Three total pages at two per meta page gives ceil(1.5) = 2 meta pages.
        return (int) Math.ceil((float) getTotalNumberPages()/mPagesPerMetaPage);
    }
    
}
