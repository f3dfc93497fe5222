/*
 * Holds the video player's shared state in static fields: one file database, a thumbnail cache and
 * user settings kept in private shared preferences. init must run first; it clears the database,
 * then loads the small-content filter, the selected device and that device's folder list. Each
 * storage device has its own ignored-folder list and selected directory index, swapped through
 * changeFilterList and saveFilterList. isDirSelectEnable reads a boot environment flag once.
 */
package com.gartalin.peacock.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.gartalin.libs.UbootEnv;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.LruCache;

public class SysManager
{
    public static final String PREFS_NAME = "PEACOCK_VIDEO_SETTING";
    public static final String PREFS_STORAGE_DEVICE  = "StgDevId";
    public static final String PREFS_SEL_DIR         = "SelectedDir";
    public static final String PREFS_IGNORE_SMALL    = "IgnoreSmall";
    public static final String PREFS_IGNORE_FOLDER_PREFIX = "IgnoreFolder";
    public static final String PREFS_IGNORE_FOLDER_COUNT  = "IgnoreCount";
    private static final int CACHE_CAPACITY = 256;
    // Our in-memory database
    private static DbFileArray sFileList = new DbFileArray();
    // Our cache of thumbnails
    private static LruCache<Long, Bitmap> sCache = new LruCache<Long, Bitmap>(CACHE_CAPACITY);
    
    private static final String TAG = "SysManager";
    private static Context sContext = null;// FIXME memory leak
    /**
     * Holds -1 until the boot environment has been read; after that, 0 means directory selection
     * is off and any other value means on.
     */
    private static int sEnvCustomizeDirSelectDW = -1;
    
    private static final String UBOOT_ENV_DIR_SELECT = "video_ui_dir_select";

    private static String[] sFilterFolderList;
    private static int sDirSelectedIndex = 0;
    private static int  sSelectedDeviceId = 0;
    private static boolean sFilterSmall = false;
    
    private static SharedPreferences sSettings;    
    
    public static long getDatabaseVersion(){
    	return sFileList.getDatabaseVersion();
    }
    
    /**
     * Must run before the settings methods, which read and write nothing while sSettings is null.
     */
    public static void init(Context ctx){
    	sContext = ctx;
    	assert(sContext!=null);
    	// Clear in-memory database.
		sFileList.term();
		sFileList.resetPath();
    	// The stored device id decides which per-device folder list is loaded.
    	sSettings = sContext.getSharedPreferences(SysManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (sSettings != null){
    		sFilterSmall = sSettings.getBoolean(PREFS_IGNORE_SMALL, false);
    		sFileList.setFilterSmallContent(sFilterSmall);
    		sSelectedDeviceId = sSettings.getInt(PREFS_STORAGE_DEVICE, 0);
    		changeFilterList(sSelectedDeviceId);
    	}
    }
    
    public static void changeFilterList(int dvcId){
    	// Cleared first, so a device with no stored folders ends with a null list rather than
    	// keeping the previous device's list.
    	sFilterFolderList = null;
    	if (sSettings != null){
    		sDirSelectedIndex = sSettings.getInt(PREFS_SEL_DIR+dvcId, 0);
    		int fltCount = sSettings.getInt(PREFS_IGNORE_FOLDER_COUNT+dvcId, 0);
        	if (fltCount > 0)
        	{
        		sFilterFolderList = new String[fltCount];
        		for (int i=0; i<fltCount; i++)
        		{
        			// For device 1, entry 0 is read from key 1IgnoreFolder0, its count from
        			// IgnoreCount1 and its directory index from SelectedDir1; a missing entry
        			// becomes an empty string.
        			sFilterFolderList[i] = sSettings.getString(dvcId+PREFS_IGNORE_FOLDER_PREFIX+i, "");
        		}
        	}
			Log.i(TAG, "read settings.\n");
			Log.i(TAG, " FilterSmall="+sFilterSmall+" FilterCount="+fltCount);
    	}   	
    }
    
    public static void saveFilterList(int dvcId){
    	if (sSettings != null){
    		SharedPreferences.Editor editor = sSettings.edit();
    		// save filter list with deviceId
    		int filterListCount = (sFilterFolderList==null)?0:sFilterFolderList.length;
    		// Uses the same keys as changeFilterList so the list reads back. If the new count is
    		// lower, higher-numbered entries stay in the file but are never read.
    		editor.putInt(PREFS_IGNORE_FOLDER_COUNT+dvcId, filterListCount);
    		editor.putInt(PREFS_SEL_DIR+dvcId, sDirSelectedIndex);
    		if (filterListCount > 0)
    		{
    			for (int i=0; i<filterListCount; i++)
        		{
    				editor.putString(dvcId+PREFS_IGNORE_FOLDER_PREFIX+i, sFilterFolderList[i]);
        		}
    		}
    		editor.commit();
    	}    	
    }
    
    public static void save() {    	
    	// Settings are written only while the file list reports no selected path.
    	if (sFileList.getSelectedPath() == null && sSettings!=null) {
			//
			// Save our settings.
			//
    		SharedPreferences.Editor editor = sSettings.edit();
    		editor.putBoolean(PREFS_IGNORE_SMALL, sFilterSmall);
    		editor.putInt(PREFS_STORAGE_DEVICE, sSelectedDeviceId);
			editor.commit();
			// save filter list with deviceId
			saveFilterList(sSelectedDeviceId);
			Log.i(TAG, "save settings.\n");
		}
    }
    
    public static DbFileArray getFileList(){
    	return sFileList;
    }
    
    public static LruCache<Long, Bitmap> getThumbCache(){
    	return sCache;
    }
    
    public static int getSelectedDeviceId(){
    	return sSelectedDeviceId;
    }
    
    public static void setFilterSmallContent(boolean newSettings){
    	sFilterSmall = newSettings;
    }
    
    public static boolean getFilterSmallContent(){
    	return sFilterSmall;
    }
    
    public static void setSelectedDeviceId(int newDeviceId){
    	// Only ids 0 to 2 are accepted. The current list is saved under the old id before
    	// switching, then the new device's list and directory index are loaded.
    	if (newDeviceId >= 0 && newDeviceId < 3) {
    		saveFilterList(sSelectedDeviceId);
    		sSelectedDeviceId = newDeviceId;
    		changeFilterList(sSelectedDeviceId);
    	}
    	else{
    		Log.i(TAG, "Invalid device ID:"+newDeviceId+".\n");
    	}
    }
    
    public static String[] getFilterFolderList(){
    	return sFilterFolderList;
    }
    
    public static void setFilterFolderList(String[] newList){
    	// Changes memory only; the list reaches preferences at the next saveFilterList, save or
    	// device switch.
    	sFilterFolderList = newList;
    }
    
    public static int getSelectedDirIndex(){
    	return sDirSelectedIndex;
    }
    
    public static void setSelectedDirIndex(int newDirSelectedIndex){
    	sDirSelectedIndex = newDirSelectedIndex;
    }
    
    public static boolean isDirSelectEnable(){
        if (sEnvCustomizeDirSelectDW < 0) {
            // Set to 0 before reading, so a missing variable or an unparsable value leaves the
            // feature off without a retry; a value of 1 turns it on.
            sEnvCustomizeDirSelectDW = 0;
            try {
                String customize = UbootEnv.getEnv(UBOOT_ENV_DIR_SELECT);
                Log.i(TAG, "isSlideModeEnable, getEnv:" + UBOOT_ENV_DIR_SELECT + "=" + customize);
                if (customize != null) {
                    sEnvCustomizeDirSelectDW = Integer.parseInt(customize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sEnvCustomizeDirSelectDW != 0;
    }
}
