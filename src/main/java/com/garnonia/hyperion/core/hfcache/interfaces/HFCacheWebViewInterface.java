/*
 * Lets the cache hand a GET or POST load back to the WebView's own loading.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * 由使用 HFCache 的 WebView 实现: 交给 WebView 自身加载
 */
public interface HFCacheWebViewInterface {
    void superLoadUrl(String url);

    void superPostUrl(String url, byte[] postData);
}
