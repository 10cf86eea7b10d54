/*
 * Holds a tool entry as an int type, an icon id, hint and pack strings and an index, and passes it
 * through Android Parcels. writeToParcel, the Parcel constructor and readFromParcel all use the
 * same field order. The plain constructors set only type plus hint or index, and leave the rest at
 * their defaults.
 */
package com.valmevan.lestorage.model.device.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable tool entry.
 */
public class ToolInfo implements Parcelable {
    private int type;
    private int icon;
    private String hint;
    private String pack;
    /**
     * Stays 0 unless the (type, index) constructor, a setter or a parcel sets it.
     */
    private int index = 0;

    /**
     * Leaves icon at 0 and hint and pack null.
     */
    public ToolInfo(int type) {
        this.type = type;
    }

    public ToolInfo(int type, String hint) {
        this.type = type;
        this.hint = hint;
    }

    /**
     * Reads fields in the order writeToParcel writes them: type, icon, hint, pack, index. Changing
     * one side without the other shifts every later field.
     */
    protected ToolInfo(Parcel in) {
        type = in.readInt();
        icon = in.readInt();
        hint = in.readString();
        pack = in.readString();
        index = in.readInt();
    }

    /**
     * Android reads this public static CREATOR field to rebuild instances; newArray only allocates
     * an array of nulls.
     */
    public static final Creator<ToolInfo> CREATOR = new Creator<ToolInfo>() {
        @Override
        public ToolInfo createFromParcel(Parcel in) {
            return new ToolInfo(in);
        }

        @Override
        public ToolInfo[] newArray(int size) {
            return new ToolInfo[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getPack() {
        return pack;
    }

    public void setPack(String pack) {
        this.pack = pack;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * icon stays 0, and hint and pack stay null.
     */
    public ToolInfo(int type, int index) {
        this.type = type;
        this.index = index;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two strings may be null, because Parcel.writeString accepts null and readString
        // returns it.
        dest.writeInt(type);
        dest.writeInt(icon);
        dest.writeString(hint);
        dest.writeString(pack);
        dest.writeInt(index);
    }

    /**
     * Overwrites every field of an existing instance in the constructor's order, so a parcel from
     * writeToParcel restores it fully.
     */
    public void readFromParcel(Parcel src) {
        type = src.readInt();
        icon = src.readInt();
        hint = src.readString();
        pack = src.readString();
        index = src.readInt();
    }
}
