/*
 * Bundles either one device file or a list of files with a start index, an optional OneOSFileType
 * and a local-picture flag. Each constructor fills a different subset: device lists with or
 * without a type, local File lists in picList, or a single file. Fields that a constructor leaves
 * alone keep their defaults: startIndex 0, fileType and file null, and isLocalPicture false.
 */
package com.valmevan.lestorage.model.device.bean;

import java.io.File;
import java.util.ArrayList;

public class EventFileMsg {
    private OneOSFileType fileType;
    private OneOSFile file;
    private int startIndex;
    private boolean isLocalPicture;
    /**
     * Both lists start as empty ArrayLists, so a constructor that sets neither leaves them empty
     * rather than null. Passing null to a constructor or setter replaces that default with null.
     */
    private ArrayList<OneOSFile> oneFilesList = new ArrayList<>();
    private ArrayList<File> picList = new ArrayList<>();

    /**
     * Stores the caller's list reference without copying, and fileType stays null.
     */
    public EventFileMsg(int startIndex, ArrayList<OneOSFile> oneFilesList) {
        this.startIndex = startIndex;
        this.oneFilesList = oneFilesList;
    }

    public EventFileMsg(int startIndex, ArrayList<OneOSFile> oneFilesList, OneOSFileType fileType) {
        this.startIndex = startIndex;
        this.oneFilesList = oneFilesList;
        this.fileType = fileType;
    }

    /**
     * Only this constructor fills picList; oneFilesList keeps its empty default whatever the flag
     * is.
     */
    public EventFileMsg(int startIndex, boolean isLocalPicture, ArrayList<File> picList) {
        this.startIndex = startIndex;
        this.isLocalPicture = isLocalPicture;
        this.picList = picList;
    }

    public EventFileMsg(int startIndex, boolean isLocalPicture, ArrayList<OneOSFile> oneFilesList, OneOSFileType fileType) {
        this.startIndex = startIndex;
        this.isLocalPicture = isLocalPicture;
        this.oneFilesList = oneFilesList;
        this.fileType = fileType;
    }
    /**
     * With this constructor both lists stay empty and startIndex stays 0.
     */
    public EventFileMsg(OneOSFile file) {
        this.file = file;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public boolean isLocalPicture() {
        return isLocalPicture;
    }

    public void setLocalPicture(boolean localPicture) {
        isLocalPicture = localPicture;
    }

    /**
     * Returns the stored list itself, so a caller's edits are seen by every holder of this
     * message.
     */
    public ArrayList<OneOSFile> getOneFileList() {
        return oneFilesList;
    }

    public void setOneFileList(ArrayList<OneOSFile> oneFilesList) {
        this.oneFilesList = oneFilesList;
    }

    public OneOSFileType getFileType() {
        return fileType;
    }

    public void setFileType(OneOSFileType fileType) {
        this.fileType = fileType;
    }

    public ArrayList<File> getPicList() {
        return picList;
    }

    public void setPicList(ArrayList<File> picList) {
        this.picList = picList;
    }

    public OneOSFile getFile() {
        return file;
    }

    public void setFile(OneOSFile file) {
        this.file = file;
    }
}
