/*
 * Watches a directory tree for newly created or moved-in files by placing one SingleFileObserver
 * on every directory, each forwarding its events with full paths to onEvent. onEvent sends CREATE
 * and MOVED_TO to onCreateDir: a new directory gets observers for its whole subtree and has its
 * existing files reported, while a new file goes straight to callback. callback drops paths
 * already in a bounded recent list, then checkFileLen polls on the main looper until the length
 * stops changing and passes the file with backupInfo to onAdd. mObservers is shared, null while
 * not watching, and changed only under the instance lock.
 */
package com.valmevan.lestorage.model.backup.file;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {

    private static final String TAG = RecursiveFileObserver.class.getSimpleName();

    /**
     * The two events onEvent acts on; any other bit in a mask only wakes the observers without
     * effect.
     */
    public static final int EVENTS_BACKUP_PHOTOS = FileObserver.CREATE | FileObserver.MOVED_TO;

    /**
     * Null means not watching; startWatching and stopWatching use it as the flag, and onCreateDir
     * checks it under the same lock so no observer is added after a stop.
     */
    private List<SingleFileObserver> mObservers = null;
    private String mPath;
    private int mMask;
    private OnObserverCallback mCallback;

    /**
     * Passed to every onAdd call; stays null when the three-argument constructor is used.
     */
    private BackupFile backupInfo;
    private ArrayList<BackupFile> backupFiles = new ArrayList<>();

    /**
     * Recently reported files, used to ignore repeated events for the same path; callback keeps it
     * at no more than 51 entries.
     */
    private ArrayList<File> mAddList = new ArrayList<>();

    public RecursiveFileObserver(BackupFile backupInfo, String path, int nMask, OnObserverCallback listener) {
        super(path, nMask);
        this.backupInfo = backupInfo;
        backupFiles.add(backupInfo);
        mPath = path;
        mMask = nMask;
        mCallback = listener;
    }

    public RecursiveFileObserver(String path, int nMask, OnObserverCallback listener) {
        super(path, nMask);
        mPath = path;
        mMask = nMask;
        mCallback = listener;
    }

    @Override
    public synchronized void startWatching() {
        if (mObservers != null) {
            return;
        }
        mObservers = new ArrayList<SingleFileObserver>();
        addSingleFileObserver(mObservers, mPath, false);
    }

    @Override
    public synchronized void stopWatching() {
        if (mObservers == null) {
            return;
        }
        for (SingleFileObserver singleFileObserver : mObservers) {
            singleFileObserver.stopWatching();
        }
        // Resetting to null lets a later startWatching rebuild the observers from a fresh walk.
        mObservers.clear();
        mObservers = null;
    }

    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS removes flag bits outside the event range, such as the one set
        // for directory entries, so a created directory still matches CREATE.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.MOVED_TO:
                Log.d(TAG, "MOVED_TO: " + path);
                onCreateDir(path);
                break;
            case FileObserver.CREATE:
                Log.d(TAG, "CREATE: " + path);
                onCreateDir(path);
                break;
        }
    }

    /**
     * Walks the tree depth-first with an explicit stack: each popped directory gets an observer,
     * and its subdirectories, plus its regular files when isCallback is true, are pushed. With
     * isCallback, files are reported instead of watched. For a new directory /a holding file x and
     * subdirectory b, /a and /a/b get observers and /a/x goes to callback. Entries later in
     * listFiles order are popped first.
     */
    private void addSingleFileObserver(final List<SingleFileObserver> observers, String rootPath, boolean isCallback) {
        List<SingleFileObserver> tmpObservers = new ArrayList<SingleFileObserver>();
        Stack<String> stack = new Stack<String>();
        stack.push(rootPath);
        while (!stack.isEmpty()) {
            String parent = stack.pop();
            final File path = new File(parent);
            if (isCallback && path.isFile()) {
                if (!path.getName().startsWith(".") && !"..".equals(path.getName())) {
                    callback(path);
                }
                continue;
            }
            tmpObservers.add(new SingleFileObserver(parent, mMask));
            // listFiles returns null for an unreadable directory, which then simply has no
            // children pushed.
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() || (isCallback && child.isFile())) {
                        stack.push(child.getPath());
                    }
                }
            }
        }
        // Observers start only after the walk and are added to the shared list last, so a partly
        // built subtree is never visible in it.
        for (SingleFileObserver singleFileObserver : tmpObservers) {
            singleFileObserver.startWatching();
        }
        observers.addAll(tmpObservers);
    }

    /**
     * A new directory may already hold files made before its observer existed, so the walk is run
     * with isCallback true to report them. Names starting with a dot or ending in .tmp are not
     * reported.
     */
    private void onCreateDir(String path) {
        final File file = new File(path);
        if (file.isDirectory()) {
            synchronized (this) {
                if (mObservers != null) {
                    addSingleFileObserver(mObservers, path, true);
                }
            }
        } else if (file.isFile() && !file.getName().startsWith(".")
                && !file.getName().startsWith("..")
                && !file.getName().endsWith(".tmp")) {
            callback(file);
        }
    }

    // Checks the file length once a second until it stops changing, then reports the file.
    private void checkFileLen(final File file, int nCount) {
        // Counts 0 to 14 each schedule one check, so a file still growing after about 15 seconds
        // is never passed to onAdd; it stays in mAddList, and later events for it are ignored
        // while it remains there.
        if(nCount >= 15) {
            return;
        }

        Log.d(TAG, "checkFileLen: ====== " + nCount);

        final int finalNCount = nCount + 1;
        // Captured now and compared one second later inside the runnable.
        final long mOldLen = file.length();
        // Posting to the main looper means each length check and every onAdd call runs on the main
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean bClose = mOldLen == file.length();
                    Log.d(TAG, "checkFileLen: ====== " + file.length());
                    Log.d(TAG, "file io is Close: ====== " + bClose);
                    if (bClose) {
                        mCallback.onAdd(backupInfo,file);
                    } else {
                        checkFileLen(file, finalNCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    private void callback(File file) {
        if (mCallback == null) {
            return;
        }
        if (file == null || !file.isFile()) {
            return;
        }

        // contains relies on File.equals; the loop below also compares the path strings.
        if(mAddList.contains(file)) {
            Log.d(TAG, "contains callback: file is added");
            return ;
        }

        for(File oldFile: mAddList) {
            if(oldFile.getPath().equals(file.getPath())) {
                Log.d(TAG, "callback: file is added");
                return ;
            }
        }

        Log.d(TAG, "callback: mAddList size is " + mAddList.size());
        // The oldest entry is dropped only once the size exceeds 50, so for example size 51 drops
        // to 50 and grows back to 51.
        if(!EmptyUtils.isEmpty(mAddList) && mAddList.size() > 50 ) {
            mAddList.remove(0);
        }
        mAddList.add(file);
        checkFileLen(file, 0);
    }

    /**
     * The event path it receives is a name relative to the watched directory.
     */
    class SingleFileObserver extends FileObserver {
        private String mRootPath;

        public SingleFileObserver(String path) {
            this(path, ALL_EVENTS);
            mRootPath = path;
        }

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mRootPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // For example, mRootPath /sdcard/DCIM and path a.jpg give /sdcard/DCIM/a.jpg.
            String newPath = mRootPath + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }

    public interface OnObserverCallback {
        /**
         * Called on the main thread once the file's length has held steady for one second.
         */
        void onAdd(BackupFile backupFile,File file);
    }


    public String getmPath() {
        return mPath;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<BackupFile> getBackupFiles() {
        return backupFiles;
    }

    public void addBackupFile(BackupFile backupInfo) {
        for(BackupFile backupFile: backupFiles) {
            // Compares by reference, so a distinct but equal BackupFile object is still added.
            if(backupFile == backupInfo) {
                return ;
            }
        }

        backupFiles.add(backupInfo);
    }
}
