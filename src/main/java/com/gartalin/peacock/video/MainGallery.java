/*
 * Shows the video files of a database-backed file list (DbFileArray, shared through SysManager) as
 * a scrolling grid of thumbnail tiles, and starts playback with an ACTION_VIEW intent that carries
 * the list of paths. SmoothGrid pulls every cell through the Supplier callbacks. drawItem calls
 * getThumb, which returns a cached tile or caches a placeholder and queues a DecodeThumbReq on
 * mDecodeThread. The worker composes the tile with toThumbFormat and posts it to
 * mDecodeHandlerGrid, which stores it under the file's row id and redraws that cell. A broadcast
 * receiver follows database-service and media events, and storageDeviceChange reloads the list,
 * clears the cache and resets the grid. mPaint is shared by the UI thread and the worker, so every
 * use of it that changes its settings is done under its lock.
 */
package com.gartalin.peacock.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.libs.Protect;
import com.gartalin.libs.UbootEnv;
import com.gartalin.libs.Util;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.ImageDecoder;
import com.gartalin.peacock.util.LruCache;
import com.gartalin.peacock.util.SmoothGrid;
import com.gartalin.peacock.util.StorageDatabase;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.WmtDBListener;
import com.gartalin.peacock.util.WorkReq;
import com.gartalin.peacock.util.WorkReqCanceller;
import com.gartalin.peacock.util.WorkThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the grid's Supplier: SmoothGrid asks getCount, itemWidth and itemHeight for its layout,
 * calls drawItem for each visible cell, and calls onSelect when a cell is picked.
 */
public class MainGallery extends Activity implements SmoothGrid.Supplier {
    public static final String TAG = "Video MainGallery";
    /**
     * Name of the boot environment variable read through UbootEnv in onPause; only the value "yes"
     * turns on the recent-task check there.
     */
    private final String UBOOT_ENABLE_GOME_THEME = "enable_gome_theme";
    
    /**
     * Set in onCreate once the protection check passes and read by updateIcons and the directory
     * dialog; it stays null when onCreate finishes early.
     */
    public static Resources sResources = null;
    /**
     * Dialog ids are passed to showDialog and removeDialog, and are matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_ID_PLAY_MODE = 0;
    private static final int DIALOG_ID_EFFECT_MODE = 1;
    private static final int DIALOG_ID_STORAGE_DEVICE = 2;
    private static final int DIALOG_ID_SLIDESHOW_DURATION = 3;
    private static final int DIALOG_ID_FILTER_FOLDER = 4;
    private static final int DIALOG_ID_DELETE_FILE = 5;
    private static final int DIALOG_ID_OPTIONS = 6;
    private static final int DIALOG_ID_ABOUT = 7;
    private static final int DIALOG_ID_PROPERTIES = 8;
    private static final int DIALOG_ID_DIR_SELECT = 9;
    
    private static final int MENU_GROUP_NONE = 0;
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_ID_FILMSTRIP = 1001;
    private static final int MENU_ID_SLIDESHOW = 1004;
    private static final int MENU_ID_FILTER_SMALL = 1005;
    private static final int MENU_ID_FILTER_FOLDER = 1006;
    private static final int MENU_ID_REFRESH_DATABASE = 1007;
    private static final int MENU_ID_STORAGE_DEVICE = 1008;
    private static final int MENU_ID_SLIDESHOW_DURATION = 1009;
    private static final int MENU_ID_ABOUT = 1010;
        
    private static final int MENU_ID_SORT_BY_NAME = 2001;
    private static final int MENU_ID_SORT_BY_DATE = 2002;
    private static final int MENU_ID_SORT_BY_COLOR = 2003;
    
    private static final int OPTION_TYPE_PLAY = 0;
    private static final int OPTION_TYPE_DELETE = 1;
    private static final int OPTION_TYPE_PROPERTIES = 2;
    
    /**
     * What code the worker puts on a finished-thumbnail message; onDestroy removes queued messages
     * with this code.
     */
    private static final int HANDLER_ID_DECODE_THUMB = 1000;
    
    /**
     * Target box for the sample-size estimate in getThumb in grid mode; the matching _S values are
     * used in simple mode.
     */
    public static final int THUMB_WIDTH = 160;
    public static final int THUMB_HEIGHT = 120;
    /**
     * Base cell size in grid mode; onCreate adjusts the height, and for 1024x600 or 800x600 also
     * the width, to suit the screen.
     */
    public static final int ITEM_WIDTH = 265;
    public static final int ITEM_HEIGHT = 206;
    public static final int ITEM_ICON_WIDTH = 69;
    public static final int ITEM_ICON_HEIGHT = 86;
    
    public static final int THUMB_WIDTH_S = 80;
    public static final int THUMB_HEIGHT_S = 60;
    public static final int ITEM_WIDTH_S = 400;
    public static final int ITEM_HEIGHT_S = 103;
    /**
     * Cell size chosen in onCreate; it stays -1 until then. itemWidth and itemHeight return it,
     * and toThumbFormat uses it as the size of every tile it creates.
     */
    private int mItemWidth = -1;
    private int mItemHeight = -1;
    
    public final static String DB_SERVICE_STRING = "com.gartalin.wmtdbservice.WMTDBSERVICE";

    /**
     * Reusable list of paths for the play intent; each caller clears it before filling it, and
     * startPlayList takes its first entry as the intent data.
     */
    private ArrayList<String> mMediaList = new ArrayList<String>();
    
    /**
     * Taken from SysManager when the activity object is constructed, which is before onCreate
     * calls SysManager.init.
     */
    DbFileArray mFileList = SysManager.getFileList();
    SmoothGrid  mGrid;
    
    /**
     * Runs DecodeThumbReq.execute off the UI thread; it is started in onCreate and told to exit in
     * onDestroy.
     */
    WorkThread mDecodeThread = new WorkThread();
    /**
     * Placeholder tile, built in onCreate, that getThumb caches under a row id while the real tile
     * is being decoded.
     */
    Bitmap mDummyThumb = null;
    Bitmap mFailedThumb = null;
    Bitmap mItemBg = null;
    Bitmap mItemNull = null;
    Bitmap mItemSelectBox = null;
    Bitmap mItemChecked = null;
    Paint mPaint;
    
    /**
     * Shared cache of finished tiles keyed by file row id. A null value counts as a miss, so
     * getThumb will decode that row again.
     */
    LruCache<Long, Bitmap> mCache = SysManager.getThumbCache();
    /**
     * Grid index mapped to checked state in multi-select mode. fetchFilelist replaces it only when
     * the list has files, so it stays null until the first non-empty load, and an empty reload
     * keeps the previous map.
     */
    LruCache<Integer, Boolean> mMultiSelectMap = null;
    
    TextView mFileNotify;
    Button mBtnDirSelect;
    ImageButton mBtnOption;
    ImageButton mBtnMultiSelect;
    ImageButton mBtnStorage;
    /**
     * Set once a fill_end event arrives for the selected device and cleared by connect, sync-start
     * and media-removal events; the refresh-database menu item works only while it is true.
     */
    private boolean mIsDbIdle = false;
    private boolean mIsMultiSelect = false;
    /**
     * Cleared when the launch intent names a single path; while false the folder-filter menu item
     * is removed.
     */
    private boolean mEnableFilter = true;
    /**
     * Set when a broadcast action equals the database file path of the selected device and cleared
     * only when the user picks another device. It decides whether a fill_start event shows the
     * progress bar or reloads the list.
     */
    private boolean mDBLocked = false;
    ImageView mOptionBar;
    
    /**
     * Extra keys attached to the play intent in startPlayList.
     */
    private static final String VIDEO_LIST = "android.intent.wmt_extra.video_list";
    private static final String VIDEO_CURRENT = "android.intent.wmt_extra.video_current";
    private static final String VIDEO_REPEAT = "android.intent.wmt_extra.video_repeat";
    private static final String VIDEO_PLAY_ALL = "android.intent.wmt_extra.video_play_all";

    /**
     * True when the launch intent carries a "path" extra; it selects the small cell sizes, the
     * small thumbnail box and the simple-mode drawing offsets.
     */
    public boolean bIsSimpleMode = false;
    ProgressBar 		mProgressBar;

    // polls the database service state until its socket is established
    Timer   mTimerGetState = new Timer();
    
