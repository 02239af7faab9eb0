/*
 * Fetches one page of an artist's albums over HTTP and parses it into an AlbumList. getPage builds
 * the URI from the inherited paging state, runs an XmlHttpClient, and passes the response parser
 * to createFromXmlDocument. That method collects each album element and hands stats elements to
 * the base class, so later paging uses the server's numbers. Any failure yields null.
 */
package com.amazon.mp3.store.metadata.provider;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.AlbumList;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArtistAlbumsListProvider extends AbstractArtistListProvider implements ListProvider<AlbumList>
{
    private static final String LOGTAG = "ArtistAlbumsListProvider";

    public ArtistAlbumsListProvider(Context ctx, String artistAsin, int metaPageOffset)
    {
        super(ctx, artistAsin, metaPageOffset);
    }

    /**
     * Any exception while parsing, including one from Album.createFromXmlNode, is logged and turns
     * the whole page into null rather than a partial list.
     */
    protected AlbumList createFromXmlDocument(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        AlbumList albums = new AlbumList();

        try {
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("album")) {
                        Album album = Album.createFromXmlNode(parser);
                        if (album != null) {
                            albums.add(album);
                        }
                    } else if (parser.getName().equals("stats")) {
                        // The base class caches only the first stats element it receives.
                        super.parseStats(parser);
                    }
                    break;
                default:
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.error(LOGTAG, "invalid AlbumList xml", e);
            albums = null;
        }
        
        return albums;
    }

    @Override
    protected String getBaseUrl()
    {
        // The base URL is read from configuration every time a page URI is built.
        return Configuration.getInstance().getString("url_artist_albums");
    }

    @Override
    public AlbumList getPage(int pageNo)
    {
        AlbumList albums = null;
        // pageNo is relative to the current meta page; the base class adds the page offset.
        Uri pageUri = getPageUri(pageNo);
        XmlHttpClient xmlClient = new XmlHttpClient();

        try {
            xmlClient.execute(pageUri);
            XmlPullParser response = xmlClient.getResult();
            // If the client returns no parser, albums stays null.
            if (response != null) {
                albums = createFromXmlDocument(response);
            }
        } catch (Exception e) {
            Log.warning(LOGTAG, "Invalid response received", e);
            albums = null;
        } finally {
            // Runs after both success and failure, so the client is closed for every request.
            IoUtil.close(xmlClient);
        }

        return albums;
    }

}
