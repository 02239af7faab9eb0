/*
 * Base class for paging through search results. It builds search URLs from the configured
 * "url_search" base, the query, a result type, the page size and an optional match criteria. Pages
 * are grouped into meta pages of two pages each. setMetaPageOffset converts a meta page offset
 * into the page offset that getPageUri adds to each requested page number. Search stats can come
 * from the constructor, from an XML string, or from the first stats a subclass parses. Once
 * present, they supply the page size, total count and page counts; defaults apply before then.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.metadata.Stats;
import com.amazon.mp3.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

public abstract class AbstractSearchListProvider
{
    public static final String TAG = "AbstractSearchListProvider";

    private int mResultsPerPage = 20;
    private int mPagesPerMetaPage;

    protected String mQueryString;
    protected String mMatchCriteria;

    /*
     * The meta page offset is the pages offset divided by the number of pages per meta page.
     */
    protected int mPageOffset = 0;

    /*
     * Cached statistics about search results
     */
    protected Stats mSearchStats;
    private Object mSearchStatsLock = new Object();

    public AbstractSearchListProvider(Context context, String queryString,
                                      Stats searchStats, String matchCriteria) {
        mPagesPerMetaPage = 5;

        mQueryString = queryString;
        mSearchStats = searchStats;
        // These assignments override the field initializer and the earlier value of 5. They leave
        // 50 results per page and two pages per meta page.
        mResultsPerPage = 50;
        mPagesPerMetaPage = 2;
        mMatchCriteria = matchCriteria;
    }

    public int getMetaPageOffset()
    {
        return (mPageOffset / mPagesPerMetaPage);
    }

    public int getPageCount()
    {
        return Math.min(getTotalNumberPages(), mPagesPerMetaPage);
    }

    /**
     * Returns null only when UTF-8 encoding is reported unsupported. The query loses one pair of
     * surrounding double quotes and is then URL-encoded, so "\"blue sky\"" becomes
     * field-keywords=blue+sky. pagenumber is pageNo plus mPageOffset.
     */
    protected Uri getPageUri(String queryString, String type, int pageSize, int pageNo)
    {
        StringBuilder builder = new StringBuilder();
        try {
            Configuration config = Configuration.getInstance();
            String baseUrl = config.getString("url_search");
            builder.append(baseUrl);
            builder.append("?clientid=" + "android");
            builder.append("&newapi=1");

            builder.append("&type=");
            builder.append(type);

            builder.append("&pagenumber=");
            builder.append(pageNo + mPageOffset);
            builder.append("&pagesize=");
            builder.append(pageSize);

            builder.append("&field-keywords=");
            builder.append(URLEncoder.encode(removeQuotationMarksFromSearchString(queryString),
                    "UTF-8"));

            builder.append("&ie=UTF8");

            builder.append("&sortby=relevancerank");

            // The matchcriteria parameter is left out entirely when no criteria was given.
            if (null != mMatchCriteria) {
                builder.append("&matchcriteria=");
                builder.append(URLEncoder.encode(mMatchCriteria, "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            // skip
            builder = null;
        }

        if (null != builder) {
            return Uri.parse(builder.toString());
        } else {
            return null;
        }
    }

    public String getQueryString() {
        return mQueryString;
    }

    /**
     * Quotes are stripped only when the string has at least two characters and starts and ends
     * with a double quote. A lone "\"" or a string like "\"abc" is returned unchanged, and null
     * passes through.
     */
    private String removeQuotationMarksFromSearchString(String queryString) {
        String unquotedQueryString = queryString;
        if (null != unquotedQueryString) {
            if (unquotedQueryString.length() > 1) {
                if (unquotedQueryString.charAt(0) == '\"' &&
                        unquotedQueryString.charAt(unquotedQueryString.length()-1) == '\"') {
                    unquotedQueryString = unquotedQueryString.substring(1, unquotedQueryString.length()-1);
                }
            }
        }

        return unquotedQueryString;
    }

    public int getResultsPerPage()
    {
        // Falls back to 50 when there are no stats yet or pageSize is not an integer.
        int resultsPerPage = mResultsPerPage;
        synchronized (mSearchStatsLock) {
            if (mSearchStats != null) {
                try {
                    resultsPerPage = Integer.parseInt(mSearchStats.getValue("pageSize"));
                }
                catch (NumberFormatException nfe) {
                    Log.warning(TAG, "Could not format number");
                }
            }
        }
        return resultsPerPage;
    }

    private int getTotalNumberPages()
    {
        // Computes ceil(totalCount / pageSize) in float: a total of 101 at 50 per page gives 3.
        // The result is 1 when there are no stats or a number does not parse.
        int totalNumberPages = 1;
        synchronized (mSearchStatsLock) {
            if (mSearchStats == null) return totalNumberPages;

            try {
                float resultsPerPage = Integer.parseInt(mSearchStats.getValue("pageSize"));
                float totalResultsCount = Integer.parseInt(mSearchStats.getValue("totalCount"));
                totalNumberPages = (int) Math.ceil(totalResultsCount / resultsPerPage);

            } catch (NumberFormatException nfe) {
                Log.warning(TAG, "Could not format number");
            }
        }
        return totalNumberPages;
    }

    public int getTotalResultsCount()
    {
        int totalResultsCount = 0;
        synchronized (mSearchStatsLock) {
            if (mSearchStats == null) return totalResultsCount;
            try {
                totalResultsCount = Integer.parseInt(mSearchStats.getValue("totalCount"));
            } catch (NumberFormatException nfe) {
                Log.warning(TAG, "Could not format number");
            }
        }
        return totalResultsCount;
    }

    public int getResultsPerMetaPage()
    {
        // Uses the fixed 50 rather than the stats page size, giving 50 * 2 = 100.
        return mResultsPerPage * mPagesPerMetaPage;
    }

    protected void parseSearchStats(XmlPullParser parser)
    {
        synchronized (mSearchStatsLock) {
            // Stats passed to the constructor, or parsed earlier, block this assignment, so only
            // the first stats seen are kept.
            if (mSearchStats == null) {
                mSearchStats = Stats.createFromXmlNode(parser);
            }
        }
    }

    /**
     * set SearchStats from an xml string
     * @param xml xml string that needs to parsed to set SearchStats
     * @return true if the searchStats was set successfully or false otherwise
     */
    public boolean searchStatsFromString(String xml) {
        // Unlike parseSearchStats, this always overwrites the current stats. A null parse result
        // clears them and the method returns false.
        mSearchStats = Stats.createFromXmlString(xml);
        if(null != mSearchStats) {
            return true;
        }
        return false;
    }

    public int getNumberMetaPages()
    {
        // Three total pages at two per meta page gives 2 meta pages.
        return (int) Math.ceil((float) getTotalNumberPages()/mPagesPerMetaPage);
    }

    public void setMetaPageOffset(int offset) {
        // Offset 2 gives a page offset of 4, and getMetaPageOffset then returns 2 again.
        mPageOffset = offset * mPagesPerMetaPage;
    }


}
