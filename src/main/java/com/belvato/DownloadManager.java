/*
 * Shows the current course's lessons as a table in which each row can download, play, cancel or
 * delete that lesson's video, and keeps the rows in step with a shared download queue. onCreate
 * loads the course's chapters and lessons from the ORMLite database in order. drawManager then
 * rebuilds the whole table from that list, AppInfo.downloadList and the files on storage, and runs
 * again on resume, after Download All and after a download error. Each row is addressed by view
 * id: row r has its download/play cell at id 2r and its remove button at 2r+1, and viewList holds
 * those views at the same indexes. Download callbacks post their view changes through a Handler,
 * and static flags carry an open delete dialog and the Download All state over to a new instance
 * of the activity.
 */
package com.belvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself in AppInfo.downloadManager while resumed so it receives DownloadStatus
 * callbacks. Touch events handle the back tab and the remove buttons; clicks handle row cells and
 * the two bulk buttons.
 */
public class DownloadManager extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnTouchListener, View.OnClickListener, DownloadStatus
{
	protected static final String TAG = "DownloadManager";

	
	/**
	 * All lessons of the course, ordered by chapter order and then by lesson order; a lesson's
	 * index here is its table row number.
	 */
	private List<Lesson> lessonList;
	/**
	 * Maps a row number to its lesson and is refilled on every draw; clicks and touches find the
	 * row by halving a view id.
	 */
	private HashMap<Integer, Lesson> positionHashMap;
	private HashMap<String, Chapter> chapterIDMap;
	private TableLayout lessonTable;
	/**
	 * Maps a lesson id to the progress bar in its row; updateProgress looks bars up here, so a
	 * lesson with no entry gets no visual updates.
	 */
	public HashMap<String, ProgressBar> progressHashMap;
	public HashMap<String, TextView> progressTextHashMap;
	private RelativeLayout progressLayout;
	private TextView progressText;
	private boolean allDownloadsComplete;
	private boolean firstDraw = true;
	private float screenDensity;
	private List<View> viewList;
	private String videoPath;
	/**
	 * These are static so a pending delete, the chosen row and the Download All state survive a
	 * new instance of the activity in the same process; onResume reads them to show a dialog
	 * again.
	 */
	private static AlertDialog deletionAlert;
	private static boolean isDeleting, isDeletingAll;
	private static boolean isDownloadingAll;
	/**
	 * View id of the remove button that opened the single-delete dialog; the matching download
	 * cell is at deletePosition - 1.
	 */
	private static int deletePosition;
	private static Lesson tempLesson;
	private Handler handler;
	private ViewGroup.LayoutParams fillParams;
	/**
	 * Counts lessons opened by the UNLOCK_FIRST_LESSONS rule; it is never reset between draws, so
	 * the cap of three holds for the life of this instance.
	 */
	private int unlockedLessons = 0, count = 0;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if (AppInfo.currentCourse == null) {
            // Made again by the system in a new process, the course is gone: start the app over.
            startActivity(new Intent(this, BelvatoCore.class));
            finish();
            return;
        }
        AppInfo.downloadManager = this;
        screenDensity = getResources().getDisplayMetrics().density;
        handler = new Handler();
        RuntimeExceptionDao<Chapter, String> chapterDao = getHelper().getRuntimeExceptionDao(Chapter.class);
        RuntimeExceptionDao<Lesson, String> lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
        fillParams = new ViewGroup.LayoutParams(
        			     ViewGroup.LayoutParams.MATCH_PARENT,
        			     ViewGroup.LayoutParams.MATCH_PARENT);
        // The trailing slash lets a lesson filename be appended directly to form the file path.
        videoPath = AppInfo.getVideoPath(this) + "/";
        lessonList = new ArrayList<Lesson>();
        chapterIDMap = new HashMap<String, Chapter>();
        screenDensity = getResources().getDisplayMetrics().density;
        try
		{
			// Chapters are read in order and each chapter's lessons are appended in order, so
			// lessonList reads chapter by chapter, for example 1.1, 1.2, 2.1.
			for(Chapter chapter: chapterDao.queryBuilder().orderBy("order", true).where().eq("course_id", AppInfo.currentCourse.getID()).query())
			{
				lessonList.addAll(lessonDao.queryBuilder().orderBy("order", true).where().eq("chapter_id", chapter.getID()).query());
				chapterIDMap.put(chapter.getID(), chapter);
			}
		}
        catch (SQLException e)
		{
			// On a query failure the lists keep whatever was loaded so far, and the screen still
			// draws.
			e.printStackTrace();
		}
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	
	/**
	 * Rebuilds the whole screen. setContentView discards the old table, so every map and viewList
	 * are created and filled again from lessonList on each call.
	 */
	public void drawManager()
	{
		// Row height in dp, multiplied by the screen density for pixels.
		final int COL_HEIGHT = 40;
		
		getWindowManager().getDefaultDisplay(); 
		
		setContentView(R.layout.manager);
		
		viewList = new ArrayList<View>();
		
		View backButton = findViewById(R.id.backTabImageView);
        
        backButton.setOnTouchListener(this);
	
		lessonTable = (TableLayout)findViewById(R.id.tableLayout);
		lessonTable.setStretchAllColumns(false);
		
		TextView downloadTitle = (TextView)findViewById(R.id.downloadsTitle);
		AppInfo.setFont(getAssets(), downloadTitle, "Museo_Slab_500.otf");
		
		positionHashMap = new HashMap<Integer, Lesson>();
		progressHashMap = new HashMap<String, ProgressBar>();
		progressTextHashMap = new HashMap<String, TextView>();
		allDownloadsComplete = true;
		Lesson lesson;
		Button downloadButton = (Button)findViewById(R.id.downloadAllButton);
		downloadButton.setOnClickListener(this);
		
		// The Download All button is recreated on each draw, so its caption is restored from the
		// static flag.
		if(isDownloadingAll)
		{
			downloadButton.setText("Cancel All");
		}
		
		View removeButton = findViewById(R.id.removeAllButton);
		
		removeButton.setOnClickListener(this);
		
		
		int count = 0;
		
		boolean isLocked;
		
		// each row gets two ids: index for the download/play button, index + 1 for the remove button
		for (int index = 0; count < lessonList.size(); count++)
		{
			boolean isFirstLesson = false;
			isLocked = false;
			lesson = lessonList.get(count);
            // Compared by reference with the first list entry, so only row 0 counts as the first
            // lesson, and it is always unlocked.
            if (lesson == lessonList.get(0))
			{
				isFirstLesson = true;
			}
			if (isFirstLesson)
			{
				lesson.setUnlocked(true);
			}
			// Lessons with order 0 are unlocked, up to three in total; with four chapters, the
			// first lessons of the first three chapters open and the fourth is left as it was.
			if (AppInfo.UNLOCK_FIRST_LESSONS)
			{
				if (unlockedLessons < 3 && lesson.getOrder() == 0)
				{
					lesson.setUnlocked(true);
					unlockedLessons++;
				}
			}
			
			
			
			// Keyed by the row counter rather than by view id, so id 5 maps to row 5 / 2 = 2.
			positionHashMap.put(count, lesson);
			
			TableRow tr = new TableRow(this);
			tr.setPadding(5,5,5,5);
						
			Button downloadImageButton = new Button(this);
			downloadImageButton.setOnClickListener(this);
			downloadImageButton.setId(index);
			
			// A lesson still in AppInfo.downloadList is in progress or queued, so its row shows a
			// progress bar instead of a button. Because that cell has no click listener, the row
			// can't be clicked again. The progress is read once, as a download may end and leave the
			// list while the row is drawn.
			Integer downloadProgress = AppInfo.downloadList.get(lesson.getFilename());
			if(downloadProgress != null)
			{
				downloadImageButton.setBackgroundResource(R.drawable.download_mgr_downloading);
				progressLayout = new RelativeLayout(this);
				progressText = new TextView(this);
				progressText.setTextColor(Color.WHITE);
				progressText.setGravity(Gravity.CENTER);
				progressText.setLayoutParams(fillParams);
				progressTextHashMap.put(lesson.getID(), progressText);
				
				if(downloadProgress.intValue() == 0)
				{
					progressText.setText("Queued");
				}
				
				else
				{
					progressText.setText(downloadProgress.toString() + "%");
				}
				
				ProgressBar myProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
				myProgress.setProgress(downloadProgress.intValue()); //manually set the progress
		        myProgress.setMax(100); //the scale of the progress bar
				progressHashMap.put(lesson.getID(), myProgress); //insert into hashmap
				myProgress.setLayoutParams(fillParams);
				progressLayout.addView(myProgress);
				progressLayout.addView(progressText);
				tr.addView(progressLayout);
				// The bar, not its layout, is stored at index 2r, which keeps viewList at exactly
				// two entries per row.
				viewList.add(progressHashMap.get(lesson.getID())); //store the view so it doesnt need to be found again to remove
								
				allDownloadsComplete = false;
			}
			
			else
			{
				
				
				isLocked = false;
				
				
					// A lesson is locked when the course is unpurchased, freemium mode is on and
					// the lesson is not unlocked; the first row is never locked.
					if(!AppInfo.currentCourse.isPurchased() && AppInfo.FREEMIUM && !lesson.isUnlocked())
					{
						if(!isFirstLesson)
						{
							isLocked = true;
						}
								
					}
				
				
				
				
				// An empty filename or a lock shows the unavailable image, yet the button still
				// gets the click listener and onClick decides what happens.
				if(lesson.getFilename().length() == 0 || isLocked)
				{
					lesson.setDownloaded(false);
					downloadImageButton.setBackgroundResource(R.drawable.download_mgr_download_unavailable);
				}
				
				else//check on storage
				{
					// Any file at the lesson's path counts as downloaded and shows play; an
					// available lesson without a file keeps Download All enabled.
					if(checkForVideo(lesson))
					{
						lesson.setDownloaded(true);
						downloadImageButton.setBackgroundResource(R.drawable.download_mgr_play);
					}
					
					else
					{
						allDownloadsComplete = false;
						
						lesson.setDownloaded(false);
						downloadImageButton.setBackgroundResource(R.drawable.download_mgr_download);
					}
				}
				
				
				downloadImageButton.setLayoutParams(new TableRow.LayoutParams((int)screenDensity*80, (int)screenDensity*COL_HEIGHT));
	
				tr.addView(downloadImageButton); 
				viewList.add(downloadImageButton); //store the view so it doesnt need to be found again to remove
			}
			
			
			
			
			
			TextView lessonTitle = new TextView(this);
			
	
			// Chapter and lesson orders start at zero, so each gets one added: chapter order 0 and
			// lesson order 2 give "1.3 Title".
			lessonTitle.setText(chapterIDMap.get(lesson.getChapterID()).getOrder() + 1 + "." + (lesson.getOrder() + 1) + " " + lesson.getTitle());
			AppInfo.setFont(getAssets(), lessonTitle, "OpenSans-Semibold.ttf");
			lessonTitle.setPadding(10, 0, 0, 10);
			lessonTitle.setTextColor(Color.BLACK);
			lessonTitle.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, .6f));
			lessonTitle.setMaxLines(2);
		
