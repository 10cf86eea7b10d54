package com.valmevan.lestorage.model.device.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable tool entry. name is an int, not text.
 */
public class ToolInfo implements Parcelable {
    private int name;
    private int icon;
    private String hint;
    private String pack;
    private int index = 0;

    public ToolInfo(int name) {
        this.name = name;
    }

    public ToolInfo(int name, String hint) {
        this.name = name;
        this.hint = hint;
    }

    /**
     * Reads fields in the order writeToParcel writes them: name, icon, hint, pack, index. Changing
     * one side without the other shifts every later field.
     */
    protected ToolInfo(Parcel in) {
        name = in.readInt();
        icon = in.readInt();
        hint = in.readString();
        pack = in.readString();
        index = in.readInt();
    }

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

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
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
     * moduleType is stored in index. icon stays 0, and hint and pack stay null.
     */
    public ToolInfo(int name, int moduleType) {
        this.name = name;
        this.index = moduleType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(name);
        dest.writeInt(icon);
        dest.writeString(hint);
        dest.writeString(pack);
        dest.writeInt(index);
    }

    /**
     * Must use the same field order as the Parcel constructor and writeToParcel.
     */
    public void readFromParcel(Parcel src) {
        name = src.readInt();
        icon = src.readInt();
        hint = src.readString();
        pack = src.readString();
        index = src.readInt();
    }
}
