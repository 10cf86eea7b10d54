/*
 * Static helpers that map between OneOSFile entries and MusicInfo models, keep only audio entries,
 * and fill in playback and thumbnail URLs from the current login. Every list method returns a new
 * empty ArrayList when EmptyUtils reports the input empty. getName takes the last path segment.
 */
package com.valmevan.lestorage.repository.audioPlayer.utils;

import android.util.Log;

import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.audioPlayer.music.model.MusicInfo;
import com.valmevan.lestorage.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐工具类
 *
 */
public class MusicConvertUtil {

    /**
     * 筛选非音乐列表
     */
    public static ArrayList<MusicInfo> checkMusicInfos(List<MusicInfo> musicInfoList) {
        if (EmptyUtils.isEmpty(musicInfoList)) {
            return new ArrayList<>();
        }
        ArrayList<MusicInfo> musicInfos = new ArrayList<>();
        for (MusicInfo m : musicInfoList) {
            // Entries built by convertToMusicInfos from directories have the music flag false, so
            // they are dropped here.
            if (m.isMusic()) {
                musicInfos.add(m);
            }
        }
        return musicInfos;
    }

    /**
     * 转化音乐地址
     */
    public static ArrayList<MusicInfo> updateMusicInfos(ArrayList<MusicInfo> list) {
        if (EmptyUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        // Device URL and session come from the current login. The items are changed in place and
        // the same list object is returned.
        String deviceUrl = LoginManage.getInstance().getDeviceInfo().getDeviceUrl();
        String session = LoginManage.getInstance().getUserInfo().getSession();
        for (MusicInfo musicInfo : list) {
            // Both URLs are built from the same device URL, session and item path.
            musicInfo.setMediaUrl(DeviceURLs.genOpenUrl(deviceUrl, session, musicInfo.getPath()));
            musicInfo.setArtUrl(DeviceURLs.genThumbnailUrl(deviceUrl, session, musicInfo.getPath()));
        }
        Log.d("updateMusicInfos", "updateMusicInfos: " + list.toString());
        return list;
    }


    /**
     * OneOSFile 转化模型
     */
    public static ArrayList<MusicInfo> convertToMusicInfos(List<OneOSFile> models) {
        if (EmptyUtils.isEmpty(models)) {
            return new ArrayList<>();
        }
        // The capacity is sized to the input, though skipped files can leave the result shorter.
        ArrayList<MusicInfo> musicInfos = new ArrayList<>(models.size());
        for (OneOSFile model : models) {
            // Audio files and directories are kept; any other file is skipped. Directories get
            // music=false at the setMusic call below.
            if (!model.isAudio() && !model.isDirectory()) {
                continue;
            }
            MusicInfo m = new MusicInfo();
            m.setPath(model.getPath());
            m.setTitle(model.getName());
            m.setMusic(model.isAudio());
            // The list conversion uses the creation time and copies the size; the single-item
            // conversion uses the modification time and no size.
            m.setTime(model.getCtTime());
            m.setSize(model.getSize());
            musicInfos.add(m);
        }
        return musicInfos;
    }


    public static MusicInfo convertToMusicInfo(OneOSFile model) {
        if (model == null) {
            return null;
        }
        // Non-audio, non-directory files map to null, as does a null input.
        if (!model.isAudio() && !model.isDirectory()) {
            return null;
        }

        MusicInfo m = new MusicInfo();
        m.setPath(model.getPath());
        m.setTitle(model.getName());
        m.setMusic(model.isAudio());
        m.setTime(model.getMdTime());
        return m;
    }

    /**
     * Only the name, path, creation time and fid are carried back; other OneOSFile fields stay at
     * their defaults.
     */
    public static ArrayList<OneOSFile> MusicInfosToOneOSFiles(List<MusicInfo> musicInfos) {
        if (EmptyUtils.isEmpty(musicInfos)) {
            return new ArrayList<>();
        }
        ArrayList<OneOSFile> oneOSFiles = new ArrayList<>(musicInfos.size());
        for (MusicInfo info : musicInfos) {
            OneOSFile oneOSFile = new OneOSFile();
            oneOSFile.setName(info.getName());
            oneOSFile.setPath(info.getPath());
            oneOSFile.setCtTime(info.getCreateAt());
            oneOSFile.setFid(info.getFid());
            oneOSFiles.add(oneOSFile);
        }
        return oneOSFiles;
    }

    /**
     * 截取最后的名字
     */
    public static String getName(String path){
        // A path with no '/' returns "" rather than itself. For example, "song.mp3" gives "",
        // while "a/b/c.mp3" gives "c.mp3".
        if(EmptyUtils.isEmpty(path) || !path.contains("/")){
            return "";
        }
        String[] strings = path.split("/");
        // String.split drops trailing empty strings, so "/" or "//" yields an empty array. "a/b/"
        // yields ["a","b"] and returns "b".
        if (strings.length == 0) {
            return "";
        }
        return strings[strings.length-1];
    }

}
