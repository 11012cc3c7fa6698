/*
 * Static helpers for request URLs and result types. combineUrl joins a base URL and a path, and
 * guessMimeType maps a file name to a MIME type. type walks an object's generic class hierarchy to
 * find the type argument it supplies for a generic interface or class.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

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
        // Exactly one slash ends up at the join: base/ + /user gives base/user, and base + user
        // also gives base/user. An empty url returns baseUrl unchanged.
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
     * 取对象的类实现genericType时给出的类型参数（经由父类的类型参数解析），找不到或为原始类型时为Object。
     */
    public static Type type(Class<?> genericType, Object object) {
        // Example: for an anonymous subclass of HFTypedCallback<String>, find binds
        // HFTypedCallback's T to String and then carries that binding into HFCallback<T>. So
        // type(HFCallback.class, callback) is String.
        Type type = find(object.getClass(), genericType, new HashMap<TypeVariable<?>, Type>());
        return type instanceof TypeVariable || type == null ? Object.class : type;
    }

    private static Type find(Type type, Class<?> target, Map<TypeVariable<?>, Type> vars) {
        Class<?> raw;
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            TypeVariable<?>[] params = raw.getTypeParameters();
            for (int i = 0; i < params.length; i++) {
                // A type argument that is itself a variable already bound lower in the hierarchy
                // is replaced by its binding. This is how concrete arguments reach the target.
                vars.put(params[i], vars.containsKey(args[i]) ? vars.get(args[i]) : args[i]);
            }
            if (raw == target) {
                return vars.get(params[0]);
            }
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
            if (raw == target) {
                return null;
            }
        } else {
            return null;
        }
        for (Type superInterface : raw.getGenericInterfaces()) {
            Type found = find(superInterface, target, vars);
            if (found != null) {
                return found;
            }
        }
        return raw.getGenericSuperclass() == null ? null : find(raw.getGenericSuperclass(), target, vars);
    }
}
