/*
 * Bootstraps the app: the splash screen and database building run side by side, and
 * CourseScrollView opens once both are done. onCreate starts DatabaseCreationThread, launches
 * SplashPlayer for a result, and installs the shared download queue manager. When the splash
 * returns, onActivityResult blocks until finishedDatabaseThread is true. It then calls
 * prepareForStartApp, which calls startApp, which replaces this activity with the course list.
 * onStart and onStop bracket a Flurry session and report the current network type as a "Network
 * Type" event.
 */
package com.belvato;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * The Core Belvato Activity
 */
public class BelvatoCore extends OrmLiteBaseActivity<DatabaseHelper>
{
    private static final String TAG = "BelvatoCore Activity";
    
    /**
     * Set through setFinishedDatabaseThread and read in onActivityResult. The course list is not
     * opened until this is true.
     */
    private boolean finishedDatabaseThread = false;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks the system to prefer Wi-Fi over other network types for this app's connections.
        cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

        getWindow().setFlags
            (WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN );
        

        //building database tables and populating
        Log.d(TAG,"starting database and update manager thread");
        // Runs in parallel with the splash screen. onActivityResult holds back startup until
        // finishedDatabaseThread turns true.
        new Thread(new DatabaseCreationThread(this, getHelper())).start();

        Log.d(TAG,"launching SplashPlayer");
        // onActivityResult ignores the request and result codes, so any return from the splash,
        // including a cancel, continues startup.
        startActivityForResult(new Intent(this, SplashPlayer.class), 1);

        //assigning queue manager
        AppInfo.downloadTaskQueueManager = new DownloadTaskQueueManager();
    }
    
    
    /**
     * Runs when SplashPlayer returns. This blocks the calling thread until the database flag is
     * set, so the course list never opens on a half-built database.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is checked again after every wakeup from wait(), so a spurious or early wakeup
        // does not skip ahead.
        while (finishedDatabaseThread == false)
        {
            // wait() must be called while holding this activity's monitor, or it throws
            // IllegalMonitorStateException. A notify for this wait has to be issued on the same
            // activity object.
            synchronized (this)
            {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        prepareForStartApp();
    }
    
    /**
     * Only runs the start path when the database thread has finished.
     */
    private void prepareForStartApp()
    {
        if (finishedDatabaseThread)
        {
            // The map is created only when none exists yet, so entries from an earlier run in the
            // same process are kept.
            if (AppInfo.downloadList == null)
                AppInfo.downloadList = new ConcurrentHashMap<String, Integer>();

            startApp();
        }
    }
    public void startApp()
    {
        
       //replacing activity with CourseList
        startActivity(new Intent(this, CourseScrollView.class));
        // finish() takes this activity off the back stack, so pressing back in the course list
        // does not return here.
        finish();
    }
    
    public void onConfigurationChanged()
    {
        super.onConfigurationChanged(null);
        Log.v(TAG, "onConfigChanged");
    }
    
    public void onPause() {
        super.onPause();
        Log.v(TAG, "calling onPause()");
    }
    
    public void onResume() {
        super.onResume();

    }

    public void onStart() {
        super.onStart();
        Log.v(TAG, "calling onStart()");

        // The Flurry session is opened only in Flurry mode. The network event below is logged
        // either way.
        if (AppInfo.flurryMode) {

            FlurryAgent.onStartSession(this, getResources().getString(R.string.flurrykey));

        }

        String network =null ;

        // report the current network type to Flurry
        ConnectivityManager cm= (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi is checked first and takes priority. The telephony type is consulted only when
        // Wi-Fi is absent or not connected.
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int netType = tm.getNetworkType();

        // Example: with Wi-Fi down and the phone on HSDPA, network becomes "HSPDA" and is sent
        // under the key "Network params".
        if (netInfo != null && netInfo.isConnected()){
            network =  "Connected to Wifi";
            Log.d("Interneettt", "Connected to Wifi ");
        }

        else {

            // Any other network type leaves network null.
            switch (netType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    network = "Unknown";
                    Log.d("Conecction check ", "Unknown net ");
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    network = "GPRS";
                    Log.d("Conecction check ", "GPRSSS ");
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    network = "EDGE";
                    Log.d("Conecction check ", "EDGE");
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    network = "UMTS";
                    Log.d("Conecction check ", "UMTSSS");
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    network = "CDMA";
                    Log.d("Conecction check ",  "CDMAAA");
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    network = "EVDO_0";
                    Log.d("Conecction check ", "EVDOO ");
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    network = "EVDO_A";
                    Log.d("Conecction check ", "EVDOO_A ");
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    network = "RTT";
                    Log.d("Conecction check ", "50 kbps ");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    network = "HSPDA";
                    Log.d("Conecction check ", "HSDPAA ");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    network = "HSUPA";
                    Log.d("Conecction check ", "HSUPA ");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    network = "HSPA";
                    Log.d("Conecction check ", "HSPAAA ");
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    network = "IDEN";
                    Log.d("Conecction check ", "IDEN");
                    break;

                default:

            }
        }


        Map<String, String> networkParams = new HashMap<String, String>();
        networkParams.put("Network params", network);
        FlurryAgent.logEvent("Network Type", networkParams);
        FlurryAgent.endTimedEvent("Network Type");

    }
    
    public void onStop() {
        super.onStop();

        Log.v(TAG, "calling onStop()");
        // Closes the session that onStartSession opened in onStart.
        FlurryAgent.onEndSession(this);
    }
    
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "calling onRestart()");
    }

    /**
     * Only assigns the flag that the wait loop in onActivityResult rechecks after each wakeup.
     */
    public void setFinishedDatabaseThread(boolean finishedDatabaseThread) {
        this.finishedDatabaseThread = finishedDatabaseThread;
    }

}
