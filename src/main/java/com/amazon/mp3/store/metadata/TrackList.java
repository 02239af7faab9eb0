/*
 * Collects Track objects parsed from an XML pull parser into an ArrayList and exposes them as a
 * collection. There are two factory methods, and both hand each start tag to a shared helper that
 * turns "track" elements into Track objects. createFromXmlDocument reads events until the end of
 * the document and keeps every track. createFromXmlNode stops at the end tag whose name matches
 * the element the parser was on when it was called, and it can keep only the tracks whose ASIN
 * equals a given value. iterator() wraps the list's own iterator in ReadOnlyIterator, while add,
 * clear and get act on the list directly.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.store.metadata.util.ReadOnlyIterator;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackList extends AbstractCollection<Track> {
    private ArrayList<Track> mList = new ArrayList<Track>();

    @Override
    public boolean add(Track object) {
        return mList.add(object);
    }
    
    @Override
    public void clear() {
        mList.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        mList.clear();
        super.finalize();
    }

    /**
     * Only start tags named exactly "track" are used, and a null from Track.createFromXmlNode
     * skips that element. A null validAsin keeps every track. Otherwise the ASIN must be equal:
     * with validAsin "B1", a track with ASIN "B1" is added and one with "B2" is dropped.
     */
    private static void addToTrackListIfValidXml(TrackList trackList,
                                                 XmlPullParser parser,
                                                 String validAsin) {
        if (parser.getName().equals("track")) {
            Track track = Track.createFromXmlNode(parser);
            if (track != null) {
                if (validAsin == null) {
                    trackList.add(track);
                } else if (track.getASIN().equals(validAsin)) {
                    trackList.add(track);
                }
            }
        }
    }

    public static TrackList createFromXmlDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        TrackList ret = new TrackList();

        // Scanning begins at the parser's current event, so anything the parser has already passed
        // is not examined.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    addToTrackListIfValidXml(ret, parser, null);
                    break;
                default:
                    break;
            }

            event = parser.next();
        }

        return ret;
    }

    public static TrackList createFromXmlNode(
            XmlPullParser parser,
            String validAsin) throws XmlPullParserException,
            IOException {

        TrackList ret = new TrackList();

        // The element name at entry is the stop marker. When called on a "trackList" start tag,
        // the scan ends at the first "trackList" end tag.
        String startTag = parser.getName();

        int event = parser.getEventType();
        while (true) {
            switch (event) {
                case XmlPullParser.END_DOCUMENT:
                    return ret;
                case XmlPullParser.START_TAG:
                    addToTrackListIfValidXml(ret, parser, validAsin);
                    break;
                case XmlPullParser.END_TAG:
                    // Returning here leaves the parser on this end tag, so the caller's next call
                    // to next() moves past the element.
                    if (parser.getName().equals(startTag)) {
                        return ret;
                    }
                    break;
                default:
                    break;
            }

            event = parser.next();
        }
    }

    public Track get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    @Override
    public Iterator<Track> iterator() {
        // Iteration goes through the ReadOnlyIterator wrapper instead of handing out the
        // ArrayList's iterator itself.
        return new ReadOnlyIterator<Track>(mList.iterator());
    }
}
