/*
 * Thin wrapper around okhttp's MediaType. parse returns null instead of a wrapper for text that is
 * not a media type.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpUtil;

import okhttp3.MediaType;

/**
 * MIME类型，包装okhttp的MediaType
 */
public final class HFMediaType {
    private final MediaType mediaType;

    private HFMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return null when the text is not a media type
     */
    public static HFMediaType parse(String mediaType) {
        MediaType type = MediaType.parse(mediaType);
        return type == null ? null : new HFMediaType(type);
    }

    /**
     * 根据文件名推算MIME类型
     */
    public static MediaType guessFile(String fileName) {
        // Unknown or null file names become application/octet-stream before parsing.
        return MediaType.parse(HFHttpUtil.guessMimeType(fileName));
    }

    public MediaType raw() {
        return mediaType;
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