			tr.addView(lessonTitle); //add the cell to the table row
			
			ImageButton removeImageButton = new ImageButton(this);
			removeImageButton.setBackgroundResource(R.drawable.download_mgr_remove);
			removeImageButton.setId(index+1);
			

			// The remove button appears for lessons that are downloaded or queued, and its touch
			// listener is set only while it is visible.
			if(lesson.isDownloaded() || AppInfo.downloadList.containsKey(lesson.getFilename()))
			{
				removeImageButton.setVisibility(View.VISIBLE);
				removeImageButton.setOnTouchListener(this);
			}
			
			else
			{
				removeImageButton.setVisibility(View.INVISIBLE);
				removeImageButton.setOnTouchListener(null);
			}
			
			viewList.add(removeImageButton); //store the view so it doesnt need to be found again to remove
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				removeImageButton.setLayoutParams(new TableRow.LayoutParams((int)screenDensity*35, (int)screenDensity*COL_HEIGHT));
			}
			
			else
			{
				removeImageButton.setLayoutParams(new TableRow.LayoutParams((int)screenDensity*35, (int)screenDensity*COL_HEIGHT));
			}
			
			tr.addView(removeImageButton);  
	        
			// Ids advance by two per row, giving ids 0/1, 2/3 and 4/5 for rows 0, 1 and 2.
			index+=2;
	        lessonTable.addView(tr);
	        
		}
		
		// The slide-in animation plays only on the first draw of this instance, not on later
		// redraws.
		if(firstDraw)
		{
			firstDraw = false;
			Animation managerAnim = AnimationUtils.makeInChildBottomAnimation(this);
			managerAnim.setDuration(500);
			managerAnim.startNow();
			lessonTable.setAnimation(managerAnim);
		}
        
        // When nothing is left to fetch, Download All is disabled and its flag is reset, so the
        // next tap starts a fresh run.
        if(allDownloadsComplete)
        {
        	setDownloadButtonEnabled(false);
        	isDownloadingAll = false;
        }
	}
	
	/**
	 * Turns the row of a finished download into a play cell. It finds the row by matching the
	 * lesson id in lessonList, replaces the first cell with a play button whose id is 2p, swaps
	 * that button into viewList at 2p and marks the lesson downloaded. For example, a finish for
	 * the lesson at index 3 produces cell id 6. An id not found in this course changes nothing.
	 */
	private void updateDownloads(String id)
	{
		boolean found = false;
		int p = 0;
		for(p = 0; p < lessonList.size(); p++)
		{
			if(lessonList.get(p).getID().equals(id))
			{
				found = true;
				break;
			}
		}
		if(found)
		{
			Lesson tempLesson = positionHashMap.get(p);
			// Dropping the bar from the map stops any later progress updates for this lesson.
			progressHashMap.remove(tempLesson.getID());
			TableRow row = (TableRow)(lessonTable.getChildAt(p));
			row.removeViewAt(0);
			Button tempButton = new Button(this);
			tempButton.setBackgroundResource(R.drawable.download_mgr_play);
			tempButton.setOnClickListener(this);
			tempButton.setId(p*2);
			tempButton.setLayoutParams(new TableRow.LayoutParams((int)screenDensity*80, (int)screenDensity*40));
			row.addView(tempButton, 0);
			// The old cell is hidden before it is swapped out; the remove button at 2p+1 stays
			// visible.
			viewList.get(p*2).setVisibility(View.INVISIBLE);
			viewList.remove(p*2);
			viewList.add(p*2, tempButton);
			tempLesson.setDownloaded(true);
		}
	}
	
	/**
	 * Disabling the button also resets its caption to "Download All", ending any "Cancel All"
	 * state on screen.
	 */
	private void setDownloadButtonEnabled(boolean enabled)
	{
		 
	     Button downloadButton = (Button)findViewById(R.id.downloadAllButton);
	     
	     if(enabled)
	     {
	    	 downloadButton.setEnabled(true);
	     }
	     
	     else
	     {
	    	 downloadButton.setText("Download All");
	    	 downloadButton.setEnabled(false);
	     }
	}
	
	
	
	public void onBackPressed()
	{
		AppInfo.downloadManager = null;
		finish();
		
	}
	
	/**
	 * The back tab finishes the activity. A press on an odd id, which is a remove button, acts on
	 * row id / 2 (id 5 is row 2). A queued or running download is cancelled; otherwise a
	 * downloaded lesson asks for deletion. Every event is consumed by returning true.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		int position = v.getId();
        if(position == R.id.backTabImageView)
        {
        	finish();
        }
        
        else
        {
        	// Reacting only to ACTION_DOWN makes one touch trigger the action once, not once for
        	// each move and up event.
        	if(position % 2 == 1 && event.getActionMasked() == MotionEvent.ACTION_DOWN)
        	{
        		tempLesson = positionHashMap.get(position/2);
        		if(AppInfo.downloadList.containsKey(tempLesson.getFilename()))
        		{
        			Log.v(TAG, "CANCELLING DOWNLOAD");
        			
        			Log.d("Check lesson name", tempLesson.getTitle());
        			
        			final Map<String, String> remParam=new HashMap<String, String>();
	        		remParam.put("Lesson name", tempLesson.getTitle());
					if(AppInfo.flurryMode)
					{
						FlurryAgent.logEvent("Lessons Removed", remParam, true);
						FlurryAgent.endTimedEvent("Lessons Removed");
					}
        			
        			// Removing the lesson from the shared list, the progress map and the queue
        			// together stops further progress updates and makes the next draw treat the
        			// row as not downloading.
        			AppInfo.downloadList.remove(tempLesson.getFilename());
					progressHashMap.remove(tempLesson.getID());
					AppInfo.downloadTaskQueueManager.unqueueDownload(tempLesson.getID());
					int rowNumber;
					
					if(position % 2 == 0)
					{
						rowNumber = position/2;
					}
					
					else
					{
						rowNumber = (position-1)/2;
					}
					
					// The row is (id - 1) / 2, so id 5 gives row 2, and the new download cell
					// takes id 4, matching the 2r scheme.
					TableRow row = (TableRow)(lessonTable.getChildAt(rowNumber));
					row.removeViewAt(0);
					
					Button tempButton = new Button(this);
					tempButton.setBackgroundResource(R.drawable.download_mgr_download);
					tempButton.setOnClickListener(this);
					
					tempButton.setId(position - 1);
					tempButton.setLayoutParams(new TableRow.LayoutParams((int)screenDensity*80, (int)screenDensity*40));
					
					row.addView(tempButton, 0);
					
					v.setVisibility(View.INVISIBLE);					
					viewList.get(position - 1).setBackgroundResource(R.drawable.download_mgr_download);
						
					tempLesson.setDownloaded(false);	
					
					// Something is now left to fetch, so Download All becomes usable again.
					setDownloadButtonEnabled(true);
					
        		}
        		
        		else if(tempLesson.isDownloaded())
        		{
	        		// Kept in a static so the dialog can be rebuilt for the same row after the
	        		// activity is recreated.
	        		deletePosition = position;
	        		showDeleteDialog(false);
	        		
				}
        	}
        }
        
        return true;
	}
	
	/**
	 * Asks before deleting tempLesson's video. Yes deletes the file, marks the lesson not
	 * downloaded, hides the remove button at deletePosition and gives the cell before it the
	 * download image. It then redraws the table if refresh is true and re-enables Download All.
	 * isDeleting stays true while the dialog is open, so onPause can dismiss it and onResume can
	 * show it again.
	 */
	public void showDeleteDialog(boolean refresh)
	{
		final boolean redraw = refresh;
		isDeleting = true;
		Log.v(TAG, "FILE TO DELETE ---" + tempLesson.getFilename());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadManager.this);
		// The dialog is not cancelable, so only Yes or No clears isDeleting.
		builder.setMessage("Are you sure you want to delete this video file from the device?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   File file = new File(videoPath + tempLesson.getFilename());
			    	   file.delete();
			    	   tempLesson.setDownloaded(false);
			    	   viewList.get(deletePosition).setVisibility(View.INVISIBLE);
			    	   viewList.get(deletePosition - 1).setBackgroundResource(R.drawable.download_mgr_download);
			    	   isDeleting = false;
			    	   if(redraw)
			    	   {
			    		   drawManager();
			    	   }
			    	   setDownloadButtonEnabled(true);
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                isDeleting = false;
		           }
		       });
		deletionAlert = builder.create();

		deletionAlert.show();
	}
	
	
	/**
	 * Yes clears the queue, deletes every lesson's file, resets the Download All state and
	 * rebuilds the table; No only clears the flag.
	 */
	public void showDeleteAllDialog()
	{
		isDeletingAll = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadManager.this);
		builder.setMessage("Are you sure you want to delete all lesson videos from the device?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               removeAllVideos();
		        	   setDownloadButtonEnabled(true);
		        	   isDownloadingAll = false;
		        	   isDeletingAll = false;
		        	   drawManager();
		        	   
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                isDeletingAll = false;
		           }
		       });
		deletionAlert = builder.create();

		deletionAlert.show();
	}
	
	/**
	 * The dialog is dismissed with the window, but its static flag stays set so onResume shows it
	 * again.
	 */
	public void onPause()
	{
		super.onPause();
		AppInfo.downloadManager = null;
		if(isDeleting || isDeletingAll)
		{
			deletionAlert.dismiss();
		}	
	}
	
	/**
	 * The activity registers for callbacks before drawing, and the table is rebuilt on every
	 * resume because onStop unbinds the drawables of the old views.
	 */
	public void onResume()
	{
		AppInfo.downloadManager = this;
		super.onResume();
		drawManager();
		if(isDeleting)
		{
			showDeleteDialog(true);
		}
		if(isDeletingAll)
		{
			showDeleteAllDialog();
		}
	}
	/**
	 * A Flurry session starts only in analytics mode, using the key stored in the string
	 * resources.
	 */
	@Override
	public void onStart()
	{
    	super.onStart();
    	if (AppInfo.flurryMode)
    	{
    		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurrykey));
    	}
	}
	
	public void onStop()
	{
		super.onStop();
		if (AppInfo.flurryMode)
		{
			FlurryAgent.onEndSession(this);
		}
		// Drawables of the current layout are released; the next drawManager call builds fresh
		// views.
		AppInfo.unbindDrawables(findViewById(R.id.topManagerLayout));
		System.gc();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "ON DESTROY!!!");
	}
	
	/**
	 * The two bulk buttons are matched by resource id. Any other id is a row cell, and only even
	 * ids (download/play cells) act; odd ids are handled in onTouch.
	 */
	public void onClick(View v)
	{
		int position = v.getId();
		
		Log.v(TAG, "ON CLICK! POSITION IS --" + position);
		
		boolean isLocked;
		
		if(position == R.id.downloadAllButton)
		{
			//download all lessons
			
			if(!isDownloadingAll)
			{
				isDownloadingAll = true;
				for(Lesson lesson : lessonList)
				{
					
					isLocked = false;
					
						if(!AppInfo.currentCourse.isPurchased() && AppInfo.FREEMIUM && !lesson.isUnlocked())
						{
							isLocked = true;
						}
					
					if(!isLocked)
					{
						if(!AppInfo.downloadList.containsKey(lesson.getFilename()) && !checkForVideo(lesson) && lesson.getFilename().length() != 0)
						{
							AppInfo.downloadTaskQueueManager.queueDownload(this, getHelper(), lesson);
						}
					}
					final Map<String, String> downloadParam=new HashMap<String, String>();
					downloadParam.put("Lesson downloaded", "All Videos are downloaded");
					if(AppInfo.flurryMode)
					{
						FlurryAgent.logEvent("All downloads ", downloadParam, true);
						FlurryAgent.endTimedEvent("All downloads");
					}
				}
			}
			
			else
			{
				// Cancelling clears both the shared progress list and the queue and pauses the UI
				// thread for 500 ms. The redraw below then shows every unfinished row as a plain
				// download cell.
				AppInfo.downloadList.clear();
				AppInfo.downloadTaskQueueManager.clear();
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				isDownloadingAll = false;
			}
			
			drawManager();
			
		}
		
		else if(position == R.id.removeAllButton)
		{
			//remove all lessons
			showDeleteAllDialog();
			
		}
		
		else
		{
			// An even id maps to row id / 2, so id 4 is row 2.
			tempLesson = positionHashMap.get(position/2);
			
			if(position % 2 == 0)	
			{
				isLocked = false;
				
					if(AppInfo.FREEMIUM && !AppInfo.currentCourse.isPurchased() && !tempLesson.isUnlocked())
					{
						isLocked = true;
					}

				if(tempLesson.isDownloaded())
				{
					//play video
					
					AppInfo.downloadManager = null;
					// LessonView reads the chapter and lesson from these AppInfo fields.
					AppInfo.currentChapter = chapterIDMap.get(tempLesson.getChapterID());
					AppInfo.currentLesson = tempLesson;
					startActivity(new Intent(this, LessonView.class));
				}
				
				else if(tempLesson.getFilename().length() == 0)
				{
					Toast.makeText(this, "File Unavailable", Toast.LENGTH_SHORT).show();
				}
				
				else if (!isLocked)
				{
					
					// Only a lesson that is not already queued gets a new download. Its remove
					// button at id + 1 is shown, the first cell becomes a "Queued" progress layout
					// registered for updateProgress, and then the download is queued.
					if(!AppInfo.downloadList.containsKey(tempLesson.getFilename()))
					{
						viewList.get(position+1).setVisibility(View.VISIBLE);
						viewList.get(position+1).setOnTouchListener(this);
						progressLayout = new RelativeLayout(this);
						progressText = new TextView(this);
						progressText.setTextColor(Color.WHITE);
						progressText.setGravity(Gravity.CENTER);
						progressText.setLayoutParams(fillParams);
						progressTextHashMap.put(tempLesson.getID(), progressText);
						progressText.setText("Queued");
						ProgressBar myProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
				        myProgress.setMax(100); //the scale of the progress bar
						progressHashMap.put(tempLesson.getID(), myProgress); //insert into hashmap
						myProgress.setLayoutParams(fillParams);
						progressLayout.addView(myProgress);
						progressLayout.addView(progressText);
						int rowNumber;
						
						if(position % 2 == 0)
						{
							rowNumber = position/2;
						}
						
						else
						{
							rowNumber = (position-1)/2;
						}	
						
						Log.v(TAG, "ROW NUMBER IS ---> " + rowNumber);
						
						TableRow row = (TableRow)(lessonTable.getChildAt(rowNumber));
						row.removeViewAt(0);
						row.addView(progressLayout, 0);
						AppInfo.downloadTaskQueueManager.queueDownload(this, getHelper(), tempLesson);
						final Map<String, String> downloadParam=new HashMap<String, String>();
						downloadParam.put("Lesson downloaded", tempLesson.getTitle());
						if(AppInfo.flurryMode)
						{
							FlurryAgent.logEvent("Lessons Downloaded ", downloadParam, true);
							FlurryAgent.endTimedEvent("Lessons Downloaded");
						}
					}
				}
			}
		}
	}
		
	/**
	 * Clears the queue first, then, for each lesson, drops its downloadList entry and deletes its
	 * file. The result of each delete is not checked.
	 */
	private void removeAllVideos()
	{
		AppInfo.downloadTaskQueueManager.clear();
		File file;
		for(Lesson lesson : lessonList)
		{
			AppInfo.downloadList.remove(lesson.getFilename());
			
			file = new File(videoPath + lesson.getFilename());
			file.delete();
		}
	}
	
	/**
	 * Only whether the file exists is checked, not its size, so a partly written file also counts
	 * as present.
	 */
	private boolean checkForVideo(Lesson lesson)
	{
		File file = new File(videoPath + lesson.getFilename());
		return file.exists();
		
	}

	/**
	 * Posts the update to the handler so the views change on the thread that created the activity;
	 * lessons without a bar or label on screen are skipped by the null checks.
	 */
	public void updateProgress(final Integer progress, final String lessonID,
			final int downloadSize, final int totalSize, final int timeLeft)
	{
			Runnable r = new Runnable() {
		        public void run() 
		        {
		        	ProgressBar progressBar = progressHashMap.get(lessonID);
					if(progressBar != null)
					{
						progressBar.setProgress(progress);
					}
					
					TextView percentText = progressTextHashMap.get(lessonID);
					if(percentText != null)
					{
						percentText.setText(progress.toString() + "%");
					}
		     	}
		   };
		   handler.post(r);    
	}
	
	/**
	 * These callbacks cause no screen change here.
	 */
	public void downloadStarted()
	{
		
	}
	
	public void allDownloadsCompleted()
	{
		
	}
	
	/**
	 * Posts updateDownloads so the finished row turns into a play cell on the activity's thread.
	 */
	public void downloadCompleted(final String lessonId)
	{
		Log.v(TAG, "A DOWNLOAD HAS COMPLETED");
		Runnable r = new Runnable() {
	        public void run() 
	        {
	        	updateDownloads(lessonId);
	     	}
	   };
	   handler.post(r);
	   
	}
	
	public void downloadCancelled()
	{
		
	}
	
	/**
	 * After an error the whole table is redrawn from AppInfo.downloadList and the files on
	 * storage.
	 */
	public void downloadError()
	{
		Log.v(TAG, "ERRRORR!");
		Runnable r = new Runnable() {
	        public void run() 
	        {
	        	drawManager();
	     	}
	   };
	   handler.post(r);
	}
}
