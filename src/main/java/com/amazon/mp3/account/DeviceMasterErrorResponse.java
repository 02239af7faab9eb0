/*
 * Turns a device-registration error XML document into a string resource id for the message shown
 * to the user. The parsing constructor walks every event and keeps the name of the last start tag.
 * getErrorCode looks that name up in a fixed table and falls back to a generic message when it is
 * missing or unknown.
 */
package com.amazon.mp3.account;

import com.amazon.mp3.R;
import com.amazon.mp3.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class DeviceMasterErrorResponse implements ErrorResponse {
    private static final String TAG = "DeviceMasterErrorResponse";

    private String mCodeString;

    public final static int DEFAULT_ERROR_STRING = R.string.dmusic_auth_devicemaster_error_message;
    /**
     * Shared by all instances and filled once in the static block below.
     */
    private static HashMap<String, Integer> sErrorTypeMap = new HashMap<String, Integer>();

    static {
        sErrorTypeMap.put("customer_not_found", R.string.dmusic_auth_devicemaster_error_customer_not_found);
        sErrorTypeMap.put("device_already_registered", R.string.dmusic_auth_devicemaster_error_device_already_registered);
        sErrorTypeMap.put("duplicate_account_name", R.string.dmusic_auth_devicemaster_error_duplicate_account_name);
        sErrorTypeMap.put("message", R.string.dmusic_auth_devicemaster_error_message);
    }

    /**
     * Leaves the code null, so getErrorCode returns DEFAULT_ERROR_STRING.
     */
    public DeviceMasterErrorResponse() {
    }

    public DeviceMasterErrorResponse(XmlPullParser response) {
        mCodeString = null;
        parse(response);
    }

    private void parse(XmlPullParser response) {
        try {
            // Each start tag overwrites mCodeString, so the last one wins. For example,
            // <error><customer_not_found/></error> yields "customer_not_found".
            int type = response.next();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (response.getEventType()) {
                case XmlPullParser.START_TAG:
                    mCodeString = response.getName();
                    break;
                }

                type = response.next();
            }

        } catch (Exception ex) {
            // A parse failure stops the walk but keeps whatever tag name was read before it.
            Log.warning(TAG, "Unable to parse ErrorResponse", ex);
        }
    }

    @Override
    public int getErrorCode() {
        // Names not in the table, such as "error", fall through to the default message.
        if (mCodeString != null && sErrorTypeMap.containsKey(mCodeString)) {
            return sErrorTypeMap.get(mCodeString);
        }

        return DEFAULT_ERROR_STRING;
    }
}
