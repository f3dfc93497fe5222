package com.gartalin.peacock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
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
    private String root;
    private final DbFileArray list = new DbFileArray();

    /** Folders "", "A", "B" with videos, "Pics" with a picture only. */
    @Before
    public void makeDatabase() throws Exception {
        root = tmp.getRoot().getPath();
        new File(root, StorageDatabase.DB_FOLDER).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StorageDatabase.getDbPath(root), null);
        db.execSQL("CREATE TABLE dirs(id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE files(id INTEGER PRIMARY KEY, dir_id INTEGER, name TEXT, size INTEGER, "
                + "mod_time INTEGER, media_type INTEGER, duration INTEGER, width INTEGER, height INTEGER, thumb BLOB)");
        String[] dirs = {"", "A", "B", "Pics"};
        for (int i = 0; i < dirs.length; i++)
            db.execSQL("INSERT INTO dirs VALUES (?, ?)", new Object[] {i + 1, dirs[i]});
        Object[][] files = {{1, "z.mp4", 200, 300, 3}, {2, "b.mp4", 50, 100, 3}, {2, "a.mp4", 300, 200, 3},
            {3, "c.mp4", 150, 50, 3}, {4, "p.jpg", 500, 10, 1}};
        for (Object[] f : files) {
            db.execSQL("INSERT INTO files(dir_id, name, size, mod_time, media_type, thumb) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {f[0], f[1], (Integer) f[2] * 1024, f[3], f[4], new byte[] {(byte) f[1].hashCode()}});
            File file = new File(root + "/" + dirs[(Integer) f[0] - 1], (String) f[1]);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        db.setVersion(123);
        db.close();
        list.setRootPath(root);
    }

    @After
    public void closeDatabase() {
        list.term();
    }

    private String[] names() {
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.getFileName(i);
        return names;
    }

    @Test
    public void filtersBySelectedFolderExcludedFoldersAndSize() {
        assertEquals(0, list.init(3));
        assertEquals(123, list.getDatabaseVersion());
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        assertArrayEquals(new String[] {"a.mp4", "b.mp4", "c.mp4", "z.mp4"}, names());
        assertEquals(root + "/A/a.mp4", list.getFileFullPath(0));
        assertEquals(root + "/z.mp4", list.getFileFullPath(3));
        assertArrayEquals(new byte[] {(byte) "a.mp4".hashCode()}, list.getThumbData(0));

        list.setSelectedPath("A");
        list.init(3);
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        assertArrayEquals(new String[] {"a.mp4", "b.mp4"}, names());

        list.setSelectedPath(null);
        list.addExcludePath("A");
        list.setFilterSmallContent(true);
        list.init(3);
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        assertArrayEquals(new String[] {"c.mp4", "z.mp4"}, names());
        // the folder list holds every folder with videos, the excluded one too
        assertEquals(3, list.getDirCount());
        assertEquals("A", list.getDirByArrayIndex(1).name);

        list.resetExcludePath();
        list.init(3);
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        assertArrayEquals(new String[] {"a.mp4", "c.mp4", "z.mp4"}, names());
    }

    @Test
    public void sortsByNameAndByDate() {
        list.init(3);
        list.sortFiles(DbFileArray.SortType.BY_DATE);
        assertEquals(DbFileArray.SortType.BY_DATE, list.getSortType());
        assertArrayEquals(new String[] {"c.mp4", "b.mp4", "a.mp4", "z.mp4"}, names());
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        assertArrayEquals(new String[] {"a.mp4", "b.mp4", "c.mp4", "z.mp4"}, names());
    }

    @Test
    public void deleteFileRemovesFileAndRowWhilePositionsStay() {
        list.init(3);
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        list.deleteFile(1);
        list.deleteFile(2);
        assertFalse(new File(root, "A/b.mp4").exists());
        assertFalse(new File(root, "B/c.mp4").exists());
        assertTrue(new File(root, "A/a.mp4").exists());
        assertArrayEquals(new String[] {"a.mp4", "b.mp4", "c.mp4", "z.mp4"}, names());
        list.init(3);
        list.sortFiles(DbFileArray.SortType.BY_NAME);
        assertArrayEquals(new String[] {"a.mp4", "z.mp4"}, names());
    }

    @Test
    public void initWithoutDatabaseFails() {
        list.setRootPath(root + "/nothing");
        assertEquals(-1, list.init(3));
        assertFalse(list.isReady());
        assertEquals(0, list.getCount());
    }
}
