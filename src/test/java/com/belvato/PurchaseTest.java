package com.belvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.belvato.billing.BillingService;
import com.belvato.billing.Consts;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppHost {

	private static View lockOf(LessonScrollView lessons, int index) {
		// Child 4 of a lesson card is its lock, which stays visible while the lesson is locked.
		return ((ViewGroup) ((ViewGroup) lessons.findViewById(R.id.lessonLayout)).getChildAt(index)).getChildAt(4);
	}

	/** Answers the store's question with Yes, and waits for the purchase task it starts. */
	private static void answerYesAndWait(String question) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be the one the test expects, told apart by the start of its message
		// text.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(question));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The Yes click adds the task it starts at index 0, and the test keeps a reference to it
		// so it can wait for that task.
		PurchaseTask task = AppInfo.cancelPurchaseTaskList.get(0);
		while (task.getStatus() != AsyncTask.Status.FINISHED) {
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	@Test
	public void unpaidLeavesEveryLockInPlace() throws Exception {
		LessonScrollView lessons = (LessonScrollView) openCard(openChapters(), R.id.chapterLayout, 0);

		// Card index 2 is locked in the unpurchased course, so tapping it goes to the store and
		// not to a lesson.
		tap(((ViewGroup) lessons.findViewById(R.id.lessonLayout)).getChildAt(2));

		assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(lessons).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, lockOf(lessons, 2).getVisibility());
		RuntimeExceptionDao<Course, String> courseDao = lessons.getHelper().getRuntimeExceptionDao(Course.class);
		assertFalse(courseDao.queryForId("1").isPurchased());
		// After an unpaid answer, the full course is never requested from the server.
		assertFalse(server.getRequests().contains("/api/courses/course/1"));
	}

	@Test
	public void aPaidPurchaseStoresTheCourseAndOpensEveryLesson() throws Exception {
		LessonScrollView lessons = (LessonScrollView) openCard(openChapters(), R.id.chapterLayout, 0);
		BillingService.answerPaidForTest("1", Consts.PurchaseState.PURCHASED);

		tap(((ViewGroup) lessons.findViewById(R.id.lessonLayout)).getChildAt(2));
		answerYesAndWait("Thank you for your purchase.");

		assertTrue(server.getRequests().contains("/api/courses/course/1"));
		RuntimeExceptionDao<Course, String> courseDao = lessons.getHelper().getRuntimeExceptionDao(Course.class);
		assertTrue(courseDao.queryForId("1").isPurchased());
		assertEquals(View.GONE, lockOf(lessons, 2).getVisibility());
		assertEquals(View.GONE, lockOf(lessons, 3).getVisibility());
		// no purchase runs any more
		assertNull(AppInfo.purchaseTaskList);
		assertTrue(openCard(lessons, R.id.lessonLayout, 3) instanceof LessonView);
	}

	@Test
	public void aRestoreOnTheFirstRunStoresAnOwnedCourse() throws Exception {
		// This is set before launch so that the first-run restore finds an owned course.
		BillingService.answerPaidForTest("1", Consts.PurchaseState.PURCHASED);

		LessonScrollView lessons = (LessonScrollView) openCard(openChapters(), R.id.chapterLayout, 0);
		answerYesAndWait("You have one or more purchased courses");

		RuntimeExceptionDao<Course, String> courseDao = lessons.getHelper().getRuntimeExceptionDao(Course.class);
		assertTrue(courseDao.queryForId("1").isPurchased());
		assertEquals(View.GONE, lockOf(lessons, 2).getVisibility());
		// The first-run flag is stored as well, so the restore does not run again on the next
		// launch.
		assertTrue(lessons.getPreferences(Context.MODE_PRIVATE).getBoolean(AppInfo.DB_INITIALIZED, false));
	}

	@Test
	public void aRefundDeletesTheCoursesDataButExpertsOtherLessonsUse() throws Exception {
		ChapterScrollView chapters = openChapters();
		DatabaseHelper helper = chapters.getHelper();
		RuntimeExceptionDao<LessonExpert, Void> lessonExpertDao = helper.getRuntimeExceptionDao(LessonExpert.class);
		// Links e1 to a lesson outside this course, so e1 is still in use after the refund.
		lessonExpertDao.create(new LessonExpert("e1", "999"));
		BillingService.answerPaidForTest("1", Consts.PurchaseState.REFUNDED);

		openCard(chapters, R.id.chapterLayout, 0);
		answerYesAndWait("You have one or more purchased courses");

		RuntimeExceptionDao<Course, String> courseDao = helper.getRuntimeExceptionDao(Course.class);
		RuntimeExceptionDao<Chapter, String> chapterDao = helper.getRuntimeExceptionDao(Chapter.class);
		RuntimeExceptionDao<Lesson, String> lessonDao = helper.getRuntimeExceptionDao(Lesson.class);
		RuntimeExceptionDao<Expert, String> expertDao = helper.getRuntimeExceptionDao(Expert.class);
		assertEquals(0, courseDao.countOf());
		assertEquals(0, chapterDao.countOf());
		assertEquals(0, lessonDao.countOf());
		// Only the link added above remains, and it keeps e1's expert row in the database.
		assertEquals(1, lessonExpertDao.countOf());
		assertEquals(1, expertDao.countOf());
		assertEquals("Ana Reyes", expertDao.queryForId("e1").getName());
		assertFalse(server.getRequests().contains("/api/courses/course/1"));
	}
}
