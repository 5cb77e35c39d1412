/*
 * Drives the course, chapter, lesson, favourites and lesson screens through the host's helpers,
 * checking what each screen shows and where each tap leads. Each test starts from launch() or
 * openChapters(), walks down by opening cards, and comes back with back(), so later checks read
 * the same activity instances. The AppInfo statics are set or read between steps, and the server's
 * request log shows which fetches happened. Two tests close the database helper and call
 * resetProcessState() to check screens made again in a new process with the stored data kept.
 */
package com.belvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.youtube.OpenYouTubePlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ScreensTest extends AppHost {

	/**
	 * Returns the child at index inside the layout with layoutId; in the lesson and favourites
	 * lists index 0 is a header card, so the first lesson card is index 1.
	 */
	private static ViewGroup card(Activity list, int layoutId, int index) {
		return (ViewGroup) ((ViewGroup) list.findViewById(layoutId)).getChildAt(index);
	}

	/**
	 * Searches the whole window, so the id may sit anywhere in the activity's views.
	 */
	private static int imageOf(Activity activity, int imageViewId) {
		return imageOf(activity.getWindow().getDecorView(), imageViewId);
	}

	/**
	 * Gives the resource id the ImageView's drawable was created from, read through Robolectric's
	 * shadow; comparing it with R.drawable ids tells an on toggle image from an off one.
	 */
	private static int imageOf(View view, int imageViewId) {
		return shadowOf(((ImageView) view.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void courseListOfABillingBuildThatIsNotFreemium() throws Exception {
		// With FREEMIUM false, launch() stops on the course list instead of going on to the single
		// course's chapter list as in the other tests.
		AppInfo.FREEMIUM = false;

		CourseScrollView courses = (CourseScrollView) launch();

		// the stored course, then the server's products that are not stored, each once
		assertTrue(server.getRequests().contains("/api/mobile/android/products/com.belvato.learnpilates.free"));
		assertEquals(2, ((ViewGroup) courses.findViewById(R.id.courseLayout)).getChildCount());
		// The stored course's card shows only a title and a description, with no price line.
		assertEquals(Arrays.asList("Core Basics", "Build a strong, steady core in short daily sessions."),
				texts(card(courses, R.id.courseLayout, 0)));
		// The product that is not stored adds a third text with its price.
		assertEquals(Arrays.asList("Balance and Flow", "Standing work for balance and smooth transitions.", "Buy Now for $2.99"),
				texts(card(courses, R.id.courseLayout, 1)));
		// The product card's first child is its image, which must already hold a drawable.
		assertTrue(((ImageView) card(courses, R.id.courseLayout, 1).getChildAt(0)).getDrawable() != null);

		// Opening the stored course makes it AppInfo.currentCourse; its list holds two chapter
		// cards and the favourites card.
		ChapterScrollView chapters = (ChapterScrollView) openCard(courses, R.id.courseLayout, 0);
		assertEquals("1", AppInfo.currentCourse.getID());
		assertEquals(3, ((ViewGroup) chapters.findViewById(R.id.chapterLayout)).getChildCount());
		// With more than one course the chapter list has a back tab, and tapping it finishes that
		// list.
		tap(chapters.findViewById(R.id.backTabImageView));
		assertTrue(chapters.isFinishing());
		back(chapters, courses);

		// Back asks first while a download runs, and finishes the list otherwise
		AppInfo.downloadList.put("lesson-101.mp4", 40);
		// One entry in downloadList is enough to count as a running download, so Back opens a
		// confirm dialog and the list stays.
		courses.onBackPressed();
		assertFalse(courses.isFinishing());
		assertEquals("Are you sure you want to exit?  All downloads will be cancelled.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// With the dialog gone and no downloads left, the second Back finishes the list without
		// asking.
		AppInfo.downloadList.clear();
		courses.onBackPressed();
		assertTrue(courses.isFinishing());
	}

	@Test
	public void chapterListShowsItsFreemiumOverlayOnTheFirstVisitOnly() throws Exception {
		// Without the FREEMIUM change, launch() ends on the chapter list, which first covers
		// itself with the freemium overlay.
		ChapterScrollView chapters = (ChapterScrollView) launch();
		assertTrue(texts(chapters.getWindow().getDecorView()).contains("Try the first lesson free"));
		// The cards are built only once the overlay is closed, so the layout is still empty.
		assertEquals(0, ((ViewGroup) chapters.findViewById(R.id.chapterLayout)).getChildCount());

		// Back closes the overlay rather than leaving the screen.
		chapters.onBackPressed();

		assertFalse(chapters.isFinishing());
		assertFalse(texts(chapters.getWindow().getDecorView()).contains("Try the first lesson free"));
		assertEquals(Arrays.asList("Getting Started", "Breathing, posture and the neutral spine.", "Chapter 1"),
				texts(card(chapters, R.id.chapterLayout, 0)));
		// Chapter labels count from 1 in list order.
		assertEquals("Chapter 2", texts(card(chapters, R.id.chapterLayout, 1)).get(2));
		// The favourites card comes after the chapters.
		assertEquals(Arrays.asList("Your Favorites", "Lessons you've marked as your favorites!", "Favorites"),
				texts(card(chapters, R.id.chapterLayout, 2)));
		// the single course's list has no back tab
		assertNull(chapters.findViewById(R.id.backTabImageView));

		tap(chapters.findViewById(R.id.managerIcon));
		// followStart returns the activity the tap started.
		assertTrue(followStart(chapters) instanceof DownloadManager);

		// A second visit skips the overlay and builds all three cards at once.
		ChapterScrollView again = bringUp(ChapterScrollView.class);
		assertEquals(3, ((ViewGroup) again.findViewById(R.id.chapterLayout)).getChildCount());

		// made again by the system in a new process, the list starts the app over
		OpenHelperManager.getHelper(again, DatabaseHelper.class).close();
		// The helper is closed before the reset, so the next screen opens the database anew while
		// its data stays on disk.
		resetProcessState();
		Activity restored = bringUp(ChapterScrollView.class);
		// Without the course state of the old process, the restored list finishes at once and the
		// app starts over; followAll returns the last activity in that chain of starts.
		assertTrue(restored.isFinishing());
		Activity top = followAll(restored);
		assertTrue(top instanceof ChapterScrollView && !top.isFinishing());
		assertEquals(3, ((ViewGroup) top.findViewById(R.id.chapterLayout)).getChildCount());
	}

	@Test
	public void lessonListLocksAllButTheFirstLessonOfTheFirstChapter() throws Exception {
		// openChapters() returns the chapter list with its overlay already closed and its cards
		// shown.
		ChapterScrollView chapters = openChapters();
		LessonScrollView lessons = (LessonScrollView) openCard(chapters, R.id.chapterLayout, 0);

		assertEquals(Arrays.asList("Getting Started", "Breathing, posture and the neutral spine.", "Chapter 1"),
				texts(card(lessons, R.id.lessonLayout, 0)));
		assertEquals(Arrays.asList("Breathing", "Breathe into the ribs, not the belly.", "1 - 1"),
				texts(card(lessons, R.id.lessonLayout, 1)));
		// Child 4 of a lesson card is its lock mark, hidden only on the first lesson of the first
		// chapter.
		assertEquals(View.GONE, card(lessons, R.id.lessonLayout, 1).getChildAt(4).getVisibility());
		ViewGroup locked = card(lessons, R.id.lessonLayout, 2);
		// A locked card shows the lock mark on a white background and drops the lesson number
		// line, leaving title and description.
		assertEquals(View.VISIBLE, locked.getChildAt(4).getVisibility());
		assertEquals(Color.WHITE, ((ColorDrawable) locked.getBackground()).getColor());
		assertEquals(Arrays.asList("Neutral Spine", "Find the natural curve of the lower back."), texts(locked));

		// in the second chapter even the first lesson is locked
		back(openLesson(lessons, 1), lessons);
		// Back from the lesson, then from the lessons, returns to the same chapter list instance.
		back(lessons, chapters);
		LessonScrollView second = (LessonScrollView) openCard(chapters, R.id.chapterLayout, 1);
		// Card 1 is the second chapter's first lesson, and it shows the lock mark.
		assertEquals(View.VISIBLE, card(second, R.id.lessonLayout, 1).getChildAt(4).getVisibility());
	}

	@Test
	public void favouritesListTheFavouritedLessonsAndDropAnUnfavouritedOneOnReturn() throws Exception {
		ChapterScrollView chapters = openChapters();
		LessonScrollView lessons = (LessonScrollView) openCard(chapters, R.id.chapterLayout, 0);
		LessonView lessonView = openLesson(lessons, 1);
		// Marks lesson 1-1 as a favourite; the card's favourite image is updated once the lesson
		// list is shown again.
		tap(lessonView.findViewById(R.id.favoriteToggleImageView));
		back(lessonView, lessons);
		assertEquals(R.drawable.card_favorite_on, imageOf(card(lessons, R.id.lessonLayout, 1), R.id.cardFavoriteImage));
		back(lessons, chapters);

		FavoriteLessonScrollView favourites = (FavoriteLessonScrollView) openCard(chapters, R.id.chapterLayout, 2);
		// The header card plus one card for the single favourite.
		assertEquals(2, ((ViewGroup) favourites.findViewById(R.id.lessonLayout)).getChildCount());
		assertEquals(Arrays.asList("Breathing", "Breathe into the ribs, not the belly.", "1 - 1"),
				texts(card(favourites, R.id.lessonLayout, 1)));

		// a new process, database and settings kept, opens the favourites before any chapter
		OpenHelperManager.getHelper(favourites, DatabaseHelper.class).close();
		// The favourite lives in the database, so it outlasts the reset.
		resetProcessState();
		chapters = (ChapterScrollView) launch();
		// Opened before any chapter, the favourites still label the lesson "1 - 1" and leave it
		// unlocked.
		favourites = (FavoriteLessonScrollView) openCard(chapters, R.id.chapterLayout, 2);
		assertEquals(Arrays.asList("Breathing", "Breathe into the ribs, not the belly.", "1 - 1"),
				texts(card(favourites, R.id.lessonLayout, 1)));
		assertEquals(View.GONE, card(favourites, R.id.lessonLayout, 1).getChildAt(4).getVisibility());

		lessonView = (LessonView) openCard(favourites, R.id.lessonLayout, 1);
		// The title joins chapter and lesson numbers to the lesson title, as in "1.1 //
		// Breathing".
		assertEquals("1.1 // Breathing", ((TextView) lessonView.findViewById(R.id.lessonTitleTextView)).getText().toString());
		// Unfavouriting here and going back drops the card, leaving the header alone.
		tap(lessonView.findViewById(R.id.favoriteToggleImageView));
		back(lessonView, favourites);

		assertEquals(1, ((ViewGroup) favourites.findViewById(R.id.lessonLayout)).getChildCount());
	}

	@Test
	public void lessonViewShowsItsLessonAndSavesItsToggles() throws Exception {
		ChapterScrollView chapters = openChapters();
		LessonScrollView lessons = (LessonScrollView) openCard(chapters, R.id.chapterLayout, 0);
		LessonView lessonView = (LessonView) openCard(lessons, R.id.lessonLayout, 1);
		// the help overlay on the first visit, until Back
		assertTrue(texts(lessonView.getWindow().getDecorView()).contains("Completed: mark the lesson as done"));
		// While the overlay is up, the lesson title is still empty.
		assertEquals("", ((TextView) lessonView.findViewById(R.id.lessonTitleTextView)).getText().toString());
		lessonView.onBackPressed();
		// idle() runs the work left pending on the main looper, so content set up after the
		// overlay closes is in place.
		idle();

		assertFalse(lessonView.isFinishing());
		assertEquals("1.1 // Breathing", ((TextView) lessonView.findViewById(R.id.lessonTitleTextView)).getText().toString());
		// The lesson text goes in as HTML data; the check reads the data last passed to
		// loadDataWithBaseURL.
		String html = shadowOf((CustomWebView) lessonView.findViewById(R.id.videoPreviewContentView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("font-family: sans-serif") && html.contains("feel the ribs widen"));
		CustomWebView preview = (CustomWebView) lessonView.findViewById(R.id.videoPreviewWebView);
		// The preview loads the YouTube embed URL for the lesson's video id, with html5=1.
		assertEquals("http://www.youtube.com/embed/yt101clip00?html5=1", shadowOf(preview).getLastLoadedUrl());
		// Pausing and resuming the preview must not load another URL.
		preview.pause();
		preview.resume();
		assertEquals("http://www.youtube.com/embed/yt101clip00?html5=1", shadowOf(preview).getLastLoadedUrl());

		// Each tap flips the label between "View Video" and "View Text" and swaps the toggle
		// image.
		tap(lessonView.findViewById(R.id.textToggleImageView));
		assertEquals("View Video", ((TextView) lessonView.findViewById(R.id.textToggleTextView)).getText().toString());
		assertEquals(R.drawable.lesson_text_on, imageOf(lessonView, R.id.textToggleImageView));
		tap(lessonView.findViewById(R.id.textToggleImageView));
		assertEquals("View Text", ((TextView) lessonView.findViewById(R.id.textToggleTextView)).getText().toString());

		// Completing turns the label green and writes the flag to lesson 101's row at once.
		tap(lessonView.findViewById(R.id.completedToggleImageView));
		assertEquals(R.drawable.lesson_done_on, imageOf(lessonView, R.id.completedToggleImageView));
		assertEquals(Color.parseColor("#04B500"), ((TextView) lessonView.findViewById(R.id.completedToggleTextView)).getCurrentTextColor());
		RuntimeExceptionDao<Lesson, String> lessonDao = lessonView.getHelper().getRuntimeExceptionDao(Lesson.class);
		assertTrue(lessonDao.queryForId("101").isCompleted());

		// the preview starts the YouTube player with the lesson's video
		tap(lessonView.findViewById(R.id.videoPreviewWebView));
		Activity player = followStart(lessonView);
		assertTrue(player instanceof OpenYouTubePlayerActivity);
		assertEquals("ytv://yt101clip00", player.getIntent().getDataString());
		assertEquals(Arrays.asList("YouTube video yt101clip00"), texts(player.findViewById(android.R.id.content)));

		// made again, the lesson view reads the toggle back
		back(player, lessonView);
		// Back on the lesson list, the card shows the done image, and a new LessonView reads the
		// saved flag.
		back(lessonView, lessons);
		assertEquals(R.drawable.card_done_on, imageOf(card(lessons, R.id.lessonLayout, 1), R.id.cardDoneImage));
		LessonView again = (LessonView) openCard(lessons, R.id.lessonLayout, 1);
		assertEquals(R.drawable.lesson_done_on, imageOf(again, R.id.completedToggleImageView));
	}
}
