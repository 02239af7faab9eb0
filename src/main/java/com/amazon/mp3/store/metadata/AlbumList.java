package com.amazon.mp3.store.metadata;

import com.amazon.mp3.store.metadata.util.ReadOnlyIterator;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generalized Amazon XML object for scanning and returning the list of albums,
 * like records in a dataset or albums on a page view.
 * 
 * Note: Any {@link Album} without metadata won't be added
 */
public class AlbumList extends AbstractCollection<Album> implements Cloneable {
    private static final String TAG = "AlbumList";

    private ArrayList<Album> mList;

    public AlbumList() {
        super();

        mList = new ArrayList<Album>();
    }

    /**
     * Scans from the current event to the end of the document. A parse error returns null, not a
     * partial list. IOException propagates.
     */
    public static AlbumList createFromXmlDocument(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        AlbumList list = new AlbumList();
        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        // Matches "album" start tags at any depth.
                        if (parser.getName().equals("album")) {
                            Album album = Album.createFromXmlNode(parser);
                            if (album != null) {
                                list.add(album);
                            }
                        }
                        break;
                }

                type = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.warning(TAG, "Invalid AlbumList xml", e);
            list = null;
        }

        return list;
    }

    @Override
    public boolean add(Album album) {
        return mList.add(album);
    }

    @Override
    public void clear() {
        mList.clear();
    }

    @Override
    public AlbumList clone() throws CloneNotSupportedException {
        // Shallow copy: a new backing list holding the same Album objects.
        AlbumList list = (AlbumList) super.clone();
        list.mList = new ArrayList<Album>();

        for (Album album : mList) {
            list.add(album);
        }

        return list;
    }

    /**
     * NOTE: this will throw an exception if the index does not exist. Use with
     * caution.
     */
    public Album get(int position) {
        return mList.get(position);
    }

    @Override
    public Iterator<Album> iterator() {
        return new ReadOnlyIterator<Album>(mList.iterator());
    }

    @Override
    public int size() {
        return mList.size();
    }
}
