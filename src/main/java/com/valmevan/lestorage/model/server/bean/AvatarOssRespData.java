/*
 * Gson-mapped reply for an avatar upload: the target URL, the query parameters and signed headers
 * that go with the request, and the to_dir and name values.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Where to PUT a new avatar (url + querys + signed_headers) and the to_dir/name that confirm it.
 */
public class AvatarOssRespData {
    @SerializedName("url")
    private String url;
    @SerializedName("querys")
    private Map<String, String> querys;
    @SerializedName("signed_headers")
    private Map<String, String> signedHeaders;
    @SerializedName("to_dir")
    private String toDir;
    @SerializedName("name")
    private String name;

    public String getUrl() {
        return url;
    }

    public Map<String, String> getQuerys() {
        return querys;
    }

    public Map<String, String> getSignedHeaders() {
        return signedHeaders;
    }

    public String getToDir() {
        return toDir;
    }

    public String getName() {
        return name;
    }

    /**
     * Leaves out querys and signedHeaders, so a log line shows the target without the signed
     * values.
     */
    @Override
    public String toString() {
        return "AvatarOssRespData{url='" + url + "', toDir='" + toDir + "', name='" + name + "'}";
    }
}
