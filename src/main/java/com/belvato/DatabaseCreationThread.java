package com.belvato;

import android.util.Log;

public class DatabaseCreationThread implements Runnable
{
	private static final String TAG = "DatabaseCreationThread";
	private BelvatoCore mc;
	private DatabaseHelper dbHelper;
	
	public DatabaseCreationThread (BelvatoCore mc, DatabaseHelper dbHelper) {
		Log.d(TAG, "did getHelper");
		this.mc = mc;
		this.dbHelper = dbHelper;
	}
	
	@Override
	public void run() {
		
		//code for grabbing database
		dbHelper.getReadableDatabase();		
		Log.d(TAG, "did getReadableDatabase");
		Thread thread = new Thread(new UpdateThread(dbHelper));
		thread.start();
		//tell the core the database is ready and wake it up
		mc.setFinishedDatabaseThread(true);
		// notify must be called while holding the monitor of mc, which this block provides.
		synchronized(mc) {
			try {
				mc.notify();
			} catch (IllegalMonitorStateException e) {
				e.printStackTrace();
			}
        }
	}
}
