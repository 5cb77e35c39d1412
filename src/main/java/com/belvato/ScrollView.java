package com.belvato;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * generic implementation for rendering a top-level list or grid of objects
 * (i.e. courses, chapters, recipes) in a scrollview
 */
public abstract class ScrollView<T>extends OrmLiteBaseActivity<DatabaseHelper> implements 
		View.OnTouchListener, View.OnClickListener {

    protected static final String TAG = "ScrollView";
    
    //resource id of the top-level scrollview layout for this activity
	protected int layoutResID;

	//resource id of the main scrollview within the scrollview layout, this is where we add cards
	protected int objectLayoutResID;
	
	//resource id of the title text of this scrollview to which object titles are assigned
	protected int objectTitleResID;
	
	//top-most layers for setting freemium messaging
	protected int objectTopLayerID;
	protected RelativeLayout topScrollLayout;
	
	//list of objects to display on this scrollview
	protected List<T> objectList;
	
	//indicates whether or not this activity features a back navigation button
	protected boolean HAS_BACK_TAB = true;
	
	//auxillary screen dimension and object format metrics
	private int screenWidth, screenHeight, halfHeight;
	
	private static final String SHOW_FREEMIUM_OVERLAY = "show_freemium_overlay";
	protected boolean showFreemiumOverlay = false;
	protected RelativeLayout overlayLayout;
	protected ImageButton freemiumOverlayButton;
	private ProgressDialog purchaseProgressDialog;

	/*
	 * turn off the top bar
	 * get the screen dimensions - used for scaling cards
	 * @see com.j256.ormlite.android.apptools.OrmLiteBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "calling onCreate()");
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		this.screenWidth = d.getWidth();
		this.screenHeight = d.getHeight();
		
		//TODO: experiment with this metric to see the best ratio
		this.halfHeight = (int)(this.screenHeight * 0.6f);
	}
	
	//template methods for retreiving object-specific properties
	protected abstract String getObjectTitle(T object);
	protected abstract String getObjectDescription(T object);
	protected abstract String getObjectID(T object);
	protected abstract String getObjectType(T object);
	protected abstract String getObjectImageURL(T object);
	protected String getObjectPrice(T object) {
		return null;
	}
	@Override
	public abstract boolean onTouch(View v, MotionEvent item);
	
	/*
	 * default feature attributes, override in subclass if needed
	 */
	protected boolean getObjectIsDownloaded(T object){ return false;}
	protected boolean getObjectIsFavorited(T object){ return false;}
	protected boolean getObjectIsCompleted(T object){ return false;}
	protected boolean getObjectIsPurchased(T object) { return false; }
	
	/**
	 * The stored value is never read; only the presence of the key matters, so once onBackPressed
	 * has written it the overlay is not offered again.
	 */
	protected boolean getShowFreemiumOverlay() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings.contains(SHOW_FREEMIUM_OVERLAY)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	protected void showFreemiumOverlay() {
		topScrollLayout = (RelativeLayout)findViewById(this.objectTopLayerID);
		overlayLayout = (RelativeLayout)LayoutInflater.from(this.getBaseContext()).
				inflate(R.layout.freemium_overlay, topScrollLayout, false);
		AssetManager assetManager = getAssets();
		
		// Child positions in freemium_overlay are fixed: 0 title, 1 description, 2 message, 3
		// image group holding button text at 1 and the button at 2.
		TextView currentText = (TextView)overlayLayout.getChildAt(0); //title
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");
		
		currentText = (TextView)overlayLayout.getChildAt(1); //description
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");
		
		currentText = (TextView)overlayLayout.getChildAt(2); //message
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");

		RelativeLayout overlayImageLayout = (RelativeLayout)overlayLayout.getChildAt(3);
		currentText = (TextView)overlayImageLayout.getChildAt(1); //button text
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");
		
		freemiumOverlayButton = (ImageButton)overlayImageLayout.getChildAt(2); //button
		freemiumOverlayButton.setOnClickListener(this);
		// The overlay is added on top of the scroll layout; onBackPressed removes it using the
		// same two references.
		topScrollLayout.addView(overlayLayout);
	}
	
	public void showRestoreDialog() {
		hidePurchaseDialog();
		purchaseProgressDialog = ProgressDialog.show(ScrollView.this, "", "Restoring Purchases");
	}
	
	public void showPurchaseDialog(String courseTitle) {
		// Dismissing any existing dialog first keeps at most one progress dialog on screen;
		// otherwise the reference would be overwritten and the old dialog never dismissed.
		hidePurchaseDialog();
		purchaseProgressDialog = ProgressDialog.show(ScrollView.this, "Purchasing...", courseTitle);	
	}
	
	/**
	 * The reference is not cleared, so a later call may dismiss an already dismissed dialog.
	 */
	public void hidePurchaseDialog() {
		if (purchaseProgressDialog != null) {
			purchaseProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Pressing back only dismisses the overlay and records that choice; it never finishes the
		// activity, since super.onBackPressed() is not called.
		if (showFreemiumOverlay) {
			showFreemiumOverlay = false;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(SHOW_FREEMIUM_OVERLAY, false);
			edit.commit();
			if (topScrollLayout != null && overlayLayout != null) {
				topScrollLayout.removeView(overlayLayout);
				// Redraws so the cards, skipped while the overlay flag was set, are now built.
				refresh();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == InAppProductManager.DIALOG_BILLING_NOT_SUPPORTED_ID) {
			return new AlertDialog.Builder(this).setMessage(R.string.billing_not_supported).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Rebuilding with setContentView picks up the layout for the new orientation and the
	    // matching card animation.
	    drawObjectLayout();
	}
	
	//add a card at the front of the list
	protected void addLeadCard(LinearLayout objectLayout, AssetManager assetManager, 
			List<String> assetList, ArrayList<String> assetListCopy,
			File sdCardImagesDir, String[] sdCardImageArray, ArrayList<String> sdCardImageList) { //OVERRIDE ME
		return;
	}
	
	//add a card at the end of the list
	protected void addTrailingCard(LinearLayout objectLayout, AssetManager assetManager) { //OVERRIDE ME
		
		
		return;
	}

	/*
	 * render the bottom of a card, which displays stats or notifications such as downloads and purchase buttons
	 */
	protected static void renderCardBottomStatic(RelativeLayout objectCard, AssetManager assetManager, String customRibbonText,
			boolean isDownloaded, boolean isFavorited, boolean isCompleted, boolean isPurchased) {
		
		RelativeLayout ribbonLayout;
		TextView currentText;
		
		// Child index 3 of the card layout holds the bottom details; its first child is the
		// ribbon.
		RelativeLayout cardBottomDetails = (RelativeLayout)objectCard.getChildAt(3);
		

		//override the defaults for custom text
		if (customRibbonText != null) {
			ribbonLayout = (RelativeLayout)cardBottomDetails.getChildAt(0);
			ribbonLayout.setVisibility(View.VISIBLE);
			currentText = (TextView)ribbonLayout.getChildAt(0);
			currentText.setText(customRibbonText );
			AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");
		}
	}

	/*
	 * render the bottom of a card, which displays stats or notifications such as downloads and purchase buttons
	 */
	protected void renderCardBottom(RelativeLayout objectCard, AssetManager assetManager, String customRibbonText, 
			int cardCount, boolean isDownloaded, boolean isFavorited, boolean isCompleted, boolean isPurchased, String price) {
	
		renderCardBottomStatic(objectCard, assetManager, customRibbonText, 
				isDownloaded, isFavorited, isCompleted, isPurchased);
	}
	
	/*
	 * set the title and description text for this card
	 */
	protected static void setCardTitleAndDescription(RelativeLayout objectCard, AssetManager assetManager,
			String objectTitle, String objectDescription) {
				
		// Card layout order is fixed: 0 image, 1 title, 2 description, 3 bottom details, 4 lock
		// overlay.
		TextView currentText = (TextView)objectCard.getChildAt(1);
		currentText.setText(objectTitle);
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");
		
		
		currentText = (TextView)objectCard.getChildAt(2);
		currentText.setText(objectDescription);
		AppInfo.setFont(assetManager, currentText, "Museo_Slab_500.otf");
	}

	/*
	 * render all the top-level objects in this scrollview
	 */
	protected void drawObjectLayout() {

		LayoutInflater layoutInflater = LayoutInflater.from(ScrollView.this.getBaseContext());
		setContentView(layoutResID);
		
		View objectLayoutView = findViewById(objectLayoutResID);
		ViewGroup objectLayoutViewGroup = (ViewGroup)objectLayoutView;
		
		//make sure all resources from previous orientation are purged 
		if (objectLayoutViewGroup.getChildCount() != 0) {
			unbindDrawables(objectLayoutViewGroup);
		}
		
		//this linear layout contains all the cards
		LinearLayout objectLayout = (LinearLayout)objectLayoutView;

		//populate a list with all the image filenames in our assets folder
		AssetManager assetManager = getAssets();
		
		List<String> assetList = null;
		ArrayList<String> assetListCopy = null;
        try {
			assetList = Arrays.asList(assetManager.list("images"));
			assetListCopy = new ArrayList<String>(assetList);
			for (int i = 0; i < assetListCopy.size(); i++) {
				// Strips everything from the first dot and lowercases, so "Course-12.PNG" becomes
				// "course-12"; indexes stay aligned with assetList so a match can be mapped back
				// to the real filename.
				assetListCopy.set(i, assetListCopy.get(i).replaceAll("\\..*", "").toLowerCase());
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String[] sdCardImageArray = null;
		// Both stay null when the images directory is missing or empty; getCardImage then skips
		// the SD card lookup for every card.
		ArrayList<String> sdCardImageList = null;
		Log.d(TAG, "image not found in assets dir, checking SDCARD");
		File sdCardImagesDir = new File(AppInfo.getDownloadPath(this) + "/images");
		
		if (sdCardImagesDir.exists()) {
			sdCardImageArray = sdCardImagesDir.list();
			// File.list() returns null rather than an empty array if the path exists but cannot be
			// listed as a directory, so this line can throw in that case.
			if (sdCardImageArray.length > 0) {
				sdCardImageList = new ArrayList<String>();
				for (int i = 0; i < sdCardImageArray.length; i++) {
					sdCardImageList.add(sdCardImageArray[i].replaceAll("\\..*", "").toLowerCase());
				}
			}
		}
		
		//set the activity title
		TextView objectTitle = (TextView) findViewById(objectTitleResID);
		objectTitle.setText(R.string.app_name);
		AppInfo.setFont(getAssets(), objectTitle, "Museo_Slab_500.otf");

		
		
		
		if (HAS_BACK_TAB) {
			Log.d(TAG, "THIS ACTIVITY HAS A BACK TAB");
			ImageView backTab = (ImageView) findViewById(R.id.backTabImageView);
			backTab.setOnTouchListener(this);
		}
			
		if (!showFreemiumOverlay) {
		
			//hook to add something at the front, if needed
			addLeadCard(objectLayout, assetManager, assetList, assetListCopy,
					sdCardImagesDir, sdCardImageArray, sdCardImageList);
		
			//add cards for each object in objectList
 
			for (int i = 0; i  < objectList.size(); i++) {
				T object = objectList.get(i);
				RelativeLayout objectCard = (RelativeLayout)layoutInflater.
						inflate(R.layout.card, objectLayout, false);
				// The card id is its position in objectList, so touch handlers can map a touched
				// card back to its object.
				objectCard.setId(i);
				objectCard.setOnTouchListener(this);
				
				
				//set the card image
				
				ImageView currentImage = (ImageView)objectCard.getChildAt(0);
				getCardImage(currentImage, assetManager, assetList, assetListCopy, sdCardImagesDir, sdCardImageArray, sdCardImageList,
						getObjectType(object), getObjectID(object), getObjectImageURL(object));
				
				//set the title and description text
				setCardTitleAndDescription(objectCard, assetManager, getObjectTitle(object), getObjectDescription(object));
				
				
				//potentially lock this card if it's a lesson card
				boolean drawBottom = true;
				// Locking applies only to Lesson objects in freemium mode while the current course
				// is unpurchased; every other card always draws its bottom.
				if (AppInfo.FREEMIUM && !AppInfo.currentCourse.isPurchased() && object.getClass().equals(Lesson.class)) {
					if (this instanceof FavoriteLessonScrollView) {
						// Favourites span chapters, so each of their lessons keeps its stored lock state.
					}
					else if (AppInfo.UNLOCK_FIRST_LESSONS) {
						// With UNLOCK_FIRST_LESSONS, the first card of each of chapters with order
						// 0, 1 and 2 is unlocked; otherwise only the first card of chapter order
						// 0.
						if (AppInfo.currentChapter.getOrder() < 3 && i == 0) { 
							((Lesson)object).setUnlocked(true);
							Log.v(TAG, "UNLOCKED LESSON ORDER = " + ((Lesson)object).getOrder());
						}
					}
					else if (AppInfo.currentChapter.getOrder() == 0 && i == 0) { 
						((Lesson)object).setUnlocked(true);
					}
					
					if (((Lesson)object).isUnlocked() == false) {
						objectCard.setBackgroundColor(Color.WHITE);
						drawBottom = false;
						// Child index 4 of the card layout is the lock overlay; a locked card
						// shows it on a white background instead of the bottom details.
						RelativeLayout lessonLock = (RelativeLayout)objectCard.getChildAt(4);
						lessonLock.setVisibility(View.VISIBLE);
					}
				}
				
				if (drawBottom) {
					//render the bottom layer, unless we're a locked freemium lesson
					renderCardBottom(objectCard, assetManager, null, i, getObjectIsDownloaded(object), 
						getObjectIsFavorited(object), getObjectIsCompleted(object), getObjectIsPurchased(object), getObjectPrice(object));
				}
				
				
				//set off our animation
				Configuration config = getResources().getConfiguration();
				Animation cardAnim;
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
					cardAnim = AnimationUtils.makeInAnimation(ScrollView.this, false);
				}	
				else {
					cardAnim = AnimationUtils.makeInChildBottomAnimation(ScrollView.this);	
				}
				cardAnim.setDuration(850);
				// The card is not yet attached when the animation starts, so it runs once the card
				// is added just below.
				cardAnim.startNow();
				objectCard.setAnimation (cardAnim);

				objectLayout.addView(objectCard);
			}
			
			//hook to add something at the end, if needed
			addTrailingCard(objectLayout, assetManager);
			
			MediaPlayer swish = MediaPlayer.create(this, R.raw.swish);
			swish.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.release();
				}
			});
			swish.start();
		}
		else {
			//add the freemium overlay
			
			showFreemiumOverlay();
		
			Log.d(TAG, "showFreemiumOverlay is TRUE, so i'm not going to draw any cards looooooooooool");
		}
	}
	
	
	
	
	private int convertDp2Pixels(int dip) {
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (dip * scale + 0.5f);
	}

	/*
	 * attempt to retrieve an image first from the APK, then the SDCARD, or if neither are available
	 * attempt to download the image from the network
	 */
	protected void getCardImage(ImageView imageView, AssetManager assetManager, List<String> assetList, ArrayList<String> assetListCopy,
			File sdCardImagesDir, String[] sdCardImageArray, ArrayList<String> sdCardImageList,
			String objectType, String objectID, String objectImageURL) {
		
		String filenameNoType = objectType + "-" + objectID;
		Bitmap bitmap = null;
		
		//check if it is stored in the assets folder first
		Log.d(TAG, "checking for object id: " + objectID);
		
		if (assetListCopy != null) {
			// A match is by index into the stripped copy, and the same index picks the real
			// filename out of assetList; both lists must keep the same order.
			int imageIndex = assetListCopy.indexOf(filenameNoType);
			if (imageIndex != -1) {
				Log.d(TAG, "found assets image with right filename, trying to use");
				bitmap = getBitmapFromFile(assetManager, "images/" + assetList.get(imageIndex));
			}
			else if (sdCardImagesDir.exists() && sdCardImageList != null) {
				Log.d(TAG, "assets image not found, checking for it on the SDCARD"); 
				imageIndex = sdCardImageList.indexOf(filenameNoType);
				if (imageIndex != -1) {
					Log.d(TAG, "found SDCARD image, trying to use");
					// sdCardImageList was built from sdCardImageArray in the same order, so the
					// index found in one names the file in the other.
					bitmap = getBitmapFromSDCard(sdCardImagesDir.getAbsolutePath() + "/" +
							sdCardImageArray[imageIndex]);
				} 
			}
		}
		
		//fall back to the network if neither local copy could be used
		if (bitmap == null) {
			bitmap = AppInfo.getBitmapFromURL(objectType, objectID, objectImageURL, sdCardImagesDir.getAbsolutePath());
		}
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (AppInfo.flurryMode) {
			FlurryAgent.onEndSession(this);
		}

		Log.v(TAG, "ON STOP!!!");
		// Detaches drawable callbacks and removes every card so views and bitmaps can be collected
		// while stopped; onStart rebuilds the whole layout.
		unbindDrawables(findViewById(objectLayoutResID));
		System.gc();
	}
	@Override
	public void onStart() {
		super.onStart();
		if (AppInfo.flurryMode) {
			FlurryAgent.onStartSession(this, getResources().getString(R.string.flurrykey));
		}

		Log.v(TAG, "ON START!!!");
		// Cards are rebuilt on every start, not only on create, to match the teardown done in
		// onStop.
		drawObjectLayout();
	}
	
	protected void refresh() {
		this.unbindDrawables(findViewById(this.objectLayoutResID));
		this.drawObjectLayout();
	}
	
	/**
	 * Walks children before removing them so every nested background drops its callback reference
	 * to its view.
	 */
	protected void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	


	private Bitmap getBitmapFromSDCard(String src) {
		Log.d(TAG, "trying to retrieve: " + src);

		Bitmap bitmap = BitmapFactory.decodeFile(src);
		// A file that fails to decode is deleted, so the next draw falls through to a fresh
		// network download.
		if (bitmap == null) {
			//couldn't load, probably corrupt, delete it
			new File(src).delete();
		}
		return bitmap;
	}
	
	private Bitmap getBitmapFromFile(AssetManager assetManager, String src) {
		Bitmap bitmap = null;
		try {
			InputStream stream = assetManager.open(src);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return bitmap;
	}
	
	protected void showExitWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?  All downloads will be cancelled.")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Clearing pending downloads and purchase tasks before finishing keeps them
		        	   // from running after the user chose to exit.
		        	   AppInfo.downloadList.clear();
		        	   InAppProductManager.cancelPurchaseTasks();
		        	   finish();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {
		// Tapping the overlay button is treated the same as pressing back, which dismisses the
		// overlay.
		if (v == freemiumOverlayButton) {
			onBackPressed();
		}
	}
}