    /**
     * Releases the bitmaps decoded in onCreate; onDestroy calls it after the decode thread has
     * been told to exit. The fields still point at the recycled bitmaps, so nothing may draw with
     * them afterwards.
     */
    void recycleBmp()
    {
    	if(mDummyThumb != null)
		{
    		mDummyThumb.recycle();
		}
    	
    	if(mFailedThumb != null)
		{
    		mFailedThumb.recycle();
		}
    	
    	if(mItemBg != null)
		{
    		mItemBg.recycle();
		}
    	
    	if(mItemNull != null)
		{
    		mItemNull.recycle();
		}
    	
    	if(mItemSelectBox != null)
		{
    		mItemSelectBox.recycle();
		}
    	if ( mItemChecked != null )
    	{
    		mItemChecked.recycle();
    	}
    	
    }
   @Override
    public void onCreate(Bundle savedInstanceState) {
	    boolean bVerify;
    	super.onCreate(savedInstanceState);
    	
    	if(!( bVerify = Protect.verify() ) )
	    {
	       finish();
	    }
    	else
    	{
        	// Simple mode is decided from the launch extras before the layout code below, because
        	// it picks the cell sizes and bitmaps.
        	bIsSimpleMode = false;
        	
        	Intent intent = getIntent();
        	if(intent != null )
        	{
        		Bundle bundle = intent.getExtras();
        		if(bundle != null)
        		{
        			String filename = bundle.getString("path");
        			if(filename != null)
        				bIsSimpleMode = true;
        		}
        	}
    		
        	// The platform requires window features to be requested before setContentView.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        	setContentView(R.layout.main);
        	sResources = getResources();

        	// get item size by screen resolution
        	Display display = getWindowManager().getDefaultDisplay();
        	// The cell size is chosen by exact screen size, with four known cases and a default.
        	// For example, 1024x600 in grid mode gives a 267x266 cell drawn with the _600
        	// background bitmaps.
        	int w = display.getWidth();
        	int h = display.getHeight();
		
        	if(w == 800 && h == 480)
        	{
        		if(!bIsSimpleMode)
        		{
        			mItemWidth = ITEM_WIDTH;
        			mItemHeight = ITEM_HEIGHT;
        			mItemBg = BitmapFactory.decodeResource(sResources, R.drawable.video_item_bg);
        			mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.video_item_null);
        		
        		}
        		else
        		{
        			mItemWidth = ITEM_WIDTH_S;
        			mItemHeight = ITEM_HEIGHT_S;  	
        		}
        	}
        	else if( (w == 800 || w == 1024) && h == 600 )
        	{
        		if(!bIsSimpleMode)
        		{
        			// 265+2 = 267 wide and 206+60 = 266 high.
        			mItemWidth = ITEM_WIDTH + 2;
        			mItemHeight = ITEM_HEIGHT + 60;
        			mItemBg = BitmapFactory.decodeResource(sResources, R.drawable.video_item_bg_600);
        			mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.video_item_null_600);
        		}
        		else
        		{
        			mItemWidth = ITEM_WIDTH_S;
        			mItemHeight = ITEM_HEIGHT_S + 30;        		
        		}
        	}
        	else if(w == 1024 && h == 768)
        	{
        		if(!bIsSimpleMode)
        		{
        			mItemWidth = ITEM_WIDTH;
        			mItemHeight = 233;
        			mItemBg = BitmapFactory.decodeResource(sResources, R.drawable.video_item_bg_768);
        			mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.video_item_null_768);
        		}
        		else
        		{
        			mItemWidth = ITEM_WIDTH_S;
        			mItemHeight = 116;        		
        		}

        	}
        	else if(w == 1024 && h == 576)
        	{
        		if(!bIsSimpleMode)
        		{
        			mItemWidth = ITEM_WIDTH;
        			mItemHeight = 254;
        			mItemBg = BitmapFactory.decodeResource(sResources, R.drawable.video_item_bg_576);
        			mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.video_item_null_576);
        		}
        		else
        		{
        			mItemWidth = ITEM_WIDTH_S;
        			mItemHeight = 127;        		
        		}

        	}
        	else
        	{
	    		if(!bIsSimpleMode)
	    		{
	    			mItemWidth = ITEM_WIDTH;
	    			mItemHeight = ITEM_HEIGHT;
	    			mItemBg = BitmapFactory.decodeResource(sResources, R.drawable.video_item_bg);
	    			mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.video_item_null);
	    		
	    		}
	    		else
	    		{
	    			mItemWidth = ITEM_WIDTH_S;
	    			mItemHeight = ITEM_HEIGHT_S;  	
	    		}
        	}

        	// In simple mode none of the branches above loads mItemNull, so the small empty-cell
        	// bitmap is loaded here. drawItem and toThumbFormat both draw it in that mode.
        	if(bIsSimpleMode)
        	{
        		if(mItemNull == null)
        		{
           			mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.video_item_null_s);
        		}
        	}
        	
        	SysManager.init(this);

        	// One Paint is used both by drawItem on the UI thread and by toThumbFormat on the
        	// decode worker, which is why those two methods lock it.
        	mPaint = new Paint();
        	mPaint.setAntiAlias(true);
        	mPaint.setStyle(Paint.Style.FILL);

        	mGrid = new SmoothGrid(this);
        	mGrid.setSupplier(this);
        	mGrid.setLoopFocus(true);
        	// mFailedThumb must be loaded before the placeholder is built, because toThumbFormat
        	// falls back to it when its source bitmap is null.
        	mItemSelectBox = BitmapFactory.decodeResource(sResources, R.drawable.frame_hand);
        	mItemChecked = BitmapFactory.decodeResource(sResources, R.drawable.checked);
        	mFailedThumb = BitmapFactory.decodeResource(sResources, R.drawable.thumb_error);
        	Bitmap bmpDefault = BitmapFactory.decodeResource(sResources, R.drawable.thumb_default);
        	// The placeholder goes through the same composition as real tiles, so it needs the
        	// cell size, mItemBg or mItemNull, and mPaint, all set above. A play time of 0 leaves
        	// out the duration text.
        	mDummyThumb = toThumbFormat(0, bmpDefault, (String)getText(R.string.generating),0);
        	
        	mBtnDirSelect = findViewById(R.id.btnDirSelect);
        	mBtnOption = findViewById(R.id.btnOption);
        	mBtnMultiSelect = findViewById(R.id.btnMultiSelect);

        	mBtnStorage = findViewById(R.id.btnStorage);
        	mFileNotify = findViewById(R.id.FileNotifyText);

        	RelativeLayout relLayout = findViewById(R.id.RelativeLayout01);
        	RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        	lpGrid.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	lpGrid.addRule(RelativeLayout.BELOW,R.id.optionBar);
        	// The grid fills the rest of the layout below the option bar.
        	relLayout.addView(mGrid, lpGrid);

        	mProgressBar = findViewById(R.id.ProgressBar01);
        	// The grid was added after the progress bar, so the bar is raised to stay drawn on top
        	// of it.
        	mProgressBar.bringToFront();

        	if(SysManager.isDirSelectEnable())
        	{
        		mBtnDirSelect.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		mBtnDirSelect.setVisibility(View.GONE);
        	}
        	// The worker is started before the grid can ask for thumbnails. The receiver is
        	// registered before the database listener starts, so the listener's first events are
        	// not missed.
        	mDecodeThread.start();
        	dbStatusReceiver(true);
        	WmtDBListener.startWithContent(this);
        	setupListener();
        	
        	// get state cmd
        	mTimerGetState.schedule(new GetState(), 1000, 1000);
        	
        	// updateIcons needs the buttons found above and sResources; it also hides the
        	// directory button when a selected path is already set.
        	updateIcons();
    	}
    }
    
    @Override
	protected void onPause()
    {
    // Acts only when the boot variable is "yes"; null, "no" or any other value leaves the flag
    // false and nothing happens. When enabled, it checks the most recent task (the loop runs once,
    // for index 0) and finishes this activity if that task's base intent targets the stock
    // launcher class.
    super.onPause();
    String homeStr = "com.android.launcher.Launcher";
    List<ActivityManager.RecentTaskInfo> recentTasks;
    boolean bForGome = false;
    String strEnable = UbootEnv.getEnv(UBOOT_ENABLE_GOME_THEME);
    if(strEnable == null || strEnable.equals("no") )
    {
    	bForGome = false;
    }
    else if(strEnable.equals("yes"))
    {
    	bForGome = true;
    }
    if(bForGome)
    {
	
    	Log.i(TAG, "*****************PAUSE\n");
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        recentTasks = activityManager.getRecentTasks(12, 0);

        for (int i = 0; i < 1; ++i) {
            ActivityManager.RecentTaskInfo recentInfo = recentTasks.get(i);
            Intent  taskInfoIntent = new Intent(recentInfo.baseIntent);
	    Log.i(TAG, "========" + taskInfoIntent.getComponent().getPackageName() + " " + taskInfoIntent.getComponent().getClassName() );
	    if ( homeStr.equals(taskInfoIntent.getComponent().getClassName() )) {
		finish();
		return;
	    }
        }
	return;
    }
    }
    @Override
    protected void onResume()
    {
    	Log.i(TAG, "onResume\n");
    	
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(TAG, "onDestroy\n");
    	
    	super.onDestroy();
    	// The worker is stopped and queued tile messages are dropped before the bitmaps are
    	// recycled and mCache is set to null below, so no late message puts a tile into a null
    	// cache.
    	mDecodeThread.doExit();
    	mDecodeHandlerGrid.removeMessages(HANDLER_ID_DECODE_THUMB);

    	recycleBmp();
    	if (mGrid != null)    // null when the protection check refused the start
    		storageDeviceChange(false);
    	
    	// Only this activity's reference is dropped; storageDeviceChange above has already cleared
    	// the shared cache whenever setup had completed.
    	mCache=null;
    	
    	Timer timer = mTimerGetState;    // GetState clears the field once it has polled
    	if (timer != null)
    		timer.cancel();
    	WmtDBListener.stop();
    	dbStatusReceiver(false);
    	SysManager.save();
    }

    @Override
    protected void onStop()
    {
    	Log.i(TAG, "onStop\n");
    	super.onStop();
    }
    
    @Override
    public void onLowMemory()
    {
    	Log.i(TAG, "onLowMemory\n");
    	
    	// Every tile is built again on demand by getThumb, which then shows the placeholder until
    	// each decode finishes.
    	mCache.clear();
    	
    	super.onLowMemory();
    }
    
    /**
     * Reloads the file list. With bRefreshExclude set it first rebuilds the root and exclude
     * paths, from the launch extras if there are any and otherwise from the saved folder filter
     * list. It then loads and sorts the list, creates the multi-select map, and updates the notice
     * text and icons.
     */
    public void fetchFilelist(boolean bRefreshExclude)
    {
    	// Device 1 (the one shown with the SD icon) is checked against the platform
    	// external-storage state; a bad state only produces a toast, and loading goes on either
    	// way.
    	if ( SysManager.getSelectedDeviceId() == 1 )
    	{
			String state = Environment.getExternalStorageState();
			if (state.contentEquals(Environment.MEDIA_REMOVED) ) {
				Toast.makeText(this, R.string.media_removed, Toast.LENGTH_SHORT).show();
			} else if (state.contentEquals(Environment.MEDIA_BAD_REMOVAL) ) {
				Toast.makeText(this, R.string.media_bad_removal, Toast.LENGTH_SHORT).show();
			} else if (state.contentEquals(Environment.MEDIA_CHECKING) ) {
				Toast.makeText(this, R.string.media_checking, Toast.LENGTH_SHORT).show();
			}
    	}
    	
    	if(bRefreshExclude)
    	{
	    	// The list is terminated before its paths are reset, so the following init starts from
	    	// the new root and excludes.
	    	mFileList.term();
	    	mFileList.resetExcludePath();
	    	
	    	Intent startIntent = getIntent();
	    	if(startIntent != null)
	    	{
		    	Bundle bundle = startIntent.getExtras();
		    	// With extras, the saved folder filters are not applied. A "path" extra selects
		    	// that single path, turns filtering off and switches to simple mode, and an
		    	// "ignore" extra adds one exclude path.
		    	if(bundle != null)
		    	{
			    	mFileList.resetPath();
			    	mFileList.setRootPath( StorageDevice.getDevRootPath(SysManager.getSelectedDeviceId()) );
			    	
		    		String filename = bundle.getString("path");
			    	
			    	if(filename != null )
			    	{
			    		mFileList.setSelectedPath( filename);
			    		mEnableFilter = false;
			    		
			    		mOptionBar = findViewById(R.id.optionBar);
			    		mOptionBar.setImageResource(R.drawable.five_minutes);
			    		
			    		bIsSimpleMode = true;
			    	}
			    	filename = bundle.getString("ignore");
			    	if(filename != null )
			    	{
			    		mFileList.addExcludePath(filename);
			    	}
		    	}
		    	else
		    	{
		    		mFileList.resetPath();
			    	mFileList.setRootPath( StorageDevice.getDevRootPath(SysManager.getSelectedDeviceId()) );
		    		
			    	String[] filterList = SysManager.getFilterFolderList();
			        if(filterList != null)
			        {
			            for(int i=0; i<filterList.length; i++)
			            {
			            	mFileList.addExcludePath( filterList[i]);
			            }
			        }
		    	}
	    	}
		}
	       
    	// The list is sorted by name only when init returns 0; other results keep whatever order
    	// the list has.
    	if(mFileList.init(3) == 0 ) {
    		mFileList.sortFiles(DbFileArray.SortType.BY_NAME);
        }
    	
    	// The map is sized to the current file count, for example 25 entries for 25 files, one per
    	// grid index.
    	if( mFileList.getCount()>0)
    		mMultiSelectMap = new LruCache<Integer, Boolean> (mFileList.getCount());
    	
        // The notice is hidden only when the list is ready and not empty; otherwise it shows the
        // no-files text.
        if (mFileList.isReady() && mFileList.getCount()>0) {    		
            mFileNotify.setVisibility(View.GONE);
        } else {
        	mFileNotify.setText(R.string.no_files);
        	mFileNotify.setVisibility(View.VISIBLE);
        }  
        updateIcons();
    }
    
    /**
     * Points the list at the selected device's root and either reloads it (attached) or unloads
     * it. In both cases it clears the tile cache and resets the grid, because cached tiles are
     * keyed by row ids of the old list. It is called by the receiver, the dialogs, the menu and
     * onDestroy.
     */
    protected void storageDeviceChange(boolean attached){
    	mFileList.setRootPath(StorageDevice.getDevRootPath(SysManager.getSelectedDeviceId()));
        
        if (attached) {
        	// Leaving multi-select mode first also clears the old checks, whose grid indexes would
        	// not match the reloaded list.
        	setMultiSelect(false);
        	mFileNotify.setText(R.string.searching_files);
        	mFileNotify.setVisibility(View.VISIBLE);
        	
        	fetchFilelist(true);
        } else {
        	mFileNotify.setText(R.string.no_files);
         	mFileNotify.setVisibility(View.VISIBLE);
        	mFileList.term();
        }   
        
        mCache.clear();    
        mGrid.reset();
        System.gc();
    }
    
    BroadcastReceiver mBroadcastReceiver; 
    
    /**
     * Registers the receiver once, so repeated true calls do nothing; false unregisters it if
     * present and drops the reference.
     */
    public void dbStatusReceiver(boolean isStart){
    	  
       if(isStart){
         if (mBroadcastReceiver == null) { 
            //Gets notified of the DB state change. 
            mBroadcastReceiver = new BroadcastReceiver() { 
	    		public void onReceive(Context context, Intent intent) { 
		            String action = intent.getAction(); 
		            Log.d("Video MainGallery Receiver",action);
		      
			        // Exact actions naming a database file lock the view only when they belong to
			        // the selected device: 0 for LocalDisk, 1 for sdcard, 2 for udisk. Nothing in
			        // the receiver clears the lock again.
			        if(action.equals("/LocalDisk/~peacock/peacock.db") && SysManager.getSelectedDeviceId() == 0 ) 
			        {
			        	mDBLocked = true;
			        }
			        else if(action.equals("/sdcard/~peacock/peacock.db") && SysManager.getSelectedDeviceId() == 1 ) 
			        {
			        	mDBLocked = true;
			        }
			        else if(action.equals("/udisk/~peacock/peacock.db") && SysManager.getSelectedDeviceId() == 2 ) 
			        {
			        	mDBLocked = true;
			        }
			        
		            // The remaining database events match by substring and by the selected
		            // device's entry in WMTDB_DEVICE_NAME, so the selected id must be a valid
		            // index of that array.
		            if (action.contains("wmtdb_socket_conn")&& action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()]))
		            { 
			        	Toast.makeText(MainGallery.this, R.string.wmt_db_connect, Toast.LENGTH_SHORT).show();
			        	mIsDbIdle = false;
		            }
		            else  if (action.contains("wmtdb_sync_start")&& action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()]))
		            	{
		                	Toast.makeText(MainGallery.this, R.string.wmt_db_sync_start, Toast.LENGTH_SHORT).show();
		                	mIsDbIdle = false;
		           	    }
			        else  if (action.contains("wmtdb_sync_end")&& action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()]))
		            {
		                Toast.makeText(MainGallery.this, R.string.wmt_db_sync_end, Toast.LENGTH_SHORT).show();
		            }
		            else if (action.contains("wmtdb_fill_start")) {
		            	if(action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()]))
		                    Toast.makeText(MainGallery.this, R.string.wmt_db_fill_start, Toast.LENGTH_SHORT).show();
		            	
		      
		            	if(mDBLocked == false) {
		                    if(mProgressBar.getVisibility() == View.VISIBLE)
		                    	mProgressBar.setVisibility(View.GONE);                    	
		            		if(mFileList==null || mFileList.getCount() <=0) 		
				        		storageDeviceChange(true);
		            	}
		            	else if(mDBLocked) {
		            		mProgressBar.setVisibility(View.VISIBLE);
		            	}
		            }
		            else if (action.contains("wmtdb_fill_end") || action.equals("wmtdb_fill_end")) {
		            	if(mProgressBar.getVisibility() == View.VISIBLE)
		            		mProgressBar.setVisibility(View.GONE);                    	
		            	
		                if(action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()])) {
			        		mIsDbIdle = true;
			        		storageDeviceChange(true);
			                Toast.makeText(MainGallery.this, R.string.wmt_db_fill_end, Toast.LENGTH_SHORT).show();
				        }
		                else if ( action.equals("wmtdb_fill_end") ) {
			        		mIsDbIdle = true;
			        		storageDeviceChange(true);
			                Toast.makeText(MainGallery.this, R.string.wmt_db_fill_end, Toast.LENGTH_SHORT).show();
		                }
		            }	
		  
		            // media mount
		            if(SysManager.getSelectedDeviceId() == 1){
		            	
		            	if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
		            		mIsDbIdle = false;
		            		Toast.makeText(MainGallery.this, R.string.media_removed, Toast.LENGTH_SHORT).show();
		            	}
		            	else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
		            		mIsDbIdle = false;
		            		storageDeviceChange(false);
		            		Toast.makeText(MainGallery.this, R.string.media_bad_removal, Toast.LENGTH_SHORT).show();
		            	}
		            	else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
		            		Toast.makeText(MainGallery.this, R.string.media_mounted, Toast.LENGTH_SHORT).show();
		            	}
		            }
	            
	    		}	          
            }; 
            
            IntentFilter filter = WmtDBListener.getDefaultFilter();            

            // With a null scheduler the platform delivers onReceive on the main thread, so the
            // receiver may touch views directly.
            registerReceiver(mBroadcastReceiver, filter, null, null);
            Log.i(TAG," registerReceiver\n");       
          }
        }
        else{
           if(mBroadcastReceiver!= null)
        	   unregisterReceiver(mBroadcastReceiver);
           
           mBroadcastReceiver = null;
           Log.i(TAG," unregisterReceiver\n");           
        }
    }
    
    /**
     * One thumbnail job run on mDecodeThread. Only mEncodedData or mFileName is used as the
     * source, and the result travels back to mHandler with the row id and grid index so the tile
     * is cached and redrawn in the right place.
     */
    public class DecodeThumbReq extends WorkReq implements WorkReqCanceller  {
        public BitmapFactory.Options mOptions;
        public Bitmap mBmp;
        public int mWidth;                      // output
        public int mHeight;                     // output
        public String mFileName;                // for ImageDecoder
        public byte[]   mEncodedData;           // for BitmapFactory
        public Handler mHandler;
        public long mRowId = -1;
        public int mGridIndex = -1;

        /**
         * Reports whether the target cell is no longer visible, so the job need not be decoded.
         */
        public boolean isCancelled()
        {
        	// when item invisible, cancel the request
            return !mGrid.isItemVisible(mGridIndex);
        }
        
        /**
         * Storing null under the row makes the next getThumb for that row treat it as a miss and
         * queue a new decode, instead of keeping the placeholder forever.
         */
        public void cancel()
        {
        	mCache.put(mRowId, null);
        }

        /**
         * Runs on the worker thread: it decodes at the requested size, reads the file's duration,
         * composes the tile and posts it. A failed decode leaves mBmp null, and toThumbFormat then
         * uses the error thumbnail.
         */
        public void execute() {
            if (mHandler != null) {
                if (mEncodedData != null) {
                    Log.i("decodeByteArray:", "length=" + mEncodedData.length + " " + mWidth + "x" + mHeight);
                    mBmp = ImageDecoder.loadMem(mEncodedData, 0, mEncodedData.length, mWidth, mHeight);
                } else {
                    Log.i("ImageMan.loadFile filename:", "" + mFileName + " " + mWidth + "x" + mHeight);
                    mBmp = ImageDecoder.loadFile(mFileName, mWidth, mHeight);
                }
                int duration = 0 ;
            	StorageDatabase.DbFile file = mFileList.getFileByIndex(mGridIndex);
            	if(file != null)
            		duration = file.mmInfo.duration ;
            	
                mBmp = toThumbFormat(mGridIndex, mBmp, mFileList.getFileName(mGridIndex), duration);

                Message msg = new Message();
                msg.what = HANDLER_ID_DECODE_THUMB;
                msg.obj = mBmp;
                // The row id travels as an int in arg1, and the handler widens it back to long for
                // the cache key.
                msg.arg1 = (int) mRowId;
            	msg.arg2 = mGridIndex;
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * On a cache hit the tile is returned at once. On a miss it reads only the image bounds, picks
     * a sample size, queues a decode, and caches and returns the placeholder. When there is no
     * thumbnail data, nothing is queued and the placeholder stays cached until the cache is
     * cleared.
     */
    public Bitmap getThumb(int gridIndex) {
        Long rowId = mFileList.getFileRowId(gridIndex);
        Bitmap thumb = mCache.get(rowId);
        if (thumb==null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            final byte [] data = mFileList.getThumbData(gridIndex);
            if (data != null) {
                int scale;
                // With inJustDecodeBounds only outWidth and outHeight are filled in; the guarded
                // recycle below handles any bitmap that is still returned.
                opt.inJustDecodeBounds = true;
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                if(!bIsSimpleMode)
                {
	                //estimate scale by original image
	            	int scalex = (opt.outWidth + THUMB_WIDTH - 1) / THUMB_WIDTH;
	                // Sample size is the smaller of the two rounded-up ratios, so one side fits
	                // the box and the other may be larger. For example, 640x360 gives scalex 4 and
	                // scaley 3, so scale 3 decodes to 213x120. In simple mode it gives 8 and 6, so
	                // scale 6 decodes to 106x60.
	                int scaley = (opt.outHeight + THUMB_HEIGHT - 1) / THUMB_HEIGHT;
	                scale = (scalex<scaley)?scalex:scaley;
                }
                else
                {
	                //estimate scale by original image
	            	int scalex = (opt.outWidth + THUMB_WIDTH_S - 1) / THUMB_WIDTH_S;
	                int scaley = (opt.outHeight + THUMB_HEIGHT_S - 1) / THUMB_HEIGHT_S;
	                scale = (scalex<scaley)?scalex:scaley;
	                
                }
                
                // A failed bounds read leaves the sizes at zero or below, which makes both ratios
                // 0, so the size is forced to 1.
                opt.inSampleSize = scale>0 ? scale : 1;
                opt.inJustDecodeBounds = false;

                DecodeThumbReq req = new DecodeThumbReq();
                req.mGridIndex = gridIndex;
                req.mOptions = opt;
                // The request's target size uses integer division, for example 640/3 = 213.
                req.mWidth = opt.outWidth / opt.inSampleSize;
                req.mHeight = opt.outHeight / opt.inSampleSize;
                req.mEncodedData = data;
                req.mHandler = mDecodeHandlerGrid;
                req.mRowId = rowId;

                mDecodeThread.addReq(req);
                if ( bm != null )
                {
                	bm.recycle();
                }
            }
            thumb = mDummyThumb;    // put dummy in case we flip pages too quickly
                                    // this will be replace with real thumb when DecodeThumbReq has done.
            mCache.put(rowId, thumb);
        }
        return thumb;
    }

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there
     * and may update the cache and the grid.
     */
    Handler mDecodeHandlerGrid = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==HANDLER_ID_DECODE_THUMB) {
                Bitmap thumb = (Bitmap)msg.obj;
                mCache.put((long) msg.arg1, thumb);
                mGrid.invalidateItem(msg.arg2);   // update thumb on grid directly
            }
        }
    };
    
    /**
     * Turns milliseconds into hours, minutes and seconds with a space after each colon. For
     * example, 3725000 gives 1 h, 2 min and 5 s, shown as "01: 02: 05". Hours are not wrapped, so
     * 100 hours prints as "100".
     */
    public String  playTimeToString(int time)
    {
		String		strTime = "";
		int         s, m, h;

		try
		{
			// elapsed time
			s = (time / 1000) % 60;
			m = ((time / 1000) % 3600) / 60;
			h = (time / 1000) / 3600;
			strTime = String.format("%02d: %02d: %02d", h, m, s);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	    return strTime;
    }
    
    /**
     * Builds a new RGB_565 bitmap of cell size: a black fill, the thumbnail, and the background
     * overlay (grid mode) or the empty-cell art (simple mode), then the duration and up to three
     * or two wrapped title lines. It is called from onCreate and from the worker. On any exception
     * it returns the unformatted source instead.
     */
    public Bitmap toThumbFormat(int gridIndex, Bitmap src, String title, int playTime) {
        if (src==null) {
            src = mFailedThumb;
        }
        Bitmap dst = src;
        
        try {
            int thumbLeft = 90;
            int itemHeight,itemWidth;
            
            itemHeight = mItemHeight;
            itemWidth  = mItemWidth;
    
            Canvas canvas = new Canvas();
            dst = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.RGB_565);
            canvas.setBitmap(dst);
    
            // Make a black background. The background and the bitmaps are drawn under mPaint's
            // lock, so the UI thread's selection overlay does not change the colour or alpha
            // between a setting and the draw that uses it, nor draw with this thread's colour.
            synchronized(mPaint)
            {
            	mPaint.setColor(Color.BLACK);
            	mPaint.setStyle(Paint.Style.FILL);
            	canvas.drawRect(new Rect(0, 0, dst.getWidth(), dst.getHeight()), mPaint);
                
            	if(!bIsSimpleMode)
            	{
            		// In grid mode the thumbnail is centred in the area right of thumbLeft. For a
            		// 265x206 cell and a 160x120 source: x = (265-90-160)/2+90 = 97 and y =
            		// 206-163+0 = 43. mItemBg is then drawn over it.
            		canvas.drawBitmap(src, (itemWidth-thumbLeft-src.getWidth())/2+thumbLeft, itemHeight-163+(THUMB_HEIGHT-src.getHeight())/2, mPaint);
            		canvas.drawBitmap(mItemBg, 0, 0, mPaint);  		
            	}
            	else
            	{
            		//draw null bg
            		Rect dstRect = new Rect(0, 0, itemWidth, itemHeight);//for whole bg
                
            		// Copies the cell-sized top-left area of mItemNull at the same scale, then
            		// places the thumbnail at x = 10, centred vertically.
            		Rect srcRect = new Rect(0, 0, itemWidth, itemHeight);
                
            		canvas.drawBitmap(mItemNull, srcRect, dstRect, mPaint);
            		canvas.drawBitmap(src, 10, (itemHeight-src.getHeight())/2, mPaint);
            	}
            }
            
            // Draw the video duration
            if( playTime > 0 )
            {
            	synchronized(mPaint)
            	{
	            	// The paint settings change in both modes, but the duration is drawn only in
	            	// grid mode, at x = 8 and 96 pixels above the cell bottom.
	            	mPaint.setTextSize(12.0F);
	            	mPaint.setStyle(Paint.Style.STROKE);
	            	mPaint.setColor(Color.WHITE);
	            	
	            	if(!bIsSimpleMode)
	            	{
	            		canvas.drawText(playTimeToString(playTime), 8.0F, itemHeight-96, mPaint);
	            	}
            	}
            }
    
            if( title != null )
            {
	            int left;
	            int top;
	            // Grid mode wraps into at most 3 lines of 14 px within 82 px, starting 76 px above
	            // the cell bottom. Simple mode uses at most 2 lines of 30 px within 290 px; for a
	            // 103 px cell the first baseline is (103-30)/2+15 = 51.
	            int fontWidth = 14;
	            int lineWidth = thumbLeft - 8;
	            int j=0,k=0,m=0;
	            char[] strTemp;
	            // The extension is dropped before wrapping; a title with no '.' is kept whole.
	            String name = title.lastIndexOf('.') < 0 ? title : title.substring(0, title.lastIndexOf('.'));
	            
	            
	            if(!bIsSimpleMode)
	            {
	            	left = 8;
	            	top = itemHeight-76;
	            	strTemp = name.toCharArray();
	            	// k is the maximum number of title lines.
	            	k = 3;
	            }
	            else
	            {
	            	left = 100;
	            	fontWidth = 30; 
	            	top = (itemHeight-fontWidth)/2+15;          	
	            	thumbLeft = 390;
	            	lineWidth = thumbLeft - left;
	            	strTemp = name.toCharArray();
	            	k = 2;
	            }
	            int strTempLen = strTemp.length;
	            int pix = 0;
	            
	            // Draw video title in white
		        	 synchronized(mPaint)
		        	 {
		        		j=0;
				    	mPaint.setTextSize(fontWidth);
						mPaint.setStyle(Paint.Style.STROKE);
						mPaint.setColor(Color.WHITE);
						
						// breakText gives how many characters fit in lineWidth, and each line
						// moves down by one font height. If none fit, j stays the same and the
						// loop still ends when m reaches k.
						while ((m < k) && (j < strTempLen)){
							pix = mPaint.breakText(strTemp, j, strTempLen-j, lineWidth, null);
							canvas.drawText(strTemp, j, pix, left, top+fontWidth*m, mPaint);
							j += pix;
							m++;
						}
						
						// title did not fit, mark it as truncated
						if( j < name.length())
						{
							// The ellipsis is drawn at x = thumbLeft on the last drawn line: 90 in
							// grid mode, 390 in simple mode.
							canvas.drawText("...", thumbLeft, top+fontWidth*(m-1), mPaint);
						}
		        	 }
				
            }
           
        } catch (Exception ex) {
            ex.printStackTrace();
            dst = src;
        }
        return dst;
    }
    
    /**
     * Device 0 maps to the internal icon, 1 to the SD icon and 2 to the USB-disk icon; any other
     * id falls back to the internal icon.
     */
    protected int getCurStorageIconId()
    {
    	int id = R.drawable.storage_device_internal;
    	
    	int dev = SysManager.getSelectedDeviceId();
    	if(dev == 0)
    		id = R.drawable.storage_device_internal;
    	else if(dev == 1)
    		id = R.drawable.storage_device_sd;
    	else if(dev == 2)
    		id = R.drawable.storage_device_udisk;
    	   	    	
    	return id;
    }
    
    protected void updateIcons()
    {    	
    	// Refreshes the storage, directory and multi-select buttons from the current state.
    	mBtnStorage.setImageResource(getCurStorageIconId());
    	
    	int selectedDir = SysManager.getSelectedDirIndex();    	
    	// The selected directory index must be a valid index into dw_dir_list.
    	mBtnDirSelect.setText( sResources.getTextArray(R.array.dw_dir_list)[selectedDir]);
        
    	if(mIsMultiSelect)
        	mBtnMultiSelect.setImageResource(R.drawable.multi_select_enable);    	
    	else
        	mBtnMultiSelect.setImageResource(R.drawable.multi_select);
    	
    	// The directory button is only ever hidden here, never shown again; onCreate sets its
    	// first visibility.
    	if(mFileList.getSelectedPath() != null)
    		mBtnDirSelect.setVisibility(View.GONE);
    }
    
    /**
     * Builds three lines of properties for one file: size, duration and modification time, for
     * example "-- 1280 x 720", "-- 00: 01: 30" and a local date. It returns the "unknown" text
     * when no file exists at that index.
     */
    protected String genVideoMessage(int gridIndex)
    { 
    	String msg;
    	
        StorageDatabase.DbFile file = mFileList.getFileByIndex(gridIndex);
        if (file == null) {
        	msg = (String) getText(R.string.unknown);
        	return msg;
        }    	
    	
    	msg = "";
    	msg += "-- " + file.mmInfo.width + " x " + file.mmInfo.height + '\n';    	
    	msg += "-- " + playTimeToString(file.mmInfo.duration) + '\n' ;
        // modTime is in seconds.
        Date d = new Date(1000 * file.modTime);
        msg += "-- " +  d.toLocaleString();
    	
    	return msg;
    }

    /**
     * Turning the mode off also clears every check and redraws the whole grid; turning it on only
     * changes the flag and the icon.
     */
    protected void setMultiSelect(boolean multiSelectEnable)
    {    	
    	mIsMultiSelect = multiSelectEnable;
    	updateIcons();
    	
    	if(!mIsMultiSelect){
    		mGrid.postInvalidate();
    		if(mMultiSelectMap != null )
    			mMultiSelectMap.clear();
    	}
    }
    
    /**
     * In multi-select mode each index from 0 up to the current count whose check is true is
     * deleted; otherwise the grid's selected cell is deleted. mMultiSelectMap must be non-null
     * while multi-select is on.
     */
    protected void deleteSelectedFile()
    {
    	if(mIsMultiSelect) {
    		for(int i=0; i<mFileList.getCount(); i++) {
    			Boolean checked = mMultiSelectMap.get(i);
    			if(checked != null && checked)
    				mFileList.deleteFile(i);
    		}
    	}
    	else
    		mFileList.deleteFile(mGrid.getSelected());
    }
    
    /**
     * Lists every checked path, or the selected one, under the confirmation text. The options
     * dialog removes the delete dialog before showing it, so this runs again for each showing.
     */
    protected String genDeleteFileMessage()
    {
    	String msg ;
    	if(mIsMultiSelect) {
    		msg = (String) getText(R.string.delete_file_confirm);
    		for(int i=0; i<mFileList.getCount(); i++) {
    			Boolean checked = mMultiSelectMap.get(i);
    			if(checked != null && checked)
    				msg +=  "\n" + mFileList.getFileFullPath(i);
    		}
    		
    		msg += "\n ?" ;
    	}
    	else
    	{
	        String file = mFileList.getFileFullPath( mGrid.getSelected());
	        msg = getText(R.string.delete_file_confirm) +  "\n" + file + " ?" ;   	
    	}
    	
    	return msg;
    }
    
    /**
     * Connects the four toolbar buttons: storage and options open dialogs, multi-select toggles
     * the mode, and the directory button opens the directory chooser.
     */
    protected void setupListener()
    {    	
    	mBtnStorage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				showDialog(DIALOG_ID_STORAGE_DEVICE);
            }
    	});
    	
    	mBtnOption.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_ID_OPTIONS);
            }
    	});
    	
    	mBtnMultiSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setMultiSelect(!mIsMultiSelect);
            }
    	});
    	
    	mBtnDirSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_ID_DIR_SELECT);
            }
    	});
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        if (id==DIALOG_ID_STORAGE_DEVICE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);            
            builder.setIcon(R.drawable.storage_device);
            builder.setTitle(R.string.storage_device);
            // The initial check is always row 0; onPrepareDialog moves it to the current device
            // before each showing.
            builder.setSingleChoiceItems(R.array.storage_device_list, 0, null);
            builder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	AlertDialog d = (AlertDialog)dialog;
                        int index = d.getListView().getCheckedItemPosition();
                        // Only a real change acts: it clears the lock, switches device, asks the
                        // listener for that device's database, unloads the list and polls the
                        // service state. The progress bar stays up until a fill event reloads the
                        // list.
                        if(index != SysManager.getSelectedDeviceId()) {
                        	mDBLocked = false;
                            SysManager.setSelectedDeviceId(index);
                            WmtDBListener.getDeviceDB();
                            storageDeviceChange(false);
                            updateIcons();
                   		 	WmtDBListener.pollState();            		 	
                            if(mProgressBar.getVisibility() == View.GONE)
                       			mProgressBar.setVisibility(View.VISIBLE);  
                        }
                    }
                }
            );
            builder.setNegativeButton(R.string.dialog_cancel, null);
            dlg = builder.create();
        } else if (id==DIALOG_ID_FILTER_FOLDER) {
        	// There is no dialog until the list is ready and has directories.
        	if(!mFileList.isReady())
        		dlg = null;
        	else
        	{
	            int count = mFileList.getDirCount();
	            
	            if (count<=0) {
	            	Toast.makeText(this, R.string.no_files, Toast.LENGTH_SHORT).show();
	                dlg = null;
	            } else {	       	
	        	
		            // Row 0 is the select/clear-all entry, and row i+1 is directory i. For
		            // example, 3 directories give 4 rows, and an unnamed directory shows as an
		            // empty row.
		            String[] m = new String[count+1];
		            // first item for select(clear) all
		            m[0] = "------------------"+ getText(R.string.select_clear_all) + "------------------";
		            for (int i=0; i<count; i++) {

		                StorageDatabase.DbPath dp = mFileList.getDirByArrayIndex(i);
		                if(dp != null && dp.name != null)
		                	m[i+1] = '/' +  dp.name;
		                else
		                	m[i+1] = "";
		            }
		            AlertDialog.Builder d = new AlertDialog.Builder(this);
		            d.setIcon(R.drawable.storage_device);
		            d.setTitle(R.string.filter_folder);
		            d.setMultiChoiceItems(m, null, new DialogInterface.OnMultiChoiceClickListener() {
		                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		                	// Ticking or unticking row 0 copies that state to every directory row.
		                	if(which==0) {
		                		ListView l = ((AlertDialog)dialog).getListView();
				                for(int i=1;i<l.getCount();i++)
				                	l.setItemChecked(i, isChecked);
		                	}
		                }
		            });
		            d.setPositiveButton(R.string.dialog_ok,
		            	new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	ListView l = ((AlertDialog)dialog).getListView();
		                    	
		                    	// Every unticked row i excludes directory i-1. When all rows are
		                    	// ticked the saved list becomes null, which removes all folder
		                    	// filters. The reload through storageDeviceChange reads the saved
		                    	// list only when the launch intent has no extras.
		                    	List<String> newExcludeList=new ArrayList<String>();
		                    		mFileList.resetExcludePath();
		                    		
			                        for(int i=1;i<l.getCount();i++)
			                        {		                        	                        	
				                        if(!l.isItemChecked(i)){
				                        	StorageDatabase.DbPath dp = mFileList.getDirByArrayIndex(i-1);
				                        	if(dp != null )
				                        		newExcludeList.add(dp.name);
				                        }			    
			                        }		
			                    String[] exclude = null;
			                    if (newExcludeList.size() > 0) {
			                        exclude = new String[newExcludeList.size()];
			                        newExcludeList.toArray(exclude); 
			                    }	                    	
			                    SysManager.setFilterFolderList( exclude );
		                        
			                    storageDeviceChange(true);
		                    }
		                    
		                }
		            );
		            d.setNegativeButton(R.string.dialog_cancel, null);
		            dlg = d.create();
	            }
        	}
        } else if (id==DIALOG_ID_DELETE_FILE) {
        	// Built fresh for each showing, because the options dialog removes it first; OK
        	// deletes the files and shows a toast.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.notice);
            builder.setTitle(R.string.delete_file);
            builder.setMessage(genDeleteFileMessage());
            builder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {           	
                        deleteSelectedFile();
                        Toast.makeText(MainGallery.this, R.string.file_delete, Toast.LENGTH_LONG).show();
                    }
                }
            );
            builder.setNegativeButton(R.string.dialog_cancel, null);
            dlg = builder.create();
        } else if (id==DIALOG_ID_OPTIONS) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	
            builder.setTitle(R.string.options);
            builder.setIcon(R.drawable.option);
            // Rows 0, 1 and 2 mean play, delete and properties. Delete and properties open only
            // when the list has files.
            builder.setItems(R.array.options_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// In multi-select mode only checked files are played, starting from the first
					// collected path with repeat and play-all on; otherwise onSelect plays the
					// whole list from the selected cell.
					if( mIsMultiSelect ) {
						if(mFileList.isReady() && mMultiSelectMap != null) 
						{
							mMediaList.clear();
							// Paths are collected in the order keySet returns, and keys stored as
							// false (unticked again) are skipped.
							Set<Integer>  keys = mMultiSelectMap.keySet();
							if (keys != null && keys.size() > 0)
							{
								Integer[] keysList = new Integer[keys.size()];
								keys.toArray(keysList);
								for (int i=0; i < keys.size(); i++) 
								{
									Boolean bSelected = mMultiSelectMap.get(keysList[i]);
									if( bSelected )
									{
										mMediaList.add( mFileList.getFileFullPath(keysList[i]) );
									}
								}
								
							}
							
							if (mMediaList.size() > 0) 
							{            		        	
								startPlayList(mMediaList, 0, true, true);
							}
							
						}
					}
					else
					{
						// play
						onSelect(mGrid.getSelected());
					}

					break;
				case 1:
					// delete
					if(mFileList!=null && mFileList.getCount()>0) {
						removeDialog(DIALOG_ID_DELETE_FILE);
						showDialog(DIALOG_ID_DELETE_FILE);
					}
					break;
				case 2:
					// properties
					if(mFileList!=null && mFileList.getCount()>0) {
						removeDialog(DIALOG_ID_PROPERTIES);
						showDialog(DIALOG_ID_PROPERTIES);
					}
					break;
				}
			}
		});
            
            dlg = builder.create();
        } else if (id==DIALOG_ID_ABOUT) {
        	// The title shows the version name from the package manager, or the "unknown" text if
        	// the package is not found.
        	String title = (String) getText(R.string.version) + ':';
        	String ver = (String) getText(R.string.unknown);
        	
	    	try{
	    		PackageManager packageManager = getPackageManager();
	    		String packageName = this.getPackageName();
	    		ver = packageManager.getPackageInfo(packageName, 0).versionName;
	    	}       
	    	catch (PackageManager.NameNotFoundException nnfe){
	    		nnfe.printStackTrace();
	    	}
	    	
        	title += ver;
        	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.app_name);
	    	builder.setIcon(R.drawable.icon);
	    	builder.setMessage(title);
	        builder.setPositiveButton(R.string.dialog_ok, null);
	        builder.setNegativeButton(R.string.dialog_cancel, null);
	
	    	dlg = builder.create();
        }
        else if(id == DIALOG_ID_PROPERTIES) {
            // Shows the selected cell's full path as the title and its properties as the message.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int gridIndex = mGrid.getSelected();
            builder.setTitle(mFileList.getFileFullPath(gridIndex));
            builder.setMessage(genVideoMessage(gridIndex));
            builder.setPositiveButton(R.string.dialog_ok, null);
            builder.setNegativeButton(R.string.dialog_cancel, null);
            dlg = builder.create();
        }
        else if (id==DIALOG_ID_DIR_SELECT) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	        	
        	// Choosing a row applies it at once and closes the dialog, since there is no OK
        	// button. Choosing the current row only closes it.
        	builder.setSingleChoiceItems(R.array.dw_dir_list, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	AlertDialog d = (AlertDialog)dialog;
                    int index = d.getListView().getCheckedItemPosition();
                    if(index != SysManager.getSelectedDirIndex()) {
                        SysManager.setSelectedDirIndex(index);
                        
                        String[] pathNames = sResources.getStringArray(R.array.dw_dir_list);
                        String[] altNames = sResources.getStringArray(R.array.dw_dir_tra);
                        
                        List<String> newExcludeList=new ArrayList<String>();
                        // Index 0 means all folders. Any other choice excludes every directory
                        // whose name contains neither dw_dir_list[index] nor dw_dir_tra[index];
                        // directories with no name are excluded as well, and a missing entry is
                        // skipped. Both arrays need at least as many entries as the choice list.
                        if(index!=0){
			            	for(int i=0; i<mFileList.getDirCount(); i++)
			            	{
			            		StorageDatabase.DbPath dp = mFileList.getDirByArrayIndex(i);
			            		if(dp != null && (dp.name == null 
			            				|| (!dp.name.contains(pathNames[index]) && !dp.name.contains(altNames[index]))))
			            			newExcludeList.add(dp.name);
			            	}
                        }
                        
                        String[] exclude = null;                            
                        if (newExcludeList.size() > 0) {
                        	exclude = new String[newExcludeList.size()];
                            newExcludeList.toArray(exclude); 		                           
                        }	                    	
                        SysManager.setFilterFolderList( exclude );
                        
                        storageDeviceChange(true);

                    }
                    d.dismiss();
                }
            });
        	
        	dlg = builder.create();
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id==DIALOG_ID_STORAGE_DEVICE) {
            AlertDialog d = (AlertDialog)dialog;
            d.setIcon(getCurStorageIconId());
            d.getListView().setItemChecked(SysManager.getSelectedDeviceId(), true);
        } else if (id==DIALOG_ID_FILTER_FOLDER ) {
        	ListView l = ((AlertDialog)dialog).getListView();
        	int ct = l.getCount();
        	String[] dirFilterList = SysManager.getFilterFolderList();            
            
        	// first item for select(clear) all
        	if(ct>0) {
        		// Every row is ticked first, then each directory whose name is in the saved filter
        		// list is unticked. Row 0 stays ticked even when some directories end up unticked.
        		l.setItemChecked(0, true);
	    		for(int i=1; i<ct; i++ )
	    		{
	    			StorageDatabase.DbPath dp = mFileList.getDirByArrayIndex(i-1);
	    			l.setItemChecked(i,true);
	    			
	    			if(dp != null && dp.name != null && dirFilterList != null )
	    			{
	    				for ( int j=0; j<dirFilterList.length; j++ )
	    				{
	    					if(dp.name.equals(dirFilterList[j]))
	    					{
	    						l.setItemChecked(i,false);
	    						break;
	    					}

	    				}
	    			}
	            }
        	}
        } else if(id==DIALOG_ID_DIR_SELECT) {
        	AlertDialog d = (AlertDialog)dialog;
        	d.getListView().setItemChecked(SysManager.getSelectedDirIndex(),true);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        if (menu==null) {
            result = super.onCreateOptionsMenu(menu);
        } else {
            int order = 0;
            menu.add(MENU_GROUP_NONE, MENU_ID_STORAGE_DEVICE, order++, R.string.storage_device)
                .setIcon(R.drawable.storage_device_light);
            menu.add(MENU_GROUP_NONE, MENU_ID_REFRESH_DATABASE, order++, R.string.refresh_db)   
                .setIcon(R.drawable.refresh_db);
            menu.add(MENU_GROUP_NONE, MENU_ID_FILTER_SMALL, order++, R.string.filter_small)
                .setIcon(R.drawable.filter_small);

            menu.add(MENU_GROUP_NONE, MENU_ID_FILTER_FOLDER, order++, R.string.filter_folder)
                .setIcon(R.drawable.filter_folder);   
            menu.add(MENU_GROUP_NONE, MENU_ID_ABOUT, order++, R.string.version)
            	.setIcon(R.drawable.about);
                     
            result = true;
        }
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (menu==null) {
            result = super.onPrepareOptionsMenu(menu);
        } else {
        	MenuItem temp = menu.findItem(MENU_ID_FILTER_SMALL);
            if (SysManager.getFilterSmallContent())
        		temp.setTitle(R.string.cancel_filter_small);
            else
            	temp.setTitle(R.string.filter_small);
            
            if(mEnableFilter) {
                if (SysManager.getSelectedDirIndex()!=0) {
                	temp = menu.findItem(MENU_ID_FILTER_FOLDER);
                	if(temp != null) menu.removeItem(MENU_ID_FILTER_FOLDER);            	
                }
                else if (SysManager.getSelectedDirIndex()==0) {
                	temp = menu.findItem(MENU_ID_FILTER_FOLDER);
                	if(temp == null)
                		menu.add(MENU_GROUP_NONE, MENU_ID_FILTER_FOLDER, 3, R.string.filter_folder)
                        	.setIcon(R.drawable.filter_folder);
                }
            }
            else
            	menu.removeItem(MENU_ID_FILTER_FOLDER);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort type is read before the action so that a changed sort can move the selection
        // back to the first cell.
        DbFileArray.SortType oldSortType = mFileList.getSortType();
        switch (item.getItemId()) {
        case MENU_ID_STORAGE_DEVICE:
            showDialog(DIALOG_ID_STORAGE_DEVICE);
            break;
        case MENU_ID_FILTER_SMALL:
            // Flips the saved setting, passes it to the list, and reloads only if the list is
            // already loaded.
            SysManager.setFilterSmallContent(!SysManager.getFilterSmallContent());
            
            mFileList.setFilterSmallContent(SysManager.getFilterSmallContent());
                
            if (mFileList.isReady()) {
                storageDeviceChange(true);
            }
            break;
        case MENU_ID_FILTER_FOLDER:
            if (mFileList.isReady() && mEnableFilter && SysManager.getSelectedDirIndex()==0) {
                removeDialog(DIALOG_ID_FILTER_FOLDER);
                showDialog(DIALOG_ID_FILTER_FOLDER);
            }
            break;
        case MENU_ID_REFRESH_DATABASE:
            // A refresh is requested only while the database is idle; otherwise the item does
            // nothing.
            if (mIsDbIdle)
                WmtDBListener.refreshDb(mFileList.getRootPath());
            break;
        case MENU_ID_SORT_BY_NAME:
            mFileList.sortFiles(DbFileArray.SortType.BY_NAME);
            break;
        case MENU_ID_SORT_BY_DATE:
            mFileList.sortFiles(DbFileArray.SortType.BY_DATE);
            break;
        case MENU_ID_SORT_BY_COLOR:
            mFileList.sortFiles(DbFileArray.SortType.BY_COLOR);
            break;
        case MENU_ID_ABOUT:
        	aboutDialog();
        	break;

            
        }
        if(oldSortType != mFileList.getSortType()) {
            mGrid.setSelected(0);   // reset selected pos
            mGrid.moveToSelectedPage(true);
            updateIcons();
        }
        return true;
    } 
    
    private void aboutDialog()
    { 
		long v = SysManager.getDatabaseVersion();
		Log.d("Video MainGallery", "********DATABASE VERSION IS " + v);
		
		// The database version is shown as three digits from one number. For example, 123 gives
		// "1.2.3" and 1205 gives "12.0.5", since v/100 = 12, (v%100)/10 = 0 and v%10 = 5.
		String dbVersion = String.format("%d.%d.%d",v/100,(v%100)/10,v%10);

    	// The title argument is the short-mode string in simple mode and the app name otherwise.
    	String msg = String.format(getString(R.string.about_content), 
    			bIsSimpleMode ? getString(R.string.fiveminutes) :getString(R.string.app_name),
    			Util.getPackageVersion(this),dbVersion);
    	
		View view =
			LayoutInflater.from(this).inflate(R.layout.about_alert, null);
		TextView textView = view.findViewById(R.id.message);
		textView.setText(msg);
		new AlertDialog.Builder(this)
		.setTitle(R.string.version)
		.setView(view)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
		})
		.show();
    }
    
