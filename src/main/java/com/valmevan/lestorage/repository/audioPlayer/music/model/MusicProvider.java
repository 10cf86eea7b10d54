/*
 * Holds the shared in-memory playlist: an ordered list, a map from id to track for lookup, the
 * current index mIndex and the current id mId. Loading methods replace or append tracks and then
 * push the whole list and the index to every listener. The URL getters move the index as a side
 * effect, wrapping at both ends or jumping at random, and record the chosen id, so calling them
 * changes the current position. repeatMode picks next, same or random for getRepeatUrl, and clear
 * empties everything and drops the singleton so the next getInstance builds a fresh one.
 */
package com.valmevan.lestorage.repository.audioPlayer.music.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicProvider {
    private static final String TAG = "MusicProvider";
    private static volatile MusicProvider instance;
    private ArrayList<Music> musicList;
    private int repeatMode;
    private ArrayList<OnMusicListChangeListener> onMusicListChangeListeners;
    private ArrayList<Music> failureList;
    private int mIndex;
    private String mId;
    private ConcurrentMap<String, Music> musicListById;


    /**
     * The provider is fully initialized before it is published to the volatile field, so no thread
     * sees it without its lists.
     */
    public static MusicProvider getInstance() {
        if (instance == null) {
            synchronized (MusicProvider.class) {
                if (instance == null) {
                    MusicProvider provider = new MusicProvider();
                    provider.initData();
                    instance = provider;
                }
            }
        }

        return instance;
    }

    private void initData() {
        musicList = new ArrayList<>();
        failureList = new ArrayList<>();
        musicListById = new ConcurrentHashMap<>();
        onMusicListChangeListeners = new ArrayList<>();
    }

    /**
     * A new listener immediately receives the current list and index.
     */
    public void addOnMusicListChangeListener(OnMusicListChangeListener onMusicListChangeListener) {
        this.onMusicListChangeListeners.add(onMusicListChangeListener);
        onMusicListChangeListener.onChanged(musicList);
        onMusicListChangeListener.onIndexChanged(mIndex, mId);
    }

    public void removeOnMusicListChangeListener(OnMusicListChangeListener onMusicListChangeListener) {
        if (this.onMusicListChangeListeners != null) {
            this.onMusicListChangeListeners.remove(onMusicListChangeListener);
        }
    }

    /**
     * Public so callers that edit the list returned by getMusicList can re-broadcast it.
     */
    public void onChanged() {
        for (OnMusicListChangeListener onMusicListChangeListener : this.onMusicListChangeListeners) {
            onMusicListChangeListener.onChanged(musicList);
            onMusicListChangeListener.onIndexChanged(mIndex, mId);
        }
    }


    /**
     * Only tracks whose id is not yet in the map are appended; because the map is updated inside
     * the loop, the first of two same-id items in one call wins. The index is not moved, and
     * listeners are notified even when nothing was added.
     */
    public synchronized <T extends Music> void appendMusicList(List<T> data) {
        if (data != null) {

            Music music;
            for (Music musicItem : data) {
                music = musicListById.get(musicItem.getId());
                if (music == null) {
                    musicList.add(musicItem);
                    musicListById.put(musicItem.getId(), musicItem);
                }
            }
            onChanged();
        }
    }

    /**
     * The index is stored without a range check and mId is not updated. With two items sharing an
     * id, the list keeps both while the map keeps the later one.
     */
    public synchronized <T extends Music> void setMusicList(int index, List<T> data) {
        if (data != null) {
            this.mIndex = index;
            musicList.clear();
            musicListById.clear();
            musicList.addAll(data);
            setMusicListById(data);
        }
    }

    private <T extends Music> void setMusicListById(List<T> data) {
        for (T musicItem : data) {
            musicListById.put(musicItem.getId(), musicItem);
        }
        // Listeners are notified only after the map is filled, so lookups from inside a callback
        // see the new data.
        onChanged();
    }

    /**
     * Reads the current track without moving mIndex or changing mId.
     */
    public String getCurUrl() {
        Music music = getMusic(mIndex);
        if (music != null) {
            return music.getMediaUrl();
        }
        return null;
    }

    /**
     * mId changes only when the index is valid; an out-of-range index yields null through getMusic
     * and leaves mId as it was.
     */
    public String getUrl(int index) {
        Music music = getMusic(index);
        if (music != null) {
            mId = music.getId();
            return music.getMediaUrl();
        }
        return null;
    }

    /**
     * With shouldUpdateIndex false, mId moves to the new track but mIndex does not, so the two can
     * point at different tracks.
     */
    public String getUrl(String mediaId,boolean shouldUpdateIndex) {
        String url = null;
        if (!TextUtils.isEmpty(mediaId) && musicListById != null) {
            Music music = musicListById.get(mediaId);
            if (music != null) {
                url = music.getMediaUrl();
                mId = mediaId;
                if (shouldUpdateIndex) {
                    updateIndex(music);
                }
            }
        }

        return url;
    }

    public String getPreviousUrl() {
        return getUrl(getPreviousIndex());
    }

    public String getNextUrl() {
        return getUrl(getNextIndex());
    }

    public String getRandomUrl() {
        return getUrl(getRandomIndex());
    }

    /**
     * Mode 0 and any unknown value advance to the next track, 1 replays the current one, 2 picks a
     * random one.
     */
    public String getRepeatUrl() {
        if (repeatMode == 0) {
            return getNextUrl();
        } else if (repeatMode == 1) {
            return getCurUrl();
        } else if (repeatMode == 2) {
            return getRandomUrl();
        } else {
            return getNextUrl();
        }
    }

    /**
     * An out-of-range index or a null list is caught, printed and turned into null.
     */
    public Music getMusic(int index) {
        try {
            return musicList.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Music getCurMusic() {
        return getMusic(mIndex);
    }

    /**
     * Wraps at the start: with five tracks and mIndex 0 it becomes 4. On an empty list it becomes
     * -1.
     */
    private int getPreviousIndex() {
        if (musicList == null) {
            return mIndex;
        }

        if (mIndex - 1 < 0) {
            mIndex = musicList.size() - 1;
        } else {
            mIndex--;
        }

        return mIndex;
    }

    /**
     * Wraps at the end: with five tracks and mIndex 4 it becomes 0. On an empty list it becomes 0.
     */
    private int getNextIndex() {
        if (musicList == null) {
            return mIndex;
        }

        if (mIndex + 1 >= musicList.size()) {
            mIndex = 0;
        } else {
            mIndex++;
        }

        return mIndex;
    }

    /**
     * The random pick may equal the current index, so the same track can come up twice in a row.
     */
    private int getRandomIndex() {
        if (musicList == null) {
            return mIndex;
        }

        if (musicList.size() == 1) {
            mIndex = 0;
        } else {
            mIndex = new Random().nextInt(musicList.size());
        }

        return mIndex;
    }


    public boolean updateIndex(String mediaId) {
        Music music = musicListById.get(mediaId);
        if (music != null) {
            return updateIndex(music);
        }
        return false;
    }

    /**
     * indexOf compares with equals; when the track is absent, -1 is stored in mIndex and false is
     * returned.
     */
    private boolean updateIndex(Music music) {
        mIndex = musicList.indexOf(music);
        return mIndex != -1;
    }

    public int getmIndex() {
        return mIndex;
    }

    public String getmId() {
        return mId;
    }

    /**
     * Returns the live list, so edits made through it bypass the id map and the listeners.
     */
    public ArrayList<Music> getMusicList() {
        return musicList;
    }

    public ArrayList<Music> getFailureList() {
        return failureList;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Runs only while all four collections are non-null, so a second call does nothing. mIndex and
     * repeatMode are left as they are, but the instance is discarded anyway.
     */
    public void clear() {
        if (musicList != null
                && failureList != null
                && musicListById != null
                && onMusicListChangeListeners != null) {
            musicList.clear();
            failureList.clear();
            musicListById.clear();
            onMusicListChangeListeners.clear();
            musicList = null;
            failureList = null;
            musicListById = null;
            onMusicListChangeListeners = null;
            mId = null;
            instance = null;
        }
    }

    /**
     * Each change delivers the full list followed by the current index and id.
     */
    public interface OnMusicListChangeListener {
        void onChanged(ArrayList<Music> musicList);

        void onIndexChanged(int index, String mId);
    }
}
