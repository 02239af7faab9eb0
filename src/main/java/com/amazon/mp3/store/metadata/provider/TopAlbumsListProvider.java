/*
 * Fetches one page of a genre's top albums. The inherited getPageUri builds the request from the
 * page number and content type 1, the XML reply is turned into an AlbumList by
 * AlbumList.createFromXmlDocument, and any failure is logged so the caller gets null.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.AlbumList;
import com.amazon.mp3.store.metadata.GenreNode;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 *  an Album specific implementation of ListProvider using a list of top album results
 * for a genre
 */
public class TopAlbumsListProvider extends AbstractTopListProvider implements ListProvider<AlbumList> {
    private static final String LOGTAG = "SearchTrackListProvider";

    public TopAlbumsListProvider(Context context, GenreNode node, boolean isSubscription) {
        super(context, node, isSubscription);
    }    
    
    @Override
    public AlbumList getPage(int page) {
        AlbumList list = null;
        // content type 1 requests albums
        final Uri uri = super.getPageUri(page, 
                                         1);
        XmlHttpClient client = new XmlHttpClient();
        
        try {
            client.execute(uri);
            
            final XmlPullParser parser = client.getResult();
            if (parser != null) {
                // Stays null when the client produces no parser.
                list = AlbumList.createFromXmlDocument(parser);
            }
        } catch (Exception e) {
            // Request and parse errors are swallowed here, so callers must treat a null page as a
            // failed fetch.
            Log.warning(LOGTAG, "Invalid response received", e);
        } finally {
            // Closes the client on every path, including after an exception.
            IoUtil.close(client);
        }
        
        return list;
    }
}
