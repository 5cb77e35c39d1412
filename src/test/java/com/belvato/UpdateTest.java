/*
 * Runs UpdateThread on the test thread against the app's database and the course server, checking
 * how a stored course is refreshed from its served JSON. Before each test the seed course, row 1,
 * is marked purchased, and the helper is closed after each one. serveNewerCourse edits a copy of
 * the seed JSON and serves it from a temporary folder, so the server answers with the changed
 * course. The tests cover a replaced course, a second check within a day, a course the server
 * lacks and two ClientInfo rows.
 */
package com.belvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

public class UpdateTest extends AppHost {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private DatabaseHelper helper;
	private RuntimeExceptionDao<Course, String> courseDao;
	private RuntimeExceptionDao<Chapter, String> chapterDao;
	private RuntimeExceptionDao<Lesson, String> lessonDao;
	private RuntimeExceptionDao<Expert, String> expertDao;
	private RuntimeExceptionDao<LessonExpert, Void> lessonExpertDao;

	@Before
	public void purchasedSeedCourse() {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		courseDao = helper.getRuntimeExceptionDao(Course.class);
		chapterDao = helper.getRuntimeExceptionDao(Chapter.class);
		lessonDao = helper.getRuntimeExceptionDao(Lesson.class);
		expertDao = helper.getRuntimeExceptionDao(Expert.class);
		lessonExpertDao = helper.getRuntimeExceptionDao(LessonExpert.class);
		// The seed course must be stored: queryForId returns null otherwise, and setPurchased
		// would then throw.
		Course course = courseDao.queryForId("1");
		course.setPurchased(true);
		courseDao.update(course);
	}

	@After
	public void closeDatabase() {
		helper.close();
	}

	/** The seed course as served, changed: chapter 12 renamed, lesson 103 gone, 104 new, expert e2 renamed. */
	private void serveNewerCourse() throws Exception {
		// Starts from the seed JSON for course 1, so only the fields changed below differ.
		JSONObject course = new JSONObject(new String(Files.readAllBytes(new File(SERVER_DATA, "api/courses/course/1").toPath()), StandardCharsets.UTF_8));
		course.put("modified_date", "14-01-01 10:00:00");
		JSONArray chapters = course.getJSONArray("chapters");
		// The second chapter is chapter 12, renamed and given the new modified date.
		chapters.getJSONObject(1).put("title", "Strength").put("modified_date", "14-01-01 10:00:00");
		JSONArray lessons = chapters.getJSONObject(0).getJSONArray("lessons");
		// The third lesson of the first chapter is removed and a copy appended with id 104, a new
		// title and ordering 2, so lesson 104 keeps the copied lesson's experts and other fields.
		JSONObject lesson = lessons.getJSONObject(2);
		lessons.remove(2);
		lessons.put(new JSONObject(lesson.toString()).put("id", "104").put("title", "Spine Stretch").put("ordering", 2));
		// Each lesson carries its own experts, so e2 is renamed wherever it appears; only each
		// lesson's first expert is checked.
		for (int c = 0; c < chapters.length(); c++) {
			lessons = chapters.getJSONObject(c).getJSONArray("lessons");
			for (int l = 0; l < lessons.length(); l++) {
				JSONObject expert = lessons.getJSONObject(l).getJSONArray("experts").getJSONObject(0);
				if (expert.getString("id").equals("e2")) {
					expert.put("fullname", "Ben Carter-Lee");
				}
			}
		}
		// Written under the same relative path the seed file has, so the same request finds it.
		File file = new File(served.getRoot(), "api/courses/course/1");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), course.toString().getBytes(StandardCharsets.UTF_8));
		// From here the server answers from the temporary folder; a path with no file there gets
		// 404.
		serve(served.getRoot());
	}

	@Test
	public void aNewerCourseJsonReplacesTheStoredCourse() throws Exception {
		serveNewerCourse();

		// run() is called directly, so the update is done before the checks.
		new UpdateThread(helper).run();

		// One request, for course 1 only.
		assertEquals(Arrays.asList("/api/courses/course/1"), server.getRequests());
		assertEquals("Strength", chapterDao.queryForId("12").getTitle());
		assertEquals("Getting Started", chapterDao.queryForId("11").getTitle());
		assertNull(lessonDao.queryForId("103"));
		assertEquals("Spine Stretch", lessonDao.queryForId("104").getTitle());
		assertEquals("11", lessonDao.queryForId("104").getChapterID());
		// Five lessons: 103 removed, 104 added.
		assertEquals(5, lessonDao.countOf());
		assertEquals("Ben Carter-Lee", expertDao.queryForId("e2").getName());
		// Lesson 103's expert links go with it, and 104 gets the e2 link from the copy.
		assertEquals(0, lessonExpertDao.queryForEq("lesson_id", "103").size());
		assertEquals("e2", lessonExpertDao.queryForEq("lesson_id", "104").get(0).getExpertID());
		// The check date is stored along with the changes.
		assertNotNull(ClientInfo.getInstance(helper.getRuntimeExceptionDao(ClientInfo.class)).getLastUpdateCheckDate());
	}

	@Test
	public void aSecondCheckWithinADayAsksTheServerNothing() throws Exception {
		serveNewerCourse();
		new UpdateThread(helper).run();
		// as after a restart of the app: the check date is read from the database again
		setStatic(ClientInfo.class, "instance", null);

		// The date read back from the database is under a day old, so this run asks the server
		// nothing and the count stays at one.
		new UpdateThread(helper).run();

		assertEquals(1, server.getRequests().size());
	}

	@Test
	public void aCourseTheServerLacksIsSkippedAndTheCheckCounts() throws Exception {
		// The empty folder makes the course request answer 404.
		serve(served.getRoot());

		new UpdateThread(helper).run();

		assertEquals(Arrays.asList("/api/courses/course/1"), server.getRequests());
		// The stored course is left as it was.
		assertEquals("Building Strength", chapterDao.queryForId("12").getTitle());
		assertEquals(5, lessonDao.countOf());
		// Clearing the cached instance makes getInstance read the database, showing the date was
		// saved.
		setStatic(ClientInfo.class, "instance", null);
		assertNotNull(ClientInfo.getInstance(helper.getRuntimeExceptionDao(ClientInfo.class)).getLastUpdateCheckDate());
	}

	@Test
	public void aClientInfoRowNeverCheckedBesideAnotherLeavesTheLastCheckInForce() throws Exception {
		serveNewerCourse();
		RuntimeExceptionDao<ClientInfo, Integer> clientInfoDao = helper.getRuntimeExceptionDao(ClientInfo.class);
		// One row checked just now and one never checked.
		ClientInfo checked = new ClientInfo();
		checked.setLastUpdateCheckDate(new Date());
		clientInfoDao.create(checked);
		clientInfoDao.create(new ClientInfo());

		new UpdateThread(helper).run();

		// No request at all: the checked row's date stays in force beside the empty row.
		assertEquals(0, server.getRequests().size());
	}
}
