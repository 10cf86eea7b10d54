/*
 * Gson-mapped reply that carries a single model string.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

public class PcInfoRespData {
    @SerializedName("model")
    private String model;

    public String getModel() {
        return model;
    }
}
