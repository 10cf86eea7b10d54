package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One AI audio task: the audio file, its transcript (request) and summary (response). status 0-1
 * uploading, 2 analysing, 3 summarising, 4 done, below 0 failed.
 */
public class ChatAudioItem {
    @SerializedName("id")
    private String id;
    @SerializedName("file")
    private OneOSFile file;
    @SerializedName("request")
    private String request;
    @SerializedName("response")
    private String response;
    @SerializedName("status")
    private int status;

    public String getId() {
        return id;
    }

    public OneOSFile getFile() {
        return file;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }

    public int getStatus() {
        return status;
    }
}
