package com.belvato;

import android.util.Log;

public class DatabaseCreationThread implements Runnable
{
	private static final String TAG = "DatabaseCreationThread";
	private BelvatoCore belvatoCore;
	private DatabaseHelper dbHelper;
	
	public DatabaseCreationThread (BelvatoCore belvatoCore, DatabaseHelper dbHelper) {
		Log.d(TAG, "did getHelper");
		this.belvatoCore = belvatoCore;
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
		belvatoCore.setFinishedDatabaseThread(true);
		// notify must be called while holding the monitor of belvatoCore, which this block provides.
		synchronized(belvatoCore) {
			try {
				belvatoCore.notify();
			} catch (IllegalMonitorStateException e) {
				e.printStackTrace();
			}
        }
	}
}
