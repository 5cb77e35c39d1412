package com.belvato;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CourseScrollView class shows the list of courses available in the app.
 * 
 */
public class CourseScrollView extends ScrollView<Course> {
	
	protected static final String TAG = "CourseScrollView";
	/**
	 * Assigned again in onCreate; dialog listeners use it to reach this activity from inside
	 * anonymous classes.
	 */
	protected CourseScrollView mCourseScrollView = this;
	
	private InAppProductManager inAppProductManager = null;

	private ProgressDialog purchaseProgressDialog;
	private AlertDialog errorDialog;
	/**
	 * Once set by a dialog button, later show calls never open a progress dialog again for the
	 * life of this activity.
	 */
	private boolean downloadInBackground = false;

	/**
	 * Creates a new instance of this activity.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields must be set before super.onCreate, which builds the screen from them.
		HAS_BACK_TAB = false;
		layoutResID = R.layout.courses;
		objectTitleResID = R.id.courseTitle;
		objectLayoutResID = R.id.courseLayout;
		mCourseScrollView = this;
		super.onCreate(savedInstanceState);

		DatabaseHelper helper = getHelper();
		RuntimeExceptionDao<Course, String> courseDao = helper.getRuntimeExceptionDao(Course.class);
		try {
			// On failure objectList keeps whatever value the superclass gave it, and the loops
			// below read it.
			objectList = courseDao.queryBuilder()
				.orderBy("order", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Only when billing is on and the app is not freemium are courses from the server appended
		// after the locally stored ones.
		if(AppInfo.BILLING && !AppInfo.FREEMIUM) {
	    	ArrayList<Course> purchaseableCourseList = loadPurchaseableCourses();
	    	if(purchaseableCourseList != null) {
	    		// Holds the IDs of courses already stored locally, so a server course with the
	    		// same ID is not added twice.
	    		ArrayList<String> purchasedCourseIDList = new ArrayList<String>();
	    		for(Course course : objectList) {
	    			purchasedCourseIDList.add(course.getID());
	    		}
	    		// A null list from the server means nothing is appended; an empty one appends
	    		// nothing either.
	    		for(Course course : purchaseableCourseList) {
	    			if(!purchasedCourseIDList.contains(course.getID())) {
	    				objectList.add(course);
	    			}
	    		}
	    	}
		} 
		
		//if there's only one course, skip over the course screen and go straight it
		if(objectList.size() == 1) {
			AppInfo.onlyOneCourse = true;
			showFreemiumOverlay = false;
			AppInfo.currentCourse = objectList.get(0);
			// Returning right after finish keeps any later setup from running on an activity that
			// is closing.
			startActivity(new Intent(this, ChapterScrollView.class));
			finish();
			return;
		}
		

	}

	/**
	 * @description creates or displays the Restoring of purchases progress dialog 
	 */
	@Override
	public void showRestoreDialog () {
		// Skipped once the user chose to download in the background, so restoring stays silent.
		if(!downloadInBackground) {
			// Dismisses any earlier dialog so only one progress dialog is ever on screen.
			hidePurchaseDialog();
			purchaseProgressDialog = new ProgressDialog(this);
			//show the purchase purchaseProgressDialog
			purchaseProgressDialog.setTitle("Restoring...");
			purchaseProgressDialog.setMessage("Purchased Courses");
			purchaseProgressDialog.setButton(Dialog.BUTTON1, "Download In Background",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					downloadInBackground = true;
			    }
			});
			purchaseProgressDialog.setButton(Dialog.BUTTON2, "Download Later",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//cancel any running queries
					InAppProductManager.cancelPurchaseTasks();
					//reset dbInitialized so you have to do it all over again
					AppInfo.setDbInitialized(mCourseScrollView, false);
				}
			});
			purchaseProgressDialog.show();
		}
	}
	
	public void showErrorDialog() {
		// Dismisses the progress dialog first so the error is not hidden behind it.
		hidePurchaseDialog();
		errorDialog = new AlertDialog.Builder(this).create();
		errorDialog.setTitle("Download Error");
		errorDialog.setMessage("We're sorry. An error occurred that has prevented this download. The app will retry the download next time the app starts");
		errorDialog.setButton(Dialog.BUTTON3, "OK",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//destroy the dialog
				errorDialog.dismiss();
				//refresh the screen to reload
				mCourseScrollView.refresh();
		    }
		});
		errorDialog.show();
	}
	
	/**
	 * 
	 * @param courseTitle
	 * @description creates or displays the purchase progress dialog 
	 */
	@Override
	public void showPurchaseDialog(String courseTitle){
		// Same rule as showRestoreDialog: no dialog once background mode was chosen.
		if(!downloadInBackground) {
			hidePurchaseDialog();
			purchaseProgressDialog = new ProgressDialog(this);
			//show the purchase purchaseProgressDialog
			purchaseProgressDialog.setTitle("Downloading...");
			purchaseProgressDialog.setMessage(courseTitle);
			purchaseProgressDialog.setButton(Dialog.BUTTON1, "Do In Background",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					downloadInBackground = true;
			     }
			});
			purchaseProgressDialog.setButton(Dialog.BUTTON2, "Download Later",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//cancel any running queries
					InAppProductManager.cancelPurchaseTasks();
					//reset dbInitialized so you have to do it all over again
					AppInfo.setDbInitialized(mCourseScrollView, false);
			 	}
			});
			purchaseProgressDialog.show();
		}
	}
	
	public void updatePurchaseDialog (Integer imagesProcessed, Integer numImages) {
		
		// Progress calls can arrive before any dialog exists; they are dropped then.
		if(purchaseProgressDialog != null) {
			purchaseProgressDialog.setTitle("Downloading...");
			purchaseProgressDialog.setMessage("Images: " + imagesProcessed.toString() + " / " + numImages.toString());
			//TODO: eventually when there's money involved add a progress bar on the purchase progress dialog
			
		}
	}
	
	//hides the dialog
	@Override
	public void hidePurchaseDialog() {
		if(purchaseProgressDialog != null) {
			purchaseProgressDialog.dismiss();
		}
	}
	
	public boolean isDialogShowing() {
		// Treated as not showing when no dialog was ever made.
		return purchaseProgressDialog != null ? purchaseProgressDialog.isShowing() : false;
	}
	
	@Override 
	protected void drawObjectLayout() {
		super.drawObjectLayout();
		//if hte tab bar isn't supposed to be there remove the tab bar
		if(!HAS_BACK_TAB) {
			Log.d(TAG, "trying to remove back tab view");
			// In portrait the tab view is removed from the layout; in other orientations it stays
			// in place but hidden.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				RelativeLayout courseRelativeLayout = (RelativeLayout)findViewById(R.id.CourseRelativeLayout);
				View tabView = findViewById(R.id.backTabImageView);
				courseRelativeLayout.removeView(tabView);
			} else {
				findViewById(R.id.backTabImageView).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	//*****************************************************************************
	//******************  overridden methods from ScrollView
	
	@Override
	protected String getObjectDescription(Course course) {
		return course.getDescription();
	}
	
	@Override
	protected String getObjectID(Course course) {
		return course.getID();
	}
	
	@Override
	protected String getObjectImageURL(Course course) {
		return course.getImageURL();
	}
	
	@Override
	protected String getObjectTitle(Course course) {
		return course.getTitle();
	}
	
	@Override
	protected String getObjectType(Course course) {
		// Keeps only the simple class name in lower case, e.g. "com.belvato.Course" gives "course".
		return course.getClass().getName().toLowerCase().replaceAll(".*\\.", "");
	}
	
	@Override
	protected boolean getObjectIsPurchased(Course course) {
		return course.isPurchased();
	}
	
	@Override
	protected String getObjectPrice(Course object) {
		return object.getPrice();
	}
	
	@Override
	protected void renderCardBottom(RelativeLayout objectCard, AssetManager assetManager, String customRibbonText,
			int cardCount, boolean isDownloaded, boolean isFavorited, boolean isCompleted, boolean isPurchased, String price) {
		// Depends on the card layout: the ribbon holder is child 3 of the card and the ribbon is
		// its first child, with a TextView as the ribbon's first child.
		RelativeLayout fullLayoutRibbonHolder = (RelativeLayout)objectCard.getChildAt(3);
		RelativeLayout fullLayoutRibbon = (RelativeLayout)fullLayoutRibbonHolder.getChildAt(0);
		if(!isPurchased) {
			fullLayoutRibbon.setBackgroundResource(R.drawable.ribbon_unpurchased);
			TextView text = (TextView)fullLayoutRibbon.getChildAt(0);
			if(price != null) {
				// The price is shown as given by the server, with a dollar sign put in front.
				text.setText("Buy Now for $" + price);
			} else {
				text.setText("Buy Now!");
			}
		}
		fullLayoutRibbon.setVisibility(View.VISIBLE);
		AppInfo.setFont(assetManager, (TextView)fullLayoutRibbon.getChildAt(0), "Museo_Slab_500.otf");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		switch(action) {
		case MotionEvent.ACTION_UP:
			// The touched view's ID is used as the index into objectList, so card IDs must match
			// list positions.
			Course course = objectList.get(v.getId());			
			if(course != null) {
				if(course.isPurchased()) {
					AppInfo.currentCourse = course;
					startActivity(new Intent(this, ChapterScrollView.class));
				}
				else if (!course.isPurchased() && AppInfo.BILLING) {
					if(inAppProductManager != null) {
						inAppProductManager.requestPurchase(course);
					}
				}
			}
			break;
		}
		return true;
	}

	//*****************************************************************************
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Created once and reused when the activity restarts; it is cleared in onDestroy.
		if(inAppProductManager == null && AppInfo.BILLING) {
			inAppProductManager = new InAppProductManager(this, objectList);
		}
	}
	
	@Override
	public void onDestroy() {
		//cancel update thread if still running, unless there is only one course
		if(AppInfo.updateThreadJSONParser != null && !AppInfo.onlyOneCourse) {
			Log.d(TAG, "app exiting while update thread is open, trying to end thread");
			AppInfo.updateThreadJSONParser.setAppExiting(true);
		}
		
		//destroy the purchase manager to stop the purchase service
		if(inAppProductManager != null) {
			inAppProductManager.destroy();
			inAppProductManager = null;
		}
		
		//destroy the dialog if there is one
		if(purchaseProgressDialog != null) {
			purchaseProgressDialog.dismiss();
		}
		if(errorDialog != null) {
			errorDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	/**
	 * @description called when the back button is pushed.  checks if there are downloads in action, if not closes the app, if there are, asks
	 * if the user wants to quit the app, notifying them that any downloads will be cancelled.
	 */
	@Override
	public void onBackPressed () { 
		boolean tasksRunning = false;
		
		//if there are no downloads or purchases cooking, exit.  otherwise, ask them if they want to exit
		if(AppInfo.downloadList.size() > 0 || AppInfo.purchaseTaskList != null) { 
				tasksRunning = true;
		} 
		
		
		//ask them if they want to exit and tell them all downloads will be cancelled
		if(tasksRunning) {
			showExitWarning();
		} else //just exit 
		{
			//destroy the purchase manager to stop the purchase service
			if(inAppProductManager != null) {
				inAppProductManager.destroy();
			}
			finish();
		}
	}
	
	public ArrayList<Course> loadPurchaseableCourses () {
		ArrayList<Course> purchaseableCourseList = null;
		JSONParser jp = new JSONParser();
	
		// The app's package name picks which product list the server returns.
		JSONArray courseArray = jp.downloadAndReadJSONArray("http://www.courses.example/api/mobile/android/products/" + getPackageName());
		if(courseArray != null) {
			purchaseableCourseList = new ArrayList<Course>();
			try {
				Log.v(TAG, "********************************** --- length is " + courseArray.length());
				// The position in the array becomes the course order, so the server's order is
				// kept.
				for(int i = 0; i < courseArray.length(); i++) {

					JSONObject coursesJSON = courseArray.getJSONObject(i);
					Course course = new Course(coursesJSON.getString("meta_object_id"), coursesJSON.getString("description"),
							coursesJSON.getString("icon_url"), null, i, coursesJSON.getString("price"), null, false, coursesJSON.getString("title"));
					purchaseableCourseList.add(course);
				}
			}
			catch (JSONException e) {
					e.printStackTrace();
					// A malformed entry throws out of onCreate instead of giving a partial list.
					throw new RuntimeException(e);
			}
		}
		return purchaseableCourseList;
	}
	
	public void movePurchasedCourse(Course courseToMove) {
		//remove old version
		for(int i = 0; i < objectList.size(); i++) {
			// Only the first entry with a matching ID is removed.
			if(objectList.get(i).getID().equals(courseToMove.getID())) {
				objectList.remove(i);
				break;
			}
		}
		
		//add new version
		objectList.add(courseToMove.getOrder(), courseToMove);
		
	}
	
	
	
	//***********************************************************************************************
	//***************** POP UP MENUS ****************************************************************
	//***********************************************************************************************

	@Override
	protected void showExitWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?  All downloads will be cancelled.")
		      .setCancelable(false)
		      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
		        	  // Clears pending downloads before finish so no further work starts after
		        	  // exit.
		        	  if(AppInfo.downloadList != null)
		        		  AppInfo.downloadList.clear();
		        	  
		        	  //clear the purchase tasks list if not just a back button
		        	  if(AppInfo.purchaseTaskList != null) {
		        		AppInfo.purchaseTaskList.clear();
		  	            // Setting the list to null as well as clearing it makes onBackPressed stop
		  	            // warning.
		  	            AppInfo.purchaseTaskList = null;
		  	            //reset dbInitialized so you have to do it all over again
			            AppInfo.setDbInitialized(mCourseScrollView, false);
		        	  }
		        	  
		        	  //destroy the purchase manager to stop the purchase service
		        	  if(inAppProductManager != null) 
	  	        		  inAppProductManager.destroy();
		        	  
		              finish();
		          }})
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.create().show();
	}
}