public void startPlayList(ArrayList<String> videoList, int nIndex, boolean isRepeat, boolean isPlayAll) {
        
        // Both callers pass mMediaList as videoList, so the data URI is the first path of the list
        // being played; nIndex selects where playback starts.
        Intent playIntent = new Intent();
        playIntent.setAction(android.content.Intent.ACTION_VIEW);
        playIntent.setDataAndType(Uri.parse(mMediaList.get(0)), "video/*");

        playIntent.putStringArrayListExtra(VIDEO_LIST,videoList);
        playIntent.putExtra(VIDEO_CURRENT, nIndex);
        playIntent.putExtra(VIDEO_REPEAT, isRepeat);
        playIntent.putExtra(VIDEO_PLAY_ALL, isPlayAll);
        
        startActivity(playIntent);
    }
    // Supplier method implementation
    @Override
    public int drawItem(Canvas canvas, Paint paint, Rect rect, int itemIndex, int flags) {
        // Centres the tile in the cell. If the tile is larger in either direction, its centre is
        // cropped. Otherwise it is drawn shifted by -x and -y: a 255x196 tile in a 265x206 cell
        // gives x = y = -5, so it is drawn at left+5 and top+5.
        Rect dstRect = new Rect(rect);
        if ((flags&SmoothGrid.FLAG_EMPTY)==0)
        {
            Bitmap thumb = getThumb(itemIndex);
            if (thumb != null ) 
            {
	            paint.setStyle(Paint.Style.FILL);
	
	            // Center the thumb
	            int x = (thumb.getWidth()-rect.width())/2;
	            int y = (thumb.getHeight()-rect.height())/2;
	
	            if (x>0 || y>0) {
	                Rect srcRect = new Rect(x, y, dstRect.width()+x, dstRect.height()+y);
	                canvas.drawBitmap(thumb, srcRect, dstRect, paint);
	            } else {
	                canvas.drawBitmap(thumb, rect.left-x, rect.top-y, paint);
	            }
            }
        }
        else
        {
        	// Empty cells show mItemNull, at natural size in grid mode; in simple mode its
        	// cell-sized top-left area is scaled into the cell.
        	if(!bIsSimpleMode )
        	{
        		canvas.drawBitmap(mItemNull, rect.left, rect.top, paint);
        	}
        	else
        	{
                Rect srcRect = new Rect(0, 0, mItemWidth, mItemHeight);
                canvas.drawBitmap(mItemNull, srcRect, rect, paint);
        	}
        }

        // In simple mode the selection is a translucent fill drawn with the shared paint under its
        // lock, and the paint is then set back to opaque white.
        if ((flags&SmoothGrid.FLAG_SELECTED)!=0){
            // draw a selected item here
        	if(!bIsSimpleMode)
        	{
	        	canvas.drawBitmap(mItemSelectBox, rect.left-11, rect.top+(rect.height()-193), mPaint);
        	}
        	else
        	{
                synchronized(mPaint)
                {
        		    mPaint.setColor(Color.rgb(238, 153, 0));
        		    mPaint.setStyle(Paint.Style.FILL); 
        		    mPaint.setAlpha(130);
        		    canvas.drawRect(rect, mPaint);

        		    mPaint.setColor(Color.WHITE);
                    mPaint.setAlpha(255);
                }
        	}
        }

        // draw the checked mark
        if ( mIsMultiSelect && mMultiSelectMap != null )
        {
            // The check mark appears only in multi-select mode for cells whose check is true.
            Boolean checked = mMultiSelectMap.get(itemIndex);
            if( checked != null && checked )
            {
            	if(!bIsSimpleMode)
            		canvas.drawBitmap(mItemChecked, rect.left+190, rect.bottom-156, mPaint);
            	else
            		canvas.drawBitmap(mItemChecked, rect.right-50, rect.top+5, mPaint);
            		
            }
        }
        
        return 0;
    }

    @Override
    public int getCount() {
        // Reports no cells until the list is ready.
        return mFileList.isReady() ? mFileList.getCount() : 0;
    }

    @Override
    public int itemWidth() {
        return mItemWidth;
    }

    @Override
    public int itemHeight() {
        return mItemHeight;
    }

    @Override
    public int onSelect(int item) {
        // In multi-select mode a tap toggles that cell's check, treating a missing entry as
        // unchecked, and redraws only that cell. Otherwise every file is queued and playback
        // starts at the tapped one: tapping index 4 of 10 files plays all 10 from the fifth.
        int result = 0;
        if (mIsMultiSelect) {
        	if( mMultiSelectMap != null )
        	{
        		// change multi select state
        		Boolean checked = mMultiSelectMap.get(item);
        		if( checked != null )
        			mMultiSelectMap.put(item, !checked);
        		else
        			mMultiSelectMap.put(item, true);
        		   
                mGrid.invalidateItem(item);   // update thumb on grid directly
        	}
        }
        else 
        {
	        if(mFileList.isReady())
	        {
	        	mMediaList.clear();
	            for(int i=0;i<mFileList.getCount();i++)
	            {
	               	mMediaList.add( mFileList.getFileFullPath(i) );
	            }
	            
	            if (mMediaList.size() > 0) {            		        	
	            	startPlayList(mMediaList, item, true, true);
	            }
	        	
	        }
        }

        return result;
   }

   /**
    * Runs on the Timer thread every second, starting one second after onCreate. Once the socket is
    * up it polls the state once, cancels the timer from inside its own run, which the Timer
    * allows, and clears the field.
    */
   public class GetState extends TimerTask
   {
	    public void run()
	    {
    		// get state cmd
    		if( WmtDBListener.sockEstablished() )
    		{
    		 	WmtDBListener.pollState();
    		 	mTimerGetState.cancel();
    		 	mTimerGetState = null;
    		}
	    }
   }
    
}
