/*
 * Applies one course's billing purchase state to the local ORMLite database as an Android
 * background task. A purchased state downloads the course JSON, parses it into chapters, lessons,
 * experts and lesson-expert links, and saves them all in one transaction. Any other state deletes
 * the course and its dependent rows, and removes experts no longer linked to any lesson. The
 * dialog shown before the work starts and the dialog hidden after it ends are both on whichever of
 * the two scroll views the constructor received. A DownloadStatus callback then learns whether
 * more queued purchase tasks remain.
 */
package com.belvato;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.belvato.billing.Consts;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class PurchaseTask extends AsyncTask<Void, Void, Void>  {
	protected static final String TAG = "PurchaseTask";
	private Consts.PurchaseState purchaseState;
	private CourseScrollView courseScrollView = null;
	private LessonScrollView lessonScrollView = null;
	private DatabaseHelper dbHelper;
	private RuntimeExceptionDao<Course, String> courseDao = null;
	private RuntimeExceptionDao<Chapter, String> chapterDao = null;
	private RuntimeExceptionDao<Lesson, String> lessonDao = null;
	private RuntimeExceptionDao<Expert, String> expertDao = null;
	private RuntimeExceptionDao<LessonExpert, Void> lessonExpertDao = null;
	private Course course;
	private ArrayList<Chapter> chapterList = null;
	private ArrayList<Lesson> lessonList = null;
	private ArrayList<LessonExpert> lessonExpertList = null;
	private HashSet<Expert> expertSet = null;
	/**
	 * Picks the restore dialog over the purchase dialog in onPreExecute.
	 */
	private boolean inRestoreState;
	/**
	 * Stays null unless setDownloadStatus is called, and then onPostExecute sends no completion
	 * callback.
	 */
	private DownloadStatus downloadStatus = null;
	
	
	/**
	 * Leaves lessonScrollView null, so every later branch that checks courseScrollView first
	 * reaches this view.
	 */
	public PurchaseTask(Consts.PurchaseState purchaseState, DatabaseHelper dbHelper, CourseScrollView courseScrollView, Course course, boolean inRestoreState) {
		this.purchaseState = purchaseState;
		this.dbHelper = dbHelper;
		this.courseScrollView = courseScrollView;
		this.course = course;
		this.inRestoreState = inRestoreState;
	}
	
	
	/**
	 * Leaves courseScrollView null, so only the lesson view's dialog, refresh and lesson
	 * replacement are used.
	 */
	public PurchaseTask(Consts.PurchaseState purchaseState, DatabaseHelper dbHelper, LessonScrollView lessonScrollView, Course course, boolean inRestoreState) {
		this.purchaseState = purchaseState;
		this.dbHelper = dbHelper;
		this.lessonScrollView = lessonScrollView;
		this.course = course;
		this.inRestoreState = inRestoreState;
	}
	
	
	@Override 
	protected void onPreExecute () {
		if (courseScrollView != null || lessonScrollView != null) {
			if (inRestoreState) {
				if (courseScrollView != null) {
					courseScrollView.showRestoreDialog();
				} else if (lessonScrollView != null) {
					lessonScrollView.showRestoreDialog();
				}
			} else {
				if (courseScrollView != null) {
					courseScrollView.showPurchaseDialog(course.getTitle());
				} else if (lessonScrollView != null) {
					lessonScrollView.showPurchaseDialog(course.getTitle());
				}
			}
		}

	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// The DAOs are fetched on the background thread and set back to null at the end, so they
		// hold values only while doInBackground runs.
		courseDao = dbHelper.getRuntimeExceptionDao(Course.class);
		chapterDao = dbHelper.getRuntimeExceptionDao(Chapter.class);
		lessonDao = dbHelper.getRuntimeExceptionDao(Lesson.class);
		expertDao = dbHelper.getRuntimeExceptionDao(Expert.class);
		lessonExpertDao = dbHelper.getRuntimeExceptionDao(LessonExpert.class);
		
		// Any state other than PURCHASED takes the delete branch below.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			//
			// If course was purchased, load the full course data
			//
			chapterList = new ArrayList<Chapter>();
			lessonList = new ArrayList<Lesson>();
			lessonExpertList = new ArrayList<LessonExpert>();
			expertSet = new HashSet<Expert>();
			
			if(course == null) {
				Log.v(TAG, "COURSE IS FUCKING NULL");
			}
			
			JSONParser jsonParser = new JSONParser();
			// The request URL is AppInfo.COURSE_JSON_URL with the course ID appended.
			JSONObject jsonCourseObject = jsonParser.downloadAndReadJSONObject(AppInfo.COURSE_JSON_URL+course.getID());
			if(jsonCourseObject == null) {
				Log.v(TAG, "jsonCourseObject is NULL!!!!");
			}
			
			course.setDescription(jsonCourseObject.optString("description", null));
			course.setImageURL(jsonCourseObject.optString("mobile_ios_image_url", null));
			course.setModifiedDateFromString(jsonCourseObject.optString("modified_date", null));
			// Uses the current number of course rows as the order, so with three stored courses
			// this one gets order 3.
			course.setOrder((int) courseDao.countOf());
			course.setTitle(jsonCourseObject.optString("title", null));
			course.setPurchased(true);
			
			// Fills the four empty collections created above, which the transaction then writes.
			jsonParser.parseCourseJSONObject(course.getID(), jsonCourseObject, chapterList, lessonList, expertSet, lessonExpertList);
			
			try {

				// Runs every write in one transaction, so the rows commit together or none do; a
				// thrown exception lands in the outer catch and skips the view update.
				TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
					public Void call() throws Exception {
						
						courseDao.createOrUpdate(course);

						for ( Chapter chapter : chapterList) {
							chapterDao.createOrUpdate(chapter);
						}

						for (Lesson lesson : lessonList) {
							lessonDao.createOrUpdate(lesson);
						}

						for (Expert expert : expertSet) {
							expertDao.createOrUpdate(expert);
						}

						for (LessonExpert lessonExpert : lessonExpertList ) {
							try {
								// Uses plain create because this DAO has no ID type to match rows
								// on; a failed insert is printed and skipped without ending the
								// transaction.
								lessonExpertDao.create(lessonExpert);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						return null;
					}
				});

				// Reached only after the transaction returns without an exception.
				if (courseScrollView != null) {
					courseScrollView.movePurchasedCourse(course);
				} else if (lessonScrollView != null) {
					lessonScrollView.replacePurchasedLessons(lessonList);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//
			//	Otherwise, delete all corresponding course data
			//
			try {
				course.setPurchased(false);
				courseDao.delete(course);
			
				// Deletion walks course, then chapters, lessons and links, collecting each level's
				// IDs to query the next level.
				List<Chapter> chapterList = chapterDao.queryBuilder().where().eq("course_id", course.getID()).query();
				if (chapterList != null) {
					chapterDao.delete(chapterList);
				}

				ArrayList<String> idList = new ArrayList<String>();
				for(Chapter chapter : chapterList) {
					idList.add(chapter.getID());
				}

				List<Lesson> lessonList = lessonDao.queryBuilder().where().in("chapter_id", idList).query();
				if (lessonList != null) {
					lessonDao.delete(lessonList);
				}

				// The list is reused, now holding lesson IDs in place of chapter IDs.
				idList.clear();
				for(Lesson lesson : lessonList) {
					idList.add(lesson.getID());
				}

				List<LessonExpert> lessonExpertList = lessonExpertDao.queryBuilder().where().in("lesson_id", idList).query();
				
				if(lessonExpertList != null) {
					lessonExpertDao.delete(lessonExpertList);
				}

				// The set removes duplicates, so an expert linked to two deleted lessons is
				// checked once.
				HashSet<String> expertIDSet = new HashSet<String>();
				for(LessonExpert lessonExpert : lessonExpertList) {
					expertIDSet.add(lessonExpert.getExpertID());
				}

				// remove experts that are no longer linked to any lesson
				for(String expertID : expertIDSet) {
					// The course's links were deleted above, so any rows found here belong to
					// other lessons and keep the expert.
					List<LessonExpert> rawResults = lessonExpertDao.queryForEq("expert_id", expertID);
					if (rawResults == null || rawResults.isEmpty()) {
						expertDao.deleteById(expertID);
					}
				}
			} catch (SQLException se) {
				se.printStackTrace();
			} catch (IllegalStateException ise ) {
				ise.printStackTrace();
			}
		}
		courseDao = null;
		chapterDao = null;
		lessonDao = null;
		expertDao = null;
		lessonExpertDao = null;
		
		return null;
	}
	
	@Override
	protected void onPostExecute (Void v) {
		// Runs on the UI thread once doInBackground returns, whichever branch ran.
		if (courseScrollView != null) {
			courseScrollView.hidePurchaseDialog();
			courseScrollView.refresh();
		} else if (lessonScrollView != null) {
			lessonScrollView.hidePurchaseDialog();
			lessonScrollView.refresh();
		}
		// The purchase manager starts the next queued task, or learns that none is left.
		if (downloadStatus != null) {
			// The choice rests only on whether AppInfo.purchaseTaskList still holds tasks, not on
			// whether this task's writes succeeded.
			if (AppInfo.purchaseTaskList != null && !AppInfo.purchaseTaskList.isEmpty()) {
				downloadStatus.downloadCompleted(course.getID());
			} else {
				downloadStatus.allDownloadsCompleted();
			}
		}
	}

	/**
	 * Must be set before the task finishes for onPostExecute to send any callback.
	 */
	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
}
