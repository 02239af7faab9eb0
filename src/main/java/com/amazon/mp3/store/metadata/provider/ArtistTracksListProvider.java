/*
 * Fetches one page of an artist's tracks over HTTP and parses it into a TrackList. getPage builds
 * the URI from the inherited paging state, runs an XmlHttpClient, and passes the response parser
 * to createFromXmlDocument. That method collects each track element and hands stats elements to
 * the base class. Parse errors propagate to getPage, which logs them and returns null.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArtistTracksListProvider extends AbstractArtistListProvider implements ListProvider<TrackList>
{
    public static final String TAG = "ArtistTracksListProvider";

    public ArtistTracksListProvider(Context ctx, String artistAsin, int metaPageOffset)
    {
        super(ctx, artistAsin, metaPageOffset);
    }

    /**
     * Nothing is caught here, so a parse exception leaves this method and getPage turns it into
     * null. Tracks that Track.createFromXmlNode returns as null are skipped.
     */
    protected TrackList createFromXmlDocument(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        TrackList ret = new TrackList();

        int event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
            case XmlPullParser.START_TAG:
                if (parser.getName().equals("track")) {
                    Track track = Track.createFromXmlNode(parser);
                    if (track != null) {
                        ret.add(track);
                    }
                } else if (parser.getName().equals("stats")) {
                    // The base class keeps only the first stats element, which then sets the page
                    // size and total count.
                    super.parseStats(parser);
                }
                break;
            default:
            }
            event = parser.next();
        }

        return ret;
    }

    @Override
    protected String getBaseUrl()
    {
        return Configuration.getInstance().getString("url_artist_tracks");
    }

    @Override
    public TrackList getPage(int pageNo)
    {
        TrackList tracks = null;
        // pageNo is relative to the current meta page; the base class adds the page offset.
        Uri pageUri = getPageUri(pageNo);
        XmlHttpClient xmlClient = new XmlHttpClient();

        try {
            xmlClient.execute(pageUri);
            XmlPullParser response = xmlClient.getResult();
            // If the client returns no parser, tracks stays null.
            if (response != null) {
                tracks = createFromXmlDocument(response);
            }
        } catch (Exception e) {
            Log.warning(TAG, "Failed to parse TrackList xml", e);
            tracks = null;
        } finally {
            // Runs after both success and failure, so the client is closed for every request.
            IoUtil.close(xmlClient);
        }

        return tracks;
    }
}
