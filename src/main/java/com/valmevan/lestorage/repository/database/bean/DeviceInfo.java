/*
 * Describes one device, both as an ORMLite row of the device_info table and as an object that Gson
 * and Java serialization can carry. Fields with @DatabaseField are persisted, and mac and sn must
 * each be unique across rows. displayName, sid, isOnline, isBind and bindUser live only in memory
 * or in JSON. getDeviceUrl joins the stored LAN IP and port into an http base URL.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "device_info")
public class DeviceInfo implements Serializable {
    //下面是自定义一些字段

    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_MAC = "mac";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_WANIP = "wanIp";
    public static final String COLUMNNAME_LANPORT = "lanPort";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_LANIP = "lanIp";
    public static final String COLUMNNAME_ISLAN = "isLan";
    public static final String COLUMNNAME_VERSION = "version";
    public static final String COLUMNNAME_VERNO = "verNo";
    public static final String COLUMNNAME_PRODUCT = "product";
    public static final String COLUMNNAME_MODEL = "model";

    /**
     * Generated by the database when the row is created, and accessed through getId and setId
     * because of useGetSet.
     */
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;
    /**
     * unique makes the database reject a second row with the same mac, so inserting a device that
     * is already stored fails instead of duplicating it; the sn column below has the same rule.
     */
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_MAC, unique = true)
    private String mac;// 唯一
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_SN, unique = true)
    private String sn;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_NAME)
    private String name;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_WANIP)
    private String wanIp;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_LANPORT)
    private String lanPort;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_TIME)
    private Long time;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_LANIP)
    private String lanIp;
    /**
     * Primitive with a false default, so a new object reports false until setLan(true) is called.
     */
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_ISLAN)
    private boolean isLan = false;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_VERSION)
    private String version;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_VERNO)
    private String verno;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_PRODUCT)
    private String product;
    @DatabaseField(columnName = DeviceInfo.COLUMNNAME_MODEL)
    private String model;

    @SerializedName("prod_display_name")
    private String displayName;
    private String sid;
    private boolean isOnline;
    private boolean isBind;// 是否绑定
    private String bindUser;// 绑定用户


    /**
     * No-argument constructor that ORMLite uses to build an object before filling its fields.
     */
    public DeviceInfo() {

    }

    public DeviceInfo(Long Id) {
        this.id = Id;
    }

    /**
     * Upper-cases the MAC, so new DeviceInfo("a1b2") stores "A1B2" and a null MAC stays null;
     * setMac stores its value unchanged, so MACs set there can differ in case.
     */
    public DeviceInfo(String mac) {
        this.mac = mac == null ? null : mac.toUpperCase();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getLanPort() {
        return lanPort;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public boolean isLan() {
        return isLan;
    }

    public void setLan(boolean lan) {
        isLan = lan;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVerno() {
        return verno;
    }

    public void setVerno(String verno) {
        this.verno = verno;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public String getBindUser() {
        return bindUser;
    }

    public void setBindUser(String bindUser) {
        this.bindUser = bindUser;
    }

    /**
     * Lists the persisted fields plus displayName, sid and isOnline; null values appear as the
     * text null.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "id=" + id +
                ", mac='" + mac + '\'' +
                ", sn='" + sn + '\'' +
                ", name='" + name + '\'' +
                ", wanIp='" + wanIp + '\'' +
                ", lanPort='" + lanPort + '\'' +
                ", time=" + time +
                ", lanIp='" + lanIp + '\'' +
                ", isLan=" + isLan +
                ", version='" + version + '\'' +
                ", verno='" + verno + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", displayName='" + displayName + '\'' +
                ", sid='" + sid + '\'' +
                ", isOnline=" + isOnline +
                '}';
    }

    public String getDeviceUrl() {
        return "http://" + getLanIp() + ":" + getLanPort();
    }
}
