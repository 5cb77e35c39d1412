/*
 * Checks DatabaseHelper against two starting states of the database file. In the first, there is
 * no database yet, and opening it is expected to seed one course with two chapters, five lessons,
 * two experts and five lesson-expert links. In the second, a version-one database is written by
 * hand with raw SQL, and opening it through the helper must upgrade every stored lesson to
 * unlocked. Each test closes its helper; AppHost's @Before and @After reset the process state and
 * close the shared helper around each test.
 */
package com.belvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppHost {

	@Test
	public void firstOpenSeedsTheDatabaseFromResRawData() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Opening the database is what makes SQLiteOpenHelper run onCreate, which performs the
		// seeding checked below.
		helper.getReadableDatabase();

		RuntimeExceptionDao<Course, String> courseDao = helper.getRuntimeExceptionDao(Course.class);
		// The join table has no id column, hence the Void key type; its rows are found with
		// queryForEq instead.
		RuntimeExceptionDao<LessonExpert, Void> lessonExpertDao = helper.getRuntimeExceptionDao(LessonExpert.class);
		Course course = courseDao.queryForId("1");
		assertEquals("Core Basics", course.getTitle());
		// the freemium build stores its course as not purchased
		assertFalse(course.isPurchased());
		assertEquals(2, helper.getRuntimeExceptionDao(Chapter.class).countOf());
		assertEquals(5, helper.getRuntimeExceptionDao(Lesson.class).countOf());
		// an expert named under three lessons is stored once, with a link per lesson
		RuntimeExceptionDao<Expert, String> expertDao = helper.getRuntimeExceptionDao(Expert.class);
		assertEquals(2, expertDao.countOf());
		assertEquals("Ana Reyes", expertDao.queryForId("e1").getName());
		// Of the 5 links, 3 point at e1, which leaves 2 for the other expert.
		assertEquals(3, lessonExpertDao.queryForEq("expert_id", "e1").size());
		assertEquals(5, lessonExpertDao.countOf());
		helper.close();
	}

	@Test
	public void upgradeFromVersionOneUnlocksEveryLesson() {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the same file name the helper opens, so the helper finds this old database in place
		// of an empty one.
		SQLiteDatabase versionOne = context.openOrCreateDatabase("belvato.db", Context.MODE_PRIVATE, null);
		// This is the version-one lessons layout, which has no unlocked column.
		versionOne.execSQL("CREATE TABLE `lessons` (`chapter_id` VARCHAR, `completed` SMALLINT, `description` VARCHAR, "
				+ "`download_url` VARCHAR, `downloaded` SMALLINT, `favorited` SMALLINT, `id` VARCHAR PRIMARY KEY, "
				+ "`image_url` VARCHAR, `modified_date` VARCHAR, `order` INTEGER, `text` VARCHAR, `title` VARCHAR, "
				+ "`youtube_id` VARCHAR, `video_size` INTEGER)");
		for (String id : new String[] { "101", "102" }) {
			ContentValues lesson = new ContentValues();
			lesson.put("id", id);
			lesson.put("chapter_id", "11");
			versionOne.insert("lessons", null, lesson);
		}
		// With a stored version of 1, the next open through a helper that declares a higher
		// version runs onUpgrade from 1.
		versionOne.setVersion(1);
		versionOne.close();

		DatabaseHelper helper = new DatabaseHelper(context);
		RuntimeExceptionDao<Lesson, String> lessonDao = helper.getRuntimeExceptionDao(Lesson.class);

		// Both hand-inserted rows must survive the upgrade; the upgrade runs when this DAO first
		// opens the database.
		assertEquals(2, lessonDao.countOf());
		for (Lesson lesson : lessonDao.queryForAll()) {
			assertTrue(lesson.isUnlocked());
		}
		helper.close();
	}
}
