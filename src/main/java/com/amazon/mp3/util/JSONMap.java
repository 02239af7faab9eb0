/*
 * Subclasses JSONObject without adding fields or behavior; each constructor passes its arguments
 * unchanged to the matching JSONObject constructor, so parsing rules and any JSONException thrown
 * are the parent's.
 */
package com.amazon.mp3.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A {@link JSONObject} subclass exposing the standard constructors.
 */

@SuppressWarnings("rawtypes")
public class JSONMap extends JSONObject {
    public JSONMap() {
        super();
    }

    public JSONMap(JSONTokener tokener) throws JSONException {
        super(tokener);
    }

    public JSONMap(String json) throws JSONException {
        super(json);
    }

    public JSONMap(Map map) {
        super(map);
    }

    public JSONMap(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
    }

}
