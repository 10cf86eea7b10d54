/*
 * Pairs a map of OkHttp request bodies keyed by name with a range string, so both can be handed to
 * an upload call as one object.
 */
package com.valmevan.lestorage.model.device.bean;

import java.util.Map;

import okhttp3.RequestBody;

public class UploadRequest {

    private Map<String, RequestBody> partMap;
    private String range;

    /**
     * The caller's map is stored as given, not copied, so later changes to it show through
     * getPartMap.
     */
    public UploadRequest(Map<String, RequestBody> partMap, String range) {
        this.partMap = partMap;
        this.range = range;
    }

    public Map<String, RequestBody> getPartMap() {
        return partMap;
    }

    public String getRange() {
        return range;
    }
}
