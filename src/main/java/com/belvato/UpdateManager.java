package com.belvato;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs purchased courses in the local database with the course JSON served per course id; one
 * instance per database helper.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private DatabaseHelper dbHelper;
	
	public UpdateManager(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	
	/**
	 * checks for updates and goes through all the purchased courses and updates their information
	 * @return whether the check for updates completed without a JSON or course query error.
	 */
	boolean checkForUpdates() {
		Log.d(TAG, "checking for updates");
		
		//hashsets to keep track of all the IDs that are actually being used from json for cleanup
		HashSet<String> chapterIDSet = new HashSet<String>();
		HashSet<String> lessonIDSet = new HashSet<String>();
		HashSet<String> expertIDSet = new HashSet<String>();
		
		JSONParser jsonParser = new JSONParser();
			
		RuntimeExceptionDao<Course, String> courseDao = dbHelper.getRuntimeExceptionDao(Course.class);
		RuntimeExceptionDao<Chapter, String> chapterDao = dbHelper.getRuntimeExceptionDao(Chapter.class);
		RuntimeExceptionDao<Lesson, String> lessonDao = dbHelper.getRuntimeExceptionDao(Lesson.class);
		RuntimeExceptionDao<Expert, String> expertDao = dbHelper.getRuntimeExceptionDao(Expert.class);
		RuntimeExceptionDao<LessonExpert, Void> lessonExpertDao = dbHelper.getRuntimeExceptionDao(LessonExpert.class);
		// Two-digit year pattern is used for chapter and lesson dates, while course dates go
		// through AppInfo.getDateFromString, so the two levels may accept different formats.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		
		//keep a shared reference to the parser while the update runs
		AppInfo.updateThreadJSONParser = jsonParser;
		
		// Any JSONException or course query SQLException aborts the whole run and returns false,
		// so courses after the failing one are not checked in this pass.
		try {
			//get a list of all purchased courses
			List<Course> courseList = courseDao.queryBuilder().where().eq("purchased", true).query();
		
			//go through all purchased courses and check it for updates
			for (Course course : courseList) {
				Log.d(TAG, "downloading json for course with id: " + course.getID());
				//download and read the JSON object for the course
				JSONObject jsonCourseObject = jsonParser.downloadAndReadJSONObject(AppInfo.COURSE_JSON_URL + course.getID());
				
				// A null download skips this course silently and the run can still return true.
				if (jsonCourseObject != null) {
					//if the json has been updated since we downloaded it then update our data to be in line with json data
					Date jsonModifiedDate = AppInfo.getDateFromString(jsonCourseObject.getString("modified_date"));
					if (jsonModifiedDate != null) {
						// Child chapters, lessons and experts are only revisited when the course
						// date is newer, so changes to children alone are not picked up.
						if (course.getModifiedDate() == null || jsonModifiedDate.after(course.getModifiedDate())) {
							Log.d(TAG, "detected update of course with id: " + course.getID());
							course.setDescription(jsonCourseObject.getString("description"));
							course.setImageURL(jsonCourseObject.getString("mobile_ios_image_url"));
							course.setModifiedDate(jsonModifiedDate);
							// Ordering falls back to the stored value when the key is missing,
							// unlike chapters and lessons, where getInt throws and aborts the run.
							course.setOrder(jsonCourseObject.optInt("ordering", course.getOrder()));
							course.setTitle(jsonCourseObject.getString("title"));
							courseDao.update(course);
							
							Log.d(TAG, "updated course's main data!");
							
							//get the course's chapters from the downloaded json
							JSONArray jsonChapterArray = jsonCourseObject.getJSONArray("chapters");
							for (int i = 0; i < jsonChapterArray.length(); i++) {
								JSONObject jsonChapterObject = jsonChapterArray.getJSONObject(i);
								Log.d(TAG, "processing chapter from json with id: " + jsonChapterObject.getString("id"));
										
								Chapter chapter = chapterDao.queryForId(jsonChapterObject.getString("id"));
								
								// A date that fails to parse leaves this null, which blocks
								// updating an existing chapter but still lets a new one be
								// created.
								Date chapterModifiedDate = null;
								try {
									chapterModifiedDate = dateFormatter.parse(jsonChapterObject.getString("modified_date"));
					            } catch (ParseException e) {
					            	e.printStackTrace();
					            }	
								
								if (chapter == null) {
									Log.d(TAG, "detected new chapter in course!");
									// The raw modified_date string is passed here, unlike the
									// parsed Date used on update.
									chapter = new Chapter(jsonChapterObject.getString("id"), course.getID(), false, jsonChapterObject.getString("description"), jsonChapterObject.getString("mobile_ios_image_url"), 
											jsonChapterObject.getString("modified_date"), jsonChapterObject.getInt("ordering"), jsonChapterObject.getString("title"));
									chapterDao.create(chapter);
								} else if (chapterModifiedDate != null) {
									if (chapter.getModifiedDate() == null || chapterModifiedDate.after(chapter.getModifiedDate())) {
										chapter.setDescription(jsonChapterObject.getString("description"));
										chapter.setImageURL(jsonChapterObject.getString("mobile_ios_image_url"));
										chapter.setModifiedDate(chapterModifiedDate);
										chapter.setOrder(jsonChapterObject.getInt("ordering"));
										chapter.setTitle(jsonChapterObject.getString("title"));
										chapterDao.update(chapter);
									}
								}
								
								// Recorded even when nothing changed so the cleanup below does not
								// delete unchanged chapters.
								chapterIDSet.add(chapter.getID());
								
								//now get the chapter's lessons from the json
								JSONArray jsonLessonArray = jsonChapterObject.getJSONArray("lessons");
								for (int j = 0; j < jsonLessonArray.length(); j++) {
									JSONObject jsonLessonObject = jsonLessonArray.getJSONObject(j);
									Log.d(TAG, "processing lesson from json with id: " + jsonLessonObject.getString("id"));
									
									Lesson lesson = lessonDao.queryForId(jsonLessonObject.getString("id"));
									
									
									// Same rule as chapters: a bad date prevents updates to an
									// existing lesson only.
									Date lessonModifiedDate = null;
									try {
										lessonModifiedDate = dateFormatter.parse(jsonLessonObject.getString("modified_date"));
						            } catch (ParseException e) {
						            	e.printStackTrace();
						            }	
									
									if (lesson == null) {
										Log.d(TAG, "detected new lesson in chapter!");
										lesson = new Lesson(jsonLessonObject.getString("id"), chapter.getID(), false, jsonLessonObject.getString("description"), 
												jsonLessonObject.getString("download_url"), false, false, jsonLessonObject.getString("mobile_ios_image_url"), 
												jsonLessonObject.getString("modified_date"), jsonLessonObject.getInt("ordering"), jsonLessonObject.getString("text"), jsonLessonObject.getString("title"), 
												jsonLessonObject.getString("youtube_id"), jsonLessonObject.optBoolean("unlocked_for_mobile", true));
										lessonDao.create(lesson);
									} else if (lessonModifiedDate != null) {
										if (lesson.getModifiedDate() == null || lessonModifiedDate.after(lesson.getModifiedDate())) {
											lesson.setDescription(jsonLessonObject.getString("description"));
											lesson.setDownloadURL(jsonLessonObject.getString("download_url"));
											lesson.setImageURL(jsonLessonObject.getString("mobile_ios_image_url"));
											lesson.setModifiedDate(lessonModifiedDate);
											lesson.setOrder(jsonLessonObject.getInt("ordering"));
											lesson.setText(jsonLessonObject.getString("text"));
											lesson.setTitle(jsonLessonObject.getString("title"));
											lesson.setYoutubeID(jsonLessonObject.getString("youtube_id"));
											lessonDao.update(lesson);
										}
									}
									
									// Kept for every listed lesson so the per-chapter cleanup
									// removes only lessons absent from the JSON.
									lessonIDSet.add(lesson.getID());
									
									//get the lesson's expert(s) from the json
									JSONArray jsonExpertArray = jsonLessonObject.getJSONArray("experts");
									for (int k = 0; k < jsonExpertArray.length(); k++) {
										JSONObject jsonExpertObject = jsonExpertArray.getJSONObject(k);
										Log.d(TAG, "processing expert from json with id: " + jsonExpertObject.getString("id"));
										
										// SQL failures for one expert are logged and skipped so
										// the rest of the lesson still syncs.
										try {
											//if the lesson/expert relationship wasn't already made make it
											if (lessonExpertDao.queryBuilder().where().eq("expert_id", jsonExpertObject.getString("id")).and().eq("lesson_id", lesson.getID()).query().size() == 0) {		
												Log.d(TAG, "detected new expert in lesson!");
												LessonExpert lessonExpert = new LessonExpert(jsonExpertObject.getString("id"), lesson.getID());
												lessonExpertDao.create(lessonExpert);
											}
											
											Expert expert = expertDao.queryForId(jsonExpertObject.getString("id"));
											
											if (expert == null) {
												// Experts carry no modified date, so existing ones
												// are rewritten on every pass.
												expert = new Expert(jsonExpertObject.getString("id"), jsonExpertObject.getString("mobile_ios_avatar"), jsonExpertObject.getString("fullname"));
												expertDao.create(expert);
											} else {
												Log.d(TAG, "updating pre-existing expert!");
												expert.setImageUrl(jsonExpertObject.getString("mobile_ios_avatar"));
												expert.setName(jsonExpertObject.getString("fullname"));
												expertDao.update(expert);
											}
											
											expertIDSet.add(expert.getID());
										} catch (SQLException e) {
											Log.d(TAG, "=================FAILED MISERABLY ON EXPERT STUFF FOR A LESSON==================");
											e.printStackTrace();
										}
									}
											
									//remove any experts associated with that lesson that no longer exist in our expertIDSet
									try {
										// Relies on expertIDSet holding only this lesson's
										// experts; it is cleared after each lesson for that
										// reason.
										List<LessonExpert> lessonExperts = lessonExpertDao.queryBuilder().where().eq("lesson_id", lesson.getID()).and().notIn("expert_id", expertIDSet).query();
										if (lessonExperts.size() > 0) {
											lessonExpertDao.delete(lessonExperts);
											Log.d(TAG, "DELETED " + lessonExperts.size() + " LESSONEXPERTS!!!");
										}
									} catch (SQLException e) {
										Log.d(TAG, "==================FAILED TO DELETE LESSONEXPERTS======================");
										e.printStackTrace();
									}
											
									// Must be cleared per lesson, otherwise a later lesson would
									// keep links to experts listed only in earlier lessons.
									expertIDSet.clear();
								}
								
								//remove any lessons from this chapter that don't exist in our lessonIDSet
								try {
									// Scoped by chapter_id so lessons of other chapters are
									// untouched; lessonIDSet is reset per chapter.
									List<Lesson> lessons = lessonDao.queryBuilder().where().notIn("id", lessonIDSet).and().eq("chapter_id", chapter.getID()).query();
									if (lessons.size() > 0) {
										lessonDao.delete(lessons);
										Log.d(TAG, "DELETED " + lessons.size() + " LESSONS!!!");
									}
								} catch (SQLException e) {
									Log.d(TAG, "==================FAILED TO DELETE LESSONS======================");
									e.printStackTrace();
								}
								
								lessonIDSet.clear();
							}
							
							//remove any chapters from this course that don't exist in our chapterIDSet
							try {
								// Scoped to this course so chapters of other courses survive even
								// though chapterIDSet holds only this course's ids.
								List<Chapter> chapters = chapterDao.queryBuilder().where().notIn("id", chapterIDSet).and().eq("course_id", course.getID()).query();
								if (chapters.size() > 0) {
									chapterDao.delete(chapters);
									Log.d(TAG, "DELETED " + chapters.size() + " CHAPTERS!!!");
								}
							} catch (SQLException e) {
								Log.d(TAG, "==================FAILED TO DELETE CHAPTERS======================");
								e.printStackTrace();
							}
							
							//now remove any lessons and experts from the database that don't need to be there anymore
							//remove lessons from the DB that are no longer associated with a chapter
							try {
								// Database-wide sweep: removes lessons whose chapter row no longer
								// exists in any course.
								List<Lesson> lessons = lessonDao.queryBuilder().where().notIn("chapter_id", chapterDao.queryBuilder().selectColumns("id")).query();
								if (lessons.size() > 0) {
									lessonDao.delete(lessons);
									Log.d(TAG, "DELETED " + lessons.size() + " LESSONS!!!");
								}
							} catch (SQLException e) {
								Log.d(TAG, "==================FAILED TO DELETE LESSONS======================");
								e.printStackTrace();
							}
							
							//remove lesson/expert relationships in the DB that are no longer associated to a lesson
							try {
								List<LessonExpert> lessonExperts = lessonExpertDao.queryBuilder().where().notIn("lesson_id", lessonDao.queryBuilder().selectColumns("id")).query();
								if (lessonExperts.size() > 0) {
									lessonExpertDao.delete(lessonExperts);
									Log.d(TAG, "DELETED " + lessonExperts.size() + " LESSONEXPERTS!!!");
								}
							} catch (SQLException e) {
								Log.d(TAG, "==================FAILED TO DELETE LESSONEXPERTS======================");
								e.printStackTrace();
							}
							
							//remove experts from the DB that aren't in any lesson / expert relationships
							try {
								// Experts are shared across lessons, so one is removed only when
								// no link row references it.
								List<Expert> experts = expertDao.queryBuilder().where().notIn("id", lessonExpertDao.queryBuilder().selectColumns("expert_id").distinct()).query();
								if (experts.size() > 0) {
									expertDao.delete(experts);
									Log.d(TAG, "DELETED " + experts.size() + " EXPERTS!!!");
								}
							} catch (SQLException e) {
								Log.d(TAG, "==================FAILED TO DELETE EXPERTS======================");
								e.printStackTrace();
							}
							
							// Cleared here rather than at loop start, so it is empty again before
							// the next course.
							chapterIDSet.clear();
						}
					}
				}
			}
		} catch (SQLException e) {
			Log.d(TAG, "==================FAILED TO GET COURSES======================");
			e.printStackTrace();
			AppInfo.updateThreadJSONParser = null;
			
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			AppInfo.updateThreadJSONParser = null;
			
			return false;
		}
		
		//clear out the json parser reference as it's served its purpose
		AppInfo.updateThreadJSONParser = null;
		
		return true;
	}
}
