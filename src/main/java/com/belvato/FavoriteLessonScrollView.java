/*
 * Shows the lessons marked as favorites from every chapter of the current course. onCreate loads
 * each chapter of AppInfo.currentCourse in order, then that chapter's favorited lessons in order.
 * The lessons go into objectList and the chapters into chapterIDMap by id. The map supplies the
 * chapter number for card labels and sets AppInfo.currentChapter when a lesson is tapped. onStart
 * drops lessons unfavorited since the list was built, before the base class's onStart runs.
 */
package com.belvato;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteLessonScrollView extends LessonScrollView{
	
    /**
     * Chapter id to chapter for every chapter of the current course, including chapters with no
     * favorites.
     */
    private HashMap<String, Chapter> chapterIDMap;
	
	protected static final String TAG = "FavoriteLessonScrollView";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        layoutResID = R.layout.lessons;
        objectTitleResID = R.id.lessonTitle;
        objectLayoutResID = R.id.lessonLayout;
        super.superOnCreate(savedInstanceState);    	
        if (AppInfo.currentCourse == null) {
            // Made again by the system in a new process, the course is gone: start the app over.
            startActivity(new Intent(this, BelvatoCore.class));
            finish();
            return;
        }
    	Course currentCourse = AppInfo.currentCourse;
		RuntimeExceptionDao<Chapter, String> chapterDao;
		RuntimeExceptionDao<Lesson, String> lessonDao;
    	List<Chapter> chapterList; 
    	List<Lesson> lessonList;
    	
		chapterDao = getHelper().getRuntimeExceptionDao(Chapter.class);
		lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
    	
	    objectList = new ArrayList<Lesson>();
	    chapterIDMap = new HashMap<String, Chapter>();
		//build list of favorited lessons from all chapters of the current course
		try {
			//gather chapters for this course
			chapterList = chapterDao.queryBuilder().orderBy("order", true).where().eq("course_id", currentCourse.getID()).query();	
			
			// Querying chapter by chapter keeps objectList grouped by chapter order, with each
			// group sorted by lesson order.
			for(Chapter chapter : chapterList){
				lessonList = lessonDao.queryBuilder().orderBy("order", true).where().eq("chapter_id",chapter.getID()).and().eq("favorited",true).query() ;
				
				objectList.addAll(lessonList);
				
				//map also for chapterID access
				if(!chapterIDMap.containsKey(chapter.getID())) 
					chapterIDMap.put(chapter.getID(), chapter);	
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "pulled lessons from db");
		Log.d(TAG, "currentCourse id: "+currentCourse.getID());
    }
    
    /**
     * Builds the lead card. The card layout is inflated without attaching it to objectLayout, so
     * the caller adds it. The first child is the thumbnail view, left unchanged if the drawable
     * fails to decode.
     */
    protected static RelativeLayout getFavoritesCard(LinearLayout objectLayout, AssetManager am, Context baseContext, Resources resources){
    	RelativeLayout favoritesCard = (RelativeLayout)LayoutInflater.from(baseContext).inflate(R.layout.card, objectLayout, false);
    	
		Bitmap chapterThumb = BitmapFactory.decodeResource(resources, R.drawable.favorites_thumb);
		if(chapterThumb != null){
			((ImageView)favoritesCard.getChildAt(0)).setImageBitmap(chapterThumb);
		}
		setCardTitleAndDescription(favoritesCard, am, "Your Favorites", 
				"Lessons you've marked as your favorites!");

		ScrollView.renderCardBottomStatic(favoritesCard, am, "Favorites", false, false, false, false);
		return favoritesCard;
    }

	@Override
	protected void addLeadCard(LinearLayout objectLayout,AssetManager am, List<String> assetList, ArrayList<String> assetListCopy, File sdCardImagesDir, String[] sdCardImageArray, ArrayList<String> sdCardImageList) {
    	objectLayout.addView(getFavoritesCard(objectLayout,am,this.getBaseContext(),this.getResources()));
		
	}
	
	@Override
	protected String getCardBottomText(int i) {
		Lesson aLesson = objectList.get(i);
		// Labels are 1-based: chapter order 2 and lesson order 0 give "3 - 1".
		return (chapterIDMap.get(aLesson.getChapterID()).getOrder()+1)+" - "+(aLesson.getOrder() + 1);
	}
	
	@Override
	public void onStart() {
		//check favorites
		List<Lesson> unfavoritedLessons = new ArrayList<Lesson>();
		// Unfavorited lessons are collected first and removed afterwards, because removing from
		// objectList inside its own for-each would throw ConcurrentModificationException.
		for(Lesson favoritedLesson : objectList){
			if(!favoritedLesson.isFavorited())
				unfavoritedLessons.add(favoritedLesson);
		}
		
		//remove if no longer favorites
		for(Lesson lesson : unfavoritedLessons){
			objectList.remove(lesson);
		}
		
		// Pruning runs before super.onStart, so the base class starts with the updated list.
		super.onStart();
	}
	

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id;

		// The back tab closes the screen. Any other view's id is used as an index into objectList.
		if((id = v.getId()) == R.id.backTabImageView){
			finish();
		}else{ 
			int action = event.getActionMasked();
			
			switch(action){
			// Only a finger lift opens a lesson; every event is reported as consumed by returning
			// true.
			case MotionEvent.ACTION_UP:
				
				Lesson touchedLesson = objectList.get(id);
				if(touchedLesson != null){
					AppInfo.currentLesson = touchedLesson;
					AppInfo.currentChapter = chapterIDMap.get(touchedLesson.getChapterID());

					Map<String, String> eventParams = new HashMap<String, String>();
					eventParams.put("lesson name ", touchedLesson.getTitle());
					// Analytics run only when flurryMode is on; the timed event is logged and
					// ended at once.
					if (AppInfo.flurryMode) {
						FlurryAgent.logEvent("Favorites Viewed",eventParams, true);
						FlurryAgent.endTimedEvent("Favorites Viewed");
					}
					startActivity(new Intent(this, LessonView.class));				
				}
				break;
			default:
			}
		}
		return true;
	}

}
