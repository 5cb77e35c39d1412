/*
 * Holds app-wide static state and helpers that the activities share: the course, chapter, lesson
 * and view the user is on, download and purchase bookkeeping, and feature switches. Screens such
 * as the chapter list read and overwrite the current-selection fields directly, so what those
 * fields hold depends on which activity ran last. The helpers parse dates, store a preference
 * flag, build external-storage paths, tear down views, set fonts, check for Wi-Fi and download an
 * image into a cache file.
 */
package com.belvato;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AppInfo {
	public static final String TAG = "AppInfo";
	
	// global db var to see that it's initialized
	public static final String DB_INITIALIZED = "db_initialized"; 

	// determine what build to go to for Flurry
	public static boolean flurryMode = false;
		
	// url used by client to download course json
	public static final String COURSE_JSON_URL = "http://www.learning.example/api/courses/course/";
		
	// url used to download and install flash
	public static final String FLASH_URL = "market://details?id=com.adobe.flashplayer";
		
	// aspect ratio of video, used for setting play/pause button size
	public static final float ASPECT_RATIO = (float) 16 / 9;
	
	public static DownloadManager downloadManager;
	
	/**
	 * The chapter list checks the size of this map on back press, and a non-empty map in
	 * single-course mode makes it warn instead of exiting.
	 */
	public static ConcurrentHashMap<String, Integer> downloadList;
	
	public static DownloadTaskQueueManager downloadTaskQueueManager;
	
	public static List<PurchaseTask> purchaseTaskList;
	public static List<PurchaseTask> cancelPurchaseTaskList;
	
	/**
	 * When this is non-null in single-course mode, the chapter list's onDestroy tells it the app
	 * is exiting.
	 */
	public static JSONParser updateThreadJSONParser = null;
	
	// true if the app is limited to a single course
	public static boolean onlyOneCourse = false;
	
	/**
	 * The chapter list reads currentCourse and sets currentChapter when a chapter card is tapped;
	 * a null currentCourse there makes it restart the app.
	 */
	public static Course currentCourse;
	public static Chapter currentChapter;
	public static Lesson currentLesson;
	public static LessonView currentLessonView;
		
	public static boolean FLASH_INSTALLED = false;
	
	public static boolean BILLING = true;
	public static boolean FREEMIUM = true;
	public static boolean UNLOCK_FIRST_LESSONS = false;
	
	/**
	 * Expects a two-digit year, as in "yy-MM-dd HH:mm:ss". If parsing fails, the stack trace is
	 * printed and null is returned, so callers must handle null. A new formatter is made on each
	 * call because SimpleDateFormat is not safe to share across threads.
	 */
	public static Date getDateFromString(String date) {
	    SimpleDateFormat dateFormat = new SimpleDateFormat ("yy-MM-dd HH:mm:ss");
	    try {
	        return dateFormat.parse(date);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Activity.getPreferences uses a file tied to that activity, so the flag is only seen by code
	 * that reads the same activity's preferences; commit writes it synchronously.
	 */
	public static void setDbInitialized(Activity a, boolean set) {
		Log.v(TAG, "SETTING DB INIT TO " + set);
		SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(DB_INITIALIZED, set);
		edit.commit();
	}
	
	public static String getDownloadPath(Context context) {
		// The regex ".:" removes each colon together with the character just before it, and spaces
		// then become underscores.
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ context.getString(R.string.topLevelDirectory) + "/" + context.getString(R.string.app_name).replaceAll(".:", "").replace(" ", "_");
	}
	
	/**
	 * Colons and dots are removed one character at a time, spaces become underscores, and
	 * "/videos" is added to the end.
	 */
	public static String getVideoPath(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ context.getString(R.string.topLevelDirectory) + "/" +
				context.getString(R.string.app_name).replace(" ", "_").replace(":", "").replace(".", "") + "/videos";
	}
	
	/**
	 * Clears background drawable callbacks depth-first. Each child is recursed into before
	 * removeAllViews runs, because removing the children first would leave getChildCount at zero
	 * and skip them.
	 */
	public static void unbindDrawables(View view)
	{
	   if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	   }
	   if (view instanceof ViewGroup) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	          unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      ((ViewGroup) view).removeAllViews();
	   }
	}
	
	public static void setFont(AssetManager assetManager, TextView name, String path) {
		name.setTypeface(Typefaces.get(assetManager, path));
	}
	
	/**
	 * Returns true only when an active network exists, is Wi-Fi, and reports itself connected.
	 * Having no active network, or any other network type, gives false.
	 */
	public static boolean checkForWifi(Context c) {
		ConnectivityManager mConnectivity = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Skip if no connection, or background data disabled
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		boolean connected = false;
		
		if(info != null) {
			if(info.getType() == ConnectivityManager.TYPE_WIFI) {
				connected = info.isConnected();
			}
		}
		
		return connected;
	}
	
	/**
	 * Returns null, without any network I/O, if the cache file objectType-objectID.ext already
	 * exists. Callers must then load that file themselves. Otherwise it decodes the HTTP response
	 * into a Bitmap and returns it, after saving a copy if its extension is jpg, jpeg or png.
	 */
	public static Bitmap getBitmapFromURL(String objectType, String objectID, String objectImageURL, String destination){
		try {
			Log.e(TAG,"src: " + objectImageURL);

			URL url = new URL(objectImageURL);

		    // openConnection does not contact the server, so no traffic happens until connect
		    // below, after the cache check.
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    
			File downloadDir = new File(destination);
			
			// The greedy regex strips everything up to the last dot, so "a/b.c.JPG" gives "jpg".
			String imageType = objectImageURL.replaceAll(".*\\.", "").toLowerCase();
			
			File newFile = new File(downloadDir, objectType + "-" + objectID + "." + imageType);
			
			// Image already exists, don't download again!
			if(newFile.exists() == true) {
				return null;
			}
			
			boolean success = true; // assuming the directory exists, default to true
			
			if (!downloadDir.exists()) {
			    success = downloadDir.mkdirs();
			}
			
			// A failed mkdirs is only logged, and the download still goes ahead.
			if (!success) {
				Log.d(TAG, "couldn't make SDCARD images directory");
			} else {
				Log.d(TAG, "SDCARD images directory exists");
			}
		
		    connection.setDoInput(true);
		    connection.connect();
		    
		    Log.d(TAG, "grabbing " + objectType + "-" + objectID + "." + objectImageURL.replaceAll(".*\\.", "") + 
		    		" of size: " + connection.getContentLength() + " bytes");
		    
		    InputStream input = connection.getInputStream();
		    Bitmap myBitmap = BitmapFactory.decodeStream(input);
		    input.close();
		    connection.disconnect();
		    
		    // A stream that cannot be decoded gives a null bitmap, so nothing is written and null
		    // is returned.
		    if(myBitmap != null) {
		    	Log.d(TAG, "imageType: " + imageType);
		    	if(imageType.equals("jpg") || imageType.equals("jpeg") || imageType.equals("png")) {
		    		Log.d(TAG, "in here");
		    		FileOutputStream fos = new FileOutputStream(newFile);
		    		if(imageType.equals("jpg") || imageType.equals("jpeg")) {
			    		// The decoded bitmap is re-encoded at quality 100 rather than copied byte
			    		// for byte, so the cached file can differ from the server's file.
			    		myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			    		Log.d(TAG, "jpeg image detected");

		    		} else {
			    		myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			    		Log.d(TAG, "png image detected");
		    			
		    		}

			    	fos.close();
		    	} else {
		    		// Other extensions are still returned to the caller, but no cache file is
		    		// written, so the next call downloads them again.
		    		Log.v(TAG, "Unrecognized file type");
		    	}
		    }
		    
		    return myBitmap;
	
		} catch (IOException e) {
		    e.printStackTrace();
		    Log.e(TAG, e.getMessage());
		    return null;
		}
	}
}
