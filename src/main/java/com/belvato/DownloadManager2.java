/*
 * Shows every lesson of the current course as a table row with a state button (play, download,
 * progress or unavailable), a numbered title and a remove button, and lets the user start, cancel
 * or delete video downloads. onCreate loads the chapters and lessons in order; onResume calls
 * drawManager, which rebuilds the whole table from AppInfo.downloadList and the files on disk.
 * Click and touch handlers then change single rows in place, using view ids to find them: row r
 * has its state button id 2r and its remove button id 2r+1, matching viewList indexes and
 * positionHashMap keys. Downloader callbacks arrive through DownloadStatus and are posted to the
 * UI thread with handler. Static flags keep dialog and download-all state across activity
 * re-creation.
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
import android.view.WindowManager.LayoutParams;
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

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadManager2 extends OrmLiteBaseActivity<DatabaseHelper> implements
		View.OnTouchListener, View.OnClickListener, DownloadStatus {

	protected static final String TAG = "DownloadManager";
	/**
	 * Lesson chosen by the last row click or remove touch; the delete dialog's Yes handler reads
	 * it, and being static it outlives a rebuilt activity.
	 */
	private static Lesson tempLesson;
	/**
	 * The slide-in animation runs only on the first drawManager call of this instance.
	 */
	private boolean firstDraw = true;
	private String videoPath;
	private float screenDensity;
	/**
	 * Reset to true on each draw and cleared by any row that is downloading or has a missing but
	 * downloadable video; if it stays true, Download All is disabled.
	 */
	private boolean allDownloadsComplete;
	/**
	 * Chapter id to chapter, used to number titles and to set the current chapter before playing.
	 */
	private HashMap<String, Chapter> chapterIDMap;
	/**
	 * Lessons grouped by chapter order, then lesson order; a lesson's index here is also its table
	 * row.
	 */
	private List<Lesson> lessonList;
	/**
	 * Two entries per row: the state view at 2r and the remove button at 2r+1.
	 */
	private List<View> viewList;
	private int count = 0;
	private TableLayout lessonTable;
	/**
	 * Keyed by lesson id and filled only for rows drawn as downloading, so progress callbacks for
	 * other lessons find nothing.
	 */
	public HashMap<String, ProgressBar> progressHashMap;
	public HashMap<String, TextView> progressTextHashMap;
	private static boolean isDownloadingAll;
	/**
	 * isDeleting and isDeletingAll mark an open confirmation dialog, so onPause can dismiss it and
	 * onResume can show it again.
	 */
	private static boolean isDeletingAll;
	private static boolean isDeleting;
	/**
	 * Id of the remove button (odd) whose row awaits delete confirmation.
	 */
	private static int deletePosition;
	private static AlertDialog deletionAlert;
	private RelativeLayout progressLayout;
	private TextView progressText;
	/**
	 * Row index to lesson; filled in the same loop as lessonList order, so keys equal lessonList
	 * indexes.
	 */
	private HashMap<Integer, Lesson> positionHashMap;
	private ViewGroup.LayoutParams fillParams;
	/**
	 * Created on the main thread in onCreate, so posted runnables run there.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppInfo.currentCourse == null) {
			// Made again by the system in a new process, the course is gone: start the app over.
			startActivity(new Intent(this, BelvatoCore.class));
			finish();
			return;
		}
		screenDensity = this.getResources().getDisplayMetrics().density;
		handler = new Handler();

		RuntimeExceptionDao<Chapter, String> chapterDao = getHelper()
				.getRuntimeExceptionDao(Chapter.class);
		RuntimeExceptionDao<Lesson, String> lessonDao = getHelper()
				.getRuntimeExceptionDao(Lesson.class);

		fillParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Trailing slash lets a lesson filename be appended directly to build the video file path.
		videoPath = AppInfo.getVideoPath(this) + "/";
		lessonList = new ArrayList<Lesson>();
		chapterIDMap = new HashMap<String, Chapter>();
		this.screenDensity = getResources().getDisplayMetrics().density;
		
		try {
			
			// Chapters of the current course in ascending "order"; each chapter's lessons, also
			// ordered, are appended so lessonList stays grouped by chapter.
			for(Chapter chapter : chapterDao.queryBuilder().orderBy("order", true).where().eq("course_id", AppInfo.currentCourse.getID()).query()) {
				lessonList.addAll(lessonDao.queryBuilder().orderBy("order", true).where().eq("chapter_id",chapter.getID()).query());
				chapterIDMap.put(chapter.getID(), chapter);				
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Make the window fullscreen.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		

	}

	/**
	 * Draw UI stuff.
	 */
	public void drawManager() {
		getWindowManager().getDefaultDisplay();
		// Replacing the content view discards all earlier rows, so every view list and map is
		// rebuilt below.
		this.setContentView(R.layout.manager);

		viewList = new ArrayList<View>();
		View backButton = findViewById(R.id.backTabImageView);
		backButton.setOnTouchListener(this);
		lessonTable = (TableLayout) findViewById(R.id.tableLayout);
		lessonTable.setStretchAllColumns(false);

		AppInfo.setFont(getAssets(), (TextView) findViewById(R.id.downloadsTitle),
				"Museo_Slab_500.otf");
		
		positionHashMap = new HashMap<Integer, Lesson>();
		progressHashMap = new HashMap<String, ProgressBar>();
		progressTextHashMap = new HashMap<String, TextView>();
		allDownloadsComplete = true;
		Button downloadButton = (Button) findViewById(R.id.downloadAllButton);
		downloadButton.setOnClickListener(this);
		// The static flag survives re-creation, so the label still offers to cancel queued work.
		if(isDownloadingAll) {
			downloadButton.setText("Cancel All");
		}
		Button removeButton = (Button) findViewById(R.id.removeAllButton);
		removeButton.setOnClickListener(this);
		// key counts rows; index advances by two per row to give the id pair.
		int key = 0;
		int index = 0;
		boolean isFirstLesson;
		boolean isLocked;
		

		// Run through each lesson, display the title, a download button and a
		// remove button. If the file already exists, display a video button that
		// will open that video. If the file is downloading, display a progress bar.
		// Finally, if the video hasn't been downloaded yet, then just display the download button.
		
		for (Lesson lesson : lessonList) {			

			// Identity test against the first element; the first lesson is marked unlocked here,
			// which the Download All lock test later relies on.
			isFirstLesson = (lesson == lessonList.get(0));
			if (isFirstLesson)
				lesson.setUnlocked(true);
			positionHashMap.put(key++, lesson);
			TableRow tr = new TableRow(this);
			tr.setPadding(5, 5, 5, 5);
			Button videoImageButton = new Button(this);
			videoImageButton.setOnClickListener(this);
			videoImageButton.setId(index);

			// If a thread has started downloading the video for this lesson,
			// display a progress bar until downloading is complete.
			if (AppInfo.downloadList.containsKey(lesson.getFilename())) {
				
				videoImageButton.setBackgroundResource(R.drawable.download_mgr_downloading);
				progressLayout = new RelativeLayout(this);
				progressText = new TextView(this);
				progressText.setTextColor(Color.WHITE);
				progressText.setGravity(Gravity.CENTER);
				progressText.setLayoutParams(fillParams);
				progressTextHashMap.put(lesson.getID(), progressText);
				
				if(AppInfo.downloadList.get(lesson.getFilename()).intValue() == 0)
					progressText.setText("Queued");
				else
					progressText.setText(AppInfo.downloadList.get(
							lesson.getFilename()).toString() + "%");
				ProgressBar myProgress = new ProgressBar(this, null,
						android.R.attr.progressBarStyleHorizontal);
				myProgress.setProgress(AppInfo.downloadList.get(
						lesson.getFilename()).intValue());
				myProgress.setMax(100);
				progressHashMap.put(lesson.getID(), myProgress);
				myProgress.setLayoutParams(fillParams);
				progressLayout.addView(myProgress);
				progressLayout.addView(progressText);				
				tr.addView(progressLayout);
				// For a downloading row the progress bar, not a button, takes slot 2r in viewList.
				viewList.add(progressHashMap.get(lesson.getID()));				
				allDownloadsComplete = false;
			} else {
				// Locked only when freemium is on, the course is unpurchased, the lesson is not
				// unlocked and it is not the first lesson; a purchased course is never locked.
				isLocked = !AppInfo.currentCourse.isPurchased() && AppInfo.FREEMIUM && !lesson.isUnlocked() && !isFirstLesson;
				// If the lesson doesn't have an associated video file, display
				// unavailable button.
				if (lesson.getFilename().length() != 0 && !isLocked) {

					// If the lesson has already been downloaded, display a play
					// button
					if (checkForVideo(lesson)) {
						lesson.setDownloaded(true);
						videoImageButton
								.setBackgroundResource(R.drawable.download_mgr_play);
					}
					// Else, display the download button, and set
					// allDownloadedComplete to false
					else {
						allDownloadsComplete = false;
						lesson.setDownloaded(false);
						videoImageButton
								.setBackgroundResource(R.drawable.download_mgr_download);
						
					}
				} else {
					lesson.setDownloaded(false);
					videoImageButton
							.setBackgroundResource(R.drawable.download_mgr_download_unavailable);
				}
				// 80x40 density-independent units in pixels; at density 2.0 that is 160x80.
				videoImageButton.setLayoutParams(new TableRow.LayoutParams(
						(int) (screenDensity * 80), (int) (screenDensity * 40)));

				tr.addView(videoImageButton);
				viewList.add(videoImageButton);
			}
			TextView tv = new TextView(this);
			// Chapter order 0, lesson order 2 and title "Intro" give "1.3 Intro".
			tv.setText(String.valueOf(chapterIDMap.get(lesson.getChapterID())
					.getOrder() + 1)
					+ "."
					+ (lesson.getOrder() + 1)
					+ " "
					+ lesson.getTitle());
			AppInfo.setFont(getAssets(), tv, "OpenSans-Semibold.ttf");
			tv.setPadding(10, 0, 0, 10);
			tv.setTextColor(Color.BLACK);
			tv.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT, 0.6f));
			tv.setMaxLines(2);
			tr.addView(tv);

			ImageButton removeImageButton = new ImageButton(this);
			removeImageButton
					.setBackgroundResource(R.drawable.download_mgr_remove);
			// Odd id pairs this remove button with the state button id index.
			removeImageButton.setId(index + 1);

			// Remove is shown only when there is a file to delete or a download to cancel; the
			// listener is dropped so the hidden button ignores touches.
			if(!lesson.isDownloaded() && !AppInfo.downloadList.containsKey(lesson.getFilename())){
				
				removeImageButton.setVisibility(View.INVISIBLE);
				removeImageButton.setOnTouchListener(null);
			}
			else {				
				removeImageButton.setVisibility(View.VISIBLE);
				removeImageButton.setOnTouchListener(this);
			}
			viewList.add(removeImageButton);

			// Both orientations currently get the same 35x40 size.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				removeImageButton
						.setLayoutParams(new TableRow.LayoutParams(
								(int) (screenDensity * 35),
								(int) (screenDensity * 40)));
			} else {
				removeImageButton
						.setLayoutParams(new TableRow.LayoutParams(
								(int) (screenDensity * 35),
								(int) (screenDensity * 40)));
			}
			tr.addView(removeImageButton);
			index += 2;
			lessonTable.addView(tr);

		}

		if (firstDraw) {
			firstDraw = false;
			Animation in = AnimationUtils
					.makeInChildBottomAnimation(this);
			in.setDuration(500);
			in.startNow();
			lessonTable.setAnimation(in);
		}
		// Disable the download all button once every video is on the device.
		if (allDownloadsComplete) {
			setDownloadButtonEnabled(false);
			isDownloadingAll = false;
		}
	}

	/**
	 * Runs on the UI thread after a download finishes: finds the lesson's row, swaps its first
	 * cell for a play button with id 2i, and updates viewList to match; an unknown lesson id
	 * changes nothing.
	 */
	private void updateDownloads(String lessonID) {

		int i;
		boolean found = false;
		for (i = 0; i < lessonList.size(); i++) {
			if (lessonList.get(i).getID().equals(lessonID)) {
				found = true;
				break;
			}
		}
		if (found) {
			Lesson tempLesson = positionHashMap .get(i);

			progressHashMap.remove(tempLesson.getID());
			
			// display a play button
			TableRow row = (TableRow) lessonTable.getChildAt(i);
			// Cell 0 is the progress layout drawn for a downloading row.
			row.removeViewAt(0);
			Button tempButton = new Button(this);
			tempButton.setBackgroundResource(R.drawable.download_mgr_play);
			tempButton.setOnClickListener(this);
			tempButton.setId(i * 2);
			tempButton.setLayoutParams(new TableRow.LayoutParams(
					(int) (screenDensity * 80), (int) (screenDensity * 40)));
			row.addView(tempButton, 0);
			// The old state view is hidden before being replaced in viewList.
			viewList.get(i * 2).setVisibility(Button.INVISIBLE);
			viewList.remove(i * 2);
			viewList.add(i * 2, tempButton);
			tempLesson.setDownloaded(true);

		}
		

	}

	/**
	 * Disabling also resets the label, since it may read "Cancel All".
	 */
	private void setDownloadButtonEnabled(boolean flag) {
		Button downloadButton = (Button) findViewById(R.id.downloadAllButton);
		if (flag) {
			downloadButton.setEnabled(true);
		} else {
			downloadButton.setText("Download All");
			downloadButton.setEnabled(false);

		}

	}
	
	/**
	 * Clears the global reference to this screen before finishing.
	 */
	public void onBackPressed() {
		AppInfo.downloadManager = null;
		finish();
		
	}
	
	// Called when the back tab or any of the remove buttons in the
	// manager table are touched.
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The back tab finishes; an odd id is the remove button of row id/2; any other id is
		// consumed with no action.
		int position = v.getId();
		if (position == R.id.backTabImageView)
			finish();

		else if ((position % 2 == 1)) {
			// Acting only on ACTION_DOWN keeps one press from firing again on move or up events.
			if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
				return true;

			// For example id 5 maps to row 2.
			tempLesson = positionHashMap.get(position / 2);
			// A queued or running download is cancelled: dropped from downloadList, the progress
			// map and the task queue, and the row gets a download button back.
			if (AppInfo.downloadList.containsKey(tempLesson.getFilename())) {
				Log.v(TAG, "CANCELLING DOWNLOAD");
				AppInfo.downloadList.remove(tempLesson.getFilename());
				progressHashMap.remove(tempLesson.getID());
				AppInfo.downloadTaskQueueManager.unqueueDownload(tempLesson.getID());
				
				int rowNumber;
				// position is odd on this path, so rowNumber is (position-1)/2, the same row as
				// position/2.
				if (position % 2 == 0)
					rowNumber = position / 2;
				else
					rowNumber = (position - 1) / 2;
				
				TableRow row = (TableRow) lessonTable.getChildAt(rowNumber);
				row.removeViewAt(0);
				Button tempButton = new Button(this);
				tempButton.setBackgroundResource(R.drawable.download_mgr_download);
				tempButton.setOnClickListener(this);
				// The even id routes later clicks on this button to the row's state-button branch
				// of onClick.
				tempButton.setId(position-1);
				
				tempButton.setLayoutParams(new TableRow.LayoutParams(
						(int) (screenDensity * 80), (int) (screenDensity * 40)));
				row.addView(tempButton, 0);
				
				v.setVisibility(Button.INVISIBLE);				
				viewList.get(position - 1).setBackgroundResource(
						R.drawable.download_mgr_download);
				tempLesson.setDownloaded(false);
				setDownloadButtonEnabled(true);
				
				
				
			}

			else if (tempLesson.isDownloaded()) {

				// Stored statically so a dialog reopened after resume still targets this row.
				deletePosition = position;
				showDeleteDialog(false);
			}
		}

		return true;
	}

	/**
	 * refresh is true only when reopened from onResume; Yes deletes videoPath plus the filename,
	 * marks the lesson not downloaded, hides the remove button and shows the download icon.
	 */
	public void showDeleteDialog(final boolean refresh) {
		isDeleting = true;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Are you sure you want to delete this video file from the device?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {

						File file = new File(videoPath + tempLesson.getFilename());
						// The boolean result of delete is ignored.
						file.delete();
						tempLesson.setDownloaded(false);
						viewList.get(deletePosition).setVisibility(
								Button.INVISIBLE);
						viewList.get(deletePosition - 1).setBackgroundResource(
								R.drawable.download_mgr_download);
						isDeleting = false;
						if (refresh)
							drawManager();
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

	public void showDeleteAllDialog() {
		isDeletingAll = true;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Are you sure you want to delete all lesson videos from the device?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// Every row may change, so the table is redrawn after all files go.
						removeAllVideos();
						setDownloadButtonEnabled(true);
						isDownloadingAll = isDeletingAll = false;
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

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed while its flag stays set, so onResume shows it again.
		AppInfo.downloadManager = null;
		if (isDeleting || isDeletingAll)
			deletionAlert.dismiss();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing on each resume picks up downloads that finished or failed while away.
		this.drawManager();
		if (isDeleting)
			showDeleteDialog(true);
		if (isDeletingAll){
			showDeleteAllDialog();
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG,"ON STOP!!!");
		// Drawables of the layout are unbound here; drawManager builds a fresh layout on the next
		// resume.
		AppInfo.unbindDrawables(findViewById(R.id.topManagerLayout));		
		System.gc();
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG,"ON DESTROY!!!");
		
	}

	@Override
	public void onClick(View v) {
		
		boolean isLocked;

		int position = v.getId();
		Log.v(TAG, "ON CLICK! POSITION IS --" + position);
		if (position == R.id.downloadAllButton) {
			// Download All queues each lesson that is not locked, not already in downloadList, not
			// on disk and has a filename.
			if (!isDownloadingAll) {
				isDownloadingAll = true;
				for (Lesson lesson : lessonList) {
					isLocked = !AppInfo.currentCourse.isPurchased() && AppInfo.FREEMIUM && !lesson.isUnlocked();
					
					if (!isLocked && !AppInfo.downloadList.containsKey(lesson.getFilename())
							&& !checkForVideo(lesson)
							&& lesson.getFilename().length() != 0) {
						AppInfo.downloadTaskQueueManager.queueDownload(this, getHelper(), lesson);
					}
				}
			} else {
				// Cancel All empties downloadList and the task queue, then pauses the UI thread
				// 500 ms before redrawing.
				AppInfo.downloadList.clear();
				AppInfo.downloadTaskQueueManager.clear();
				try {
					Thread.sleep(500);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
				isDownloadingAll = false;				

			}
			// Either way the table is redrawn from the new download state.
			this.drawManager();
		} else if (position == R.id.removeAllButton) {
			showDeleteAllDialog();

		} else {
			// Remaining ids are row buttons: row id/2, and even ids are state buttons.
			tempLesson = positionHashMap.get(position / 2);
			if (position % 2 == 0) {
				isLocked = false;
				if (AppInfo.FREEMIUM && !AppInfo.currentCourse.isPurchased()
						&& !tempLesson.isUnlocked())
					isLocked = true;
				// A downloaded lesson plays: the current chapter and lesson are set globally
				// before LessonView starts.
				if (tempLesson.isDownloaded()) {
					AppInfo.downloadManager = null;
					AppInfo.currentChapter = chapterIDMap.get(tempLesson.getChapterID());
					AppInfo.currentLesson = tempLesson;
					startActivity(new Intent(this, LessonView.class));
				} else if (tempLesson.getFilename().length() == 0) {
					Toast.makeText(this, "File Unavailable", Toast.LENGTH_SHORT).show();
				}
				else if(!isLocked && !AppInfo.downloadList.containsKey(tempLesson.getFilename())) {
					
						
					// The remove button at 2r+1 is shown and wired so it can cancel this new
					// download.
					viewList.get(position + 1).setVisibility(Button.VISIBLE);
					viewList.get(position + 1).setOnTouchListener(this);

					progressLayout = new RelativeLayout(this);
					progressText = new TextView(this);
					progressText.setTextColor(Color.WHITE);
					progressText.setGravity(Gravity.CENTER);
					progressText.setLayoutParams(fillParams);
					// Registered by lesson id so updateProgress can find the new bar and text.
					progressTextHashMap.put(tempLesson.getID(), progressText);
					progressText.setText("Queued");
					ProgressBar myProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
					myProgress.setMax(100);
					myProgress.setLayoutParams(fillParams);
					progressHashMap.put(tempLesson.getID(), myProgress);

					progressLayout.addView(myProgress);
					progressLayout.addView(progressText);

					int rowNumber;
					// position is even here, so rowNumber is position/2.
					if (position % 2 == 0)
						rowNumber = position / 2;
					else
						rowNumber = (position - 1) / 2;

					Log.v(TAG, "ROW NUMBER IS ---> " + rowNumber);

					TableRow row = (TableRow) lessonTable.getChildAt(rowNumber);
					row.removeViewAt(0);
					row.addView(progressLayout, 0);
					AppInfo.downloadTaskQueueManager.queueDownload(this, getHelper(), tempLesson);

				}
			}

		}

	}

	/**
	 * Loops through each video file and removes it.
	 */
	private void removeAllVideos() {
		// The queue is cleared first; then each lesson's downloadList entry is removed and its
		// file deleted, ignoring delete results.
		AppInfo.downloadTaskQueueManager.clear();
		for (Lesson lesson : lessonList) {
			AppInfo.downloadList.remove(lesson.getFilename());
			File file = new File(videoPath + lesson.getFilename());
			file.delete();
		}

	}

	/**
	 * Check if the lesson video file has been downloaded.
	 * 
	 * @param lesson
	 * @return true if the file exists
	 */
	private boolean checkForVideo(Lesson lesson) {
		// Downloaded means the file exists at videoPath plus the filename.
		File file = new File(videoPath + lesson.getFilename());
		return file.exists();
	}

	// DownloadStatus implementation
	/**
	 * Update the progress bar when the downloader broadcasts that the progress
	 * is updated
	 */
	@Override
	public void updateProgress(final Integer downloadProgressValue, final String downloadLessonId, 
			final int downloadSize, final int totalSize, final int timeLeft) {
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = progressHashMap.get(downloadLessonId);
				if (progressBar != null) {
					progressBar.setProgress(downloadProgressValue.intValue());
				}
				TextView percentText = progressTextHashMap.get(downloadLessonId);
				if(percentText != null) {
					percentText.setText(downloadProgressValue.toString() + "%");
				}
			}
			
		};
		
		handler.post(r);

	}

	/**
	 * Start, all-complete and cancel notifications leave the table unchanged.
	 */
	@Override
	public void downloadStarted() {

	}

	@Override
	public void downloadCompleted(final String lessonId) {
		Log.v("DownloadManager", "A DOWNLOAD HAS COMPLETED");
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updateDownloads(lessonId);				
			}
		};
		handler.post(r);
	}

	@Override
	public void downloadError() {
		Log.v("DownloadManager", "ERRRORR!");
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				drawManager();				
			}
		};
		handler.post(r);

	}

	@Override
	public void allDownloadsCompleted() {
		

	}

	@Override
	public void downloadCancelled() {
		

	}

}
