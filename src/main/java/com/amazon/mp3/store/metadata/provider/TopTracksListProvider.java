/*
 * Fetches one page of a genre's top tracks. The inherited getPageUri builds the request from the
 * page number and content type 0, the response is parsed by TrackList.createFromXmlDocument, and
 * errors are logged and reported as a null page.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.GenreNode;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class TopTracksListProvider extends AbstractTopListProvider implements ListProvider<TrackList> {
    private static final String LOGTAG = "TopTracksListProvider";
    
    public TopTracksListProvider(Context context, GenreNode node, boolean isSubscription) {
        super(context, node, isSubscription);
    }
    
    @Override
    public TrackList getPage(int page) {
        TrackList list = null;
        // content type 0 requests tracks
        final Uri uri = super.getPageUri(page, 
                                         0);
        
        XmlHttpClient client = new XmlHttpClient();
        try {
            client.execute(uri);
            final XmlPullParser parser = client.getResult();
            if (parser != null) {
                // Left null if the client yields no parser.
                list = TrackList.createFromXmlDocument(parser);
            }
        } catch (Exception e) {
            // Covers network and parsing failures alike; the method never throws, so a null result
            // is the only failure signal.
            Log.warning(LOGTAG, "Failed to parse TrackList xml", e);
        } finally {
            // Releases the client whether or not the request succeeded.
            IoUtil.close(client);
        }
        
        return list;
    }
}
