/*
 * Holds one track's metadata and serves it through the Music interface, mapping several interface
 * getters onto its own fields. getId returns the path, getExtra returns fid, and getExBoolean
 * returns the isMusic flag, while getGenre and getYear always return null. Fields are filled one
 * by one through setters, so any field left unset stays null, zero or false.
 */
package com.valmevan.lestorage.repository.audioPlayer.music.model;

/**
 * A track of the play queue, made from a device audio file. Its id is its device path.
 */
public class MusicInfo implements Music {
    private String path;
    private String fid;
    private String title;
    private String artist;
    private String album;
    private String mediaUrl;
    private String artUrl;
    private long time;
    private long size;
    /**
     * Returned both by isMusic and by getExBoolean.
     */
    private boolean isMusic;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFid() {
        return fid;
    }

    /**
     * Returns the same field as getTitle.
     */
    public String getName() {
        return title;
    }

    /**
     * Returns the same time value as getTime.
     */
    public long getCreateAt() {
        return time;
    }

    public boolean isMusic() {
        return isMusic;
    }

    public void setMusic(boolean music) {
        isMusic = music;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setArtUrl(String artUrl) {
        this.artUrl = artUrl;
    }

    @Override
    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public String getId() {
        // The path doubles as the id, so two instances with the same path report equal ids.
        return path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getGenre() {
        return null;
    }

    @Override
    public String getArtUrl() {
        return artUrl;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getExtra() {
        // fid has no slot of its own in the interface, so it travels as the extra value.
        return fid;
    }

    @Override
    public String getYear() {
        return null;
    }

    @Override
    public boolean getExBoolean() {
        return isMusic;
    }

    @Override
    public String toString() {
        // Leaves out fid, artist, album, artUrl, time and size.
        return "MusicInfo{path='" + path + "', title='" + title + "', mediaUrl='" + mediaUrl + "'}";
    }
}
