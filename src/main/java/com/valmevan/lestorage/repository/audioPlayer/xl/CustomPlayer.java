/*
 * Player contract implemented by APlayerHelper: open a URL, control playback, pause and resume
 * with the app, query state, duration and position, seek, get and set configuration, and report
 * events to an APlaybackListener.
 */
package com.valmevan.lestorage.repository.audioPlayer.xl;

public interface CustomPlayer {

    void initPlayer();

    String getConfig(int i);

    int open(String url);

    void play();

    void pause();

    //app退到后台暂停
    void activityPause();

    //app退到前台恢复播放
    void activityResume();

    void close();

    void destroy();

    boolean isPlaying();

    boolean isPaused();

    //获取播放器当前状态
    int getState();

    //获取总时长
    int getDuration();

    //获取当前播放中歌曲播放到的位置
    int getPosition();

    void setPosition(int position, boolean isForce);

    void setPlaybackListener(APlaybackListener aPlaybackListener);

    int setConfig(int i, String value);
}
