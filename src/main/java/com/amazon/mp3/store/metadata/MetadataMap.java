/*
 * Flattens one XML element's children into a map from string keys to string values by walking an
 * XmlPullParser. The parser must start on the element's start tag. loadFromXmlNode hands each
 * child start tag to parseCurrentElement, which reads text up to the matching end tag. It stores
 * that text under the tag name, or under the last path segment of a meta element's rel attribute.
 * Subclasses filter keys by overriding setValue, and can turn on recursion into nested children
 * with setParseSubNodes.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MetadataMap {
	private static final String LOGTAG = MetadataMap.class.getSimpleName();
	
	protected static final String NAMESPACE = "";

	private HashMap<String, String> mDictionary = new HashMap<String, String>();
	private String mNodeName = "";
	private boolean mParseSubnodes = false;
	
	public MetadataMap() {}
	
	public MetadataMap(XmlPullParser xpp) {
		loadFromXmlNode(xpp);
	}
	
	public String getValue(String key) {
		final String value = mDictionary.get(key);
		// A missing key yields an empty string, never null, so callers can trim or parse the
		// result without a null check.
		return value != null ? value : "";
	}
	
	protected boolean hasMetadata() {
		return (mDictionary.size() > 0);
	}
	
	public Set<String> keySet() {
		return mDictionary.keySet();
	}
	
	protected void loadFromXmlNode(final XmlPullParser xpp) {
		try {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				// bad event type, must be on a start tag coming in
				return;
			}
			mNodeName = xpp.getName();
			int event = xpp.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG:
					parseCurrentElement(xpp);
					break;
				case XmlPullParser.END_TAG:
					// if it's our end tag, we're done 
					if (xpp.getName().equals(mNodeName)) {
						return;
					}
					break;
				}
				event = xpp.next();
			}
		} catch (final IOException e) { 
			// Parse and IO errors end loading quietly, and keys stored before the error are kept.
			return;
		} catch (final XmlPullParserException e) {
		}
	}

	protected void parseCurrentElement(final XmlPullParser xpp) {
		try {
			final String tagName = xpp.getName();
			String element = tagName;
			// check for the first REL tag, set the element 
			if (element.equals("meta")) {
				String relAttr = xpp.getAttributeValue(xpp.getNamespace(), "rel") ;
				if (relAttr != null && relAttr.length() > 0) {
					// For example, rel "a/b/price" stores the value under "price", while "a/b/"
					// has nothing after the slash and keeps the key "meta".
					int rel = relAttr.lastIndexOf("/");
					if (rel >= 0 && (rel+1) < relAttr.length()) {
						element = relAttr.substring(rel+1);
					}
				}
			}
			boolean running = true;
			String value = null;
			while (running) {
				xpp.next();
				int event = xpp.getEventType(); 
				switch(event) {
				case XmlPullParser.START_TAG:
					// Unless subnode parsing is on, a nested child's start tag is skipped, but its
					// text still arrives as TEXT and may become the value, since only the first
					// TEXT event is kept.
					if (mParseSubnodes) {
						parseCurrentElement(xpp);
					}
					break;
				case XmlPullParser.END_TAG:
					String name = xpp.getName();
					if (name.equals(tagName)) {
						running = false;
					}
					break;
				case XmlPullParser.TEXT:
					if (value == null) {
						value = xpp.getText();
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					running = false;
					break;
				}
			}
			// An element with no text stores no key at all.
			if (value == null) {
				return;
			}
			setValue(element, value);	
		} catch (final XmlPullParserException e) {
			Log.warning(LOGTAG, "parse failed", e);
		}
		catch (final IOException e) {
			Log.warning(LOGTAG, "parse IO failed", e);
		}
	}
	
	protected void setParseSubNodes(final boolean parseSubNodes) {
		mParseSubnodes = parseSubNodes;
	}
	
	protected void setValue(String key, String value) {
		mDictionary.put(key, value);
	}
}
