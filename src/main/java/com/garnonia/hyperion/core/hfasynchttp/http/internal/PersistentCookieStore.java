/*
 * Keeps cookies in a concurrent map backed by SharedPreferences. The constructor reloads every
 * stored entry, and add writes or deletes one. get returns the cookies matching a URL and purges
 * expired ones from both places. Writes use apply, so the file is updated in the background.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 保存在SharedPreferences中的cookie：每个cookie以"名称@域@路径"为键，以Set-Cookie格式保存，
 * 过期的cookie在读取时删除。
 */
public class PersistentCookieStore {
    private static final String PREFS_NAME = "HFCookiePrefs";

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The limit -1 keeps empty parts. A key that does not split into exactly three parts
            // is skipped, as is one whose domain does not form a URL.
            String[] parts = entry.getKey().split("@", -1);
            HttpUrl url = parts.length == 3 ? HttpUrl.parse("http://" + parts[1] + "/") : null;
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    public void add(HttpUrl url, Cookie cookie) {
        String key = cookie.name() + "@" + cookie.domain() + "@" + cookie.path();
        // Keying by name, domain and path makes a new cookie replace the old one with the same
        // three.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            // 服务器以过期时间删除cookie
            cookies.remove(key);
            prefs.edit().remove(key).apply();
        } else {
            cookies.put(key, cookie);
            prefs.edit().putString(key, cookie.toString()).apply();
        }
    }

    public List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
            Cookie cookie = entry.getValue();
            if (cookie.expiresAt() < now) {
                // Removing entries during iteration is allowed on a ConcurrentHashMap.
                cookies.remove(entry.getKey());
                prefs.edit().remove(entry.getKey()).apply();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
