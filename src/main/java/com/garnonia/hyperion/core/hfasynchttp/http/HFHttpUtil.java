package com.garnonia.hyperion.core.hfasynchttp.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;

/**
 * URL和类型的工具方法
 */
public class HFHttpUtil {

    public static boolean isHttpPrefix(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * 拼接基准url和url：url为完整地址或没有基准url时直接使用url，否则以一个"/"相连。
     */
    public static String combineUrl(String baseUrl, String url) {
        if (url == null) {
            return baseUrl;
        }
        if (baseUrl == null || isHttpPrefix(url)) {
            return url;
        }
        boolean baseSlash = baseUrl.endsWith("/");
        boolean urlSlash = url.startsWith("/");
        if (baseSlash && urlSlash) {
            return baseUrl + url.substring(1);
        }
        if (!baseSlash && !urlSlash && url.length() > 0) {
            return baseUrl + "/" + url;
        }
        return baseUrl + url;
    }

    /**
     * 根据文件名推算MIME类型，未知时为application/octet-stream
     */
    public static String guessMimeType(String fileName) {
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * 取对象的类（或其父类）实现genericType时给出的类型参数，找不到时为Object。
     */
    public static Type type(Class<?> genericType, Object object) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type[] types = genericType.isInterface() ? c.getGenericInterfaces() : new Type[]{c.getGenericSuperclass()};
            for (Type t : types) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == genericType) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
        }
        return Object.class;
    }
}
