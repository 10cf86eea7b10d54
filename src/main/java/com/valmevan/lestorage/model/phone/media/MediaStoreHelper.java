/*
 * Both public entry points share queryFiles, which collects the matching files and sorts them
 * newest first. getMediaDirs groups that list by parent folder, and getFileList wraps each file as
 * a LocalFile. Each call starts a fresh thread, so the query never runs on the caller's thread.
 * The result is posted back through one static Handler on the main looper.
 */
package com.valmevan.lestorage.model.phone.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the phone's media files of one type, newest first. The files come from the MediaStore;
 * where it gives no answer, external storage is walked instead (hidden entries skipped). The query
 * runs on its own thread and the callback on the main thread.
 */
public class MediaStoreHelper {
    private static final String TAG = MediaStoreHelper.class.getSimpleName();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker thread posts
     * them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface PhotosResultCallback {
        void onResultCallback(List<MediaDirectory> directories);
    }

    public interface FilesResultCallback {
        void onResultCallback(List<LocalFile> files);
    }

    /**
     * args "backupType": 1 pictures (default), 2 videos, 3 audio, 4 documents. The folders come in
     * the order of their newest file.
     */
    public static void getMediaDirs(Context context, Bundle args, PhotosResultCallback callback) {
        // Only the application context reaches the worker thread, so the thread does not keep the
        // caller's screen context alive.
        final Context appContext = context.getApplicationContext();
        final int type = args.getInt("backupType", 1);
        new Thread(() -> {
            // LinkedHashMap keeps folders in first-insertion order. Because files arrive newest
            // first, each folder's place is set by its newest file. For example, a/3, b/2, a/1
            // give folder a, then folder b.
            Map<String, MediaDirectory> dirs = new LinkedHashMap<>();
            for (File file : queryFiles(appContext, type)) {
                String parent = file.getParent();
                MediaDirectory dir = dirs.get(parent);
                if (dir == null) {
                    // The first file seen in a folder is its newest, so it becomes the cover.
                    dir = new MediaDirectory(new File(parent).getName(), file.getPath(), type);
                    dirs.put(parent, dir);
                }
                dir.getFiles().add(new LocalFile(file));
            }
            List<MediaDirectory> result = new ArrayList<>(dirs.values());
            mainHandler.post(() -> callback.onResultCallback(result));
        }).start();
    }

    /**
     * args "fileType": a LocalFileType; PRIVATE gives every file.
     */
    public static void getFileList(Context context, Bundle args, FilesResultCallback callback) {
        final Context appContext = context.getApplicationContext();
        // A missing key gives null. A null or PRIVATE fileType falls through every comparison to
        // 0, which isType treats as any file.
        LocalFileType fileType = (LocalFileType) args.getSerializable("fileType");
        final int type = fileType == LocalFileType.PICTURE ? 1 : fileType == LocalFileType.VIDEO ? 2
                : fileType == LocalFileType.AUDIO ? 3 : fileType == LocalFileType.DOC ? 4 : 0;
        new Thread(() -> {
            List<LocalFile> result = new ArrayList<>();
            for (File file : queryFiles(appContext, type)) {
                result.add(new LocalFile(file));
            }
            mainHandler.post(() -> callback.onResultCallback(result));
        }).start();
    }

    /**
     * type: 1 picture, 2 video, 3 audio, 4 document, anything else every file.
     */
    private static boolean isType(String name, int type) {
        switch (type) {
            case 1:
                return FileUtils.isPictureFile(name);
            case 2:
                return FileUtils.isVideoFile(name);
            case 3:
                return FileUtils.isAudioFile(name);
            case 4:
                return FileUtils.isDocFile(name);
            default:
                return true;
        }
    }

    private static List<File> queryFiles(Context context, int type) {
        List<File> files = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only the DATA column, the file path, is asked for, with no selection or sort order,
            // so filtering and ordering happen below. A thrown exception is logged and leaves
            // cursor null.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "MediaStore query failed", e);
        }
        // Only a null cursor triggers the directory walk; a cursor with no rows gives an empty
        // list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        File file = new File(path);
                        // Drops paths that are no longer regular files, hidden files and names of
                        // another type. Only the file itself is checked for being hidden, not its
                        // folders.
                        if (file.isFile() && !file.isHidden() && isType(file.getName(), type)) {
                            files.add(file);
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even when reading a row throws.
                cursor.close();
            }
        } else {
            walk(Environment.getExternalStorageDirectory(), type, files);
        }
        // Sorts by lastModified in descending order, for example times 100, 300, 200 become 300,
        // 200, 100.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    private static void walk(File dir, int type, List<File> files) {
        // listFiles gives null for a folder it cannot read, which ends that branch without error.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A hidden folder is skipped whole, so nothing inside it is searched.
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                walk(child, type, files);
            } else if (isType(child.getName(), type)) {
                files.add(child);
            }
        }
    }
}
