/*
 * Builds a list of Track and Album maps from an itemList element, walking the parser until that
 * element's end tag or the end of the document. Each track or album start tag goes to the matching
 * factory, which consumes the element. A factory that finds no metadata returns null, and that
 * item is dropped. The list is filled only through add and read through iterator, get and size.
 */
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
 * A specialized collection of MetadataMap objects, each of which can represent
 * a Track or Album.
 */
public class MixedItemList extends AbstractCollection<MetadataMap> {
    private static final String TAG = MixedItemList.class.getSimpleName();
    
    private static final String ALBUM_NODE = "album";
    private static final String TRACK_NODE = "track";
    private static final String ITEM_LIST_NODE = "itemList";
    
    private ArrayList<MetadataMap> mItems = new ArrayList<MetadataMap>();
    
    public static MixedItemList createFromXmlNode(XmlPullParser xpp) {
    	MixedItemList list = new MixedItemList();
    	boolean finished = false;
		try {
			// Starting on any tag other than itemList returns an empty list and leaves the parser
			// where it was.
			if (!ITEM_LIST_NODE.equals(xpp.getName())) {
	        	// we weren't expecting this start tag, return an empty list
	        	return list; 
	        }
		
			MetadataMap item;
            // Reads the current event first, so the loop sees the itemList start tag itself, which
            // matches neither the track branch nor the album branch.
            int event = xpp.getEventType();
            while (!finished) {
            	String currentNode = xpp.getName();
            	item = null;
                switch (event) {
                case XmlPullParser.END_DOCUMENT:
                	finished = true;
                	break;
                case XmlPullParser.END_TAG:
                	if (ITEM_LIST_NODE.equals(currentNode)) {
                		finished = true;
                	}
                	break;
                case XmlPullParser.START_TAG:
                	if (TRACK_NODE.equals(currentNode)) {
                		item = Track.createFromXmlNode(xpp);
                	} else if (ALBUM_NODE.equals(currentNode)) {
                		item = Album.createFromXmlNode(xpp);
                	}
                	if (item != null) {
                		list.add(item);
                	}
                }
                // The parser is not advanced past the closing itemList tag, so the caller finds it
                // positioned there.
                if (!finished) {
                	event = xpp.next();
                }
            }
		} catch (final XmlPullParserException e) {
			// On a parse error, the items added before the failure are still returned.
			Log.warning(TAG, "createFromXmlNode: parse failed", e);
		}
		catch (final IOException e) {
			Log.warning(TAG, "createFromXmlNode: parse IO failed", e);
		}
		
		return list;
    }
    
    public boolean add(MetadataMap item) {
    	return mItems.add(item);
    }
    
    public MetadataMap get(int pos) {
    	return mItems.get(pos);
    }
    
    public Iterator<MetadataMap> iterator() {
    	return new ReadOnlyIterator<MetadataMap>(mItems.iterator());
    }
        
    public int size() {
    	return mItems.size();
    }
}
