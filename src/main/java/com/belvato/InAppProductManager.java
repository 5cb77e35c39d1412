/*
 * Connects one screen, either the course list or the lesson list, to the in-app billing service,
 * and turns billing callbacks into queued course downloads. The constructor binds a
 * BillingService, registers the observer with ResponseHandler and asks whether billing is
 * supported. If it is supported and the "db_initialized" preference is false, the manager enters
 * restore mode and requests a transaction restore. Each purchase-state change wraps the matching
 * course in a PurchaseTask and adds it to two static lists in AppInfo. Tasks run one at a time:
 * the first starts from a dialog or the Wi-Fi check, and each later one starts when the previous
 * download completes. Both lists are dropped when all downloads finish or the user declines.
 */
package com.belvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvato.billing.BillingService;
import com.belvato.billing.Consts;
import com.belvato.billing.PurchaseObserver;
import com.belvato.billing.ResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The InAppProductManager is used to specify the products to purchase
 */

public class InAppProductManager {

	/**
	 * The id handed to the screen's showDialog when billing is unsupported or a purchase request
	 * is refused.
	 */
	static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final String TAG = "InAppProductManager";
	private CourseScrollView courseScrollView;
	private LessonScrollView lessonScrollView;
	private DatabaseHelper dbHelper;
	private Course course;
	private List<Course> courseList = null;
	private Handler mHandler;
	private CoursesPurchaseObserver mCoursesPurchaseObserver;
	private BillingService mBillingService;
	private Set<String> mOwnedItems = new HashSet<String>();

	private String mPayloadContents = null;
	/**
	 * Set only by restoreDatabase and cleared by requestPurchase, a failed or cancelled purchase
	 * response, and allDownloadsCompleted. It decides whether onPurchaseStateChange shows the
	 * restore dialog or takes the single-purchase path, and it is passed to each PurchaseTask.
	 */
	private boolean inRestoreState = false;
	private PurchaseTask myPurchaseTask;
	
	protected Consts.PurchaseState mPurchaseState;
	protected AlertDialog restorePurchaseDialog;



	private enum Managed {
		MANAGED, UNMANAGED
	}

	/**
	 * Constructor for the course list screen, where courseList lets callbacks find a course by
	 * item id. The observer is registered before checkBillingSupported, so the onBillingSupported
	 * answer has a receiver.
	 */
	public InAppProductManager(CourseScrollView courseScrollView,
			List<Course> courseList) {
		this.courseList = courseList;
		this.courseScrollView = courseScrollView;
		this.dbHelper = courseScrollView.getHelper();
		mBillingService = new BillingService();
		mBillingService.setContext(courseScrollView);
		mHandler = new Handler();

		// Create our purchase observer.
		mCoursesPurchaseObserver = new CoursesPurchaseObserver(
				courseScrollView, mHandler);

		// Register the observer to receive purchase state changes.
		ResponseHandler.register(mCoursesPurchaseObserver);

		// Check if in-app billing is supported.
		mBillingService.checkBillingSupported();
	}
	
	/**
	 * Constructor for the lesson screen. courseList stays null, so onPurchaseStateChange can only
	 * use a course set by requestPurchase or by the freemium branch; otherwise it queues nothing.
	 */
	public InAppProductManager(LessonScrollView lessonScrollView) {
		this.lessonScrollView = lessonScrollView;
		this.dbHelper = lessonScrollView.getHelper();
		mBillingService = new BillingService();
		mBillingService.setContext(lessonScrollView);
		mHandler = new Handler();

		// Create our purchase observer.
		mCoursesPurchaseObserver = new CoursesPurchaseObserver(
				lessonScrollView, mHandler);

		// Register the observer to receive purchase state changes.
		ResponseHandler.register(mCoursesPurchaseObserver);

		// Check if in-app billing is supported.
		mBillingService.checkBillingSupported();
	}
	
