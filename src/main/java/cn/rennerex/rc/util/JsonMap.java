package cn.rennerex.rc.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A JSON object with null-safe reads: text that is missing or not a JSON object parses to an
 * empty map, a missing number reads as -1, a missing flag as false and a missing object as an
 * empty map.
 */
public class JsonMap {

    private final JSONObject json;

    public JsonMap() {
        this(new JSONObject());
    }

    private JsonMap(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public static JsonMap parse(String text) {
        try {
            return new JsonMap(JSON.parseObject(text));
        } catch (RuntimeException e) {
            return new JsonMap();
        }
    }

    public void put(String key, Object value) {
        json.put(key, value);
    }

    public int getInt(String key) {
        return json.containsKey(key) ? json.getIntValue(key) : -1;
    }

    public boolean getBoolean(String key) {
        return json.getBooleanValue(key);
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public JsonMap getJsonMap(String key) {
        return new JsonMap(json.getJSONObject(key));
    }

    @Override
    public String toString() {
        return json.toJSONString();
    }
}
