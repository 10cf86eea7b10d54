/*
 * Holds one backup task from a source path to a destination path, both as Gson-mapped JSON and as
 * an Android Parcelable. Gson fills the fields by their serialized names. writeToParcel, the
 * Parcel constructor and readFromParcel move the same seventeen values in one fixed order, and the
 * nested Record objects travel through their own Parcelable code. getRecord gives back an empty
 * Record when none is set, so callers can read progress without a null check.
 */
package com.valmevan.lestorage.model.device.bean.usbdisk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ExtBackupTask implements Parcelable {

    @SerializedName("sync_id")
    private String syncId;
    private String name;
    @SerializedName("src_path")
    private String srcPath;
    @SerializedName("dst_path")
    private String dstPath;
    @SerializedName("src_did")
    private String srcDid;
    @SerializedName("dst_did")
    private String dstDid;
    private String direction;
    private int overwrite;
    @SerializedName("auto_start")
    private int autoStart; // 是否自动启动
    @SerializedName("repeat_period")
    private int repeatPeriod; // 循环周期 1:每天, 2:每周, 3:每月
    @SerializedName("repeat_time")
    private String repeatTime; // 循环时间(周)每周一为仅限repeat_period=2 1,2,3,4,5,6,7 repeat_period=3时间表示 每月循环执行时间(号) 1,2,3,4,....,28,29,30,31
    private int status;
    private int state;          // 备份状态：0.等待运行, 1.正在运行
    @SerializedName("create_at")
    private long createAt;
    @SerializedName("update_at")
    private long updateAt;
    @SerializedName("record")
    private Record record; // 实时记录
    @SerializedName("check")
    private Record check;  // 自校验信息

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDstPath() {
        return dstPath;
    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }

    public String getSrcDid() {
        return srcDid;
    }

    public void setSrcDid(String srcDid) {
        this.srcDid = srcDid;
    }

    public String getDstDid() {
        return dstDid;
    }

    public void setDstDid(String dstDid) {
        this.dstDid = dstDid;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(int overwrite) {
        this.overwrite = overwrite;
    }

    public int getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(int autoStart) {
        this.autoStart = autoStart;
    }

    public int getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(int repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public String getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(String repeatTime) {
        this.repeatTime = repeatTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * Never returns null. With no record set it returns a new empty Record whose counters are
     * zero, but that object is not stored, so changes made to it do not reach this task and each
     * call makes another one.
     */
    public Record getRecord() {
        return record == null ? new Record() : record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * Unlike getRecord, this returns null when no check data was set or parsed.
     */
    public Record getCheck() {
        return check;
    }

    public void setCheck(Record check) {
        this.check = check;
    }

    @Override
    public String toString() {
        // Prints the raw record field, so a missing record shows as null here even though
        // getRecord would return an empty one.
        return "ExtBackupTask{" +
                "syncId='" + syncId + '\'' +
                ", name='" + name + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", dstPath='" + dstPath + '\'' +
                ", srcDid='" + srcDid + '\'' +
                ", dstDid='" + dstDid + '\'' +
                ", direction='" + direction + '\'' +
                ", overwrite=" + overwrite +
                ", autoStart=" + autoStart +
                ", repeatPeriod=" + repeatPeriod +
                ", repeatTime='" + repeatTime + '\'' +
                ", status=" + status +
                ", state=" + state +
                ", createAt=" + createAt +
                ", updateAt=" + updateAt +
                ", record=" + record +
                ", check=" + check +
                '}';
    }


    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the wire format. readFromParcel and the Parcel constructor read
     * the same types in the same order, so adding or moving a field means changing all three
     * together; otherwise every later value is read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.syncId);
        dest.writeString(this.name);
        dest.writeString(this.srcPath);
        dest.writeString(this.dstPath);
        dest.writeString(this.srcDid);
        dest.writeString(this.dstDid);
        dest.writeString(this.direction);
        dest.writeInt(this.overwrite);
        dest.writeInt(this.autoStart);
        dest.writeInt(this.repeatPeriod);
        dest.writeString(this.repeatTime);
        dest.writeInt(this.status);
        dest.writeInt(this.state);
        dest.writeLong(this.createAt);
        dest.writeLong(this.updateAt);
        // writeParcelable stores the class name with each Record and handles null, so a null
        // record or check comes back as null after the round trip.
        dest.writeParcelable(this.record, flags);
        dest.writeParcelable(this.check, flags);
    }

    /**
     * Refills this existing instance from a Parcel instead of creating a new one. It must mirror
     * writeToParcel field for field, just as the constructor below does.
     */
    public void readFromParcel(Parcel source) {
        this.syncId = source.readString();
        this.name = source.readString();
        this.srcPath = source.readString();
        this.dstPath = source.readString();
        this.srcDid = source.readString();
        this.dstDid = source.readString();
        this.direction = source.readString();
        this.overwrite = source.readInt();
        this.autoStart = source.readInt();
        this.repeatPeriod = source.readInt();
        this.repeatTime = source.readString();
        this.status = source.readInt();
        this.state = source.readInt();
        this.createAt = source.readLong();
        this.updateAt = source.readLong();
        // Record's class loader is passed so the nested Parcelable class can be found while the
        // parcel is read.
        this.record = source.readParcelable(Record.class.getClassLoader());
        this.check = source.readParcelable(Record.class.getClassLoader());
    }

    /**
     * Every field starts at null or zero here, record and check included, until Gson or the
     * setters fill them.
     */
    public ExtBackupTask() {
    }

    protected ExtBackupTask(Parcel in) {
        this.syncId = in.readString();
        this.name = in.readString();
        this.srcPath = in.readString();
        this.dstPath = in.readString();
        this.srcDid = in.readString();
        this.dstDid = in.readString();
        this.direction = in.readString();
        this.overwrite = in.readInt();
        this.autoStart = in.readInt();
        this.repeatPeriod = in.readInt();
        this.repeatTime = in.readString();
        this.status = in.readInt();
        this.state = in.readInt();
        this.createAt = in.readLong();
        this.updateAt = in.readLong();
        this.record = in.readParcelable(Record.class.getClassLoader());
        this.check = in.readParcelable(Record.class.getClassLoader());
    }

    /**
     * Android uses CREATOR to rebuild tasks from a Parcel, both singly and as arrays.
     */
    public static final Parcelable.Creator<ExtBackupTask> CREATOR = new Parcelable.Creator<ExtBackupTask>() {
        @Override
        public ExtBackupTask createFromParcel(Parcel source) {
            return new ExtBackupTask(source);
        }

        @Override
        public ExtBackupTask[] newArray(int size) {
            return new ExtBackupTask[size];
        }
    };
}
