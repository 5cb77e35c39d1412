package com.belvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTest extends AppHost {
	/**
	 * Used as the server's data folder in the test where the server lacks one video.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	/** Until the list is empty and the last download task has also stored its lesson and returned. */
	private static void waitForDownloads() throws Exception {
		// On Android this executor is a ThreadPoolExecutor; the cast is what allows getActiveCount
		// to be read.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (!AppInfo.downloadList.isEmpty() || tasks.getActiveCount() > 0) {
			// The tasks' UI steps are posted to the main looper and run only when it is idled; the
			// sleep gives the worker threads time in between.
			idle();
			Thread.sleep(10);
		}
		// Flushes anything the last task posted just before it returned.
		idle();
	}

	private static String text(Activity activity, int textViewId) {
		return ((TextView) activity.findViewById(textViewId)).getText().toString();
	}

	private static int background(View view) {
		// Robolectric records which drawable resource a background was loaded from, so the
		// button's state can be told by that id.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static View cell(DownloadManager manager, int row, int column) {
		// Row n is the nth lesson in course order. Column 0 is the download or play button, column
		// 1 the title, and column 2 the remove control, which becomes visible once the video is on
		// disk.
		return ((TableRow) ((TableLayout) manager.findViewById(R.id.tableLayout)).getChildAt(row)).getChildAt(column);
	}

	/** The current course bought, as PurchaseTask leaves it. */
	private static void buy(ChapterScrollView chapters) {
		AppInfo.currentCourse.setPurchased(true);
		RuntimeExceptionDao<Course, String> courseDao = chapters.getHelper().getRuntimeExceptionDao(Course.class);
		// The flag is stored as well as set in memory, because the screens read purchase state
		// back from the database.
		courseDao.update(AppInfo.currentCourse);
	}

	private DownloadManager openManager(Activity list) throws Exception {
		tap(list.findViewById(R.id.managerIcon));
		return (DownloadManager) followStart(list);
	}

	@Test
	public void aLessonDownloadedFromTheLessonViewPlaysFromItsFile() throws Exception {
		// The first chapter, then lesson card index 1, which opens lesson 101 titled 1.1.
		LessonView lessonView = openLesson(openCard(openChapters(), R.id.chapterLayout, 0), 1);

		tap(lessonView.findViewById(R.id.downloadToggleImageView));
		waitForDownloads();

		File video = new File(AppInfo.getVideoPath(lessonView), "lesson-101.mp4");
		// The stored file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(SERVER_DATA, "videos/lesson-101.mp4").toPath()), Files.readAllBytes(video.toPath()));
		RuntimeExceptionDao<Lesson, String> lessonDao = lessonView.getHelper().getRuntimeExceptionDao(Lesson.class);
		assertTrue(lessonDao.queryForId("101").isDownloaded());
		assertEquals("Remove", text(lessonView, R.id.downloadToggleTextView));
		CustomVideoView videoView = (CustomVideoView) lessonView.findViewById(R.id.lessonVideoView);
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

		// media controls: pause, seek, full screen and back
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		tap(videoView);
		assertTrue(lessonView.mediaControlsWindow.isShowing());
		ImageButton playPause = (ImageButton) lessonView.mediaControlsWindow.getContentView().findViewById(R.id.playPauseButton);
		playPause.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
		assertEquals(R.drawable.playbutton, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		// With fromUser set to true, the seek goes to 400 ms, which lies inside the 1000 ms
		// duration that AppHost's media info gives every video.
		lessonView.onProgressChanged(lessonView.videoProgress, 400, true);
		assertEquals(400, videoView.getCurrentVideoPosition());
		// The full-screen view must play the same file; the second click returns to the normal
		// layout and its title text.
		lessonView.mediaControlsWindow.getContentView().findViewById(R.id.fullScreenButton).performClick();
		assertTrue(lessonView.isFullScreen);
		assertEquals(video.getPath(), shadowOf((CustomVideoView) lessonView.findViewById(R.id.fullScreenVideoView)).getVideoPath());
		lessonView.mediaControlsWindow.getContentView().findViewById(R.id.fullScreenButton).performClick();
		assertFalse(lessonView.isFullScreen);
		assertEquals("1.1 // Breathing", text(lessonView, R.id.lessonTitleTextView));

		// Remove asks, then deletes the file
		tap(lessonView.findViewById(R.id.downloadToggleImageView));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(video.exists());
		assertFalse(lessonDao.queryForId("101").isDownloaded());
		assertEquals("Download", text(lessonView, R.id.downloadToggleTextView));
	}

	/**
	 * Rows 0 to 4 hold lessons 1.1, 1.2, 1.3, 2.1 and 2.2.
	 */
	@Test
	public void downloadAllInTheManagerFetchesTheLessonsInTurn() throws Exception {
		ChapterScrollView chapters = openChapters();
		DownloadManager manager = openManager(chapters);
		// unpurchased, the freemium rule leaves only the first lesson to download
		assertEquals("1.1 Breathing", ((TextView) cell(manager, 0, 1)).getText().toString());
		assertEquals("2.2 Single Leg Stretch", ((TextView) cell(manager, 4, 1)).getText().toString());
		assertEquals(R.drawable.download_mgr_download, background(cell(manager, 0, 0)));
		assertEquals(R.drawable.download_mgr_download_unavailable, background(cell(manager, 1, 0)));
		// The manager is closed and reopened after buying, so its table is built again from the
		// purchased state.
		back(manager, chapters);

		buy(chapters);
		manager = openManager(chapters);
		manager.findViewById(R.id.downloadAllButton).performClick();
		waitForDownloads();

		List<String> videos = Arrays.asList("/videos/lesson-101.mp4", "/videos/lesson-102.mp4", "/videos/lesson-103.mp4",
				"/videos/lesson-201.mp4", "/videos/lesson-202.mp4");
		// The last five requests come in course order, which shows the queue fetches one lesson at
		// a time.
		assertEquals(videos, server.getRequests().subList(server.getRequests().size() - 5, server.getRequests().size()));
		for (int row = 0; row < 5; row++) {
			assertEquals(R.drawable.download_mgr_play, background(cell(manager, row, 0)));
			assertEquals(View.VISIBLE, cell(manager, row, 2).getVisibility());
		}
		// The play button of row 1 starts the lesson view for lesson 102.
		cell(manager, 1, 0).performClick();
		Activity played = followStart(manager);
		assertTrue(played instanceof LessonView);
		assertEquals("102", AppInfo.currentLesson.getID());
		back(played, manager);

		manager.findViewById(R.id.removeAllButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Remove All must leave the video folder with no files.
		assertEquals(0, new File(AppInfo.getVideoPath(manager)).list().length);
		assertEquals(R.drawable.download_mgr_download, background(cell(manager, 0, 0)));
	}

	@Test
	public void removeConfirmedAfterAnotherDownloadEndedDeletesTheChosenLesson() throws Exception {
		ChapterScrollView chapters = openChapters();
		buy(chapters);
		DownloadManager manager = openManager(chapters);
		cell(manager, 0, 0).performClick();
		waitForDownloads();

		// Lesson 102 is queued, and the remove control of row 0 is tapped while 102 downloads; the
		// confirmation is only given after 102 has finished.
		cell(manager, 1, 0).performClick();
		tap(cell(manager, 0, 2));
		waitForDownloads();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The remove still acts on lesson 101, which was chosen, and not on the lesson that
		// finished last.
		assertFalse(new File(AppInfo.getVideoPath(manager), "lesson-101.mp4").exists());
		assertTrue(new File(AppInfo.getVideoPath(manager), "lesson-102.mp4").exists());
	}

	@Test
	public void aVideoTheServerLacksEndsInAnErrorAndTheNextQueuedLessonStillDownloads() throws Exception {
		// The served folder holds only lesson 102's video, so the request for 101 fails.
		Files.createDirectories(new File(served.getRoot(), "videos").toPath());
		Files.copy(new File(SERVER_DATA, "videos/lesson-102.mp4").toPath(), new File(served.getRoot(), "videos/lesson-102.mp4").toPath());
		serve(served.getRoot());
		ChapterScrollView chapters = openChapters();
		buy(chapters);
		DownloadManager manager = openManager(chapters);

		cell(manager, 0, 0).performClick();
		cell(manager, 1, 0).performClick();
		// three tries, with the code's own wait between them
		waitForDownloads();

		// Three requests for 101, one per try, followed by one for 102.
		assertEquals(Arrays.asList("/videos/lesson-101.mp4", "/videos/lesson-101.mp4", "/videos/lesson-101.mp4", "/videos/lesson-102.mp4"),
				server.getRequests().subList(server.getRequests().size() - 4, server.getRequests().size()));
		// The failed lesson's button goes back to its Download state and no file is left behind.
		assertEquals(R.drawable.download_mgr_download, background(cell(manager, 0, 0)));
		assertFalse(new File(AppInfo.getVideoPath(manager), "lesson-101.mp4").exists());
		assertEquals(R.drawable.download_mgr_play, background(cell(manager, 1, 0)));
		assertTrue(new File(AppInfo.getVideoPath(manager), "lesson-102.mp4").exists());
	}

	@Test
	public void cancelDuringADownloadRemovesThePartialFileAndTheQueueEntry() throws Exception {
		final CountDownLatch rest = new CountDownLatch(1);
		// A bare socket acting as a server, so the test controls exactly how many bytes arrive and
		// when.
		final ServerSocket slow = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = slow.accept()) {
				InputStream in = socket.getInputStream();
				// A line feed followed by a carriage return first occurs where the blank line
				// begins, so reading stops there.
				while (in.read() != '\n' || in.read() != '\r') {
					// up to the end of the request's headers
				}
				OutputStream out = socket.getOutputStream();
				// The response declares 2097152 bytes (2 MB) but sends only the first 1048576,
				// which the app shows as 50% and "1.00 MB / 2.00 MB".
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 2097152\r\n\r\n".getBytes("ISO-8859-1"));
				out.write(new byte[1048576]);
				out.flush();
				// Holds back the second half until the cancel tap, so the download stays halfway.
				rest.await();
				out.write(new byte[1048576]);
			} catch (Exception e) {
				// the app closed the connection
			}
		}).start();
		LessonView lessonView = openLesson(openCard(openChapters(), R.id.chapterLayout, 0), 1);
		// Set after the screens have opened, so only the video request goes to the slow socket.
		System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));

		tap(lessonView.findViewById(R.id.downloadToggleImageView));
		while (!text(lessonView, R.id.downloadProgressPercentage).equals("Downloading...50%")) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(text(lessonView, R.id.downloadCount).endsWith(" remaining - 1.00 MB / 2.00 MB"));
		File video = new File(AppInfo.getVideoPath(lessonView), "lesson-101.mp4");
		assertTrue(video.exists());

		// The second tap on the toggle cancels the running download.
		tap(lessonView.findViewById(R.id.downloadToggleImageView));
		// Releases the server thread; its write then either finishes or fails against the
		// connection the app closed.
		rest.countDown();
		// The partial file is deleted off the main thread, so the test polls the disk until it is
		// gone.
		while (video.exists()) {
			Thread.sleep(10);
		}
		idle();
		slow.close();

		assertEquals("Download", text(lessonView, R.id.downloadToggleTextView));
		assertTrue(AppInfo.downloadList.isEmpty());
		// The task queue is private, so reflection is the only way to read it and check that it is
		// empty.
		java.lang.reflect.Field queue = DownloadTaskQueueManager.class.getDeclaredField("downloadTaskQueue");
		queue.setAccessible(true);
		assertTrue(((List<?>) queue.get(AppInfo.downloadTaskQueueManager)).isEmpty());
	}
}
