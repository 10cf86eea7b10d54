package com.valmevan.lestorage.model.transfer;

import com.valmevan.lestorage.model.device.bean.OneOSFile;

/**
 * A device file to download into the local folder toPath. Data goes first to the hidden
 * temporary file toPath/tmpName, which a later download resumes from.
 */
public class DownloadElement extends TransferElement {
    private final OneOSFile file;
    private String toName;

    public DownloadElement(OneOSFile file, String toPath) {
        this.file = file;
        this.srcPath = file.getPath();
        this.toPath = toPath;
        this.size = file.getSize();
        this.tmpName = "." + file.getName() + ".tmp";
    }

    @Override
    public boolean isDownload() {
        return true;
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public String getSrcPath() {
        return file.getPath();
    }

    @Override
    public String getSrcName() {
        return file.getName();
    }

    public OneOSFile getFile() {
        return file;
    }

    public String getTmpName() {
        return tmpName;
    }

    /**
     * The local name the finished file got, which differs from the source name when that was taken.
     */
    public void setToName(String toName) {
        this.toName = toName;
    }

    @Override
    public String toString() {
        return "DownloadElement{" +
                "srcPath='" + getSrcPath() + '\'' +
                ", toPath='" + toPath + '\'' +
                ", toName='" + toName + '\'' +
                ", size=" + size +
                ", length=" + length +
                ", state=" + state +
                '}';
    }
}
