/*
 * Holds the settings the updater needs: app id, encryption key, server URL, public key asset name,
 * bundle file name, channel code, image folder name and an unzip log flag. A Builder starts from
 * defaults and trims or pads the key to 16 characters. The optional values can then be overridden
 * before build copies them into the config. The config is Serializable, and its only accessors are
 * getters.
 */
package com.garnonia.hyperion.core.hfrnupdate;

import java.io.Serializable;

public class HFRNUpdaterConfig implements Serializable {
    private final String appId;
    private final String serverPubKeyFileName;
    /**
     * Always 16 characters when built through the Builder, because padKey normalizes it.
     */
    private final String endecryptKey;
    private final String bundleFileName;
    /**
     * Not final, but nothing outside the constructor assigns it.
     */
    private boolean unzipLogEnable;
    private final String serverUrl;
    private final String channelCode;
    private final String assetsImageFolderName;

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect this
     * config.
     */
    public HFRNUpdaterConfig(Builder builder) {
        appId = builder.appId;
        bundleFileName = builder.bundleFileName;
        serverPubKeyFileName = builder.serverPubKeyFileName;
        serverUrl = builder.serverUrl;
        endecryptKey = builder.endecryptKey;
        channelCode = builder.channelCode;
        unzipLogEnable = builder.unzipLogEnable;
        assetsImageFolderName = builder.assetsImageFolderName;
    }

    public String getAppId() {
        return appId;
    }

    public String getBundleFileName() {
        return bundleFileName;
    }

    public String getServerPubKeyFileName() {
        return serverPubKeyFileName;
    }

    public String getEndecryptKey() {
        return endecryptKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getAssetsImageFolderName() {
        return assetsImageFolderName;
    }

    public boolean isUnzipLogEnable() {
        return unzipLogEnable;
    }

    public static class Builder {
        private String appId;
        private String serverPubKeyFileName;
        private String endecryptKey;
        private String bundleFileName;
        private boolean unzipLogEnable;
        private String serverUrl;
        private String channelCode;
        private String assetsImageFolderName;

        /**
         * appId and the key can only be set here; every other field gets a default that the
         * chained setters can override.
         */
        public Builder(String appId, String encryptionKey) {
            this.appId = appId;
            this.endecryptKey = padKey(encryptionKey);

            //其它属性设置默认值
            this.serverUrl = "https://rn-update.example/dmz/frn/rn/getUpdateInfo";
            this.serverPubKeyFileName = "hfrnupdate.pub";
            // A null channel code is the default; callers set one with channelCode.
            this.channelCode = null;
            this.unzipLogEnable = false;
            this.bundleFileName = "index.android.bundle";
            this.assetsImageFolderName = "imgs";
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder serverPubKeyFileName(String serverPubKeyFileName) {
            this.serverPubKeyFileName = serverPubKeyFileName;
            return this;
        }

        public Builder channelCode(String channelCode) {
            this.channelCode = channelCode;
            return this;
        }

        public Builder bundleFileName(String bundleFileName) {
            this.bundleFileName = bundleFileName;
            return this;
        }

        public Builder assetsImageFolderName(String assetsImageFolderName) {
            this.assetsImageFolderName = assetsImageFolderName;
            return this;
        }

        public Builder unzipLogEnable(boolean unzipLogEnable) {
            this.unzipLogEnable = unzipLogEnable;
            return this;
        }

        /**
         * Each call builds a new config from the builder's current values.
         */
        public HFRNUpdaterConfig build() {
            return new HFRNUpdaterConfig(this);
        }

        //将密钥补齐或截断为16位
        private String padKey(String encryptionKey) {
            // encryptionKey must be non-null, since its length is read. A short key is padded with
            // '0': "abc" gives "abc" followed by 13 zeros.
            if (encryptionKey.length() < 16) {
                int paddingBytes = 16 - encryptionKey.length();
                String paddingStr = "";
                for (int i = 0; i < paddingBytes; i++) {
                    paddingStr += "0";
                }
                encryptionKey = encryptionKey + paddingStr;
            } else if (encryptionKey.length() > 16) {
                // A longer key keeps only its first 16 characters; a 20-character key loses its
                // last 4.
                encryptionKey = encryptionKey.substring(0, 16);
            }
            return encryptionKey;
        }
    }
}
