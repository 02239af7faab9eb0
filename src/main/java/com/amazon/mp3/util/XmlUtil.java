package com.amazon.mp3.util;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A collection of utility methods for manipulating XmlPullParsers.
 */
public class XmlUtil {
    
    private static final String LOGTAG = "XmlUtil";
    
    /**
     * Tries to advance the parser to the text of the current element.
     * Does so by skipping past any control elements like comments and spaces until hitting a
     * TEXT event. Returns false if it does not find the text and hits an end tag or end
     * document tag first.
     *
     * @param parser the XmlPullParser to advance
     * @return true if the next event is the text of the current element, false if the current
     * element contains no text, or if there was a problem fetching the text
     */
    public static boolean advanceToElementText(XmlPullParser parser) {
        
        //It doesn't really matter what the initial event is, everything (exception failure)
        //flows downward to the TEXT event. Unless of course we don't ever get there,
        //in which case we return false.
        try {
            // The parser must be positioned on the element's own start tag.
            int eventType = parser.getEventType();
            
            //We are expecting the parser to be pointing at the start tag of the item we
            //want the text of
            if(eventType != XmlPullParser.START_TAG) {
                return false;
            }
            
            //Label lets the switch leave the loop
            mainloop: while(eventType != XmlPullParser.END_DOCUMENT) {
                // next() skips comments, but whitespace-only text still arrives as TEXT. A nested
                // start tag does not stop the scan, so text inside a child element also counts.
                eventType = parser.next();
                
                switch(eventType) {
                    case XmlPullParser.TEXT:
                        return true;
                    case XmlPullParser.END_TAG:
                        // Reaching an end tag first means the element has no text before it
                        // closes.
                        return false;
                    case XmlPullParser.END_DOCUMENT:
                        break mainloop;
                }
                
            }
            
            //If we hit the end of the document, then the text could not be found
            return false;
            
        } catch (XmlPullParserException e) {
            // On error the parser's position is undefined and should not be reused.
            Log.warning(LOGTAG, "error parsing Xml", e);
            return false;
        } catch (IOException e) {
            Log.warning(LOGTAG, "IO error parsing Xml", e);
            return false;
        }
    }
    
    /**
     * Returns null if no parser could be created. The returned parser has not yet advanced past
     * the start of the document.
     */
    public static XmlPullParser xmlParserFromString(String xmlText) {
        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xmlText));
        } catch (XmlPullParserException e) {
            Log.warning(LOGTAG, "Could not create XmlPullParser", e);
            return null;
        } 
        
        return parser;
    }
}
