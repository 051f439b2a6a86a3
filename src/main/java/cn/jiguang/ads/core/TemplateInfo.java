/*
 * Holds one cached template record and converts it to and from a JSON object with the keys key,
 * path and cache_time.
 */
package cn.jiguang.ads.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached SDK template: its key (the md5 of its url), local path and when it was last used.
 */
public class TemplateInfo {
    public String key;
    public String path;
    public long cacheTime;

    /**
     * Returns null when the object is absent or has no key entry. A missing cache_time reads as 0,
     * and the chained setters fill the fields.
     */
    public static TemplateInfo fromJson(JSONObject json) {
        if (json == null || !json.has("key")) {
            return null;
        }
        return new TemplateInfo().setKey(json.optString("key")).setPath(json.optString("path"))
                .setCacheTime(json.optLong("cache_time"));
    }

    /**
     * Writes the same keys that fromJson reads, so the result can be parsed back into the same
     * record.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("key", key).put("path", path).put("cache_time", cacheTime);
    }

    public String getKey() {
        return key;
    }

    public TemplateInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TemplateInfo setPath(String path) {
        this.path = path;
        return this;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public TemplateInfo setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }
}
