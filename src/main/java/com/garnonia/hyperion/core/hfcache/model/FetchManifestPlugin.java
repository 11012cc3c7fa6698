/*
 * Plain holder for one plugin's id and local version in a manifest request.
 */
package com.garnonia.hyperion.core.hfcache.model;

/**
 * 请求插件 manifest 的参数: 插件 id 与本地版本 ("0" 表示本地没有)
 */
public class FetchManifestPlugin {
    public String pluginId;
    public String pluginVersion;
}
