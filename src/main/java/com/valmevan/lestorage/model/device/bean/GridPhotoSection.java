/*
 * One grid entry that is either a header label or a single file. The constructor used sets
 * isHeader, and the field it does not fill stays null.
 */
package com.valmevan.lestorage.model.device.bean;

import java.util.ArrayList;

public class GridPhotoSection {

    public GridPhotoSection(OneOSFile oneOSFile) {
        isHeader = false;
        this.oneOSFile = oneOSFile;
    }

    public GridPhotoSection(String header) {
        isHeader = true;
        this.header = header;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public String getHeader() {
        return header;
    }

    public OneOSFile getOneOSFile() {
        return oneOSFile;
    }

    private boolean isHeader;
    private String header;
    private OneOSFile oneOSFile;
    /**
     * These public lists start empty, and nothing in this class fills them.
     */
    public ArrayList<OneOSFile> mFileList = new ArrayList();
    public ArrayList<OneOSFile> mSelectedFileList = new ArrayList();
}
