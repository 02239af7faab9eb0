package com.amazon.mp3.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for dealing with Json resources
 */
public class JsonUtil {
    /**
     * @param context Context used to access the resources.
     * @param resourceId Resource ID of the targeted Json file.
     * @return Json object loaded from the specified resource.
     */
    public static JSONObject loadFromResource(Context context, int resourceId) {
        // A failed read gives an empty string, which JSONObject rejects, so read errors also end
        // in null.
        String input = IoUtil.inputStreamToString(
                context.getResources().openRawResource(resourceId));
        return stringToJson(input);
    }
    
    /**
     * @param string Json string
     * @return Json object from the given Json string, or null if it cannot be parsed.
     */
    public static JSONObject stringToJson(String string) {
        JSONObject output = null;
        try {
            // Only JSONException is caught; malformed text yields null rather than an exception.
            output = new JSONObject(string);
        } catch (JSONException jsone) {
            // Do Nothing
        }
        return output;
    }
}
