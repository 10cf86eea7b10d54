/*
 * Plain in-memory holder for one backup type's progress; no table is bound to it here. The
 * three-argument constructor fixes the owner ids and the type, and total, count, speed and state
 * are set later through setters. uid and sn have no getters and are read only by toString.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.valmevan.lestorage.model.transfer.TransferState;

/**
 * Progress of one backup type (1 album, 2 video, 4 doc, ...): total files found, count still
 * pending, speed in bytes/s and state. Kept in memory by its BackupManager.
 */
public class BackupTask {
    private String uid;
    private String sn;
    private Integer type;
    private int total;
    private int count;
    private long speed;
    /**
     * A new task starts in WAIT until its owner moves it on; the no-argument constructor leaves
     * uid, sn and type null.
     */
    private TransferState state = TransferState.WAIT;

    public BackupTask() {
    }

    public BackupTask(String uid, String sn, Integer type) {
        this.uid = uid;
        this.sn = sn;
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public TransferState getState() {
        return state;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "BackupTask{uid='" + uid + "', sn='" + sn + "', type=" + type + ", total=" + total + ", count="
                + count + ", speed=" + speed + ", state=" + state + '}';
    }
}
