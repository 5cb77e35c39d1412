/*
 * Maps the single-row client_info table and keeps one cached instance for the process. getInstance
 * loads the row on first call, creates it if the table is empty, and if there are several rows
 * keeps the one with the latest lastUpdateCheckDate and deletes the rest. For rows with dates
 * null, D1 and a later D2, the null row is deleted first and then D1. The setter only changes the
 * field, so callers must write it through the DAO.
 */
package com.belvato;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "client_info")
public class ClientInfo {
	private static ClientInfo instance = null;
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(columnName = "last_update_check_date")
	private Date lastUpdateCheckDate;
	
	public static ClientInfo getInstance(RuntimeExceptionDao<ClientInfo, Integer> clientInfoDao) {
		if(instance == null) {
			List<ClientInfo> clientInfoList = clientInfoDao.queryForAll();
			
			if(clientInfoList.size() == 0) {
				instance = new ClientInfo();
				clientInfoDao.create(instance);
			} else if(clientInfoList.size() > 1) {
				ClientInfo latestClientInfo = null;
				
				for(ClientInfo clientInfo : clientInfoList) {
					if(latestClientInfo == null) {
						latestClientInfo = clientInfo;
					} else if(latestClientInfo.lastUpdateCheckDate == null || (clientInfo.lastUpdateCheckDate != null
							&& clientInfo.lastUpdateCheckDate.after(latestClientInfo.lastUpdateCheckDate))){
						clientInfoDao.delete(latestClientInfo);
						latestClientInfo = clientInfo;
					} else {
						clientInfoDao.delete(clientInfo);
					}
				}
				instance = latestClientInfo;
			} else {
				instance = clientInfoList.get(0);
			}
		}
		
		return instance;
	}
	
	public Date getLastUpdateCheckDate() {
		return lastUpdateCheckDate;
	}
	
	public void setLastUpdateCheckDate(Date lastUpdateCheckDate) {
		this.lastUpdateCheckDate = lastUpdateCheckDate;
	}
	
}
