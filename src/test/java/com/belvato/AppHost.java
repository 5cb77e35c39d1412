package com.belvato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.belvato.billing.BillingService;
import com.belvato.learnpilates.free.StartBelvatoCore;
import com.belvato.billing.ResponseHandler;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import courseserver.CourseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part, as a device would do it: the course server stand-in reached through the proxy
 * setting, external storage mounted, media info for the media player, activities brought up in
 * turn and videos that end. Process-wide state of the app and the stand-ins is reset per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * A relative path, resolved against the working directory of the test run.
	 */
	protected static final File SERVER_DATA = new File("stubs/courseserver/data");

	protected CourseServer server;
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final Set<Activity> shown = new HashSet<Activity>();
	private final List<String> screens = new ArrayList<String>();

	@Before
	public void prepareHost() throws Exception {
		// Reset comes first, so nothing a previous test left in static fields reaches this test's
		// server or activities.
		resetProcessState();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 1000 ms duration and no preparation delay, so the shadow
		// player accepts any video the app sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		server = serve(SERVER_DATA);
	}

	/** The app's process-wide state as a new process has it; the database, settings and files stay. */
	protected static void resetProcessState() throws Exception {
		AppInfo.downloadManager = null;
		AppInfo.downloadList = null;
		AppInfo.downloadTaskQueueManager = null;
		AppInfo.purchaseTaskList = null;
		AppInfo.cancelPurchaseTaskList = null;
		AppInfo.updateThreadJSONParser = null;
		AppInfo.onlyOneCourse = false;
		AppInfo.currentCourse = null;
		AppInfo.currentChapter = null;
		AppInfo.currentLesson = null;
		AppInfo.currentLessonView = null;
		AppInfo.BILLING = true;
		AppInfo.FREEMIUM = true;
		AppInfo.UNLOCK_FIRST_LESSONS = false;
		setStatic(ClientInfo.class, "instance", null);
		setStatic(DownloadManager.class, "isDeleting", false);
		setStatic(DownloadManager.class, "isDeletingAll", false);
		setStatic(DownloadManager.class, "isDownloadingAll", false);
		// Drops ORMLite's cached helper, so the next getHelper builds one on this test's
		// application instead of reusing an earlier test's helper.
		OpenHelperManager.setHelper(null);
		BillingService.answerPaidForTest(null, null);
		ResponseHandler.register(null);
	}

	@After
	public void stopHost() throws Exception {
		server.stop();
		// Closes the database the helper holds. getHelper returns the cached helper, or makes one
		// if the test never opened it.
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
	}

	/** Points the app's http URLs at a new course server stand-in serving folder. */
	protected CourseServer serve(File folder) throws Exception {
		// Only one server runs per test; a second call replaces the first, and the @After stops
		// whichever is current.
		if (server != null) {
			server.stop();
		}
		server = new CourseServer(folder, 0).start();
		server.useAsHttpProxy();
		return server;
	}

	/**
	 * name must match the declared field exactly or NoSuchFieldException is thrown. The null
	 * receiver works only because the field is static.
	 */
	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the activity as the system would: started and shown unless it finished in onCreate. */
	protected <T extends Activity> T bringUp(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		controllers.add(controller);
		controller.create();
		// An activity that finished in onCreate is never started, resumed or marked shown, as on a
		// device.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			shown.add(controller.get());
		}
		// Runs the work the lifecycle posted to the main looper before the caller looks at the
		// activity.
		idle();
		return controller.get();
	}

	protected <T extends Activity> T bringUp(Class<T> activityClass) {
		return bringUp(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** The controller of an activity brought up here, for the lifecycle steps a test takes itself. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
		for (ActivityController<? extends Activity> controller : controllers) {
			// Compared by identity, so only the instance built here matches.
			if (controller.get() == activity) {
				return (ActivityController<T>) controller;
			}
		}
		throw new IllegalArgumentException(activity + " was not brought up here");
	}

	/** Pauses and stops a shown activity, and destroys it once it finished. */
	protected void leave(Activity activity) {
		ActivityController<Activity> controller = controllerOf(activity);
		// remove is true only for a shown activity, so pause and stop run once per showing. An
		// unfinished activity stays stopped, as it would under another.
		if (shown.remove(activity)) {
			controller.pause().stop();
		}
		if (activity.isFinishing()) {
			controller.destroy();
		}
		idle();
	}

	/** Leaves a shown activity by Back, unless it finished already, and shows the one below it again. */
	protected void back(Activity activity, Activity below) {
		if (!activity.isFinishing()) {
			activity.onBackPressed();
		}
		leave(activity);
		if (below != null) {
			// below must have been stopped, not destroyed, by an earlier leave, or restart fails.
			controllerOf(below).restart().resume();
			shown.add(below);
			idle();
		}
	}

	/**
	 * Brings up the activity that starter started last, as the system would: the starter is
	 * stopped under it, or destroyed once it finished; a result goes back to the starter, which
	 * comes back then. Returns the activity on top, or null when starter started none.
	 */
	@SuppressWarnings("unchecked")
	protected Activity followStart(Activity starter) throws Exception {
		// Taking the intent consumes it, so each start is followed once. A plain startActivity
		// gives a negative requestCode.
		ShadowActivity.IntentForResult started = shadowOf(starter).getNextStartedActivityForResult();
		if (started == null) {
			return null;
		}
		// Needs an explicit component; an intent without one fails here.
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		// The new activity comes up before the starter is stopped, in the system's order.
		Activity activity = bringUp(activityClass, started.intent);
		leave(starter);
		screens.add(screen(activity));
		if (activity instanceof SplashPlayer) {
			// the splash video plays to its end, as a device's player would
			endVideo((VideoView) activity.findViewById(R.id.splashVideoView));
		}
		// The result goes back only for a start with a requestCode that has already finished.
		// restart, then receiveResult, then resume gives onActivityResult before onResume.
		if (started.requestCode >= 0 && activity.isFinishing()) {
			leave(activity);
			ActivityController<Activity> caller = controllerOf(starter);
			caller.restart();
			shadowOf(starter).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			caller.resume();
			shown.add(starter);
			idle();
			return starter;
		}
		return activity;
	}

	/** From the launcher, each started activity in turn until a screen starts no other. */
	protected Activity launch() throws Exception {
		Activity top = bringUp(StartBelvatoCore.class);
		screens.add(screen(top));
		// Stops only when a screen starts nothing further.
		return followAll(top);
	}

	/** Each activity that the one on top started, in turn, until a screen starts no other. */
	protected Activity followAll(Activity top) throws Exception {
		Activity next;
		while ((next = followStart(top)) != null) {
			top = next;
		}
		return top;
	}

	/** A finger put down and lifted on the view; a view that leaves the down unhandled gets no more. */
	protected static void tap(View view) {
		// Both events are at (0,0) with zero times. The up is sent only if the down was consumed,
		// as the framework does.
		if (view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0))) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		idle();
	}

	/** The chapter list of the launch, its freemium overlay dismissed by its button. */
	protected ChapterScrollView openChapters() throws Exception {
		ChapterScrollView chapters = (ChapterScrollView) launch();
		chapters.freemiumOverlayButton.performClick();
		idle();
		return chapters;
	}

	/** The activity that tapping the card at index of a card list starts. */
	protected Activity openCard(Activity list, int layoutId, int index) throws Exception {
		tap(((ViewGroup) list.findViewById(layoutId)).getChildAt(index));
		return followStart(list);
	}

	/** The lesson view of a lesson card, its help overlay dismissed by its button on the first visit. */
	protected LessonView openLesson(Activity lessons, int index) throws Exception {
		LessonView lessonView = (LessonView) openCard(lessons, R.id.lessonLayout, index);
		View overlayButton = lessonView.findViewById(R.id.overlayImgBtn);
		if (overlayButton != null) {
			overlayButton.performClick();
			idle();
		}
		return lessonView;
	}

	protected static void endVideo(VideoView videoView) {
		// The listener gets a null MediaPlayer, so it must not use its argument. A view with no
		// completion listener fails here.
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		idle();
	}

	/** The screens brought up by launch and followStart, each as its name and its visible texts. */
	protected List<String> screens() {
		return screens;
	}

	protected static String screen(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + ": " + texts;
	}

	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so texts under a GONE or INVISIBLE
		// parent are never collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. The rest are gathered depth-first in child order, so the lists
		// compare by position.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
