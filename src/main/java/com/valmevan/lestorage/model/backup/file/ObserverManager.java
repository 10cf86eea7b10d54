/*
 * Keeps one recursive file observer per watched folder path and passes file-add events on to
 * registered listeners. addObserver either attaches a BackupFile record to an existing observer
 * with the same path, or creates and starts a new one. removeObserver detaches the records of one
 * backup type and stops observers left with none. Both lists are plain ArrayLists shared by every
 * caller of getInstance.
 */
package com.valmevan.lestorage.model.backup.file;

import android.util.Log;

import com.valmevan.lestorage.repository.database.bean.BackupFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObserverManager {
    private static final String TAG=ObserverManager.class.getSimpleName();
    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<>();
    private List<OnFileChangeListener> fileChangeListeners=new ArrayList<>();
    /**
     * Only regular files reach listeners; directory events and the BackupFile argument are not
     * passed on.
     */
    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile backupFile, File file) {
            Log.d(TAG, "onAdd: file is " + file.getPath());
            if (file.isFile()) {
                for(OnFileChangeListener listener:fileChangeListeners){
                    listener.onAdd(file);
                }
            }
        }
    };

    /**
     * Created on the first call with no locking; later calls return the same instance.
     */
    public static ObserverManager getInstance(){
        if(INSTANCE==null){
            INSTANCE=new ObserverManager();
        }
        return INSTANCE;
    }
    private static ObserverManager INSTANCE;
    /*添加监听*/
    public void addObserver(BackupFile mBackupInfo) {
        Log.d(TAG, "addObserver: " + mBackupInfo.toString());
        // 384: 监听文件新建与移入事件
        RecursiveFileObserver fileObserver = new RecursiveFileObserver(
                mBackupInfo, mBackupInfo.getPath(),
                384,
                mObserverListener);
        // The new observer is built before this check. If the path /a is already watched for
        // pictures, adding /a for video attaches the record to the existing observer and the new
        // one is dropped unstarted. A record whose type is already attached is ignored.
        for (RecursiveFileObserver observer : mFileObserverList) {
            if (observer == fileObserver || observer.getmPath().equals(mBackupInfo.getPath())) {
                for (BackupFile dbInfo : observer.getBackupFiles()) {
                    if (dbInfo.getType().equals(mBackupInfo.getType()))
                        return;
                }
                observer.addBackupFile(mBackupInfo);
                return;
            }
        }
        // Only a path not yet watched gets its own started observer.
        mFileObserverList.add(fileObserver);
        Log.d(TAG, "addObserver: start watching ... " + fileObserver.getmPath());
        fileObserver.startWatching();
    }
    /*移除监听*/
    public void removeObserver(int backupType) {
        Log.d(TAG, "removeObserver: backupType is " + backupType);

        // A folder watched for pictures and video keeps its observer after the picture records are
        // removed.
        Iterator<RecursiveFileObserver> it = mFileObserverList.iterator();
        while (it.hasNext()) {
            RecursiveFileObserver observer = it.next();
            Iterator<BackupFile> backupFileIterator = observer.getBackupFiles().iterator();
            while (backupFileIterator.hasNext()) {
                BackupFile backupInfo = backupFileIterator.next();
                //移除类型
                if (backupInfo.getType().intValue() == backupType) {
                    backupFileIterator.remove();
                }
            }
            //没有监听就停用
            if (observer.getBackupFiles() == null || observer.getBackupFiles().size() == 0) {
                Log.d(TAG, "removeObserver: stop watching ...  " + observer.getmPath());
                observer.stopWatching();
                it.remove();
            }
        }
    }

    /**
     * A repeat registration is ignored and still returns true.
     */
    public boolean addObserverListener(OnFileChangeListener listener) {
        if (!fileChangeListeners.contains(listener)) {
            return this.fileChangeListeners.add(listener);
        }
        return true;
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeObserverListener(OnFileChangeListener listener) {
        return this.fileChangeListeners.remove(listener);
    }

    /**
     * Receives every regular file reported by any watched folder, whatever the backup type.
     */
    public interface  OnFileChangeListener {
        void onAdd(File file);
    }
}
