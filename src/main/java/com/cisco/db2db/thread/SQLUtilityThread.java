/*
 * Runs one synchronization step on its own thread: run builds a SQLUtility and calls the query
 * method chosen by matching the action string against the ACTION_ constants. The constructor only
 * stores its arguments, so no database work happens until start. Every data source in the map is
 * closed afterwards, which is why batchProcess gives each thread its own cloned map.
 */
package com.cisco.db2db.thread;

import com.cisco.db2db.util.SQLUtility;
import com.cisco.vo.DBDataSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLUtilityThread extends Thread {

	/**
	 * Action names compared with equals in run; batchProcess passes one per Db2DbVO, taken either
	 * from a process method or from the VO's timer action.
	 */
	public static final String ACTION_INITINSERT = "initInsert";
	public static final String ACTION_INSERT = "insert";
	public static final String ACTION_INSERTORUPDATE = "insertOrUpdate";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_INSERTORUPDATEANDDELETE = "insertOrUpdateAndDelete";

	private String threadId = null;
	private Map<String, DBDataSource> dbDataSourceMap = new HashMap<String, DBDataSource>();
	private String initQuery = null;
	private String query = null;
	private String srcDb = null;
	private String targetDb = null;
	private String targetTb = null;
	private List<String> whereList = null;
	private String deleteQuery = null;
	private String action = null;
	private String logFilePath = null;
	private Map<String, Object> nvlMap = null;
	
	public SQLUtilityThread(String threadId,
			Map<String, DBDataSource> dbDataSourceMap, String initQuery,
			String query, String srcDb, String targetDb, String targetTb,
			List<String> whereList, Map<String, Object> nvlMap,
			String deleteQuery, String action, String logFilePath) {
		super();
		this.threadId = threadId;
		this.dbDataSourceMap = dbDataSourceMap;
		this.initQuery = initQuery;
		this.query = query;
		this.srcDb = srcDb;
		this.targetDb = targetDb;
		this.targetTb = targetTb;
		this.whereList = whereList;
		this.nvlMap = nvlMap;		
		this.deleteQuery = deleteQuery;
		this.action = action;
		this.logFilePath = logFilePath;
	}


	@Override
	public void run() {
		SQLUtility sqlUtility = new SQLUtility(threadId, dbDataSourceMap, logFilePath);
		
		try {
			
			// equals is called on the constant, so a null or unknown action skips every branch and
			// only closes connections.
			if( ACTION_INITINSERT.equals(action) ) {
				
				sqlUtility.queryAndInsert(initQuery, srcDb, targetDb, targetTb);
				
			} else if( ACTION_INSERT.equals(action) ) {
				
				sqlUtility.queryAndInsert(query, srcDb, targetDb, targetTb);
				
			} else if( ACTION_INSERTORUPDATE.equals(action) ) {
				
				sqlUtility.queryAndInsertOrUpdate(query, srcDb, targetDb, targetTb, whereList, nvlMap);
				
			} else if( ACTION_UPDATE.equals(action) ) {
				
				sqlUtility.queryAndUpdate(query, srcDb, targetDb, targetTb, whereList, nvlMap);
				
			} else if( ACTION_DELETE.equals(action) && (deleteQuery != null) ) {
				
				sqlUtility.queryAndDelete(deleteQuery, srcDb, targetDb, targetTb, nvlMap);
				
			} else if( ACTION_INSERTORUPDATEANDDELETE.equals(action) ) {
				
				sqlUtility.queryAndInsertOrUpdate(query, srcDb, targetDb, targetTb, whereList, nvlMap);
				
				//make sure it is pointing to brand new connection
				if(deleteQuery != null) {
					
					// Closes the connections left by queryAndInsertOrUpdate before the delete step
					// begins.
					closeAllConnections();
					
					sqlUtility.queryAndDelete(deleteQuery, srcDb, targetDb, targetTb, nvlMap);
				}
				
			}
			
		} catch (Exception e) {
			// Failures are only printed, so the thread still ends normally and batchProcess keeps
			// waiting on the others.
			e.printStackTrace();
		} finally {
			closeAllConnections();
		}
		
	}


	/**
	 * Skips aliases whose value is null.
	 */
	private void closeAllConnections() {
		Iterator<String> iterator = dbDataSourceMap.keySet().iterator();
		DBDataSource dbDataSource = null;
		while(iterator.hasNext()) {
			dbDataSource = dbDataSourceMap.get(iterator.next());
			if(dbDataSource != null)
			dbDataSource.closeConnection();
		}
	}
	
	public static void main(String[] args) {
	}
}
