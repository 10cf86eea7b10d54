/*
 * Holds a device's identity, addresses and online state as Gson reads them from JSON. Setters let
 * the app change sn, name, version, lanIp, apiPort and state after parsing. getDeviceUrl builds
 * the address from lanIp and apiPort on each call, so a value changed through a setter appears in
 * the next URL.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A device as the cloud lists it and as the device describes itself (/sys/info). lanIp and apiPort
 * are replaced by 127.0.0.1 and the local port once a tunnel is up.
 */
public class DeviceRespData {
    @SerializedName("sn")
    private String sn;
    @SerializedName("did")
    private String did;
    @SerializedName("name")
    private String name;
    @SerializedName("mac")
    private String mac;
    @SerializedName("product")
    private String product;
    @SerializedName("model")
    private String model;
    @SerializedName("version")
    private String version;
    @SerializedName("lan_ip")
    private String lanIp;
    @SerializedName("wan_ip")
    private String wanIp;
    /**
     * Kept as a String; a null or empty value means the URL carries no port.
     */
    @SerializedName("api_port")
    private String apiPort;
    /**
     * 0 is online.
     */
    @SerializedName("state")
    private int state;
    /**
     * Stays null when the JSON has no elink object.
     */
    @SerializedName("elink")
    private Elink elink;

    /**
     * http://lanIp, plus ":apiPort" when a port is set; no trailing slash.
     */
    public String getDeviceUrl() {
        if (apiPort == null || apiPort.isEmpty()) {
            return "http://" + lanIp;
        }
        return "http://" + lanIp + ":" + apiPort;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDid() {
        return did;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getProduct() {
        return product;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public String getWanIp() {
        return wanIp;
    }

    public String getApiPort() {
        return apiPort;
    }

    public void setApiPort(String apiPort) {
        this.apiPort = apiPort;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Elink getElink() {
        return elink;
    }

    @Override
    public String toString() {
        // Logs only the identity, address and state fields; mac, did, product, model, version,
        // wan_ip and elink are left out.
        return "DeviceRespData{sn='" + sn + "', name='" + name + "', lanIp='" + lanIp + "', apiPort='" + apiPort
                + "', state=" + state + '}';
    }

    /**
     * The tunnel peer of the device.
     */
    public static class Elink {
        @SerializedName("sid")
        private String sid;

        public String getSid() {
            return sid;
        }
    }
}
