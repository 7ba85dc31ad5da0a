/*
 * Wraps a JSONObject and turns failed lookups into null. If the string constructor cannot parse
 * its input, jsonObject becomes null, and every getter catches the resulting exception and falls
 * back the same way.
 */
package org.valrino.tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHandler {
    private JSONObject jsonObject;

    public JsonHandler(JSONObject json) {
        jsonObject = json;
    }

    public JsonHandler(String jsonString) {
        try {
            this.jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            this.jsonObject = null;
        }
    }

    public String getKeyValue(String key) {
        String value;
        try {
            value = jsonObject.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }

    public JSONObject getChild(String childKey) {
        JSONObject childObject;
        try {
            childObject = jsonObject.getJSONObject(childKey);
        } catch (Exception e) {
            e.printStackTrace();
            childObject = null;
        }
        return childObject;
    }

    /**
     * optJSONArray returns null when the key is missing or is not an array, so callers can still
     * receive null. The empty array is returned only when the call throws, such as after the
     * constructor failed to parse.
     */
    public JSONArray getChildArray(String childKey) {
        JSONArray childArray;
        try {
            childArray = jsonObject.optJSONArray(childKey);
        } catch (Exception e) {
            e.printStackTrace();
            childArray = new JSONArray();
        }
        return childArray;
    }
}
