package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.Stats;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 *  a Track specific implementation of ListProvider using a list of results to a search using
 * a keyword query and optional Stats
 */
public class SearchTrackListProvider extends AbstractSearchListProvider implements ListProvider<TrackList> {
    private static final String LOGTAG = "SearchTrackListProvider";
    
    /**
     * Pairs a search query and keyword with an optional Stats, all handed to the shared base
     * class.
     */
    public SearchTrackListProvider(Context context, String query, Stats id, String keyword) {
        super(context, query, id, keyword);
    }
    
    public SearchTrackListProvider(Context context, String query, String keyword) {
        // Convenience form that supplies no Stats.
        this(context, query, null, keyword);
    }
    
    /**
     * parses a TrackList out of an XmlPullParser
     * @param parser the parser to read from
     * @return the TrackList
     * @throws Exception is thrown if the parser gets into an unexpected state
     */
    private TrackList parseTrackList(XmlPullParser parser) throws Exception {
        if (parser == null) {
            return null;
        }

        TrackList trackList = new TrackList();
        // Uses the event the parser is already positioned on, so nothing the client read before
        // handing it over is replayed.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // Every start tag in the document is checked, so track elements are found
                    // wherever they sit; tags other than track and stats are passed over.
                    if (parser.getName().equals("track")) {
                        Track track = Track.createFromXmlNode(parser);
                        if (track != null) {
                            trackList.add(track);
                        }
                    } else if (parser.getName().equals("stats")) {
                        // The stats element is consumed by the base class, so a page fetch also
                        // refreshes the search statistics it keeps.
                        parseSearchStats(parser);
                    }
                } break;
            }

            // Iteration stops only at END_DOCUMENT; a parse error thrown here propagates to
            // getPage's catch.
            eventType = parser.next();
        }
        
        return trackList;
    }    
    
    @Override
    public TrackList getPage(int page) {
        TrackList list = null;

        // Requests the "TRACK" result type with the configured page size and the given page
        // number.
        final Uri uri = getPageUri(getQueryString(), "TRACK", getResultsPerPage(), page);
        if (uri != null) {
            XmlHttpClient client = new XmlHttpClient();
            try {
                client.execute(uri);
                final XmlPullParser parser = client.getResult();
                if (parser != null) {
                    list = parseTrackList(parser);
                }
            } catch (Exception e) {
                Log.warning(LOGTAG, "Failed to parse TrackList xml response", e);
            } finally {
                IoUtil.close(client);
            }
        }
        
        return list;
    }

}
