/*
 * Immutable configuration created through its Builder. appId and the version name are required
 * constructor arguments, while the keys, the HTTP client and the package size limit are optional.
 * build copies the builder's values into final fields, so changing the builder afterwards does not
 * affect configs already built.
 */
package com.garnonia.hyperion.core.hfupdater;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;

/**
 * HFUpdater 的配置: 热补丁检查用的应用信息与密钥, RN 检查用的 HTTP client, H5 插件包大小上限 (KB)
 */
public class HFUpdaterConfig {
    private final String appId;
    private final String appVerName;
    private final String aesKey;
    private final String rsaKey;
    private final HFHttpClient httpClient;
    private final long pkgSizeLimit;

    private HFUpdaterConfig(Builder builder) {
        appId = builder.appId;
        appVerName = builder.appVerName;
        aesKey = builder.aesKey;
        rsaKey = builder.rsaKey;
        httpClient = builder.httpClient;
        pkgSizeLimit = builder.pkgSizeLimit;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVerName() {
        return appVerName;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getRsaKey() {
        return rsaKey;
    }

    public HFHttpClient getHTTPClient() {
        return httpClient;
    }

    public long getPkgSizeLimit() {
        return pkgSizeLimit;
    }

    public static class Builder {
        private final String appId;
        private final String appVerName;
        /**
         * aesKey, rsaKey and httpClient stay null unless they are set.
         */
        private String aesKey;
        private String rsaKey;
        private HFHttpClient httpClient;
        /** 默认不限制 */
        private long pkgSizeLimit = Long.MAX_VALUE / 1024;

        public Builder(String appId, String appVerName) {
            this.appId = appId;
            this.appVerName = appVerName;
        }

        /**
         * Sets both keys together; calling it again replaces both.
         */
        public Builder keys(String aesKey, String rsaKey) {
            this.aesKey = aesKey;
            this.rsaKey = rsaKey;
            return this;
        }

        public Builder httpClient(HFHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder pkgSizeLimit(long kb) {
            this.pkgSizeLimit = kb;
            return this;
        }

        public HFUpdaterConfig build() {
            return new HFUpdaterConfig(this);
        }
    }
}
