package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

/**
 * sid identifies the code that was sent; it goes back with the code.
 */
public class SmsRespData {
    @SerializedName("sid")
    private String sid;

    public String getSid() {
        return sid;
    }
}
