/*
 * Reads paging statistics (page number, page size, total count and sort key) from an XML element
 * into a MetadataMap. The source is either a parser already on the element or a raw XML string.
 * Both factories return null when no child values were found. The numeric getters parse the stored
 * string on each call and return 0 when it is missing or not an integer.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Stats extends MetadataMap {
	private static final String LOGTAG = Stats.class.getSimpleName();
	
	public static final class MetadataKey {
		public static final String PAGE_NUMBER = "pageNumber";
		public static final String PAGE_SIZE = "pageSize";
		public static final String TOTAL_COUNT = "totalCount";
		public static final String SORT_BY = "sortBy";
	}
	
	
	public Stats(final XmlPullParser xpp) {
		super(xpp);
	}

	public static Stats createFromXmlNode(XmlPullParser xpp) {
		final Stats stats = new Stats(xpp);
		// An element with no text-bearing children yields null rather than an empty Stats.
		return (stats.hasMetadata()) ? stats : null;
	}
	
	public static Stats createFromXmlString(final String xml) {
		final XmlPullParser xpp = XmlUtil.xmlParserFromString(xml);
		if (xpp == null) {
			return null;
		}
        
		Stats stats = null;
		try {
			// Moves to the first start tag, which is taken as the stats element itself.
			xpp.nextTag();
			stats = Stats.createFromXmlNode(xpp);
		} catch (final XmlPullParserException e) {
			Log.warning(LOGTAG, "Could not parse xml", e);
		} catch (final IOException e) {
			Log.warning(LOGTAG, "Could not parse xml", e);
		}
		
		return stats;
	}
	
	public int getPageNumber() {
	    int page;
	    
	    try {
	        // A missing key gives an empty string, which parseInt rejects, so the result is 0. For
	        // example, "12" gives 12 and "12a" gives 0.
	        page = Integer.parseInt( super.getValue(MetadataKey.PAGE_NUMBER) );
	    }
	    catch(Exception exc) {
	        Log.debug(LOGTAG, "Could not parse int");
	        page = 0;
	    }
	    
	    return page;
	}
	
	public int getPageSize() {
        int size;
        
        try {
            size = Integer.parseInt( super.getValue(MetadataKey.PAGE_SIZE) );
        }
        catch(Exception exc) {
            Log.debug(LOGTAG, "Could not parse int");
            size = 0;
        }
        
        return size;
    }
	
	public int getTotalResultsCount() {
        int total;
        
        try {
            total = Integer.parseInt( super.getValue(MetadataKey.TOTAL_COUNT) );
        }
        catch(Exception exc) {
            Log.debug(LOGTAG, "Could not parse int");
            total = 0;
        }
        
        return total;
    }
}
