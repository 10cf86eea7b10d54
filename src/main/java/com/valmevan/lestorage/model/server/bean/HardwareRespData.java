/*
 * Gson-mapped hardware summary in which cpu, mem and mcu all use the same Part type with a model
 * and a version. A part missing from the JSON stays null.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

public class HardwareRespData {
    @SerializedName("cpu")
    private Part cpu;
    @SerializedName("mem")
    private Part mem;
    @SerializedName("mcu")
    private Part mcu;

    public Part getCpu() {
        return cpu;
    }

    public Part getMem() {
        return mem;
    }

    public Part getMcu() {
        return mcu;
    }

    /**
     * One hardware part: cpu and mem give a model, mcu a version.
     */
    public static class Part {
        /**
         * Gson fills only the keys present, so a part without a model or version leaves that field
         * null.
         */
        @SerializedName("model")
        private String model;
        @SerializedName("version")
        private String version;

        public String getModel() {
            return model;
        }

        public String getVersion() {
            return version;
        }
    }
}
