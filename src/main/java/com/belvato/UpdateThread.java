package com.belvato;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;

/**
 * Runnable that runs at most one update check per day and records the time only when it succeeds.
 */
public class UpdateThread implements Runnable {
	private static final String TAG = "UpdateThread";
	private DatabaseHelper dbHelper;
	
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	private static final int DAY_MILLISECONDS = 86400000;
	
	public UpdateThread(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	public void run() {
		RuntimeExceptionDao<ClientInfo, Integer> clientInfoDao = dbHelper.getRuntimeExceptionDao(ClientInfo.class);
		
		ClientInfo clientInfo = ClientInfo.getInstance(clientInfoDao);
		Date clientInfoDate = clientInfo.getLastUpdateCheckDate();
		
		Date currDate = new Date();
		
		//if there's been at least a day since it's updated.. keep on going
		if (clientInfoDate == null || (currDate.getTime() - clientInfoDate.getTime()) >= DAY_MILLISECONDS) {
			UpdateManager updateManager = new UpdateManager(dbHelper);
			
			//check for updates
			if (updateManager.checkForUpdates()) {
				Log.d(TAG, "updated when the last check for updates happened");
				
				//set the last updated date to now
				clientInfo.setLastUpdateCheckDate(currDate);
				clientInfoDao.update(clientInfo);
			}
		}
	}
}
