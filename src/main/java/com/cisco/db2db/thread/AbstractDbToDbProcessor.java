package com.cisco.db2db.thread;

import com.cisco.db2db.vo.Db2DbVO;
import com.cisco.vo.DBDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * It help synchronize the data between two database, running one SQLUtilityThread per configured query.
 * 
 * Usage : need to triggers processInitialLoad at the very first time
 * then processInsert, processUpdate, processInsertOrUpdate ,etc from a timer
 */

public abstract class AbstractDbToDbProcessor extends TimerTask {
	
	private String uniqueId = null;
	private Map<String, DBDataSource> dbDataSourceMap = null;
	private List<Db2DbVO> db2DbVOList = null;
	
	protected AbstractDbToDbProcessor(String uniqueId, Map<String, DBDataSource> dbDataSourceMap, List<Db2DbVO> db2DbVOList) {
		this.uniqueId = uniqueId;
		this.dbDataSourceMap = dbDataSourceMap;
		this.db2DbVOList = db2DbVOList;
	}

	/**
	 * Teams can write it on timer bases
	 */
	@Override
	public synchronized void run() {
		// Synchronized, so timer runs of this instance never overlap. Each run blocks until all
		// its query threads end, so with fixed-rate scheduling, runs that start late then fire
		// back to back.
		batchProcess(null);
	}
	