	/**
	 * Cancels all purchase task jobs
	 */
	public static void cancelPurchaseTasks() {
			
		// The cancel list still holds tasks that runPurchaseTask has already removed from the
		// queue, so a running download is cancelled too. Both lists are then set to null, and the
		// next purchase-state change recreates them.
		if (AppInfo.cancelPurchaseTaskList != null) {
			for (PurchaseTask pt : AppInfo.cancelPurchaseTaskList) {
				pt.cancel(true);
			}
			AppInfo.cancelPurchaseTaskList.clear();
			AppInfo.cancelPurchaseTaskList = null;
		}
		
		if (AppInfo.purchaseTaskList != null) {
			AppInfo.purchaseTaskList.clear();
			AppInfo.purchaseTaskList = null;
		}
		
	}

	/**
	 * Runs the next queued purchase task
	 */
	public void runPurchaseTask() {
		// Starts at most one task per call: the head of the queue is executed and removed. A null
		// or empty queue does nothing. Later tasks start one by one from downloadCompleted.
		if (AppInfo.purchaseTaskList != null) {
			Iterator<PurchaseTask> iter = AppInfo.purchaseTaskList.iterator();

			if (iter.hasNext()) {
				PurchaseTask currPT = iter.next();
				currPT.execute();
				iter.remove();
			}
		}
	}




