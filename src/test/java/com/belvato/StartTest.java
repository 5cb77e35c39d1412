/*
 * Checks where a start from the launcher ends and how a card image missing from assets is fetched.
 * The first test compares the chain of screens launch() walked, by name and finish state only, and
 * the AppInfo statics the start sets. The second sees chapter images come from assets with no
 * request, then a lesson image fetched from the server and saved under the download path.
 */
package com.belvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

import java.io.File;

public class StartTest extends AppHost {

	@Test
	public void launcherEndsOnTheChapterListOfTheSingleFreemiumCourse() throws Exception {
		Activity top = launch();

		assertTrue(top instanceof ChapterScrollView);
		// The regex strips each ": [...]" list of shown texts, so "ChapterScrollView: [a, b]"
		// becomes "ChapterScrollView".
		assertEquals("[StartBelvatoCore (finished), BelvatoCore, SplashPlayer, CourseScrollView (finished), ChapterScrollView]",
				screens().toString().replaceAll(": \\[[^\\]]*\\]", ""));
		assertNotNull(AppInfo.downloadList);
		assertNotNull(AppInfo.downloadTaskQueueManager);
		assertEquals("Core Basics", AppInfo.currentCourse.getTitle());
		assertTrue(AppInfo.onlyOneCourse);
		assertTrue(texts(top.getWindow().getDecorView()).contains("Try the first lesson free"));
	}

	@Test
	public void aCardImageInNeitherAssetsNorStorageIsFetchedAndKeptOnStorage() throws Exception {
		ChapterScrollView chapters = openChapters();
		LinearLayout cards = (LinearLayout) chapters.findViewById(R.id.chapterLayout);
		// chapter images come from assets/images
		assertNotNull(((ImageView) ((android.view.ViewGroup) cards.getChildAt(0)).getChildAt(0)).getDrawable());
		assertTrue(server.getRequests().isEmpty());

		Activity lessons = openCard(chapters, R.id.chapterLayout, 0);

		assertTrue(lessons instanceof LessonScrollView);
		assertTrue(server.getRequests().contains("/images/lesson-101.png"));
		assertTrue(new File(AppInfo.getDownloadPath(lessons) + "/images/lesson-101.png").isFile());
	}
}
