/*
 * Carries a backup run's error code and message, filled from JSON by Gson and passed between
 * Android components as a Parcelable.
 */
package com.valmevan.lestorage.model.device.bean.usbdisk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The error a backup run stopped on, if any (code 0 = none).
 */
public class RecordErr implements Parcelable {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;

    public RecordErr() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, code then msg; changing one order
     * without the other mixes up the values.
     */
    protected RecordErr(Parcel in) {
        this.code = in.readInt();
        this.msg = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.msg);
    }

    @Override
    public String toString() {
        return "RecordErr{code=" + code + ", msg='" + msg + "'}";
    }

    /**
     * Android finds this factory by the field name CREATOR and uses it to rebuild instances
     * through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<RecordErr> CREATOR = new Parcelable.Creator<RecordErr>() {
        @Override
        public RecordErr createFromParcel(Parcel source) {
            return new RecordErr(source);
        }

        @Override
        public RecordErr[] newArray(int size) {
            return new RecordErr[size];
        }
    };
}
