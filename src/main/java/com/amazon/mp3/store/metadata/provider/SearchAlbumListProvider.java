/*
 * Fetches one page of album search results and parses them into an AlbumList. getPage asks the
 * inherited getPageUri for a URI built from the query string, the "ALBUM" type, the page size and
 * the page number, then downloads the XML and walks it with parseAlbumList. That walk collects
 * each album element and passes any stats element to the inherited parseSearchStats, so fetching a
 * page also updates search-stats state held in the base class. Any failure is logged and yields
 * null rather than an exception.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.AlbumList;
import com.amazon.mp3.store.metadata.Stats;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * an Album specific implementation of ListProvider using a list of results to a search using
 * a keyword query and optional Stats
 */
public class SearchAlbumListProvider extends AbstractSearchListProvider implements ListProvider<AlbumList> {
    private static final String LOGTAG = "SearchAlbumListProvider";

    public SearchAlbumListProvider(Context context, String query, Stats id, String keyword) {
        super(context, query, id, keyword);
    }
    
    public SearchAlbumListProvider(Context context, String query, String keyword) {
        // Passes a null Stats for searches made without one.
        this(context, query, null, keyword);
    }
    
    /**
     * parses an AlbumList out of an XmlPullParser
     * @param parser the parser to read from
     * @return the AlbumList
     * @throws Exception is thrown if the parser gets into an unexpected state
     */
    private AlbumList parseAlbumList(XmlPullParser parser) throws Exception {
        if (parser == null) {
            return null;
        }

        AlbumList albumList = new AlbumList();
        // Starts from the parser's current event instead of rewinding, so whatever the client has
        // already consumed is not revisited.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // Only start tags are examined, and the walk covers the whole document, so
                    // album elements are picked up at any nesting depth while other elements are
                    // skipped.
                    if (parser.getName().equals("album")) {
                        Album album = Album.createFromXmlNode(parser);
                        if (album != null) {
                            albumList.add(album);
                        }
                    } else if (parser.getName().equals("stats")) {
                        parseSearchStats(parser);
                    }
                } break;
            }

            // The loop ends only at END_DOCUMENT; a malformed document makes next throw, which
            // escapes this method and is caught in getPage.
            eventType = parser.next();
        }
        
        return albumList;
    }    
    
    @Override
    public AlbumList getPage(int page) {
        AlbumList list = null;

        // When no URI can be built, no request is made and null is returned.
        final Uri uri = getPageUri(getQueryString(), "ALBUM", getResultsPerPage(), page);
        if (uri != null) {
            XmlHttpClient client = new XmlHttpClient();
            try {
                client.execute(uri);
                final XmlPullParser parser = client.getResult();
                if (parser != null) {
                    list = parseAlbumList(parser);
                }
            } catch (Exception e) {
                Log.warning(LOGTAG, "Failed to parse AlbumList xml response", e);
            } finally {
                IoUtil.close(client);
            }
        }
        
        return list;
    }

}
