/*
 * Copies one history row into the TransferElement fields at construction and never changes them
 * afterwards. isRecord is always true, and the direction and display name come from the row, not
 * from the paths.
 */
package com.valmevan.lestorage.model.transfer;

import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;

/**
 * A read-only view of one TransferHistory row, listed beside the live tasks.
 */
public class TransferRecord extends TransferElement {
    private final String name;
    private final boolean isDownload;

    public TransferRecord(TransferHistory history) {
        this.id = history.getId();
        this.pid = history.getPid();
        this.name = history.getName();
        this.srcPath = history.getSrcPath();
        this.toPath = history.getToPath();
        this.showPath = history.getShowPath();
        // Null columns become 0, so a row missing size, length or time shows zeros instead of
        // throwing while unboxing.
        this.size = history.getSize() == null ? 0 : history.getSize();
        this.length = history.getLength() == null ? 0 : history.getLength();
        this.time = history.getTime() == null ? 0 : history.getTime();
        // A row whose stored state text matches no constant shows as WAIT.
        this.state = TransferState.fromName(history.getState());
        this.isDownload = TransferHistoryDao.isDownload(history.getType());
    }

    @Override
    public boolean isDownload() {
        return isDownload;
    }

    @Override
    public boolean isRecord() {
        return true;
    }

    @Override
    public String getSrcPath() {
        return srcPath;
    }

    @Override
    public String getSrcName() {
        return name;
    }
}
