/*
 * Builds a filtered, sortable list of one media type's files from a storage device's database and
 * serves the files by position. Callers first set the root path, the selected folder, the excluded
 * folders and the small-file filter, and then call init. init opens the StorageDatabase, copies
 * its folders and the files that pass the filters, and marks the list ready; term clears both
 * lists and closes the database. Positions index the list as it was last loaded or sorted.
 * Thumbnails and deletions go through the database that init left open.
 */
package com.gartalin.peacock.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The in-memory list of one storage device's files of one media type, read from the device's
 * database. Folder names are relative to the root path, with no leading '/'. Its methods lock the
 * list, so the UI thread and the work thread can share it.
 */
public class DbFileArray {
    public enum SortType { BY_NAME, BY_DATE, BY_COLOR }

    /** Files under this size are left out while the small-file filter is on. */
    public static final long SMALL_CONTENT_SIZE = 100 * 1024;

    /**
     * Owned by this list: open from a successful init until term or the next init, and read again
     * by getThumbData and deleteFile.
     */
    private final StorageDatabase mDb = new StorageDatabase();
    /**
     * The files that passed init's filters, in query order (row id) until sortFiles reorders them;
     * every index argument refers to this list.
     */
    private final List<StorageDatabase.DbFile> mFiles = new ArrayList<StorageDatabase.DbFile>();
    private final List<StorageDatabase.DbPath> mDirs = new ArrayList<StorageDatabase.DbPath>();
    private final List<String> mExcludePaths = new ArrayList<String>();
    private String mRootPath;
    private String mSelectedPath;
    private boolean mFilterSmall = false;
    private boolean mReady = false;
    private long mDatabaseVersion = 0;
    private SortType mSortType;

    public synchronized void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public synchronized String getRootPath() {
        return mRootPath;
    }

    public synchronized void resetPath() {
        mRootPath = null;
        mSelectedPath = null;
    }

    /** Only this folder's files are listed; null lists all folders. */
    public synchronized void setSelectedPath(String path) {
        mSelectedPath = path;
    }

    public synchronized String getSelectedPath() {
        return mSelectedPath;
    }

    public synchronized void addExcludePath(String path) {
        mExcludePaths.add(path);
    }

    public synchronized void resetExcludePath() {
        mExcludePaths.clear();
    }

    public synchronized void setFilterSmallContent(boolean filterSmall) {
        mFilterSmall = filterSmall;
    }

    /**
     * Loads the folders and the files of the media type that pass the filters. Returns 0, or -1
     * when the database can't be opened.
     */
    public synchronized int init(int mediaType) {
        // Clearing first means that a failed init leaves an empty list that is not ready, never
        // the previous contents.
        term();
        if (mRootPath == null || !mDb.open(mRootPath))
            return -1;
        // Read once here, so getDatabaseVersion reports the version this list was loaded from,
        // even if the database changes later.
        mDatabaseVersion = mDb.getVersion();
        mDirs.addAll(mDb.queryDirs(mediaType));
        for (StorageDatabase.DbFile f : mDb.queryFiles(mediaType)) {
            // An exact match on the folder name, so a selected folder does not take in its
            // subfolders; "" selects only the root's own files.
            if (mSelectedPath != null && !mSelectedPath.equals(f.path))
                continue;
            // Also an exact folder-name match, so excluding "A" still keeps files in "A/B".
            if (mExcludePaths.contains(f.path))
                continue;
            // SMALL_CONTENT_SIZE is 100 * 1024 = 102400, so with the filter on a file of 102399
            // bytes is dropped and one of 102400 is kept.
            if (mFilterSmall && f.size < SMALL_CONTENT_SIZE)
                continue;
            mFiles.add(f);
        }
        mReady = true;
        return 0;
    }

    public synchronized void term() {
        mReady = false;
        mFiles.clear();
        mDirs.clear();
        mDb.close();
    }

    public synchronized boolean isReady() {
        return mReady;
    }

    public synchronized int getCount() {
        return mFiles.size();
    }

    public synchronized StorageDatabase.DbFile getFileByIndex(int index) {
        // Out-of-range indexes, including any index after a failed init, give null rather than
        // throwing, and the other per-index getters pass that null on.
        return (index >= 0 && index < mFiles.size()) ? mFiles.get(index) : null;
    }

    public synchronized String getFileName(int index) {
        StorageDatabase.DbFile f = getFileByIndex(index);
        return f == null ? null : f.name;
    }

    /** root/folder/name, or null. */
    public synchronized String getFileFullPath(int index) {
        StorageDatabase.DbFile f = getFileByIndex(index);
        if (f == null)
            return null;
        // With root "/sdcard" and name "x.jpg", folder "" gives "/sdcard/x.jpg" and folder "DCIM"
        // gives "/sdcard/DCIM/x.jpg", so the root folder gets no doubled slash.
        return f.path.length() == 0 ? mRootPath + "/" + f.name : mRootPath + "/" + f.path + "/" + f.name;
    }

    /** The file's row id in the database, or -1. */
    public synchronized long getFileRowId(int index) {
        StorageDatabase.DbFile f = getFileByIndex(index);
        return f == null ? -1 : f.rowId;
    }

    public synchronized byte[] getThumbData(int index) {
        StorageDatabase.DbFile f = getFileByIndex(index);
        // The thumbnail is not held in the list; each call queries the database opened by init.
        return f == null ? null : mDb.getThumb(f.rowId);
    }

    /** Every folder that holds files of the media type, excluded ones too. */
    public synchronized int getDirCount() {
        return mDirs.size();
    }

    public synchronized StorageDatabase.DbPath getDirByArrayIndex(int index) {
        return (index >= 0 && index < mDirs.size()) ? mDirs.get(index) : null;
    }

    public synchronized void sortFiles(SortType sortType) {
        mSortType = sortType;
        if (sortType == SortType.BY_NAME) {
            Collections.sort(mFiles, new Comparator<StorageDatabase.DbFile>() {
                public int compare(StorageDatabase.DbFile a, StorageDatabase.DbFile b) {
                    // Names compare without regard to case, so "a.mp4" comes before "C.mp4"; equal
                    // names fall back to a case-sensitive folder comparison.
                    int r = a.name.compareToIgnoreCase(b.name);
                    return r != 0 ? r : a.path.compareTo(b.path);
                }
            });
        } else if (sortType == SortType.BY_DATE) {
            Collections.sort(mFiles, new Comparator<StorageDatabase.DbFile>() {
                public int compare(StorageDatabase.DbFile a, StorageDatabase.DbFile b) {
                    // Ascending, so the oldest modification time comes first.
                    return Long.compare(a.modTime, b.modTime);
                }
            });
        }
    }

    public synchronized SortType getSortType() {
        return mSortType;
    }

    /**
     * Deletes the file from storage and its row from the database. The list keeps its positions
     * until the next init, so that several files can be deleted by position in one pass.
     */
    public synchronized void deleteFile(int index) {
        StorageDatabase.DbFile f = getFileByIndex(index);
        if (f == null)
            return;
        // The full path is built from the list entry before the row is removed, because the row id
        // and names come from that entry.
        new File(getFileFullPath(index)).delete();
        mDb.deleteFile(f.rowId);
    }

    /** The version of the database that init last read, 0 before any init. */
    public synchronized long getDatabaseVersion() {
        return mDatabaseVersion;
    }
}
