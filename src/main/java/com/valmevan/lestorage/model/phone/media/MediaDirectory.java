package com.valmevan.lestorage.model.phone.media;

import com.valmevan.lestorage.model.phone.bean.LocalFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone folder holding media of one type. The cover is its newest file; mediaType is the backup
 * type (1 picture, 2 video, 3 audio, 4 document).
 */
public class MediaDirectory {
    private final String name;
    private final String coverPath;
    private final int mediaType;
    private final List<LocalFile> files = new ArrayList<>();

    public MediaDirectory(String name, String coverPath, int mediaType) {
        this.name = name;
        this.coverPath = coverPath;
        this.mediaType = mediaType;
    }

    public String getName() {
        return name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public List<LocalFile> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return "MediaDirectory{name='" + name + "', coverPath='" + coverPath + "', files=" + files.size() + '}';
    }
}