	/**
	 * The course remembered here is what onPurchaseStateChange uses, so it skips the search by
	 * item id. A false return from the billing service means the request was not sent, and the
	 * billing dialog is shown on whichever screen is set.
	 */
	public void requestPurchase(Course course) {
		inRestoreState = false;
		this.course = course;

		if (!mBillingService.requestPurchase(course.getID(), mPayloadContents)) {
			if (courseScrollView != null) {
				courseScrollView.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			} else {
				if (lessonScrollView != null) {
					lessonScrollView.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			}

		}
	}

	public CoursesPurchaseObserver getCoursesPurchaseObserver() {
		return mCoursesPurchaseObserver;
	}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application so that we can update the UI.
	 */
	public class CoursesPurchaseObserver extends PurchaseObserver implements
			DownloadStatus {
		public CoursesPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.v(TAG, "onBillingSupported");
			if (supported) {
				Log.v(TAG, "restoreDatabase");
				restoreDatabase();
			} else {
				if (courseScrollView != null) {
					courseScrollView
							.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				} else {
					if (lessonScrollView != null) {
						lessonScrollView
								.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
					}

				}
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			Log.v(TAG, "calling onPurchaseStateChange itemId =" + itemId);

			// If in freemium version, retrieve course from current course

			if (AppInfo.FREEMIUM == true) {
				course = AppInfo.currentCourse;
			}

			// This search runs only on the course screen. An item id that matches no course ends
			// the callback before anything is queued.
			if (course == null && courseList != null) {
				// Retrieve course with id = itemId
				for (Course tempCourse : courseList) {
					Log.v(TAG, "HERE --" + tempCourse.getTitle());
					if (tempCourse.getID().equals(itemId)) {
						course = tempCourse;
						break;
					}
				}

				if (course == null) {
					return; // Finish method if no course for the corresponding
							// id
				}

			}

			
			// The lists are created lazily because cancelPurchaseTasks and allDownloadsCompleted
			// set them to null.
			if (AppInfo.purchaseTaskList == null) {
				Log.v(TAG, "Initialized purchaseTaskList");
				AppInfo.purchaseTaskList = new ArrayList<PurchaseTask>();
			}
			if (AppInfo.cancelPurchaseTaskList == null) {
				Log.v(TAG, "Initialized cancelPurchaseTaskList");
				AppInfo.cancelPurchaseTaskList = new ArrayList<PurchaseTask>();
			}

			Log.v(TAG, "Adding purchaseTask to PurchaseTaskList");

			if (courseScrollView != null) {
				myPurchaseTask = new PurchaseTask(purchaseState, dbHelper,
						courseScrollView, course, inRestoreState);
			} else {
				if (lessonScrollView != null) {
					myPurchaseTask = new PurchaseTask(purchaseState, dbHelper,
							lessonScrollView, course, inRestoreState);
				}
			}
			// Registering this observer routes the task's download callbacks back here, which is
			// how downloadCompleted starts the next queued task.
			myPurchaseTask.setDownloadStatus(this);
			AppInfo.purchaseTaskList.add(myPurchaseTask);
			// The task goes into both lists: the queue is consumed by runPurchaseTask, and the
			// cancel list keeps every task so all of them can be cancelled.
			AppInfo.cancelPurchaseTaskList.add(myPurchaseTask);

			// A restore can report several owned items, each arriving through this callback and
			// queuing its own task.
			if (inRestoreState) {
				restorePurchases();
			} else {
				completePurchase();
			}
			// Cleared so the next callback does not reuse this course for a different item id.
			course = null;

		}

		/**
		 * Without Wi-Fi the user is asked before the download starts; with Wi-Fi the head of the
		 * queue runs at once.
		 */
		private void completePurchase() {

			if (courseScrollView != null) {

				if (!AppInfo.checkForWifi(courseScrollView)) {
					showWifiWarning();
				} else {
					runPurchaseTask();
				}
			} else if (lessonScrollView != null){
				if (!AppInfo.checkForWifi(lessonScrollView)) {
					showWifiWarning();
				} else {
					runPurchaseTask();
				}
			}
		}

		/**
		 * "Yes" starts the head of the queue. "No" marks the database as not initialized, so the
		 * restore check runs again next time, then cancels and drops every queued task.
		 */
		public void showWifiWarning() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					courseScrollView != null ? courseScrollView : lessonScrollView);
			builder.setMessage(
					"Thank you for your purchase.  "
							+ "We recommend that using a Wi-Fi connection to ensure that your course downloads in a timely "
							+ "manner while avoiding any data usage fees.  Would you like to start the download now?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									runPurchaseTask();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									if (courseScrollView != null) {
										AppInfo.setDbInitialized(
												courseScrollView, false);
									} else {
										if (lessonScrollView != null) {
											AppInfo.setDbInitialized(
													lessonScrollView, false);
										}

									}
									cancelPurchaseTasks();
									dialog.dismiss();
								}
							});
			AlertDialog wifiWarningAlert = builder.create();
			wifiWarningAlert.show();
		}

		/**
		 * Called once per restored item, but the guard below lets only one dialog show at a time.
		 * For example, three restored courses give three queued tasks and one prompt. "Yes" starts
		 * the first task, and the other two follow through downloadCompleted.
		 */
		private void restorePurchases() {

			Log.v(TAG, "IN RESTORE PURCHASES: size ="
					+ AppInfo.purchaseTaskList.size());

			if ((restorePurchaseDialog == null)
					|| (restorePurchaseDialog.isShowing() == false)) {

				AlertDialog.Builder builder = null;

				if (courseScrollView != null) {
					builder = new AlertDialog.Builder(courseScrollView);
				} else if (lessonScrollView != null) {
					builder = new AlertDialog.Builder(lessonScrollView);
				}
				
				builder.setMessage(
						"You have one or more purchased courses that are available for download. "
								+ "Would you like to download now (Wifi Recommended)?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										runPurchaseTask();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										if (courseScrollView != null) {
											AppInfo.setDbInitialized(
													courseScrollView, false);
										} else {
											if (lessonScrollView != null) {
												AppInfo.setDbInitialized(
														lessonScrollView, false);
											}

										}
										cancelPurchaseTasks();
										dialog.dismiss();
									}
								});

				restorePurchaseDialog = builder.create();
				restorePurchaseDialog.show();
			}
		}

		/**
		 * RESULT_OK only logs here, because the download is queued later by onPurchaseStateChange.
		 * A cancel or any other code leaves restore mode, shows a toast and hides the screen's
		 * purchase dialog.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

			Log.v(TAG, "CALLING -- onPurchaseRequestResponse");

			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				inRestoreState = false;
				if (courseScrollView != null) {
					Toast.makeText(courseScrollView, R.string.purchase_cancelled, Toast.LENGTH_SHORT)
							.show();
					courseScrollView.hidePurchaseDialog();
				} else if (lessonScrollView != null) {
					Toast.makeText(lessonScrollView, R.string.purchase_cancelled, Toast.LENGTH_SHORT)
					.show();
					lessonScrollView.hidePurchaseDialog();
				}
				Log.d(TAG, "user canceled purchase");
			} else {
				inRestoreState = false;
				if (courseScrollView != null) {
					Toast.makeText(courseScrollView, R.string.purchase_failed, Toast.LENGTH_SHORT)
							.show();
					courseScrollView.hidePurchaseDialog();
				} else if (lessonScrollView != null) {
					Toast.makeText(lessonScrollView, R.string.purchase_failed, Toast.LENGTH_SHORT)
					.show();
					lessonScrollView.hidePurchaseDialog();
				}
				Log.d(TAG, "purchase failed");
			}

		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {

			Log.v(TAG, "CALLING -- onRestoreTransactionsResponse");

			// A successful restore marks the database as initialized through AppInfo, so
			// restoreDatabase will not ask the server again.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				if (courseScrollView != null) {
					AppInfo.setDbInitialized(courseScrollView, true);
				} else {
					if (lessonScrollView != null) {
						AppInfo.setDbInitialized(lessonScrollView, true);
					}

				}

				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				if (courseScrollView != null) {
					AppInfo.setDbInitialized(courseScrollView, false);
				} else {
					if (lessonScrollView != null) {
						AppInfo.setDbInitialized(lessonScrollView, false);
					}

				}
				// DB initialized is false -> Will check again on startup
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

		// Functions performed by implementing the DownloadStatus Interface
		@Override
		public void updateProgress(Integer progress, String downloadType,
				int currentDownloadSize, int downloadSize, int timeLeft) {

		}

		@Override
		public void downloadStarted() {

		}

		/**
		 * Each finished download starts the next queued task; when the queue is empty,
		 * runPurchaseTask does nothing.
		 */
		@Override
		public void downloadCompleted(String downloadType) {
			Log.v(TAG, "COURSE DOWNLOAD COMPLETED");
			runPurchaseTask();
		}

		/**
		 * Ends restore mode and drops both task lists. Marking the database initialized and the
		 * toast happen only on the course screen.
		 */
		@Override
		public void allDownloadsCompleted() {
			inRestoreState = false;

			if (courseScrollView != null) {

				AppInfo.setDbInitialized(courseScrollView, true);

				Toast mToast = Toast
						.makeText(courseScrollView.getApplicationContext(),
								"Your Download Has Completed",
								Toast.LENGTH_SHORT);
				mToast.show();
			}

			if (AppInfo.purchaseTaskList != null) {
				AppInfo.purchaseTaskList.clear();
				AppInfo.purchaseTaskList = null;
			}
			if (AppInfo.cancelPurchaseTaskList != null) {
				AppInfo.cancelPurchaseTaskList.clear();
				AppInfo.cancelPurchaseTaskList = null;
			}
		}

		@Override
		public void downloadError() {
			if (courseScrollView != null) {
				AppInfo.setDbInitialized(courseScrollView, false);
			} else {
				if (lessonScrollView != null) {
					AppInfo.setDbInitialized(lessonScrollView, false);
				}
			}

			// Makes error dialog run on UI thread
			Runnable r = new Runnable() {
				public void run() {
					courseScrollView.showErrorDialog();
				}
			};
			mHandler.post(r);
		}

		@Override
		public void downloadCancelled() {
			if (courseScrollView != null) {
				AppInfo.setDbInitialized(courseScrollView, false);
			} else {
				if (lessonScrollView != null) {
					AppInfo.setDbInitialized(lessonScrollView, false);
				}
			}

		}
	}

	// Restores purchased items from the server if the database isn't initialized yet
	private void restoreDatabase() {

		// The preferences come from whichever screen is set. "db_initialized" defaults to false,
		// so a first launch always starts a restore. The restore then reports owned items through
		// onPurchaseStateChange while inRestoreState is true.
		SharedPreferences settings = null;

		if (courseScrollView != null) {
			settings = courseScrollView.getPreferences(Activity.MODE_PRIVATE);
		}

		if (lessonScrollView != null) {
			settings = lessonScrollView.getPreferences(Activity.MODE_PRIVATE);
		}

		boolean initialized = settings.getBoolean("db_initialized", false);
		Log.v(TAG, "HEY EVERYONE, INTIALIZED IS " + initialized);
		if (!initialized) {
			Log.v(TAG, "Initializing....");
			inRestoreState = true;
			mBillingService.restoreTransactions();
		}
	}

	/**
	 * Unbinds the billing service and drops the references this manager holds.
	 */
	public void destroy() {
		course = null;
		courseList = null;
		courseScrollView = null;
		dbHelper = null;
		mBillingService.unbind();
	}

}
