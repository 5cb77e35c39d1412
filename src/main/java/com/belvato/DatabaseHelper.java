/*
 * Builds and upgrades the SQLite database through OrmLite. On first creation it makes the six
 * tables, then fills them with seed data that JSONParser loads from a JSON file. On upgrade from
 * version 1 it adds the lesson unlocked column. OrmLite calls onCreate or onUpgrade when the
 * database is first opened, depending on the version stored on the device.
 */
package com.belvato;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "belvato.db";
	/**
	 * Raising this makes OrmLite call onUpgrade on existing installs, with their stored version
	 * passed as oldVersion.
	 */
	private static final int DATABASE_VERSION = 2;
	private final Context context;

	
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // Kept so onCreate can hand it to JSONParser for loading the seed data.
        this.context = context;
		Log.d(TAG, "ORMLITE DATABASEHELPER CONSTRUCTOR");		
    }
    
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {  
		Log.d(TAG, "ORMLITE ONCREATE");
    	try {
    		Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, ClientInfo.class);
            
            TableUtils.createTable(connectionSource, Course.class);
            TableUtils.createTable(connectionSource, Chapter.class);
            TableUtils.createTable(connectionSource, Lesson.class);
            TableUtils.createTable(connectionSource, Expert.class);
            TableUtils.createTable(connectionSource, LessonExpert.class);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to create database", e);
            // Any table failure is rethrown unchecked, which aborts creation before any seed data
            // is inserted.
            throw new RuntimeException(e);
        }
        Log.d(TAG, "finished database creation");

		//create the seed data from the json files
		Log.d(TAG, "beginning data preload");
		JSONParser jp = new JSONParser(context);
		jp.loadDataFromJSONFile();
        RuntimeExceptionDao<Course, String> courseDao = getRuntimeExceptionDao(Course.class);
        RuntimeExceptionDao<Chapter, String> chapterDao = getRuntimeExceptionDao(Chapter.class);
        RuntimeExceptionDao<Lesson, String> lessonDao = getRuntimeExceptionDao(Lesson.class);
        RuntimeExceptionDao<Expert,String> expertDao = getRuntimeExceptionDao(Expert.class);
        RuntimeExceptionDao<LessonExpert,Void> lessonExpertDao = getRuntimeExceptionDao(LessonExpert.class);
        
        Course[] courses = jp.getCourses();
        ArrayList<Chapter> chapters = jp.getChapters();
        ArrayList<Lesson> lessons = jp.getLessons();
        // Experts come as a set, so equal entries from the JSON are inserted only once.
        HashSet<Expert> experts = jp.getExperts();
        ArrayList<LessonExpert> lessonExperts = jp.getLessonExperts();

        // Rows are created in the same order as the tables, and a failed insert surfaces as a
        // RuntimeException from the RuntimeExceptionDao.
        for (Course course : courses) {
            courseDao.create(course);
        }
        
        for (Chapter chapter : chapters) {
        	Log.d(TAG, "chapter with following course_id is being added to db: " + chapter.getCourseID());
            chapterDao.create(chapter);
        }

        for (Lesson lesson : lessons) {
            lessonDao.create(lesson);
        }

        Log.d(TAG, "trying to add " + experts.size() + " experts to the db");
        for (Expert expert : experts) {
        	Log.d(TAG, "expert with following id is trying to be added to db: " + expert.getID());
            expertDao.create(expert);
        }

        for(LessonExpert lessonExpert : lessonExperts) {
        	lessonExpertDao.create(lessonExpert);
        }
        
        Log.d(TAG, "finished data preload");
	}
    
    /**
     * This method is called when database will have new verison updated
     */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.d(TAG, "ORMLITE ONUPGRADE");
		RuntimeExceptionDao<Lesson, String> lessonDao = null;
		// Only version 1 is handled. Upgrading from it adds the unlocked column and sets it to 1
		// on every existing lesson, so lessons installed before the upgrade all start unlocked.
		// Any other oldVersion leaves the schema unchanged.
		if(oldVersion == 1) {
			Log.d(TAG, "SAW THAT OLDVERSION == 1, ADDING UNLOCKED TO LESSONS AND SETTING TO TRUE");
			if(lessonDao == null) lessonDao = getRuntimeExceptionDao(Lesson.class);
			lessonDao.executeRaw("ALTER TABLE lessons ADD COLUMN unlocked BOOLEAN;");
			lessonDao.executeRaw("UPDATE lessons SET unlocked = 1;");
		}
	}
}
