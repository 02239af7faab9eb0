/*
 * Parses a link-device XML reply once, from the constructor, into either a device token or an
 * ErrorResponse. Subclasses name the token element and build the error object. The error builder
 * gets the parser placed at an "error" element, or null when no usable result was found. Both
 * abstract methods run before any subclass constructor body, so they must not depend on subclass
 * instance fields.
 */
package com.amazon.mp3.account;

import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class LinkDeviceResponse {

    private static final String TAG = "LinkDeviceResponse";

    private static final String RESPONSE_NODE_ERROR = "error";

    private String mDeviceToken;
    private ErrorResponse mError;

    public LinkDeviceResponse(String xml) {
        parse(xml);
    }
    
    protected abstract String getDeviceTokenNodeName();

    protected abstract ErrorResponse getErrorResponse(XmlPullParser parser);

    /**
     * Performs the parsing of the response.
     */
    private void parse(String xml) {
        XmlPullParser reader = XmlUtil.xmlParserFromString(xml);
        try {
            // Events are read until the end of the document, and only start tags are acted on.
            for (int event = reader.next(); event != XmlPullParser.END_DOCUMENT; event = reader.next()) {
                switch (reader.getEventType()) {
                    case XmlPullParser.START_TAG: {
                        String element = reader.getName();
                        // An "error" element settles the result at once and leaves the token null.
                        // The parser is handed over positioned at that start tag.
                        if (RESPONSE_NODE_ERROR.equals(element)) {
                            mError = getErrorResponse(reader);
                            return;
                        } else if (getDeviceTokenNodeName().equals(element)) {
                            mDeviceToken = reader.nextText();
                            // An empty token element does not end parsing; scanning goes on for a
                            // later token or error element.
                            if ((mDeviceToken != null) && (mDeviceToken.length() > 0)) {
                                return;
                            }
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            Log.error(TAG, "Unable to parse responseBody");
        } catch (XmlPullParserException e) {
            Log.error(TAG, "Unable to parse responseBody");
        }
        
        // Reached when the document ends without a result or a parse exception was logged.
        // Clearing the token makes succeeded() false, and the null parser asks for a default
        // error.
        mDeviceToken = null;
        mError = getErrorResponse(null);
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public ErrorResponse getError() {
        return mError;
    }

    /**
     * Success depends only on the token, so getError() is null whenever this returns true.
     */
    public boolean succeeded() {
        return (mDeviceToken != null);
    }
}
