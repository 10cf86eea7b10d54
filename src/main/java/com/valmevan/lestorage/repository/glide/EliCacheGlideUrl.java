package com.valmevan.lestorage.repository.glide;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A GlideUrl whose cache key leaves out the session token (the "vt" query parameter), so cached
 * thumbnails survive a new session. The file size, when given, is part of the key.
 */
public class EliCacheGlideUrl extends GlideUrl {
    private final String mCacheKey;

    public EliCacheGlideUrl(String url) {
        this(url, -1);
    }

    public EliCacheGlideUrl(String url, long size) {
        super(url);
        String key = url.replaceFirst("([?&])vt=[^&]*(&|$)", "$1");
        if (key.endsWith("?") || key.endsWith("&")) {
            key = key.substring(0, key.length() - 1);
        }
        mCacheKey = size >= 0 ? key + "#" + size : key;
    }

    @Override
    public String getCacheKey() {
        return mCacheKey;
    }
}
