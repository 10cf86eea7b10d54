/*
 * Holds one element of the getBindInfo reply: a device SN, whether it is bound, and an optional
 * user.
 */
package com.valmevan.lestorage.model.server.bean;

public class DeviceBindInfo {
    private String sn;
    private boolean bind;
    /**
     * Not set by the constructor, so it stays null until setUser is called or a deserializer fills
     * it.
     */
    private RespDataUser user;

    public DeviceBindInfo(String sn, boolean bind) {
        this.sn = sn;
        this.bind = bind;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public RespDataUser getUser() {
        return user;
    }

    public void setUser(RespDataUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Leaves out user, so logged output shows only SN and bind state.
        return "DeviceBindInfo{" +
                "sn='" + sn + '\'' +
                ", bind=" + bind +
                '}';
    }
}
