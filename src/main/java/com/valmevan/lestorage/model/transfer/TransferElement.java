/*
 * Holds the fields every transfer entry shares, while subclasses decide direction, whether it is a
 * history record, and how the source is named. HandlerUploadThread reads and writes the state
 * field to choose which elements to start and which thread slots to free. TransferRecord fills the
 * fields once from a stored history row.
 */
package com.valmevan.lestorage.model.transfer;

/**
 * One upload, download or history record as the transfer lists show it. The transfer threads
 * write the progress fields and the screens read them.
 */
public abstract class TransferElement {
    /**
     * For a TransferRecord this is the history row's id.
     */
    protected long id;
    protected String pid;
    protected String url;
    protected String srcPath;
    protected String toPath;
    protected String showPath;
    protected long size;
    protected long offset;
    protected long length;
    protected long time;
    protected long speed;
    /**
     * Starts as WAIT, the only state HandlerUploadThread starts, so a new element stays queued
     * until one of the CONCURRENT slots is free; START and CHECKING count as holding a slot.
     */
    protected TransferState state = TransferState.WAIT;
    protected TransferException exception = TransferException.NONE;
    protected String tmpName;
    protected int type;

    public abstract boolean isDownload();

    /**
     * True for a finished entry read from the history table, false for a live task.
     */
    public abstract boolean isRecord();

    public abstract String getSrcPath();

    public abstract String getSrcName();

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getToPath() {
        return toPath;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public void setShowPath(String showPath) {
        this.showPath = showPath;
    }

    /**
     * There is no setter for offset here, so only code with direct access to the protected field
     * changes it.
     */
    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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

    /**
     * HandlerUploadThread calls this while holding the queue's monitor when it moves WAIT to
     * START, or moves unfinished elements to PAUSE.
     */
    public void setState(TransferState state) {
        this.state = state;
    }

    public TransferException getException() {
        return exception;
    }

    public void setException(TransferException exception) {
        this.exception = exception;
    }
}
