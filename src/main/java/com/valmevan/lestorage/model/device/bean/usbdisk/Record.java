/*
 * Summarizes a backup pass: counts and sizes for all, pending, finished and failed items, an error
 * holder, and start and end times. The no-arg constructor fills every nested object, so a freshly
 * built Record, such as the fallback from ExtBackupTask.getRecord, can be read without null
 * checks. The same data moves through Gson by the annotated keys and through a Parcel in one fixed
 * order, which writeToParcel, readFromParcel and the Parcel constructor share.
 */
package com.valmevan.lestorage.model.device.bean.usbdisk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Record implements Parcelable {

    @SerializedName("total")
    private RecordInfo total;          // 所有文件的数量、大小信息
    @SerializedName("todo")
    private RecordInfo todo;           // 待处理文件的数量、大小信息 及 详细的文件列表
    @SerializedName("done")
    private RecordInfo done;           // 已完成文件的数量、大小信息
    @SerializedName("fail")
    private RecordInfo fail;           // 失败文件的数量、大小信息
    @SerializedName("error")
    private RecordErr error;             // 出错信息(如果遇到某个特殊的错的话，用这里记录一下)
    @SerializedName("start_at")
    private long startAt;     // 当前一次备份的开始时间
    @SerializedName("end_at")
    private long endAt;     // 当前一次备份的结束时间

    /**
     * When Gson builds a Record through this constructor, keys absent from the JSON keep these
     * empty objects instead of null. startAt and endAt stay 0.
     */
    public Record() {
        total = new RecordInfo();
        todo = new RecordInfo();
        done = new RecordInfo();
        fail = new RecordInfo();
        error = new RecordErr();
    }

    public RecordInfo getTotal() {
        return total;
    }

    public void setTotal(RecordInfo total) {
        this.total = total;
    }

    public RecordInfo getTodo() {
        return todo;
    }

    public void setTodo(RecordInfo todo) {
        this.todo = todo;
    }

    public RecordInfo getDone() {
        return done;
    }

    public void setDone(RecordInfo done) {
        this.done = done;
    }

    public RecordInfo getFail() {
        return fail;
    }

    public void setFail(RecordInfo fail) {
        this.fail = fail;
    }

    public RecordErr getError() {
        return error;
    }

    public void setError(RecordErr error) {
        this.error = error;
    }

    public long getStartAt() {
        return startAt;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public long getEndAt() {
        return endAt;
    }

    public void setEndAt(long endAt) {
        this.endAt = endAt;
    }


    @Override
    public String toString() {
        return "Record{" +
                "total=" + total +
                ", todo=" + todo +
                ", done=" + done +
                ", fail=" + fail +
                ", error=" + error +
                ", startAt=" + startAt +
                ", endAt=" + endAt +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nested object is written with its class name. Reads must follow the same order, and
        // error is read with RecordErr's class loader rather than RecordInfo's.
        dest.writeParcelable(this.total, flags);
        dest.writeParcelable(this.todo, flags);
        dest.writeParcelable(this.done, flags);
        dest.writeParcelable(this.fail, flags);
        dest.writeParcelable(this.error, flags);
        dest.writeLong(this.startAt);
        dest.writeLong(this.endAt);
    }

    /**
     * Overwrites every field, including any defaults set by the no-arg constructor. A nested
     * object that was written as null comes back as null, not as an empty object.
     */
    public void readFromParcel(Parcel source) {
        this.total = source.readParcelable(RecordInfo.class.getClassLoader());
        this.todo = source.readParcelable(RecordInfo.class.getClassLoader());
        this.done = source.readParcelable(RecordInfo.class.getClassLoader());
        this.fail = source.readParcelable(RecordInfo.class.getClassLoader());
        this.error = source.readParcelable(RecordErr.class.getClassLoader());
        this.startAt = source.readLong();
        this.endAt = source.readLong();
    }

    /**
     * Unlike the no-arg constructor, this one sets no defaults, so the nested fields are exactly
     * what the parcel holds.
     */
    protected Record(Parcel in) {
        this.total = in.readParcelable(RecordInfo.class.getClassLoader());
        this.todo = in.readParcelable(RecordInfo.class.getClassLoader());
        this.done = in.readParcelable(RecordInfo.class.getClassLoader());
        this.fail = in.readParcelable(RecordInfo.class.getClassLoader());
        this.error = in.readParcelable(RecordErr.class.getClassLoader());
        this.startAt = in.readLong();
        this.endAt = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild Records from a Parcel, including those nested inside
     * ExtBackupTask.
     */
    public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel source) {
            return new Record(source);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };
}
