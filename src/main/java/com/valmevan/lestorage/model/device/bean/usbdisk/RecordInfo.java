/*
 * Counts files and folders with their total size and an optional list of paths, as one bucket of a
 * backup record. The fields carry no @SerializedName, so the JSON keys are the field names.
 * getCount adds both counts, and the Parcel methods move size, files, dirs and paths in that
 * order.
 */
package com.valmevan.lestorage.model.device.bean.usbdisk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RecordInfo implements Parcelable {

    private long size;      // 文件总大小
    private int files;      // 文件数量
    private int dirs;       // 文件夹数量
    /**
     * Stays null unless it is set or parsed, because neither constructor creates a list.
     */
    private ArrayList<String> paths;

    /**
     * Adds files and folders, so 3 files and 2 folders give 5. Both are ints, so a sum above
     * Integer.MAX_VALUE wraps to a negative number.
     */
    public int getCount() {
        return files + dirs;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getFiles() {
        return files;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getDirs() {
        return dirs;
    }

    public void setDirs(int dirs) {
        this.dirs = dirs;
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    @Override
    public String toString() {
        return "RecordInfo{" +
                "size=" + size +
                ", files=" + files +
                ", dirs=" + dirs +
                ", paths=" + paths +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.size);
        dest.writeInt(this.files);
        dest.writeInt(this.dirs);
        // A null list is written as a null marker, and createStringArrayList returns null for it,
        // so null and empty stay distinct across a parcel.
        dest.writeStringList(this.paths);
    }

    public void readFromParcel(Parcel source) {
        this.size = source.readLong();
        this.files = source.readInt();
        this.dirs = source.readInt();
        this.paths = source.createStringArrayList();
    }

    public RecordInfo() {
    }

    protected RecordInfo(Parcel in) {
        this.size = in.readLong();
        this.files = in.readInt();
        this.dirs = in.readInt();
        this.paths = in.createStringArrayList();
    }

    public static final Parcelable.Creator<RecordInfo> CREATOR = new Parcelable.Creator<RecordInfo>() {
        @Override
        public RecordInfo createFromParcel(Parcel source) {
            return new RecordInfo(source);
        }

        @Override
        public RecordInfo[] newArray(int size) {
            return new RecordInfo[size];
        }
    };
}
