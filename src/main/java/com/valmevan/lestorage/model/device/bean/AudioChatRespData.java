/*
 * Gson reply wrapping a list of audio tasks, empty rather than null when the key is absent.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AudioChatRespData {
    @SerializedName("list")
    private ArrayList<ChatAudioItem> list = new ArrayList<>();

    public ArrayList<ChatAudioItem> getList() {
        return list;
    }
}
