/*
 * Opens a device's media database by root path and reads its folders, files and thumbnails into
 * plain objects. open must succeed before any query, getVersion or deleteFile, because they all
 * use mDb; close releases it and is called again by open. Each query closes its cursor before
 * returning.
 */
package com.gartalin.peacock.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One storage device's media database, <root>/~peacock/peacock.db, written by the media database
 * service. Tables: dirs(id, name) with folder names relative to the root, and files(id, dir_id,
 * name, size, mod_time, media_type, duration, width, height, thumb); PRAGMA user_version holds
 * the database version.
 */
public class StorageDatabase {
    public static final String DB_FOLDER = "~peacock";
    public static final String DB_NAME = "peacock.db";

    /** A folder, relative to the device root ("" for the root itself). */
    public static class DbPath {
        public long id;
        public String name;
    }

    public static class MmInfo {
        public int duration;    // ms
        public int width;
        public int height;
    }

    public static class DbFile {
        public long rowId;
        public String path;     // folder, as DbPath.name
        public String name;
        public long size;
        public long modTime;    // seconds
        public MmInfo mmInfo = new MmInfo();
    }

    /**
     * Null while closed; the queries do not check it.
     */
    private SQLiteDatabase mDb;

    public static String getDbPath(String rootPath) {
        return rootPath + "/" + DB_FOLDER + "/" + DB_NAME;
    }

    /** Opens the device's database; false when there is none or it can't be opened. */
    public boolean open(String rootPath) {
        // Closing first releases any database this object still holds before it opens another one.
        close();
        String path = getDbPath(rootPath);
        // A missing file gives false here rather than letting openDatabase fail.
        if (!new File(path).isFile())
            return false;
        try {
            // Opened read-write because deleteFile writes; NO_LOCALIZED_COLLATORS skips the locale
            // collators, so the file needs no android_metadata table.
            mDb = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            mDb = null;
        }
        return mDb != null;
    }

    public void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    public long getVersion() {
        return mDb.getVersion();
    }

    /** The folders that hold files of the media type, by name. */
    public List<DbPath> queryDirs(int mediaType) {
        List<DbPath> dirs = new ArrayList<DbPath>();
        // The subquery keeps only folders that hold at least one file of the type; the type is
        // bound as a string argument.
        Cursor c = mDb.rawQuery("SELECT id, name FROM dirs WHERE id IN "
                + "(SELECT dir_id FROM files WHERE media_type = ?) ORDER BY name",
                new String[] {String.valueOf(mediaType)});
        try {
            while (c.moveToNext()) {
                DbPath dp = new DbPath();
                dp.id = c.getLong(0);
                dp.name = c.getString(1);
                dirs.add(dp);
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            c.close();
        }
        return dirs;
    }

    /** The files of the media type, without their thumbnails. */
    public List<DbFile> queryFiles(int mediaType) {
        List<DbFile> files = new ArrayList<DbFile>();
        // The inner join leaves out files whose dir_id has no dirs row, and ORDER BY f.id gives a
        // fixed order before any sort. Thumbnails are left out and fetched one at a time by
        // getThumb.
        Cursor c = mDb.rawQuery("SELECT f.id, d.name, f.name, f.size, f.mod_time, f.duration, "
                + "f.width, f.height FROM files f JOIN dirs d ON f.dir_id = d.id "
                + "WHERE f.media_type = ? ORDER BY f.id",
                new String[] {String.valueOf(mediaType)});
        try {
            while (c.moveToNext()) {
                DbFile f = new DbFile();
                f.rowId = c.getLong(0);
                f.path = c.getString(1);
                f.name = c.getString(2);
                // SQLite NULLs in these numeric columns read as 0.
                f.size = c.getLong(3);
                f.modTime = c.getLong(4);
                f.mmInfo.duration = c.getInt(5);
                f.mmInfo.width = c.getInt(6);
                f.mmInfo.height = c.getInt(7);
                files.add(f);
            }
        } finally {
            c.close();
        }
        return files;
    }

    /** The stored thumbnail of a file, or null. */
    public byte[] getThumb(long rowId) {
        Cursor c = mDb.rawQuery("SELECT thumb FROM files WHERE id = ?",
                new String[] {String.valueOf(rowId)});
        try {
            // No row for the id gives null, and a NULL thumb column also comes back as null.
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    public void deleteFile(long rowId) {
        // Removes only the row; the file on disk is left as it is.
        mDb.delete("files", "id = ?", new String[] {String.valueOf(rowId)});
    }
}