	/**
	 * @param actionListArg : one action per Db2DbVO, as defined in SQLUtilityThread; null uses each VO's timer action
	 */
	protected void batchProcess(List<String> actionListArg) {
		System.out.println("Starting the threads......");
		
		// Math.random() text cut or space-padded to 10 chars, e.g. "0.73519204417" -> "0.73519204"
		// and "0.5" -> "       0.5".
		String mainThreadId = padLeft(Math.random()+"", 10); //random id to tell apart the threads of each run
		
		Db2DbVO db2DbVO = null;
		Thread thread = null;
		Collection<Thread> threads = new ArrayList<Thread>();
		Map<String, DBDataSource> threadDbDataSourceMap = null;
		
		//for each and every sql query mentioned, make use of dedicated db connection
		for(int i=0; i<db2DbVOList.size();i++){
			db2DbVO = db2DbVOList.get(i);
			// Each query thread gets its own DBDataSource objects and closes their connections
			// when it ends, so threads do not share them.
			threadDbDataSourceMap = deepClone(dbDataSourceMap);
			
			// actionListArg, when given, is read by index and needs an entry for every VO, else
			// IndexOutOfBoundsException.
			thread = new SQLUtilityThread(uniqueId+"["+mainThreadId+"] : Thread"+i, threadDbDataSourceMap,
					db2DbVO.getInitQuery(), db2DbVO.getQuery(), db2DbVO.getSrcDb(), db2DbVO.getTargetDb(), db2DbVO.getTargetTb(), db2DbVO.getWhereList(), db2DbVO.getNvlMap(), db2DbVO.getDeleteQuery(), (actionListArg != null ? actionListArg.get(i) : db2DbVO.getTimerAction()), db2DbVO.getLogFilePath());
			thread.start();
			threads.add(thread);
		}
		
		try {
			// On interrupt this only prints, then returns while query threads may still be
			// running.
			ThreadUtil.areAlive(threads);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("Done with the threads......");
	}

	
	/**
	 * Underline db connection has to be closed manually. so team needs to ensure if same connection object being used.
	 * For each and every named dbAlias, a dedicated db connection will be provided.
	 */
	private Map<String, DBDataSource> deepClone(Map<String, DBDataSource> dbDataSourceMap) {
		Map<String, DBDataSource> dbDataSourceMapClone = new HashMap<String, DBDataSource>(); 
		
		Iterator<String> dbAliasIterator = dbDataSourceMap.keySet().iterator();
		String dbAlias = null;
		DBDataSource dbDataSource = null;
		
		while(dbAliasIterator.hasNext()) {
			dbAlias = dbAliasIterator.next();
			dbDataSource = dbDataSourceMap.get(dbAlias);
			// A null value in the map throws NullPointerException here. Only the JNDI name, URL,
			// user and password are passed to the copy.
			dbDataSourceMapClone.put(dbAlias, new DBDataSource(dbDataSource.getJndiDsName(), dbDataSource.getUrl(), dbDataSource.getUser(), dbDataSource.getPassword()));
		}
		
		return dbDataSourceMapClone;
	}
	
	/**
	 * Pads with trailing spaces or cuts to exactly length chars, e.g. ("ab", 4) -> "ab  ",
	 * ("abcdef", 4) -> "abcd".
	 */
	public static String padRight(String str, int length) {
		if(str.length() < length) {
			return String.format("%1$-" + length + "s", str);
		}
		else {
			return str.substring(0, length);
		}
	}
			
	/**
	 * Pads with leading spaces or cuts to exactly length chars, e.g. ("ab", 4) -> "  ab",
	 * ("abcdef", 4) -> "abcd".
	 */
	public static String padLeft(String str, int length) {
		if(str.length() < length) {
			return String.format("%1$" + length + "s", str);
		}
		else {
			return str.substring(0, length);
		}
	}


	public void processInitialLoad() {
		// One entry per VO, in list order, because batchProcess reads this list by the VO's index.
		List<String> actionList = new ArrayList<String>();
		
		for(int i=0; i<db2DbVOList.size();i++){
			actionList.add(SQLUtilityThread.ACTION_INITINSERT);
		}
		
		batchProcess(actionList);
	}
	
	public void processInsert() {
		List<String> actionList = new ArrayList<String>();
		
		for(int i=0; i<db2DbVOList.size();i++){
			actionList.add(SQLUtilityThread.ACTION_INSERT);
		}
		
		batchProcess(actionList);
	}
	
	public void processInsertOrUpdate() {
		List<String> actionList = new ArrayList<String>();
		
		for(int i=0; i<db2DbVOList.size();i++){
			actionList.add(SQLUtilityThread.ACTION_INSERTORUPDATE);
		}
		
		batchProcess(actionList);
	}
	
	public void processUpdate() {
		List<String> actionList = new ArrayList<String>();
		
		for(int i=0; i<db2DbVOList.size();i++){
			actionList.add(SQLUtilityThread.ACTION_UPDATE);
		}
		
		batchProcess(actionList);
	}	
	
	public void processDelete() {
		List<String> actionList = new ArrayList<String>();
		
		for(int i=0; i<db2DbVOList.size();i++){
			actionList.add(SQLUtilityThread.ACTION_DELETE);
		}
		
		batchProcess(actionList);
	}	
	
	public void processInsertOrUpdateAndDelete() {
		List<String> actionList = new ArrayList<String>();
		
		for(int i=0; i<db2DbVOList.size();i++){
			actionList.add(SQLUtilityThread.ACTION_INSERTORUPDATEANDDELETE);
		}
		
		batchProcess(actionList);
	}
	
	/**
	 * 
	 * @param dbAlias : dbAlias where this table/view is located
	 * @param targetTableName : table/view name
	 * @param startDate : lastSpan start
	 * @param endDate : lastSpan end
	 * @param processNotes : any error or understandable text
	 */
	public void processInfo(String dbAlias, String targetTableName, Date startDate, Date endDate, String processStatus, String processNotes) throws Exception {
		Connection con = null;
		PreparedStatement prepStat =null;
		
		try {
			String query = "UPDATE ICMS_AGENT_PROCESS_TMP SET START_DATE = ?, END_DATE = ?, PROCESS_STATUS = ?, PROCESS_NOTES = ? WHERE TARGET_TABLE_NAME = ?";
			// An alias not in the map throws NullPointerException here.
			con = dbDataSourceMap.get(dbAlias).getConn();
			prepStat = con.prepareStatement(query);
			// Auto-commit is off, so the update takes effect at the explicit commit below.
			con.setAutoCommit(false);
			
			// Null dates are written as SQL NULL rather than skipped.
			if(startDate != null) {
				prepStat.setObject(1, new Timestamp(startDate.getTime()));
			} else {
				prepStat.setNull(1, Types.TIMESTAMP);
			}
			
			if(endDate != null) {
				prepStat.setObject(2, new Timestamp(endDate.getTime()));
			} else {
				prepStat.setNull(2, Types.TIMESTAMP);
			}
			
			prepStat.setString(3, processStatus);
			prepStat.setString(4, processNotes);
			prepStat.setString(5, targetTableName);
			
			prepStat.executeUpdate();
			
			con.commit();
		} catch(Exception e){
			e.printStackTrace();
			// Rethrown after printing; the finally block still closes the statement and the
			// connection.
			throw e;
		} finally {
			try {
				if(prepStat != null) { prepStat.close(); }
				if(con != null) { con.close(); }
			} catch(SQLException qe) {
				qe.printStackTrace();
			}
		}
		
	}
	
	
	public void processTimer(int sqlDelayInterval, int sqlRefreshInterval) {
		Timer batchSyncProcessingTimer = new Timer();
        // Delay and period are in milliseconds. Each call starts a new Timer thread, and
        // scheduling this same task a second time throws IllegalStateException.
        batchSyncProcessingTimer.scheduleAtFixedRate(this, sqlDelayInterval, sqlRefreshInterval);
	}
	
	

}
