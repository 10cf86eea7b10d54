/*
 * Read access to a track's fields for the player and playlist; getId is the key MusicProvider uses
 * to deduplicate and look up tracks.
 */
package com.valmevan.lestorage.repository.audioPlayer.music.model;

public interface Music {

    String getMediaUrl();

    String getId();

    String getTitle();

    String getArtist();

    void setArtist(String artist);

    String getAlbum();

    void setAlbum(String album);

    String getGenre();

    String getArtUrl();

    long getTime();

    long getSize();

    String getExtra();

    String getYear();

    boolean getExBoolean();
}
