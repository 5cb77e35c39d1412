/*
 * Activity that shows the chapters of AppInfo.currentCourse as cards through the generic
 * ScrollView base. onCreate fills in the layout IDs and overlay flag before calling
 * super.onCreate. It then takes the chapter list cached on the course, or loads it from the
 * database and caches it. Each card's view ID is its index in objectList, and the trailing
 * favorites card gets objectList.size(). onTouch uses those IDs to open the lesson list, the
 * favorites list or the download manager. Leaving the screen clears the current course unless
 * single-course downloads are still running.
 */
package com.belvato;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ChapterScrollView extends ScrollView<Chapter> {

	protected static final String TAG = "ChapterScrollView";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// With a single course there is no course list to go back to, so the back tab is turned
		// off here and removed in drawObjectLayout.
		if(AppInfo.onlyOneCourse == true) {
			HAS_BACK_TAB = false;
		}

		layoutResID= R.layout.chapters;
		objectTitleResID = R.id.chapterTitle;
		objectLayoutResID = R.id.chapterLayout;
		objectTopLayerID = R.id.topChapterLayout;
		// The freemium overlay can only appear in single-course freemium mode.
		if(AppInfo.onlyOneCourse && AppInfo.FREEMIUM) {
			showFreemiumOverlay = getShowFreemiumOverlay();
		} else {
			showFreemiumOverlay = false;
		}
		// Runs after the resource IDs and overlay flag above are set, keeping that order.
		super.onCreate(savedInstanceState);			
		
		Course currentCourse = null;
		if(AppInfo.currentCourse != null) {
			currentCourse = AppInfo.currentCourse;
			objectList = currentCourse.getChapters();
		} else {
			// Made again by the system in a new process, the course is gone: start the app over.
			startActivity(new Intent(this, BelvatoCore.class));
			finish();
			return;
		}
		
		// Falls back to the database when no cached chapter list exists.
		if(objectList == null) {
			// get chapterDao for this current course
			RuntimeExceptionDao<Chapter, String> chapterDao = getHelper().getRuntimeExceptionDao(Chapter.class);
			
			try {
				// Loads this course's chapters in ascending "order" column. If a SQLException
				// occurs, the trace is printed and objectList stays null.
				objectList  = chapterDao.queryBuilder().orderBy("order", true).where().eq("course_id", currentCourse.getID()).query();
				
				Log.d(TAG, "pulled chapters from db");
				Log.d(TAG, "currentCourse id: " + currentCourse.getID());

				// Caches the list on the course, so later visits skip the query.
				currentCourse.setChapters(objectList);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
	protected void drawObjectLayout() {
		super.drawObjectLayout();
		
    	// download manager icon listener
    	View managerView = findViewById(R.id.managerIcon);
    	
    	managerView.setOnTouchListener(this);
    	
		if(HAS_BACK_TAB == false) {
			Log.d(TAG, "trying to remove back tab view");
			// In portrait the back tab is removed from its RelativeLayout. In landscape it is only
			// made invisible, so the space it took stays in the layout.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				((RelativeLayout) findViewById(R.id.ChapterRelativeLayout)).removeView(findViewById(R.id.backTabImageView));
				
			} else {
				View v = findViewById(R.id.backTabImageView);
				v.setVisibility(View.INVISIBLE);
			}
			
		}
		
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    Log.v(TAG, "CHAPTER SCROLLVIEW ON STOP!!!");
	  }
	
	@Override
	protected String getObjectType(Chapter object) {
		// Lowercases the class name and strips the package, so com.belvato.Chapter gives
		// "chapter".
		return object.getClass().getName().toLowerCase().replaceAll(".*\\.", "");	
	}
	
	@Override
	protected String getObjectID(Chapter object) {
		return object.getID();
	}
	
	@Override
	protected String getObjectImageURL(Chapter object) {
		return object.getImageURL();
	}
	
	@Override
	protected String getObjectTitle(Chapter object) {
		return object.getTitle();
	}

	@Override
	protected String getObjectDescription(Chapter object) {
		return object.getDescription();
	}
	
	@Override
	protected void addTrailingCard(LinearLayout objectLayout, AssetManager assetManager) {
		RelativeLayout favoritesCard = FavoriteLessonScrollView.getFavoritesCard(objectLayout, assetManager, getBaseContext(), getResources());
		
		// Using objectList.size() as the ID puts this card one past the last chapter index, and
		// onTouch relies on that to tell it apart from the chapter cards.
		favoritesCard.setId(objectList.size());
		
		favoritesCard.setOnTouchListener(this);

		objectLayout.addView(favoritesCard);
		
	
	}
	
	protected static void renderCardBottomStatic(RelativeLayout objectCard, AssetManager assetManager, int cardCount, 
			boolean isDownloaded, boolean isFavorited, boolean isCompleted, boolean isPurchased) {
		// add chapter text
		RelativeLayout ribbonLayout = ((RelativeLayout)((RelativeLayout)objectCard.getChildAt(3)).getChildAt(0)); 
		
		ribbonLayout.setVisibility(View.VISIBLE);		
		TextView currentText = (TextView) ribbonLayout.getChildAt(0);			
		currentText.setText("Chapter " + cardCount);
		
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");

	}
	
	@Override
	protected void renderCardBottom(RelativeLayout objectCard, AssetManager assetManager, String customRibbonText, 
			int cardCount, boolean isDownloaded, boolean isFavorited, boolean isCompleted, boolean isPurchased, 
			String price) {
			// Adds one so that labels count from 1: the card at index 0 reads "Chapter 1".
			renderCardBottomStatic(objectCard, assetManager, cardCount+1, isDownloaded, isFavorited, isCompleted, isPurchased);

	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        
		int position = v.getId();
		boolean handled = true;

		// backtab listener
		if(position == R.id.backTabImageView) {
			this.finish();
			
		// manager icon listener
		} else if(position == R.id.managerIcon) {
	
		    Intent intent = new Intent(ChapterScrollView.this, DownloadManager.class);
		    startActivity(intent);
		    // The manager icon returns false, so this touch is reported as not handled.
		    handled = false;
			
		} else if(event.getActionMasked()==MotionEvent.ACTION_UP) {
			
			if(position == objectList.size()) {
			    startActivity(new Intent(ChapterScrollView.this, FavoriteLessonScrollView.class));			    

			} else {
				
				// If the entry is null, currentChapter keeps its earlier value, and that value's
				// title is used below.
				Chapter chapter = objectList.get(position);
				
				if(chapter != null) {
					AppInfo.currentChapter = chapter;
				}
				
				Map<String,String> chapParams = new HashMap<String,String>();
				chapParams.put("Chapter Name", AppInfo.currentChapter.getTitle());
				
				// The analytics event is logged and ended at once, and only when flurryMode is on.
				if(AppInfo.flurryMode == true) {
					FlurryAgent.logEvent("Chapters Viewed", chapParams, true);
					FlurryAgent.endTimedEvent("Chapters Viewed");
				}
				
			    startActivity(new Intent(ChapterScrollView.this, LessonScrollView.class));
			}

		}
		
		return handled;
	}

	@Override
	public void onDestroy() {
		
		// Only in single-course mode does closing this screen ask the update thread to stop.
		if(AppInfo.updateThreadJSONParser != null && AppInfo.onlyOneCourse == true) {
			Log.d(TAG, "app exiting while update thread is open, trying to end thread");
			AppInfo.updateThreadJSONParser.setAppExiting(true);
		}
		super.onDestroy();
	}
	

	@Override
	public void onBackPressed() {
		// While the freemium overlay is showing, back uses the default behaviour and skips the
		// download check.
		if(showFreemiumOverlay == true) {
			super.onBackPressed();
		} else {
		// don't allow user to back out while downloads are happening on a single-course device
		if(AppInfo.downloadList.size() > 0 && AppInfo.onlyOneCourse == true) {
			showExitWarning();
		} else {
			// Clears the shared course before finishing, so a later onCreate with no course
			// restarts from BelvatoCore.
			AppInfo.currentCourse = null;
			finish();
		}
		}
	}
}
