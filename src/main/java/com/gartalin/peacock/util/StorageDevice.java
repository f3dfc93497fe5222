/*
 * Maps a storage device id to its fixed mount point.
 */
package com.gartalin.peacock.util;

/** The storage devices by id: 0 internal storage, 1 SD card, 2 USB disk. */
public class StorageDevice {
    private static final String[] ROOT_PATHS = {"/LocalDisk", "/sdcard", "/udisk"};

    /** The device's mount point. */
    public static String getDevRootPath(int id) {
        // An id outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return ROOT_PATHS[id];
    }
}
