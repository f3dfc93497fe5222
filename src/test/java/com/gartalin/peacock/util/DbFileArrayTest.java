/*
 * Builds a real SQLite database in a temporary folder with the expected schema, then checks init,
 * both sorts, full paths, and init failing when no database exists.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DbFileArrayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sortsByNameAndByDate() {
        String root = tmp.getRoot().getPath();
        new File(root, StorageDatabase.DB_FOLDER).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StorageDatabase.getDbPath(root), null);
        db.execSQL("CREATE TABLE dirs(id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE files(id INTEGER PRIMARY KEY, dir_id INTEGER, name TEXT, size INTEGER, "
                + "mod_time INTEGER, media_type INTEGER, duration INTEGER, width INTEGER, height INTEGER, thumb BLOB)");
        // Folder 2 has the empty name, so its file lives in the root.
        db.execSQL("INSERT INTO dirs VALUES (1, 'A'), (2, '')");
        // Ids follow insert order: b.mp4 (1), C.mp4 (2), a.mp4 (3), p.jpg (4). Only p.jpg is of
        // type 1, so init(3) loads three files.
        db.execSQL("INSERT INTO files(dir_id, name, mod_time, media_type) VALUES "
                + "(1, 'b.mp4', 300, 3), (2, 'C.mp4', 100, 3), (1, 'a.mp4', 200, 3), (1, 'p.jpg', 50, 1)");
        db.close();
        DbFileArray list = new DbFileArray();
        list.setRootPath(root);
        assertEquals(0, list.init(3));
        list.sortFiles(DbFileArray.SortType.BY_DATE);
        assertEquals(DbFileArray.SortType.BY_DATE, list.getSortType());
        // Ascending mod_time: C (100), a (200), b (300).
        assertEquals("C.mp4 a.mp4 b.mp4", list.getFileName(0) + " " + list.getFileName(1) + " " + list.getFileName(2));
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        // Names compare ignoring case, giving a, b, C; C.mp4 is in the root folder, so its path
        // has no extra slash.
        assertEquals(root + "/A/a.mp4 " + root + "/A/b.mp4 " + root + "/C.mp4",
                list.getFileFullPath(0) + " " + list.getFileFullPath(1) + " " + list.getFileFullPath(2));
        assertEquals(3, list.getCount());
        list.term();
    }

    @Test
    public void initWithoutDatabaseFails() {
        DbFileArray list = new DbFileArray();
        list.setRootPath(tmp.getRoot().getPath());
        // No database file exists under the root, so open returns false and the list stays empty
        // and not ready.
        assertEquals(-1, list.init(3));
        assertFalse(list.isReady());
        assertEquals(0, list.getCount());
    }
}
