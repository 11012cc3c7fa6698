/*
 * Plain data holder for a plugin manifest, filled from JSON by fromJson. Missing string fields
 * stay null, missing size and priority become 0, and a missing "files" object or "encrypt" array
 * leaves those collections empty.
 */
package com.garnonia.hyperion.core.hfcache.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 插件的 manifest (manifest.mf, JSON): 版本, 插件包地址与 MD5, 包内每个文件的 MD5 与加密文件列表。
 * 在线插件只用到 pluginId, hostWebroot 与 version。
 */
public class CachePlugin {
    public String pluginId;
    public String version;
    public String hostWebroot;
    public String url;
    public String md5;
    public long size;
    public String description;
    public int priority;
    /** 相对插件根目录的路径 -> MD5 */
    public Map<String, String> files = new LinkedHashMap<String, String>();
    /** 加密存放的文件 (相对路径) */
    public Set<String> encryptFiles = new HashSet<String>();

    public static CachePlugin fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        CachePlugin p = new CachePlugin();
        // The null fallback keeps missing keys as null instead of an empty string, which the null
        // checks on version, url and md5 depend on.
        p.pluginId = o.optString("pluginId", null);
        p.version = o.optString("version", null);
        p.hostWebroot = o.optString("hostWebroot", null);
        p.url = o.optString("url", null);
        p.md5 = o.optString("md5", null);
        p.size = o.optLong("size");
        p.description = o.optString("description", null);
        p.priority = o.optInt("priority");
        JSONObject files = o.optJSONObject("files");
        if (files != null) {
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String path = it.next();
                // Keys are added in the JSON object's iteration order, and each value is stored as
                // text.
                p.files.put(path, files.getString(path));
            }
        }
        JSONArray encrypt = o.optJSONArray("encrypt");
        if (encrypt != null) {
            for (int i = 0; i < encrypt.length(); i++) {
                // Entries listed twice in "encrypt" end up as one entry in the set.
                p.encryptFiles.add(encrypt.getString(i));
            }
        }
        return p;
    }
}
