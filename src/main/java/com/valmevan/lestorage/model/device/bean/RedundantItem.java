/*
 * Pairs a hash with a count and a list of files. Every field stays unset until its setter is
 * called.
 */
package com.valmevan.lestorage.model.device.bean;

import java.util.List;

public class RedundantItem {
    private String hash;
    /**
     * The count is stored on its own and is not derived from files.size().
     */
    private int total;
    private List<OneOSFile> files;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<OneOSFile> getFiles() {
        return files;
    }

    public void setFiles(List<OneOSFile> files) {
        this.files = files;
    }

    /**
     * Embeds the list through its own toString, so the output grows with the number of files.
     */
    @Override
    public String toString() {
        return "RedundantItem{" +
                "hash='" + hash + '\'' +
                ", total=" + total +
                ", files=" + files +
                '}';
    }
}
