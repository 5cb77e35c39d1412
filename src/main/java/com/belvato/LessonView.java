/*
 * Shows a single lesson taken from AppInfo.currentLesson: its title, its HTML text, toggle buttons
 * for completed, favorite and download, and one of three video areas. The three areas are a local
 * video file, a download progress panel, or an embedded YouTube page. drawLessonView builds the
 * normal layout and picks the area by checking AppInfo.downloadList and whether a file exists at
 * videoPath. playFullScreenVideo swaps in a full-screen layout with its own video view, and both
 * layouts are rebuilt on resume and on configuration changes. Download callbacks post their UI
 * work through handler, and lesson flag changes are saved through an ORMLite runtime-exception
 * DAO.
 */
package com.belvato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.youtube.OpenYouTubePlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for touches, clicks, player events and seek bar changes. It is
 * also the Runnable for the progress thread that onPrepared starts, so that thread reads and
 * writes the same fields as the UI thread.
 */
public class LessonView extends OrmLiteBaseActivity<DatabaseHelper> 
							implements View.OnTouchListener, 
							DownloadStatus, 
							MediaPlayer.OnCompletionListener, 
							View.OnClickListener, 
							Runnable,
							MediaPlayer.OnPreparedListener,
							SeekBar.OnSeekBarChangeListener	{
	
	private static final String TAG = "LessonView";
	/**
	 * Only the presence of this preference key is checked, so the false value stored under it is
	 * never read back.
	 */
	private static final String SHOW_OVERLAY = "show_overlay";
	
	/**
	 * Copied from AppInfo.currentLesson in onCreate. Its completed, favorited and downloaded flags
	 * are changed here and written back with lessonDao.update after each change.
	 */
	public Lesson lesson;
	/**
	 * The last percentage passed to updateProgress, or null before the first call. When it is not
	 * null, drawLessonView replays it in preference to the value stored in AppInfo.downloadList.
	 */
	public Integer downloadProgressValue = null;
	
	private Handler handler;
	private String videoPath;
	
	/**
	 * Set once playVideoFromFile runs. It gates tap handling on the video view and the cleanup of
	 * the media controls in onDestroy.
	 */
	private boolean videoViewMode = false;
	/**
	 * When true, drawLessonView stretches the text view and skips choosing among the video,
	 * download and YouTube areas. addYoutubeWebView, addDownloadScreen and onConfigurationChanged
	 * clear it.
	 */
	private boolean lessonTextOn = false;
	
	/**
	 * Set by UI actions so the progress thread restarts its four-second idle count for the media
	 * controls; the thread clears it when it sees it.
	 */
	private boolean resetControlsTimer = false;
	
	private RelativeLayout topLayout;
	private RelativeLayout topFullScreenLayout;
	
	private String cssText;
	private String bodyText;
	private String lessonHtml;
	
	/**
	 * mWebView holds the YouTube embed and is marked as in the video screen; mWebView2 holds the
	 * lesson text.
	 */
	private CustomWebView mWebView;
	private CustomWebView mWebView2;
	
	private CustomImageView lessonImgVw;
	
	private ImageView playOverlay;
	private ImageView lessonTextImg;
	private ImageView completedBtnImg;
	private ImageView favoriteBtnImg;
	private ImageView downloadBtnImg;
	
	private TextView lessonTextTxtVw;
	private TextView completedBtnTxtVw;
	private TextView favoriteBtnTxtVw;
	private TextView downloadBtnTxtVw;
	private TextView percentageTextView;
	private TextView downloadCountTextView;
	
	private ProgressBar downloadProgress;
	private ProgressLayout progressBarLayout;
	
	/**
	 * playFullScreenVideo reassigns this to the view in the full-screen layout, so it always
	 * points at the video view of the layout currently set.
	 */
	public CustomVideoView mVideoView;
	public CustomVideoView fullScreenVideoView;
	private boolean videoIsPaused = false;
	public boolean isFullScreen = false;
	public boolean videoHasFinished = false;
	/**
	 * Volatile because the progress thread reads it in its loop while the UI thread sets it.
	 */
	public volatile boolean killVideoThread = false;
	// The progress thread started last; an older one stops even if killVideoThread was cleared
	// again before it saw it.
	private volatile Thread videoThread;
	/**
	 * Set when a configuration change dismissed the visible controls, so the next onPrepared shows
	 * them again and then clears it.
	 */
	public boolean onResizeControls = false;
	
	public PopupWindow mediaControlsWindow;
	public SeekBar videoProgress;
	private ImageButton playPauseButton;
	private ImageButton fullScreenButton;
	
	/**
	 * Written by the progress thread while playing and used to resume at the same point after a
	 * layout rebuild. onCompletion and downloadCompleted reset it to 0.
	 */
	public int videoCurrentPosition;
	
	private static final String decimalFormatStr="0.00";
	
	private ImageButton overlayButton;
	private ProgressLayout overlayLayout;
	
	/**
	 * Holds the one-time result of getShowOverlay. onBackPressed clears it so later redraws build
	 * the normal lesson screen.
	 */
	private boolean showOverlay = false;

	@Override
	public void onCreate(Bundle savedInstance) {
		Log.d(TAG, "LESSONVIEW ONCREATE");
		
		super.onCreate(savedInstance);
		if (AppInfo.currentLesson == null) {
			// Made again by the system in a new process, the lesson is gone: start the app over.
			startActivity(new Intent(this, BelvatoCore.class));
			finish();
			return;
		}
		
		lesson = AppInfo.currentLesson;
		AppInfo.currentLessonView = this;
		
		// Hides the status bar for this window.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// checkForVideo, deleteLesson and every video view's setVideoPath all use this path, so it
		// must stay in step with the lesson's filename.
		videoPath = AppInfo.getVideoPath(this) + "/" + lesson.getFilename();
		handler = new Handler();
		
		// Nothing is drawn here. The layout is built in onResume, which runs after onCreate and on
		// every later return to the activity.
		showOverlay = getShowOverlay();
		Log.v(TAG, "SHOW OVERLAY IS...." + showOverlay);
		
	}
	
	// Returns true only the first time, then records that the overlay was shown
	private boolean getShowOverlay() {
		boolean show = false;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// On the first run the key is absent, so it is stored and true is returned. Every later
		// instance finds the key and returns false.
		if (!prefs.contains(SHOW_OVERLAY)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(SHOW_OVERLAY, false);
			edit.commit();
			show = true;
		}
		return show;
	}
	
	@Override
	public void onConfigurationChanged(Configuration p_newConfig) {
		super.onConfigurationChanged(p_newConfig);
		
		// Returns to the video area after the change, even if the text had been expanded.
		lessonTextOn = false;
		if (mediaControlsWindow != null && mediaControlsWindow.isShowing()) {
			Log.v(TAG, "DISMISS 4");
			mediaControlsWindow.dismiss();
			onResizeControls = true;
		}
		
		if (mWebView != null) {
			mWebView.destroy();
		}
		
		if (mWebView2 != null) {
			mWebView2.destroy();
		}
		
		downloadBtnImg = null;
		favoriteBtnImg = null;
		completedBtnImg = null;
		lessonTextImg = null;
		
		killVideoThread = true;
	
		if (isFullScreen) {
			playFullScreenVideo();
		} else {
			drawLessonView();
		}
	}

	/**
	 * Logs each key of AppInfo.downloadList with its value. The rest of this class uses lesson
	 * filenames as the keys and progress percentages as the values.
	 */
	void showHash() {
		Log.v(TAG, "========= HASHMAP =========");
		Iterator<String> i = AppInfo.downloadList.keySet().iterator();
		while(i.hasNext()) {
		   String key = i.next();
		   Integer value = AppInfo.downloadList.get(key); 
		   Log.v(TAG, key + ": " + value.toString());
		}
	}

	/**
	 * Inflates R.layout.lessonview, which replaces every previous view, so all view fields are
	 * looked up again. On the first run only the help overlay is added and no controls are wired.
	 * Otherwise it wires the buttons, thumbnail, title, text and video view. It then shows the
	 * expanded text, the download panel, the local video or the YouTube page, in that order of
	 * priority.
	 */
	public void drawLessonView() {

		AssetManager am = this.getAssets();
		
		Log.v(TAG, "DRAW LESSON VIEW!!! videoCurrentPosition = " + videoCurrentPosition);
		
		// Assign layout to view
		this.setContentView(R.layout.lessonview);
		
		topLayout = (RelativeLayout)this.findViewById(R.id.lessonViewTopLayout);

		if (showOverlay) {
			
			// Inflated with attachToRoot false and added below, so the overlay sits on top of the
			// lesson layout it covers.
			RelativeLayout overlayLayout = (RelativeLayout)LayoutInflater.from(this.getBaseContext()).inflate(R.layout.overlay, topLayout, false);
			
			// The overlay's text children are found by index, so these casts depend on the child
			// order in R.layout.overlay. Children 0 to 3 are text, and child 4 is a layout holding
			// a text view at 1 and the close button at 2.
			AppInfo.setFont(am, (TextView)overlayLayout.getChildAt(0), "Museo_Slab_500.otf");
			AppInfo.setFont(am, (TextView)overlayLayout.getChildAt(1), "Museo_Slab_500.otf");
			AppInfo.setFont(am, (TextView)overlayLayout.getChildAt(2), "Museo_Slab_500.otf");
			AppInfo.setFont(am, (TextView)overlayLayout.getChildAt(3), "Museo_Slab_500.otf");
			
			RelativeLayout overlayImageLayout = (RelativeLayout)overlayLayout.getChildAt(4);
			AppInfo.setFont(am, (TextView)overlayImageLayout.getChildAt(1), "Museo_Slab_500.otf");

			// Clicking this button reaches onClick, which calls onBackPressed to clear the overlay
			// and redraw the normal screen.
			overlayButton = (ImageButton)overlayImageLayout.getChildAt(2);
			overlayButton.setOnClickListener(this);
			
			topLayout.addView(overlayLayout);
			
		} else {
			
			// Text Toggle Button
			lessonTextImg = (ImageView)findViewById(R.id.textToggleImageView);
			if (lessonTextImg != null) {
				lessonTextImg.setOnTouchListener(this);
			}
			
			lessonTextTxtVw = (TextView)findViewById(R.id.textToggleTextView);
			if (lessonTextTxtVw != null) {
				AppInfo.setFont(am, lessonTextTxtVw, "OpenSans-Semibold.ttf");
			}
			
			// Completed Button
			completedBtnImg = (ImageView)findViewById(R.id.completedToggleImageView);
			if (completedBtnImg != null) {
				completedBtnImg.setOnTouchListener(this);
			}
			
			completedBtnTxtVw = (TextView)findViewById(R.id.completedToggleTextView);
			AppInfo.setFont(am, completedBtnTxtVw, "OpenSans-Semibold.ttf");
			
			// Favorite Button
			favoriteBtnImg = (ImageView)findViewById(R.id.favoriteToggleImageView);
			if (favoriteBtnImg != null) {
				favoriteBtnImg.setOnTouchListener(this);
			}
			
			favoriteBtnTxtVw = (TextView)findViewById(R.id.favoriteToggleTextView);
			AppInfo.setFont(am, favoriteBtnTxtVw, "OpenSans-Semibold.ttf");
			
			// Download Button
			downloadBtnImg = (ImageView)findViewById(R.id.downloadToggleImageView);
			if (downloadBtnImg != null) {
				downloadBtnImg.setOnTouchListener(this);
			}
			
			downloadBtnTxtVw = (TextView)findViewById(R.id.downloadToggleTextView);
			AppInfo.setFont(am, downloadBtnTxtVw, "OpenSans-Semibold.ttf");
			
			ImageView backTabImg = (ImageView)findViewById(R.id.backTabImageView);
			backTabImg.setOnTouchListener(this);
			
			// Either set background image or attach the two Webviews
			lessonImgVw = (CustomImageView)findViewById(R.id.videoPreviewImageView);
			playOverlay = (ImageView)findViewById(R.id.PlayOverlayImageView);
			
			if (lessonImgVw != null) {
				
				InputStream is;
				try {
					is = am.open("images/yt-thumb-" + lesson.getYoutubeID() + ".jpg");
					Bitmap lessonBitmap = BitmapFactory.decodeStream(is);
					is.close();
					
					// Crops 45 pixels from the top and 45 from the bottom. For example, a 480x360
					// thumbnail becomes 480x270, starting at row 45.
					lessonBitmap = Bitmap.createBitmap(lessonBitmap, 0, 45, lessonBitmap.getWidth(), lessonBitmap.getHeight() - 90);
				
					lessonImgVw.setImageBitmap(lessonBitmap);	
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				lessonImgVw.setOnTouchListener(this);
			}
			
			// Lesson Title
			TextView lessonTitle = (TextView)findViewById(R.id.lessonTitleTextView);
			// Both orders are zero-based, so chapter order 0 and lesson order 2 give "1.3 // "
			// followed by the title.
			lessonTitle.setText((AppInfo.currentChapter.getOrder() + 1) + "." + (lesson.getOrder() + 1) + " // " + lesson.getTitle());
			
			AppInfo.setFont(am, lessonTitle, "Museo_Slab_500.otf");
			
			// Prepare the html text for display
			InputStream inputStream = getResources().openRawResource(R.raw.styles); // e.g. /res/raw/styles.css
	
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int ctr;
			try {
				// Copies the stylesheet one byte at a time until read returns -1 at end of stream.
				ctr = inputStream.read();
				while (ctr != -1) {
					byteArrayOutputStream.write(ctr);
					ctr = inputStream.read();
				}
				inputStream.close();
				byteArrayOutputStream.close();
	
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			// toString decodes the bytes with the platform default charset.
			cssText = byteArrayOutputStream.toString();
	
			bodyText = lesson.getText();
	
			lessonHtml = "<html><head><style type=\"text/css\">" + cssText + "</style></head><body>" + bodyText + "</body></html>";
	
			mWebView = (CustomWebView) findViewById(R.id.videoPreviewWebView);
			mWebView.setInVideoScreen(true);
			
			mWebView2 = (CustomWebView) findViewById(R.id.videoPreviewContentView);
			mWebView2.setInVideoScreen(false);
			mWebView2.setVerticalFadingEdgeEnabled(true);
			// The asset base URL lets relative references inside the lesson text resolve to files
			// under assets.
			mWebView2.loadDataWithBaseURL("file:///android_asset", lessonHtml, "text/html", "utf-8", null);
			
			// Video Playback View
			mVideoView = (CustomVideoView)findViewById(R.id.lessonVideoView);
			mVideoView.setOnTouchListener(this);
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);
			// Setting the path starts preparing the file. onPrepared then builds the controls and
			// starts the progress thread.
			mVideoView.setVideoPath(videoPath);
	
			progressBarLayout = (ProgressLayout)findViewById(R.id.progressBarLayout);
			
			// Progress Bar (used for download progress bar)
			downloadProgress = (ProgressBar)findViewById(R.id.downloadProgressBar);
			percentageTextView = (TextView)findViewById(R.id.downloadProgressPercentage);
			downloadCountTextView = (TextView)findViewById(R.id.downloadCount);
			
			AppInfo.setFont(am, percentageTextView, "OpenSans-Semibold.ttf");
			AppInfo.setFont(am, downloadCountTextView, "OpenSans-Semibold.ttf");
			
			// In text mode the text view fills the screen and no video area is chosen, so a queued
			// download or local file is left untouched.
			if (lessonTextOn) {
				
				ViewGroup.LayoutParams params = mWebView2.getLayoutParams();
				params.width = ViewGroup.LayoutParams.FILL_PARENT; 
				params.height = ViewGroup.LayoutParams.FILL_PARENT; 
				mWebView2.setLayoutParams(params);
				
			} else {
				
				// A filename key in AppInfo.downloadList means the download is queued or running.
				// The panel shows downloadProgressValue if this instance has one, or else the
				// value stored in the list.
				if (AppInfo.downloadList.containsKey(lesson.getFilename())) {
					
					// Let's check and see current progress ...
					addDownloadScreen();
					if (downloadProgressValue == null) {
						this.updateProgress(AppInfo.downloadList.get(lesson.getFilename()), null, 0, 0, 0);
					} else {
						this.updateProgress(downloadProgressValue, null, 0, 0, 0);
					}
					
				} else {
					
					// The downloaded flag is synced with whether the file exists and saved on
					// every draw, so a file removed outside the app turns the lesson back into a
					// YouTube lesson.
					if (checkForVideo()) {
						
						Log.v(TAG, "...found!");
						
						lesson.setDownloaded(true);
						playVideoFromFile();
						
					} else {
						
						lesson.setDownloaded(false);
						// Add the youtube webview to the screen...
						addYoutubeWebView();
					}
					
					// Save changes to db
					RuntimeExceptionDao<Lesson, String> lessonDao = this.getHelper().getRuntimeExceptionDao(Lesson.class);
					lessonDao.update(lesson);
				}
			}
			
			updateToggleButtons();
			
		}
		
	}
	
	/**
	 * Builds the popup controls only once; later calls do nothing because mediaControlsWindow is
	 * already set. The button images chosen here reflect the state at creation, and onClick and
	 * onCompletion update them afterwards.
	 */
	private void initMediaControls () {
		
		if (mediaControlsWindow == null) {
		
			mediaControlsWindow = new PopupWindow(this);
			mediaControlsWindow.setTouchable(true);
			
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mediaLayout = inflater.inflate(R.layout.mediacontrols, null);
			
			mediaControlsWindow.setContentView(mediaLayout);
			
			// Each control is looked up only when its field is null, so they stay bound to the
			// first inflated popup layout.
			if (videoProgress == null) {
				videoProgress = (SeekBar)mediaLayout.findViewById(R.id.videoProgressBar);
			}
			videoProgress.setOnSeekBarChangeListener(this);
			
			if (playPauseButton == null) {
				playPauseButton = (ImageButton)mediaLayout.findViewById(R.id.playPauseButton);
			}
			playPauseButton.setOnClickListener(this);
			
			if (fullScreenButton == null) {
				fullScreenButton = (ImageButton)mediaLayout.findViewById(R.id.fullScreenButton);
				fullScreenButton.setOnClickListener(this);
			}
			
			if (videoIsPaused) {
				playPauseButton.setImageResource(R.drawable.playbutton);
				playPauseButton.setBackgroundResource(R.drawable.playbutton);
			} else {
				playPauseButton.setImageResource(R.drawable.pausebutton);
				playPauseButton.setBackgroundResource(R.drawable.pausebutton);
			}
			
			if (isFullScreen) {
				fullScreenButton.setImageResource(R.drawable.fullscreen_min);
				fullScreenButton.setBackgroundResource(R.drawable.fullscreen_min);
			} else {	
				fullScreenButton.setImageResource(R.drawable.fullscreen_max);
				fullScreenButton.setBackgroundResource(R.drawable.fullscreen_max);
			}
		}

	}
	
	/**
	 * Does nothing until initMediaControls has created the window. The popup is 100 pixels high,
	 * as wide as the current top layout and anchored to its bottom edge.
	 */
	private void showMediaControls() {
		
		if (mediaControlsWindow != null) {
			
			mediaControlsWindow.setHeight(100);
			if (isFullScreen) {
				mediaControlsWindow.setWidth(topFullScreenLayout.getWidth());
				mediaControlsWindow.showAtLocation(topFullScreenLayout, Gravity.BOTTOM, 0, 0);
			} else {
				mediaControlsWindow.setWidth(topLayout.getWidth());
				mediaControlsWindow.showAtLocation(topLayout, Gravity.BOTTOM, 0, 0);
			}			
		}
		
	}
	
	/**
	 * Hides the download panel and the YouTube view and shows the video view. It then resumes at
	 * videoCurrentPosition, either paused or playing, depending on videoIsPaused.
	 */
	private void playVideoFromFile() {
		videoViewMode = true;
		
		Map<String,String> watchDownload = new HashMap<String,String>();
		watchDownload.put("Lesson Name ", lesson.getTitle());
		if (AppInfo.flurryMode) {
			FlurryAgent.logEvent("Lessons-Watched downloaded Lessons", watchDownload);
		}
		if (progressBarLayout != null) progressBarLayout.setVisibility(View.INVISIBLE);
		if (mWebView != null) {
			mWebView.pause();
			mWebView.setVisibility(View.INVISIBLE);
		}
		
		mVideoView.setVisibility(View.VISIBLE);
		lessonImgVw.setVisibility(View.INVISIBLE);
		
		// Cleared so the thread that onPrepared starts for this view keeps polling.
		killVideoThread = false;
		
		if (videoIsPaused) {
			mVideoView.seekTo(videoCurrentPosition);
			mVideoView.pause();
		} else {
			// Playback is starting again, so the finished state from an earlier completion no
			// longer applies.
			videoHasFinished = false;
			mVideoView.start(videoCurrentPosition);
		}
	
	}
	
	/**
	 * Loads the YouTube embed page for the lesson with JavaScript enabled and hides the thumbnail
	 * and play overlay. A touch on this view reaches onTouch, which opens
	 * OpenYouTubePlayerActivity on ACTION_UP.
	 */
	private void addYoutubeWebView() {

		if (mWebView != null) {
			lessonImgVw.setVisibility(View.INVISIBLE);
			playOverlay.setVisibility(View.INVISIBLE);
			
			mWebView.setVisibility(View.VISIBLE);
			mWebView.setOnTouchListener(this);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl("http://www.youtube.com/embed/" + lesson.getYoutubeID() + "?html5=1");
			
		}
		
		// Hides the text and clears the flag so updateToggleButtons relabels the text button as
		// "View Text".
		if (lessonTextOn) {
			mWebView2.setVisibility(View.INVISIBLE);
			lessonTextOn = false;
		}
		
		updateToggleButtons();
	}
	
	@Override
	public void onPause() {
	    AppInfo.currentLessonView = null;
		super.onPause();
		killVideoThread = true;
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView.setMediaController(null);
		}
		if (mWebView != null) {
			mWebView.destroy();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Restores the reference that onPause cleared, then redraws whichever layout was active.
	    AppInfo.currentLessonView = LessonView.this;
	    killVideoThread = false;
	
	    if (isFullScreen) {
	    	playFullScreenVideo();
	    } else {
	    	drawLessonView();
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions are opened here and closed in onStop, and only when
		// AppInfo.flurryMode is set.
		if (AppInfo.flurryMode) FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurrykey));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "LESSON VIEW ON STOP");
		if (AppInfo.flurryMode)	FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed() {
		
		if (showOverlay) {
			showOverlay = false;
			
			if (topLayout != null && overlayLayout != null) {
				topLayout.removeView(overlayLayout);
			}
			
			drawLessonView();
			
		} else {
    	AppInfo.currentLessonView = null;
    	this.finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the file-playback path creates the controls popup and progress thread, so only that
		// path needs them shut down.
		if (videoViewMode) {
			if (mediaControlsWindow != null && mediaControlsWindow.isShowing()) {
					mediaControlsWindow.dismiss();
			}
			killVideoThread = true;
		}
		if (mWebView != null) {
			mWebView.destroy();
		}
		if (mWebView2 != null) {
			mWebView2.destroy();
		}
	}
	
	private boolean checkForVideo() {
		Log.v(TAG, "Checking for file..." + lesson.getFilename());
		boolean retVal = false;
		
		// An empty filename would make videoPath the directory path followed by "/". exists()
		// would then report true for the directory itself, so this case is answered false first.
		if (lesson.getFilename().length() == 0) {
			retVal = false;
		} else {
		
			// see if the file exists!
			File videoFile = new File(videoPath);
			retVal = videoFile.exists();
		}
				
		return retVal;
	}
	
	/**
	 * Syncs button images and labels with the lesson's flags. The download button has three
	 * states: a filename in downloadList shows Cancel, not downloaded shows Download, and
	 * downloaded shows Remove.
	 */
	private void updateToggleButtons() {
		if (lessonTextImg != null) {
			if (lessonTextOn) {
				lessonTextImg.setImageResource(R.drawable.lesson_text_on);
				lessonTextTxtVw.setText("View Video");
			} else {
				lessonTextImg.setImageResource(R.drawable.lesson_text_off);
				lessonTextTxtVw.setText("View Text");
			}
		}
		
		if (lesson.isCompleted()) {
			completedBtnImg.setImageResource(R.drawable.lesson_done_on);
			completedBtnTxtVw.setTextColor(Color.parseColor("#04B500"));
		} else {
			completedBtnImg.setImageResource(R.drawable.lesson_done_off);
			completedBtnTxtVw.setTextColor(Color.parseColor("#BCBCBC"));
		}
		
		if (lesson.isFavorited()) {
			favoriteBtnImg.setImageResource(R.drawable.favorite_on);
			favoriteBtnTxtVw.setTextColor(Color.parseColor("#EB265E"));
		} else {
			favoriteBtnImg.setImageResource(R.drawable.favorite_off);
			favoriteBtnTxtVw.setTextColor(Color.parseColor("#BCBCBC"));
		}
		
		if (AppInfo.downloadList.containsKey(lesson.getFilename())) {
			downloadBtnImg.setImageResource(R.drawable.download_cancel);
			downloadBtnTxtVw.setText("Cancel");
		} else if (!AppInfo.downloadList.containsKey(lesson.getFilename()) && !lesson.isDownloaded()) {
			downloadBtnImg.setImageResource(R.drawable.download_off);
			downloadBtnTxtVw.setText("Download");
		} else if (lesson.isDownloaded()) {
			downloadBtnImg.setImageResource(R.drawable.lesson_remove);
			downloadBtnTxtVw.setText("Remove");
		}
	}
	
	@Override
	public boolean onTouch(View p_view, MotionEvent p_event) {
		boolean handled = false;
		int viewID = p_view.getId();	
		
		if (viewID == R.id.backTabImageView) {
			onBackPressed();
			handled = false;
		} else if (videoViewMode && p_view == mVideoView) {
			if (mediaControlsWindow != null) {
				if (mediaControlsWindow.isShowing()) {
					Log.v(TAG, "DISMISS 1");
					mediaControlsWindow.dismiss();
					resetControlsTimer = true;
				} else {
					if (videoHasFinished) {
						videoProgress.setProgress(1);
					}
					showMediaControls();
				}
			}
			handled = false;
		} else if (viewID == R.id.textToggleImageView) {
			
			// The analytics event is logged only when switching from video to text.
			if (lessonTextOn == false){
				Log.d("texxxt ", "Read text");
				Map<String,String> watchtext = new HashMap<String,String>();
				watchtext.put("Lesson Name", AppInfo.currentLesson.getTitle());
				
				if(AppInfo.flurryMode){
					FlurryAgent.logEvent("Lesson's Read ", watchtext, true);
					FlurryAgent.endTimedEvent("Lesson's Read");
				}
			
			}
			
			if (mediaControlsWindow != null && mediaControlsWindow.isShowing()) {
				mediaControlsWindow.dismiss();
			}
			
			// Stops the progress thread before the redraw replaces the video view.
			if (videoViewMode) {
				killVideoThread = true;
			}
			
			ViewGroup.LayoutParams params = mWebView2.getLayoutParams();
			params.width = ViewGroup.LayoutParams.FILL_PARENT; 
			params.height = ViewGroup.LayoutParams.FILL_PARENT; 
			mWebView2.setLayoutParams(params);

			mVideoView.setVisibility(View.INVISIBLE);
			mWebView.pause();
			mWebView.setVisibility(View.INVISIBLE);
			mWebView2.setVisibility(View.INVISIBLE);
			
			// The flag is flipped before drawLessonView, which reads it to choose between the
			// full-size text and the video area.
			lessonTextOn = !lessonTextOn;
			drawLessonView();
			
		} else if (viewID == R.id.completedToggleImageView) {
			Map<String,String> completeParam = new HashMap<String,String>();
			completeParam.put("Lesson Name", AppInfo.currentLesson.getTitle());
			if (AppInfo.flurryMode) {FlurryAgent.logEvent("Completed Lessons", completeParam); }
			// Flips the completed flag, refreshes the buttons, then saves the lesson.
			if (lesson.isCompleted()) {
				lesson.setCompleted(false);
			} else {
				lesson.setCompleted(true);
			}
			
			updateToggleButtons();
			
			// Save changes to db
			RuntimeExceptionDao<Lesson, String> lessonDao = this.getHelper().getRuntimeExceptionDao(Lesson.class);
			lessonDao.update(lesson);
			
		} else if (viewID == R.id.favoriteToggleImageView) {
			Map<String,String> favParam = new HashMap<String,String>();
			favParam.put("Lesson Name", AppInfo.currentLesson.getTitle());
			
			if (AppInfo.flurryMode) {
				FlurryAgent.logEvent("Favorite Lessons", favParam, true);
				FlurryAgent.endTimedEvent("Favorite Lessons");
			}
			
			// Flips the favorited flag, refreshes the buttons, then saves the lesson.
			if (lesson.isFavorited()) {
				lesson.setFavorited(false);
			} else {
				lesson.setFavorited(true);
			}
			
			updateToggleButtons();
			
			// Save changes to the db
			RuntimeExceptionDao<Lesson, String> lessonDao = this.getHelper().getRuntimeExceptionDao(Lesson.class);
			lessonDao.update(lesson);
			
		} else if (viewID == R.id.downloadToggleImageView) {
			// A downloaded file that is not queued asks for confirmation before deleting it.
			if (!AppInfo.downloadList.containsKey(lesson.getFilename()) && lesson.isDownloaded()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to delete this video file from the device?")
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   if (deleteLesson()) {
				      				lesson.setDownloaded(false);
				      				mVideoView.setVisibility(View.INVISIBLE);
				      				
				      				// Save changes to db
				      				RuntimeExceptionDao<Lesson, String> lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
				      				lessonDao.update(lesson);
				     			}
				        	   
				        	   // Runs whether or not deletion succeeded, replacing the video area
				        	   // with the YouTube page unless the text is expanded.
				        	   if (!lessonTextOn) addYoutubeWebView();
				        	   if (mediaControlsWindow != null && mediaControlsWindow.isShowing()) mediaControlsWindow.dismiss();
				        	   updateToggleButtons();
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				
			} else if (AppInfo.downloadList.containsKey(lesson.getFilename())) {
				
				// Cancelling removes the entry from both the shared list and the queue manager,
				// marks the lesson not downloaded and saves it.
				AppInfo.downloadList.remove(lesson.getFilename());
				AppInfo.downloadTaskQueueManager.unqueueDownload(lesson.getID());
				lesson.setDownloaded(false);
				// Save changes to db
				RuntimeExceptionDao<Lesson, String> lessonDao = this.getHelper().getRuntimeExceptionDao(Lesson.class);
				lessonDao.update(lesson);
				
				Toast.makeText(this, "Download has been cancelled", Toast.LENGTH_SHORT).show();
				if (progressBarLayout != null) progressBarLayout.setVisibility(View.INVISIBLE);
				if (!lessonTextOn) addYoutubeWebView();
				
			} else if (!AppInfo.downloadList.containsKey(lesson.getFilename())) {
				// A lesson with no filename has nothing to download, so only a toast is shown.
				if(AppInfo.currentLesson.getFilename().length() == 0) {
					Toast.makeText(this, "Unable to download file at this time", Toast.LENGTH_SHORT).show();
				} else {
					
					// Queues the download and shows the panel in its queued state. This branch
					// returns early because addDownloadScreen already refreshed the buttons.
					AppInfo.downloadTaskQueueManager.queueDownload(this,this.getHelper(),AppInfo.currentLesson);
					
					Map<String,String> downloadParam = new HashMap<String,String>();
					downloadParam.put( "Lesson downloaded", AppInfo.currentLesson.getTitle());
					addDownloadScreen();
					
					if (AppInfo.flurryMode) {
						FlurryAgent.logEvent("Lessons Downloaded ", downloadParam, true);
						FlurryAgent.endTimedEvent("Lessons Downloaded");
					}
					
				}
				return false;
			}
			
			updateToggleButtons();
			
		} else if (viewID == R.id.videoPreviewWebView || viewID == R.id.videoPreviewImageView) {

			// Only the finger lifting opens the player, by passing the YouTube id in a ytv: URI.
			// Earlier events are still consumed so the web view does not react to them.
			if (p_event.getActionMasked() == MotionEvent.ACTION_UP) {
				
				final String youTubeId = lesson.getYoutubeID();
	            	
				Map<String,String> videoParam = new HashMap<String,String>();
				videoParam.put("Lesson Name", AppInfo.currentLesson.getTitle());
				if(AppInfo.flurryMode){
					FlurryAgent.logEvent("Lessons- YoutubeVideos Watched ", videoParam, true);
					FlurryAgent.endTimedEvent("Lessons- YoutubeVideos Watched");
				}
				
				Intent lVideoIntent = new Intent(null, Uri.parse("ytv://"+youTubeId), this, OpenYouTubePlayerActivity.class);
        	    startActivity(lVideoIntent);	
        	    handled = true;
				
	        } else {
				handled = true;
			}
		}
		
		return handled;
		
	}
	
	/**
	 * Hides the YouTube view and any expanded text, shows the panel, and shows the queued message
	 * through updateProgress with 0.
	 */
	private void addDownloadScreen() {

			mWebView.pause();
			mWebView.setVisibility(View.INVISIBLE);

		if (lessonTextOn) {
			mWebView2.setVisibility(View.INVISIBLE);
			lessonTextOn = false;
		}
		
		downloadProgress.setVisibility(View.VISIBLE);
		progressBarLayout.setVisibility(View.VISIBLE);
		this.updateProgress(0, null, 0, 0, 0);
		updateToggleButtons();
		
	}
	
	/**
	 * Stops the progress thread and playback before deleting the file at videoPath. It returns
	 * false with a toast if File.delete fails.
	 */
	private boolean deleteLesson() {
		
		killVideoThread = true;
		
		boolean retVal = true;
		
		mVideoView.stopPlayback();
		
		File fileToDelete = new File(videoPath);
		if (fileToDelete.delete()) {
			Toast.makeText(this, "Video has been deleted", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Unable to delete file at this time", Toast.LENGTH_SHORT).show();
			retVal = false;
		}
		
		return retVal;
		
	}

	/**
	 * Stores the percentage and converts byte counts to megabytes. For example, 2621440 of
	 * 10485760 bytes shows "2.50 MB / 10.00 MB". The posted Runnable reads downloadProgressValue
	 * when it runs, so it shows the latest value rather than this call's value. A value of 0 or
	 * below shows the queued message.
	 */
	public void updateProgress(final Integer p_progress, String p_id, int p_count,  final int p_totalCount, final int p_timeLeft) {

		final DecimalFormat decimalFormat = new DecimalFormat(decimalFormatStr);
		downloadProgressValue = p_progress;
		final float p_countSz = (float)p_count / 1024 / 1024;
		final float p_totalCountSz = (float)p_totalCount / 1024 / 1024;
		
		Runnable runnable = new Runnable() {
			public void run() {
				if (downloadProgressValue > 0) {
					Log.v(TAG, "TIMELEFT == " + p_timeLeft);
					percentageTextView.setText("Downloading..." + downloadProgressValue + "%");
					downloadCountTextView.setVisibility(View.VISIBLE);
					SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");  
					// The time left is treated as milliseconds and shown as minutes and seconds:
					// 95000 shows "01:35". This is formatted in UTC, so no zone offset is added,
					// and only below an hour.
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date resultDate = new Date(p_timeLeft);  
					downloadCountTextView.setText(sdf.format(resultDate) + " remaining" + " - " + decimalFormat.format(p_countSz) + " MB / " + decimalFormat.format(p_totalCountSz) + " MB");
					downloadProgress.setVisibility(View.VISIBLE);
					progressBarLayout.setVisibility(View.VISIBLE);
					downloadProgress.setProgress(downloadProgressValue);
					downloadProgress.setMax(100);
				} else {
					percentageTextView.setText("Download is Queued. Please Wait...");
					downloadProgress.setVisibility(View.INVISIBLE);
					downloadCountTextView.setVisibility(View.INVISIBLE);
				}
			}
			
		};
		
		handler.post(runnable);
		
	}

	/**
	 * Required by DownloadStatus, and this screen takes no action on it.
	 */
	public void allDownloadsCompleted() { }

	/**
	 * On the handler thread, clears the panel, marks the lesson downloaded and rewinds to the
	 * start. It plays the new file unless the text is expanded, then saves the lesson.
	 */
	public void downloadCompleted(String p_lessonID) {

		Runnable runnable = new Runnable() {
			public void run() {
				percentageTextView.setText("");
				downloadProgress.setProgress(0);
				
				lesson.setDownloaded(true);
				videoIsPaused = false;
				videoCurrentPosition = 0;
				
				updateToggleButtons();
				
				if (!lessonTextOn) playVideoFromFile();
				
				// Save changes to db
				RuntimeExceptionDao<Lesson, String> lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
				lessonDao.update(lesson);
			}
		};
		
		handler.post(runnable);
		
	}

	/**
	 * Treats the end of playback as paused at position 0 and stops the progress thread. Leaves
	 * full screen so the lesson layout is shown again.
	 */
	public void onCompletion(MediaPlayer p_mp) {
		
		videoIsPaused = true;
		videoHasFinished = true;
		killVideoThread = true;
		videoCurrentPosition = 0;
		
		if (playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.playbutton);
			playPauseButton.setBackgroundResource(R.drawable.playbutton);
		}
		
		if (isFullScreen) {
			returnFromFullScreen();
		}
		
	}

	@Override
	public void onClick(View view) {
		
		// The overlay's close button behaves exactly like Back.
		if (view == overlayButton) {
			
			onBackPressed();
			
		} else {
		
			if (view == playPauseButton) {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					
					playPauseButton.setImageResource(R.drawable.playbutton);
					playPauseButton.setBackgroundResource(R.drawable.playbutton);
					
					videoIsPaused = true;
					resetControlsTimer = true;
					
				} else {	
					
					// The progress thread exited on completion, so a new one is started and
					// registered in videoThread before playback resumes.
					if (videoHasFinished) {
						
						Log.v(TAG, "video has finished!!!!");
						videoCurrentPosition = 0;
						videoHasFinished = false;
						killVideoThread = false;
						
						Thread thread = new Thread(this);
						videoThread = thread;
						thread.start();
						
					}
					
					mVideoView.start(videoCurrentPosition);
					
					playPauseButton.setImageResource(R.drawable.pausebutton);
					playPauseButton.setBackgroundResource(R.drawable.pausebutton);
					
					videoIsPaused = false;
					resetControlsTimer = true;
				}		
			}
			
			if (view == fullScreenButton) {
				
				// Stops the current thread; the video view in the next layout starts a new one
				// from its onPrepared.
				killVideoThread = true;
				
				if (isFullScreen) {
					fullScreenButton.setImageResource(R.drawable.fullscreen_max);
					fullScreenButton.setBackgroundResource(R.drawable.fullscreen_max);
					returnFromFullScreen();
				} else {
					// Starting full screen after the end restarts from the beginning and shows the
					// pause icon.
					if (videoHasFinished) {
						videoCurrentPosition = 0;
						videoHasFinished = false;
						videoIsPaused = false;
						
						playPauseButton.setImageResource(R.drawable.pausebutton);
						playPauseButton.setBackgroundResource(R.drawable.pausebutton);
					}
					fullScreenButton.setImageResource(R.drawable.fullscreen_min);
					fullScreenButton.setBackgroundResource(R.drawable.fullscreen_min);
					playFullScreenVideo();
				}
			}
			
		}
	}
	
	/**
	 * Pauses the full-screen view and redraws the lesson layout. That redraw resumes from
	 * videoCurrentPosition through playVideoFromFile when the file is present.
	 */
	void returnFromFullScreen() {
		
		isFullScreen = false;
				
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		
		drawLessonView();
		
	}
	
	/**
	 * Sets the full-screen layout and rebinds mVideoView to its view with the same listeners and
	 * path. It seeks to the saved position, then plays or stays paused according to videoIsPaused.
	 */
	void playFullScreenVideo() {
		
		isFullScreen = true;
		
		if (mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
		}
		setContentView(R.layout.fullscreen);
		
		topFullScreenLayout = (RelativeLayout)findViewById(R.id.topFullScreenLayout);
		
		mVideoView = (CustomVideoView)findViewById(R.id.fullScreenVideoView);
		mVideoView.setOnTouchListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setVideoPath(videoPath);
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.seekTo(videoCurrentPosition);
		
		if (videoIsPaused) {
			mVideoView.pause();
		} else {
			mVideoView.start();
		}
	
	}

	/*************************************************************************/
	/******											Progress bar on timer ******/
	/**************************************************************************/
	public void run() {
		
		Log.v(TAG, "video thread -- videoCurrentPosition = " + videoCurrentPosition);
		
		// Starts from the saved position so that, after a rebuild, the first progress shown
		// matches where playback resumed.
		int currentPosition = videoCurrentPosition;
	    int total = mVideoView.getVideoDuration();
	    
		long startTime = System.currentTimeMillis();
		long elapsedTime = System.currentTimeMillis();
		
	    // The seek bar's maximum is the duration, so its values are positions and
	    // onProgressChanged can seek with them directly.
	    videoProgress.setMax(total);
	    
	    // Polls the player until the position reaches the duration, killVideoThread is set or a
	    // newer thread has taken over, so a new thread started in onPrepared does not run beside
	    // an old one.
	    while (currentPosition < total && !killVideoThread && videoThread == Thread.currentThread()) {
	    	
	    	try {
	            currentPosition = mVideoView.getCurrentVideoPosition();
	            // Only positions within the duration are saved for resuming.
	            if (currentPosition <= total) videoCurrentPosition = currentPosition;
	        } catch (Exception e) {
	            Log.v(TAG, e.toString());
	        }

	    	videoProgress.setProgress(currentPosition);
	    	
	    	// While the controls show, an interaction restarts startTime and otherwise elapsedTime
	    	// advances. Shown at t=0 with no touch, the check passes once 4001 ms have elapsed and
	    	// a dismiss is posted to the UI thread.
	    	if (mediaControlsWindow.isShowing()) {
	    		if (resetControlsTimer) {
	    			startTime = System.currentTimeMillis();
	    			resetControlsTimer = false;
	    		} else {
	    			elapsedTime = System.currentTimeMillis();
	    		}
	    		
	    		// Hide the controls after 4 seconds without interaction
	    		if (elapsedTime - startTime > 4000) {
	    			Log.v(TAG, "DISMISS 5");
	    			handler.post(new Runnable() {
		   		    	public void run() {
		   		    		mediaControlsWindow.dismiss();
		   		    		// Set so the count restarts the next time the controls are shown.
		   		    		resetControlsTimer = true;
		   		    	}
		   		    });
	    		}
	    	}
	    	
	    }
	    
	    Log.v(TAG, "EXITING THREAD!!! currentPosition = " + currentPosition);
	    // Only a natural finish (position reached the duration) schedules the reset; a killed or
	    // replaced thread leaves the seek bar where it was.
	    if (!killVideoThread && videoThread == Thread.currentThread()) {
	    	// One second after a natural finish, the seek bar goes back to zero.
	    	Timer t = new Timer();
	    	t.schedule(new TimerTask() {
	    	    @Override
	    	    public void run() {
	    	    	videoProgress.setProgress(0);
	    	    }
	    	},  1000);
	    }
	    
	}

	/**
	 * Registers the new thread in videoThread before starting it, so any older thread fails its
	 * loop check and exits. Controls are built once, and reshown if they were visible or if a
	 * configuration change had dismissed them.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.v(TAG, "ON PREPARED!");
	    killVideoThread = false;
	    Thread thread = new Thread(this);
	    videoThread = thread;
	    initMediaControls();
	    if (mediaControlsWindow.isShowing() || onResizeControls) {
			showMediaControls();
	    	onResizeControls = false;
	    }
	    thread.start();
	}
	
	/*************************************************************************/
	/*************** Slide progress bar on touch*****************************/
	/**************************************************************************/
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    // Only drags by the user seek; the progress thread's own setProgress calls arrive with
	    // fromUser false and are ignored.
	    if (fromUser) {
	        mVideoView.seekTo(progress);
	        resetControlsTimer = true;
	    }
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Removes the lesson from downloadList right away, so updateToggleButtons and drawLessonView
	 * offer Download again. The error message is posted to the handler.
	 */
	public void downloadError() {

		Log.v(TAG, "DOWNLOAD ERROR");
		
		AppInfo.downloadList.remove(lesson.getFilename());
		
		Runnable runnable = new Runnable() {
			public void run() {
				percentageTextView.setText("Download Error: Try again later.");
				downloadProgress.setVisibility(View.INVISIBLE);
			}
		};
		
		handler.post(runnable);
		
	}

	/**
	 * Progress 0 makes the panel show the queued message until the first positive percentage
	 * arrives.
	 */
	public void downloadStarted() {
		this.updateProgress(0, null, 0, 0, 0);
	}

	/**
	 * Clears the panel and marks the lesson not downloaded on the handler thread. Unlike the
	 * cancel path in onTouch, it does not save the lesson.
	 */
	public void downloadCancelled() {
		
		Runnable runnable = new Runnable() {
			public void run() {
				percentageTextView.setText("");
				downloadProgress.setProgress(0);
				lesson.setDownloaded(false);
				updateToggleButtons();
			}
		};
		
		handler.post(runnable);
		
	}

}
