/*
 * Gson reply carrying disk capacity inside a nested space object.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

public class DiskInfoRespData {
    /**
     * Null when the reply has no space key, so check it before calling its getters.
     */
    @SerializedName("space")
    private Space space;

    public Space getSpace() {
        return space;
    }

    /**
     * Total and used bytes.
     */
    public static class Space {
        @SerializedName("total")
        private long total;
        @SerializedName("used")
        private long used;

        public long getTotal() {
            return total;
        }

        public long getUsed() {
            return used;
        }
    }
}
