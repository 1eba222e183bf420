/*
 * Copies rows from a query on one named data source into a table on another, by plain insert, by
 * insert-or-update on key columns, by update only, or by delete on keys, and records each run in a
 * status table on the destination. Each queryAnd* method runs the source query and turns every row
 * into a map of column name to value, tagged with the destination table under TABLE_NAME. It then
 * hands lists of at most thresholdLimit maps to insert, insertOrUpdate, update or delete. Those
 * build their SQL once per table from its column metadata and the first row, bind each row in the
 * same column order, and commit every thresholdLimit rows and at the end, rolling back on failure.
 * insertOrUpdate and update first fetch the keys that already exist through IN lists that
 * loadDestKeys splits into chunks, and the instance counters feed processInfo.
 */
package com.cisco.db2db.util;

import com.cisco.vo.DBDataSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The counters below are plain ints updated without locking, and only appendToLogFile is
 * synchronized, so threads sharing one instance also share and mix its counters.
 */
public class SQLUtility {

	private static final String EMPTY_STRING = "";
	private static final String COMMA_STRING = ",";
	private static final String QUESTION_STRING = "?";
	/**
	 * Key under which every row map carries its destination table. Builders and binders skip it
	 * with ==, which holds because rows are always tagged with this same constant and not with an
	 * equal string read from elsewhere.
	 */
	private static final String TABLE_NAME = "TABLE_NAME";
	/**
	 * Markers query() uses to cut the table name out of the uppercased query text.
	 */
	private static final String SELECT_FROM = "FROM";
	private static final String SELECT_WHERE = "WHERE";

	/**
	 * Label put before every console line and log-file line this instance writes.
	 */
	private String threadId = null;
	/**
	 * Maps a data source alias to a DBDataSource. Every method looks up its connection here by the
	 * alias it is given, and an alias with no entry fails with a NullPointerException on the
	 * getConn call.
	 */
	private Map dbDataSourceMap = null;
	/**
	 * One value serves as the JDBC fetch size, the number of rows per list handed on by the
	 * queryAnd* methods, the number of statements per commit, and the size of each key-lookup
	 * window in loadDestKeys.
	 */
	private int thresholdLimit = 1000;

	/**
	 * insertOrUpdate adds its inserts and updates, and delete adds its row count, each after its
	 * final commit, and processInfo writes them. Nothing resets them, so they add up over every
	 * call made on one instance.
	 */
	private int totalInsertCount = 0;
	private int totalUpdateCount = 0;
	private int totalDeleteCount = 0;

	/**
	 * Source rows read by the queryAnd* methods. It is never reset either, so a second call on the
	 * same instance logs a running total rather than that call's count.
	 */
	private int totalCount = 0;

	/**
	 * Null when no path was given; appendToLogFile then does nothing and only console output
	 * remains.
	 */
	private File logFile = null;

	/**
	 * A null logFilePath turns file logging off. Missing parent directories are created up front
	 * so the first append can open the file; a bare file name has no parent and needs none.
	 */
	public SQLUtility(String threadId, Map dbDataSourceMap, String logFilePath) {
		this.threadId = threadId;
		this.dbDataSourceMap = dbDataSourceMap;
		if (logFilePath != null) {
			this.logFile = new File(logFilePath);
			if (!logFile.exists() && logFile.getParent() != null) {
				new File(logFile.getParent()).mkdirs();
			}
		}
	}

	/**
	 * Reads the whole result into memory as a list of maps from metadata column name to value,
	 * each map also holding under TABLE_NAME the table name parsed from the query text. Only the
	 * result set and the statement are closed here. Any failure is printed and rethrown.
	 */
	public List query(String queryString, String dsName) throws Exception {
		// Only the table name lookup below uses the uppercased query. The query runs as given, so
		// its literals keep their case.
		String upperQueryString = queryString.toUpperCase();
		List rowsList = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		String tableName = null;
		Map rowMap = null;
		List columnNameList = new ArrayList();
		try {
			Connection con = ((DBDataSource) dbDataSourceMap.get(dsName))
					.getConn();
			stat = con.createStatement();
			// Asks the driver to fetch thresholdLimit rows per round trip.
			stat.setFetchSize(thresholdLimit);
			rs = stat.executeQuery(queryString);
			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				// Names are stored by position so each row can be read with getObject(i) and keyed
				// by its name.
				columnNameList.add(i - 1, rsmd.getColumnName(i));
			}
			// Takes the text after the first "FROM" up to the first "WHERE", or to the end when
			// there is none. For "SELECT A FROM T1 WHERE X=1", FROM is at 9, so the cut starts at
			// 9 + 4 + 1 = 14 and ends at WHERE's index 17, giving "T1 ", which trims to "T1". The
			// name is always uppercase because it comes from the uppercased copy.
			tableName = upperQueryString.substring(upperQueryString.indexOf(SELECT_FROM)
					+ SELECT_FROM.length() + 1, upperQueryString
					.indexOf(SELECT_WHERE) != -1 ? upperQueryString
					.indexOf(SELECT_WHERE) : upperQueryString.length()).trim();
			// Every row becomes its own new map, so the maps in the returned list share nothing.
			while (rs.next()) {
				rowMap = new HashMap();
				rowMap.put(TABLE_NAME, tableName);
				for (int i = 1; i <= columnCount; i++) {
					rowMap.put(columnNameList.get(i - 1), rs
							.getObject(i));
				}
				rowsList.add(rowMap);
			}
		} catch (Exception ex) {
			// The stack trace is printed here and the exception is still passed on to the caller.
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
		return rowsList;
	}

	/**
	 * Reads the source query and passes its rows to insert in lists of at most thresholdLimit
	 * maps. Each map is tagged with desTableName, so insert targets that table whatever table the
	 * source query reads. Source values are copied as read, with no nvlMap substitution. On
	 * success or failure a status row is written on the destination through processInfo, the
	 * failure carrying the stack trace, and any exception is then rethrown.
	 */
	public void queryAndInsert(String queryString, String srcDsName,
			String desDsName, String desTableName) throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tStarted queryAndInsert");
		appendToLogFile("Started queryAndInsert");
		List rowsList = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		Map rowMap = null;
		List columnNameList = new ArrayList();
		int insertCount = 0;
		// Taken before connecting, so the recorded start covers the whole call.
		Date startDate = new Date();
		try {
			long startTime = new Date().getTime();
			Connection con = ((DBDataSource) dbDataSourceMap.get(srcDsName))
					.getConn();
			// Times getConn alone. The division truncates to whole seconds, so 999 ms logs as 0
			// and 1999 ms as 1.
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + srcDsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + srcDsName
					+ " connection : " + ((endTime - startTime) / 1000)
					+ " seconds.");
			stat = con.createStatement();
			stat.setFetchSize(thresholdLimit);

			startTime = new Date().getTime();
			rs = stat.executeQuery(queryString);
			endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);
			appendToLogFile("Total time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);

			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				columnNameList.add(i - 1, rsmd.getColumnName(i));
			}

			// An empty result skips the loop, so insert is never called, yet a SUCCESS status row
			// is still written below.
			if (rs.next()) {
				System.out.println(threadId + "\t" + new Date()
						+ "\tGot results for query : " + queryString);
				appendToLogFile("Got results for query : " + queryString);
				do {
					rowMap = new HashMap();
					// The destination name, not the source table, is what insert uses to build and
					// cache its INSERT.
					rowMap.put(TABLE_NAME, desTableName);
					for (int i = 1; i <= columnCount; i++) {
						rowMap.put(columnNameList.get(i - 1), rs
								.getObject(i));
					}
					rowsList.add(rowMap);
					insertCount++;
					totalCount++;
					// The list is sent when it holds thresholdLimit maps or when rs.next() returns
					// false. It is cleared only after insert has executed and committed it, so the
					// same list object can be refilled.
					if (insertCount == thresholdLimit || rs.next() == false) {
						insert(rowsList, desDsName);
						insertCount = 0;
						rowsList.clear();
						if (rs.next() == false)
							break;
					}
				} while (true);
			}
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal select query results : " + totalCount);
			appendToLogFile("Total select query results : " + totalCount);
			System.out
					.println(threadId + "\t" + new Date() + "\tEnded queryAndInsert");
			appendToLogFile("Ended queryAndInsert");
			// Status is written only after every list has been inserted and committed; the row
			// counts come from the instance fields.
			processInfo(desDsName, desTableName, startDate, new Date(), "SUCCESS",
					null);
		} catch (Exception ex) {
			// processInfo runs before the rethrow, so a FAILURE row is written on the destination
			// with the trace as its notes.
			System.out.println(threadId + "\t" + new Date()
					+ "\tException Occured : " + ex.getMessage());
			appendToLogFile("Exception Occured : " + ex.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// The full stack trace goes into PROCESS_NOTES.
			ex.printStackTrace(pw);
			processInfo(desDsName, desTableName, startDate, new Date(), "FAILURE",
					sw.toString());
			throw ex;
		} finally {
			// Only the statement and result set are closed; the source connection from getConn is
			// left open.
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same read-and-batch flow as queryAndInsert, but each list goes to
	 * insertOrUpdate. That method updates rows whose whereList key already exists in desTableName
	 * and inserts the rest. As each row is built, a null source value is replaced by its nvlMap
	 * default, so key values can be compared with the destination's NVL lookup; a null nvlMap
	 * leaves values as read.
	 */
	public void queryAndInsertOrUpdate(String queryString, String srcDsName,
			String desDsName, String desTableName, List whereList, Map<String, Object> nvlMap)
			throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tStarted queryAndInsertOrUpdate");
		appendToLogFile("Started queryAndInsertOrUpdate");
		List rowsList = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		Map rowMap = null;
		List columnNameList = new ArrayList();
		int updateCount = 0;
		Date startDate = new Date();
		try {
			long startTime = new Date().getTime();
			Connection con = ((DBDataSource) dbDataSourceMap.get(srcDsName))
					.getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + srcDsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + srcDsName
					+ " connection : " + ((endTime - startTime) / 1000)
					+ " seconds.");
			stat = con.createStatement();
			stat.setFetchSize(thresholdLimit);

			startTime = new Date().getTime();
			rs = stat.executeQuery(queryString);
			endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);
			appendToLogFile("Total time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);

			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				columnNameList.add(i - 1, rsmd.getColumnName(i));
			}

			if (rs.next()) {
				System.out.println(threadId + "\t" + new Date()
						+ "\tGot results for query : " + queryString);
				appendToLogFile("Got results for query : " + queryString);
				do {
					rowMap = new HashMap();
					rowMap.put(TABLE_NAME, desTableName);
					for (int i = 1; i <= columnCount; i++) {
						// The default applied here is turned back into NULL by updatePrepStat when
						// the value is bound as an ordinary column, while key matching keeps it.
						rowMap.put(columnNameList.get(i - 1), getColumnValue((String) columnNameList.get(i - 1), rs.getObject(i), nvlMap));
					}
					rowsList.add(rowMap);
					updateCount++;
					totalCount++;
					if (updateCount == thresholdLimit || rs.next() == false) {
						insertOrUpdate(rowsList, desDsName, whereList, nvlMap);
						updateCount = 0;
						rowsList.clear();
						if (rs.next() == false)
							break;
					}
				} while (true);
			}
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal select query results : " + totalCount);
			appendToLogFile("Total select query results : " + totalCount);
			System.out.println(threadId + "\t" + new Date()
					+ "\tEnded queryAndInsertOrUpdate");
			appendToLogFile("Ended queryAndInsertOrUpdate");
			processInfo(desDsName, desTableName, startDate, new Date(),
					"SUCCESS", null);
		} catch (Exception ex) {
			appendToLogFile("Exception Occured : " + ex.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			processInfo(desDsName, desTableName, startDate, new Date(),
					"FAILURE", sw.toString());
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
	}

	/**
	 * Writes one status row per target table. A count on TARGET_TABLE_NAME picks UPDATE when a row
	 * exists and INSERT otherwise. Both statements take the same nine parameters in the same
	 * order, so one binding block serves both. The status table lives on the dbAlias data source,
	 * and the finally block closes the result set, the statement and the connection got from
	 * getConn.
	 */
	public void processInfo(String dbAlias, String targetTableName,
			Date startDate, Date endDate, String processStatus,
			String processNotes) throws Exception {

		Connection con = null;
		PreparedStatement prepStat = null;
		ResultSet rs = null;
		try {
			String updateQuery = "UPDATE ICMS_AGENT_PROCESS SET START_DATE = ?, END_DATE = ?, PROCESS_STATUS = ?, PROCESS_NOTES = ?,"
					+ "ROWS_INSERTED = ?, ROWS_UPDATED = ?, ROWS_DELETED = ?, ROWS_TOTAL = ? WHERE TARGET_TABLE_NAME = ?";
			String insertQuery = "INSERT INTO ICMS_AGENT_PROCESS (START_DATE, END_DATE, PROCESS_STATUS, PROCESS_NOTES, "
					+ "ROWS_INSERTED, ROWS_UPDATED, ROWS_DELETED, ROWS_TOTAL, TARGET_TABLE_NAME) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			con = ((DBDataSource) dbDataSourceMap.get(dbAlias)).getConn();
			prepStat = con
					.prepareStatement("SELECT count(*) AS ROW_COUNT from ICMS_AGENT_PROCESS where TARGET_TABLE_NAME = ?");
			prepStat.setString(1, targetTableName);
			rs = prepStat.executeQuery();
			int rowCount = 0;
			// count(*) always returns one row, so rowCount stays 0 only when no status row exists
			// for the table.
			if (rs.next()) {
				rowCount = rs.getInt("ROW_COUNT");
			}
			if (rowCount > 0) {
				prepStat = con.prepareStatement(updateQuery);
			} else {
				prepStat = con.prepareStatement(insertQuery);
			}
			// Auto-commit is switched off before the write, and the write is ended by the explicit
			// commit below.
			con.setAutoCommit(false);
			// A null date is stored as a NULL of type TIMESTAMP; otherwise the java.util.Date is
			// converted to a Timestamp, keeping its time of day.
			if (startDate != null) {
				prepStat.setObject(1, new Timestamp(startDate.getTime()));
			} else {
				prepStat.setNull(1, Types.TIMESTAMP);
			}
			if (endDate != null) {
				prepStat.setObject(2, new Timestamp(endDate.getTime()));
			} else {
				prepStat.setNull(2, Types.TIMESTAMP);
			}
			// On update every column, notes included, is overwritten with this run's values, so
			// the row shows only the latest run.
			prepStat.setString(3, processStatus);
			prepStat.setString(4, processNotes);
			prepStat.setInt(5, totalInsertCount);
			prepStat.setInt(6, totalUpdateCount);
			prepStat.setInt(7, totalDeleteCount);
			// ROWS_TOTAL is inserts plus updates, with deletes left out: 3 inserted, 2 updated and
			// 4 deleted store 5.
			prepStat.setInt(8, totalInsertCount + totalUpdateCount);
			prepStat.setString(9, targetTableName);
			prepStat.executeUpdate();
			con.commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (prepStat != null)
					prepStat.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the same flow as queryAndInsertOrUpdate, with the same log messages, sending each list
	 * to insertOrUpdate, and it also prints failures to the console.
	 */
	public void queryAndInsertOrUpdateAndDelete(String queryString,
			String srcDsName, String desDsName, String desTableName,
			List whereList, Map<String, Object> nvlMap) throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tStarted queryAndInsertOrUpdate");
		appendToLogFile("Started queryAndInsertOrUpdate");
		List rowsList = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		Map rowMap = null;
		List columnNameList = new ArrayList();
		int updateCount = 0;
		Date startDate = new Date();
		try {
			long startTime = new Date().getTime();
			Connection con = ((DBDataSource) dbDataSourceMap.get(srcDsName))
					.getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + srcDsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + srcDsName
					+ " connection : " + ((endTime - startTime) / 1000)
					+ " seconds.");
			stat = con.createStatement();
			stat.setFetchSize(thresholdLimit);

			startTime = new Date().getTime();
			rs = stat.executeQuery(queryString);
			endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);
			appendToLogFile("Total time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);

			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				columnNameList.add(i - 1, rsmd.getColumnName(i));
			}

			if (rs.next()) {
				System.out.println(threadId + "\t" + new Date()
						+ "\tGot results for query : " + queryString);
				appendToLogFile("Got results for query : " + queryString);
				do {
					rowMap = new HashMap();
					rowMap.put(TABLE_NAME, desTableName);
					for (int i = 1; i <= columnCount; i++) {
						rowMap.put(columnNameList.get(i - 1), getColumnValue((String) columnNameList.get(i - 1), rs.getObject(i), nvlMap));
					}
					rowsList.add(rowMap);
					updateCount++;
					totalCount++;
					if (updateCount == thresholdLimit || rs.next() == false) {
						insertOrUpdate(rowsList, desDsName, whereList, nvlMap);
						updateCount = 0;
						rowsList.clear();
						if (rs.next() == false)
							break;
					}
				} while (true);
			}
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal select query results : " + totalCount);
			appendToLogFile("Total select query results : " + totalCount);
			System.out.println(threadId + "\t" + new Date()
					+ "\tEnded queryAndInsertOrUpdate");
			appendToLogFile("Ended queryAndInsertOrUpdate");
			processInfo(desDsName, desTableName, startDate, new Date(),
					"SUCCESS", null);
		} catch (Exception ex) {
			System.out.println(threadId + "\t" + new Date()
					+ "\tException Occured : " + ex.getMessage());
			appendToLogFile("Exception Occured : " + ex.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			processInfo(desDsName, desTableName, startDate, new Date(),
					"FAILURE", sw.toString());
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
	}

	/**
	 * A null source value becomes the column's nvlMap default so that source keys match the
	 * NVL(...) lookup. updatePrepStat turns a row value equal to that default back into SQL NULL
	 * when binding, while a key value is matched against NVL(col, default).
	 */
	private Object getColumnValue(String colName, Object colValue, Map<String, Object> nvlMap) {
		// A present value passes through, and so does any value when nvlMap is null. A null for a
		// column that has no entry in nvlMap stays null.
		if (colValue == null && nvlMap != null) {
			return nvlMap.get(colName);
		}
		return colValue;
	}

	/**
	 * Like queryAndInsertOrUpdate, but hands each list to update. Only destination rows whose key
	 * is found are changed; source rows with no match change nothing. On failure it also prints
	 * the stack trace to the console before logging it.
	 */
	public void queryAndUpdate(String queryString, String srcDsName,
			String desDsName, String desTableName, List whereList, Map<String, Object> nvlMap)
			throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tStarted queryAndUpdate");
		appendToLogFile("Started queryAndUpdate");
		List rowsList = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		Map rowMap = null;
		List columnNameList = new ArrayList();
		int updateCount = 0;
		Date startDate = new Date();
		try {
			long startTime = new Date().getTime();
			Connection con = ((DBDataSource) dbDataSourceMap.get(srcDsName))
					.getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + srcDsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + srcDsName
					+ " connection : " + ((endTime - startTime) / 1000)
					+ " seconds.");
			stat = con.createStatement();
			stat.setFetchSize(thresholdLimit);

			startTime = new Date().getTime();
			rs = stat.executeQuery(queryString);
			endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);
			appendToLogFile("Total time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);

			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				columnNameList.add(i - 1, rsmd.getColumnName(i));
			}

			if (rs.next()) {
				System.out.println(threadId + "\t" + new Date()
						+ "\tGot results for query : " + queryString);
				appendToLogFile("Got results for query : " + queryString);
				do {
					rowMap = new HashMap();
					rowMap.put(TABLE_NAME, desTableName);
					for (int i = 1; i <= columnCount; i++) {
						rowMap.put(columnNameList.get(i - 1), getColumnValue((String) columnNameList.get(i - 1), rs.getObject(i), nvlMap));
					}
					rowsList.add(rowMap);
					updateCount++;
					totalCount++;
					if (updateCount == thresholdLimit || rs.next() == false) {
						// update receives whereList and nvlMap, so each list is matched on the
						// given key columns with their defaults.
						update(rowsList, desDsName, whereList, nvlMap);
						updateCount = 0;
						rowsList.clear();
						if (rs.next() == false)
							break;
					}
				} while (true);
			}
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal select query results : " + totalCount);
			appendToLogFile("Total select query results : " + totalCount);
			System.out.println(threadId + "\t" + new Date()
					+ "\tEnded queryAndUpdate");
			appendToLogFile("Ended queryAndUpdate");
			processInfo(desDsName, desTableName, startDate, new Date(),
					"SUCCESS", null);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(threadId + "\t" + new Date()
					+ "\tException Occured : " + ex.getMessage());
			appendToLogFile("Exception Occured : " + ex.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			processInfo(desDsName, desTableName, startDate, new Date(),
					"FAILURE", sw.toString());
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
	}

	/**
	 * Reads the source query and hands each list to delete, passing every selected column name as
	 * a key. The source query's columns therefore decide which destination rows are removed.
	 * nvlMap defaults replace nulls as rows are built and select the NVL form of each key
	 * condition. A source row that matches nothing deletes nothing.
	 */
	public void queryAndDelete(String queryString, String srcDsName,
			String desDsName, String desTableName, Map<String, Object> nvlMap)
			throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tStarted queryAndDelete");
		appendToLogFile("Started queryAndDelete");
		List rowsList = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		Map rowMap = null;
		List columnNameList = new ArrayList();
		int updateCount = 0;
		Date startDate = new Date();
		try {
			long startTime = new Date().getTime();
			Connection con = ((DBDataSource) dbDataSourceMap.get(srcDsName))
					.getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + srcDsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + srcDsName
					+ " connection : " + ((endTime - startTime) / 1000)
					+ " seconds.");
			stat = con.createStatement();
			stat.setFetchSize(thresholdLimit);

			startTime = new Date().getTime();
			rs = stat.executeQuery(queryString);
			endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);
			appendToLogFile("Total time taken for select query : "
					+ ((endTime - startTime) / 1000) + " seconds. Query : "
					+ queryString);

			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				columnNameList.add(i - 1, rsmd.getColumnName(i));
			}

			if (rs.next()) {
				System.out.println(threadId + "\t" + new Date()
						+ "\tGot results for query : " + queryString);
				appendToLogFile("Got results for query : " + queryString);
				do {
					rowMap = new HashMap();
					rowMap.put(TABLE_NAME, desTableName);
					for (int i = 1; i <= columnCount; i++) {
						rowMap.put(columnNameList.get(i - 1), getColumnValue((String) columnNameList.get(i - 1), rs.getObject(i), nvlMap));
					}
					rowsList.add(rowMap);
					updateCount++;
					totalCount++;
					if (updateCount == thresholdLimit || rs.next() == false) {
						// columnNameList comes from the source metadata and is reused for every
						// list, so each DELETE matches on the same columns.
						delete(rowsList, desDsName, columnNameList, nvlMap);
						updateCount = 0;
						rowsList.clear();
						if (rs.next() == false)
							break;
					}
				} while (true);
			}
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal select query results : " + totalCount);
			appendToLogFile("Total select query results : " + totalCount);
			System.out.println(threadId + "\t" + new Date()
					+ "\tEnded queryAndDelete");
			appendToLogFile("Ended queryAndDelete");
			processInfo(desDsName, desTableName, startDate, new Date(),
					"SUCCESS", null);
		} catch (Exception ex) {
			System.out.println(threadId + "\t" + new Date()
					+ "\tException Occured : " + ex.getMessage());
			appendToLogFile("Exception Occured : " + ex.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			processInfo(desDsName, desTableName, startDate, new Date(),
					"FAILURE", sw.toString());
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
	}

	/**
	 * Inserts every map of insertList into the table named by its TABLE_NAME, on one connection
	 * with auto-commit off. Each table gets one INSERT built from the first map seen for it and
	 * reused through batching. After every thresholdLimit maps the current table's batch runs and
	 * the connection commits; what remains in each table's batch runs at the end before a last
	 * commit. Any exception rolls back and is rethrown. Auto-commit is switched back on whenever a
	 * connection was got, and the given list is returned.
	 */
	public List insert(List insertList, String dsName) throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tInserting started for batch");
		appendToLogFile("Inserting started for batch");
		Iterator insertListIterator = insertList.iterator();
		Map rowMap = null;
		PreparedStatement prepStat = null;
		Map tableRSMDPrepStatMap = new HashMap();
		ResultSetMetaData rsmd = null;
		String tableName = null;
		Statement stat = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			long startTime = new Date().getTime();
			con = ((DBDataSource) dbDataSourceMap.get(dsName)).getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			// Commits are manual, so a failure rolls back only to the last threshold commit;
			// batches committed earlier stay in the table.
			con.setAutoCommit(false);
			int prepStatCount = 0;
			while (insertListIterator.hasNext()) {
				rowMap = (Map) insertListIterator.next();
				tableName = (String) rowMap.get(TABLE_NAME);
				// Statements are built once per table per call, from the first map seen for it.
				// Later maps of that table must offer the same columns with the same value
				// classes, nulls aside, because updatePrepStat binds by the same include and skip
				// rules and in the same key order.
				if (tableRSMDPrepStatMap.get(tableName) == null) {
					populateTableRSMDPrepStatMap(tableRSMDPrepStatMap,
							tableName, con, rowMap, null, null);
				}
				rsmd = (ResultSetMetaData) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[0];
				prepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[1];
				updatePrepStat(prepStat, rowMap, rsmd, null, true, null);
				// Rows pile up in the JDBC batch and reach the database only when executeBatch
				// runs.
				prepStat.addBatch();
				prepStatCount++;
				// The count spans all tables, but only the statement of the row that reached it
				// runs here; other tables' batches wait for the loop below.
				if (prepStatCount == thresholdLimit) {
					prepStat.executeBatch();
					prepStatCount = 0;
					con.commit();
					System.out.println(threadId + "\t" + new Date()
							+ "\tConnection " + dsName + " commit done for threshold.");
					appendToLogFile("Connection " + dsName + " commit done for threshold.");
				}
			}
			Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
					.keySet().iterator();
			while (tableRSMDPrepStatMapIterator.hasNext()) {
				tableName = (String) tableRSMDPrepStatMapIterator.next();
				prepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[1];
				prepStat.executeBatch();
				// Only the last table's metadata statement and result set are kept in stat and rs
				// for the finally block.
				stat = (Statement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[6];
				rs = (ResultSet) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[7];
			}
			// The logged count is the number of maps given, not the rows the database reports as
			// affected.
			System.out.println(threadId + "\t" + new Date()
					+ "\tInsert Count : " + insertList.size());
			appendToLogFile("Insert Count : " + insertList.size());
			con.commit();
			System.out.println(threadId + "\t" + new Date() + "\tConnection "
					+ dsName + " commit done.");
			appendToLogFile("Connection " + dsName + " commit done.");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (con != null)
					con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(true);
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
				if (prepStat != null)
					prepStat.close();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
		System.out.println(threadId + "\t" + new Date()
				+ "\tInserting done for batch");
		appendToLogFile("Inserting done for batch");
		return insertList;
	}

	/**
	 * Caches, per table name, an Object[8]: [0] destination metadata, [1] INSERT, [2] UPDATE, [3]
	 * the key SELECT template as text, [4] the destination key list filled by loadDestKeys, [5]
	 * DELETE, and [6] and [7] the metadata statement and result set, which stay open because [0]
	 * belongs to that result set. Slots 2, 3 and 5 stay null when whereList is null, as it is for
	 * insert.
	 */
	private void populateTableRSMDPrepStatMap(Map tableRSMDPrepStatMap,
			String tableName, Connection con, Map rowMap, List whereList,
			Map<String, Object> nvlMap) throws SQLException {
		Statement stat = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		stat = con.createStatement();
		// ROWNUM = 1 limits the probe to at most one row. Only the column metadata is used, so an
		// empty table works as well.
		rs = stat.executeQuery("SELECT * FROM " + tableName
				+ " WHERE ROWNUM = 1");
		rsmd = rs.getMetaData();
		Object[] tableObjects = new Object[8];
		tableObjects[0] = rsmd;
		// All statements are built from this first row, so its values decide which columns appear
		// in them.
		tableObjects[1] = con.prepareStatement(createInsertString(rowMap, rsmd));
		if (whereList != null) {
			tableObjects[2] = con.prepareStatement(createUpdateString(rowMap,
					rsmd, whereList, nvlMap));
			tableObjects[3] = createSelectString(rowMap, rsmd, whereList, nvlMap);
			tableObjects[5] = con.prepareStatement(createDeleteString(rowMap,
					rsmd, whereList, nvlMap));
		}
		tableObjects[6] = stat;
		tableObjects[7] = rs;
		tableRSMDPrepStatMap.put(tableName, tableObjects);
	}

	/**
	 * Closes every statement that populateTableRSMDPrepStatMap stored for each table, the ones a
	 * caller did not use included. Closing the metadata statement closes its result set.
	 */
	private void closeTableStatements(Map tableRSMDPrepStatMap) throws SQLException {
		Iterator tableObjectsIterator = tableRSMDPrepStatMap.values().iterator();
		while (tableObjectsIterator.hasNext()) {
			for (Object tableObject : (Object[]) tableObjectsIterator.next()) {
				// The instanceof test also passes over null slots and the metadata, template and
				// key list entries.
				if (tableObject instanceof Statement) {
					((Statement) tableObject).close();
				}
			}
		}
	}

	// Column Indicator (colInd) = TRUE means the row's column values are bound
	// Column Indicator (colInd) = FALSE means only Where List Values are bound
	private void updatePrepStat(PreparedStatement prepStat, Map rowMap,
			ResultSetMetaData rsmd, List whereList, boolean colInd, Map<String, Object> nvlMap)
			throws SQLException {
		// PREPARED STATEMENT VALUE UPDATION BEGIN
		String colName = null;
		String colClassName = null;
		Object colValue = null;
		String colValueClassName = null;
		int sqlType = 0;
		int i = 1;

		if (colInd) {
			// Row values are bound in the row map's key order, the order createInsertString and
			// createUpdateString used, with the same skips: columns missing from the destination
			// and values whose class differs from the column's bind nothing.
			Iterator rowMapIterator = rowMap.keySet().iterator();
			while (rowMapIterator.hasNext()) {
				colName = (String) rowMapIterator.next();
				colValue = rowMap.get(colName);
				if (colName == TABLE_NAME) {
					continue;
				}
				colClassName = getColClassName(rsmd, colName);
				if (colClassName != null) {
					// A null is bound as a NULL of the column's SQL type, filling the placeholder
					// the builders always add for null values.
					if (colValue == null) {
						sqlType = getColSqlType(rsmd, colName);
						prepStat.setNull(i++, sqlType);
						continue;
					}
					// With nvlMap {CODE: 'X'}, a CODE of 'X', whether read as 'X' or filled in
					// from null by getColumnValue, is stored as NULL.
					if (nvlMap != null && nvlMap.get(colName) != null) {
						if (colValue.equals(nvlMap.get(colName))) {
							sqlType = getColSqlType(rsmd, colName);
							prepStat.setNull(i++, sqlType);
							continue;
						}
					}
					colValueClassName = getValueClassName(colClassName, colValue);

					if (colClassName.equals(colValueClassName)) {
						prepStat.setObject(i++, colValue);
					}
				}
			}
		}

		// Key values are bound after the row values, matching the UPDATE layout of SET
		// placeholders followed by WHERE placeholders. For a delete only this part runs. A null
		// key value becomes its nvlMap default, and a key column with a default binds that
		// default first, for its "NVL(col, ?) = ?". For a delete, a key column without one binds
		// its value twice, for deleteKey's "(col = ? OR NVL(col, ?) IS NULL)".
		if (whereList != null) {
			Iterator whereListIterator = whereList.iterator();
			while (whereListIterator.hasNext()) {
				colName = (String) whereListIterator.next();
				colValue = getColumnValue(colName, rowMap.get(colName), nvlMap);
				if (colName == TABLE_NAME) {
					continue;
				}
				colClassName = getColClassName(rsmd, colName);
				if (colClassName != null) {
					if (colValue == null) {
						sqlType = getColSqlType(rsmd, colName);
						prepStat.setNull(i++, sqlType);
						if (!colInd) {
							prepStat.setNull(i++, sqlType);
						}
						continue;
					}
					colValueClassName = getValueClassName(colClassName, colValue);

					// For a delete with key ID = 7 and no default, this binds 7 twice, for "(ID =
					// ? OR NVL(ID, ?) IS NULL)". With default 0 it binds 0 and then 7, for
					// "NVL(ID, ?) = ?".
					if (colClassName.equals(colValueClassName)) {
						if (nvlMap != null && nvlMap.get(colName) != null) {
							prepStat.setObject(i++, nvlMap.get(colName));
						} else if (!colInd) {
							prepStat.setObject(i++, colValue);
						}
						prepStat.setObject(i++, colValue);
					}
				}
			}
		}

		// PREPARED STATEMENT VALUE UPDATION END
	}

	/**
	 * Lists each row column that exists in the destination, matched case-insensitively by
	 * getColClassName, and whose value is null or of the column's class, with one "?" for each. A
	 * row {ID=1, NAME=null, EXTRA=5}, where EXTRA is not a column, gives "INSERT INTO T (ID,NAME)
	 * VALUES (?,?)", the column order following the map's key iteration. Column names are written
	 * as the row spells them.
	 */
	private String createInsertString(Map rowMap, ResultSetMetaData rsmd)
			throws SQLException {
		StringBuffer insertStringBuff = new StringBuffer(EMPTY_STRING);
		StringBuffer insertCols = new StringBuffer(EMPTY_STRING);
		StringBuffer insertValues = new StringBuffer(EMPTY_STRING);

		// INSERT STATEMENT PREPARATION BEGIN

		Iterator rowMapIterator = rowMap.keySet().iterator();
		String colName = null;
		String colClassName = null;
		Object colValue = null;
		String colValueClassName = null;
		while (rowMapIterator.hasNext()) {
			colName = (String) rowMapIterator.next();
			colValue = rowMap.get(colName);
			if (colName == TABLE_NAME) {
				continue;
			}
			colClassName = getColClassName(rsmd, colName);
			if (colClassName != null) {
				if (colValue == null) {
					// A null value cannot be class-checked, so its column is always listed and
					// later bound as NULL.
					insertCols.append(insertCols.toString().equals(EMPTY_STRING) ? EMPTY_STRING
							: COMMA_STRING);
					insertCols.append(colName);

					insertValues
							.append(insertValues.toString().equals(
									EMPTY_STRING) ? EMPTY_STRING
									: COMMA_STRING);
					insertValues.append(QUESTION_STRING);
					continue;
				}
				colValueClassName = getValueClassName(colClassName, colValue);

				if (colClassName.equals(colValueClassName)) {
					insertCols.append(insertCols.toString().equals(EMPTY_STRING) ? EMPTY_STRING
							: COMMA_STRING);
					insertCols.append(colName);

					insertValues
							.append(insertValues.toString().equals(
									EMPTY_STRING) ? EMPTY_STRING
									: COMMA_STRING);
					insertValues.append(QUESTION_STRING);
				}
			}
		}

		// INSERT STATEMENT PREPARATION END --- To be used in following
		// PreparedStatement

		insertStringBuff.append("INSERT INTO ");
		// The TABLE_NAME value is put into the SQL text as it is, not bound as a parameter.
		insertStringBuff.append(rowMap.get(TABLE_NAME));
		insertStringBuff.append(" (");
		insertStringBuff.append(insertCols.toString());
		insertStringBuff.append(") VALUES (");
		insertStringBuff.append(insertValues);
		insertStringBuff.append(")");
		return insertStringBuff.toString();
	}

	/**
	 * SETs every row column, key columns included, and matches on the key columns joined by AND.
	 * Keys [ID] on {A, ID} give "UPDATE T SET A = ?,ID = ? WHERE ID = ?"; a key column with an
	 * nvlMap default is matched as "NVL(ID, ?) = ?".
	 */
	private String createUpdateString(Map rowMap, ResultSetMetaData rsmd,
			List whereList, Map<String, Object> nvlMap) throws SQLException {
		StringBuffer updateStringBuff = new StringBuffer(EMPTY_STRING);
		StringBuffer updateCols = new StringBuffer(EMPTY_STRING);
		StringBuffer updateWheres = new StringBuffer(EMPTY_STRING);

		// UPDATE STATEMENT PREPARATION BEGIN

		Iterator rowMapIterator = rowMap.keySet().iterator();
		String colName = null;
		String colClassName = null;
		Object colValue = null;
		String colValueClassName = null;
		while (rowMapIterator.hasNext()) {
			colName = (String) rowMapIterator.next();
			colValue = rowMap.get(colName);
			if (colName == TABLE_NAME) {
				continue;
			}
			colClassName = getColClassName(rsmd, colName);
			if (colClassName != null) {
				// A null value still gets a SET placeholder, so updatePrepStat's setNull clears
				// the column.
				if (colValue == null) {
					updateCols.append(updateCols.toString()
							.equals(EMPTY_STRING) ? EMPTY_STRING : COMMA_STRING);
					updateCols.append(colName);
					updateCols.append(" = ?");
					continue;
				}
				colValueClassName = getValueClassName(colClassName, colValue);

				if (colClassName.equals(colValueClassName)) {
					updateCols.append(updateCols.toString().equals(
							EMPTY_STRING) ? EMPTY_STRING : COMMA_STRING);
					updateCols.append(colName);
					updateCols.append(" = ?");
				}
			}
		}

		// Key conditions come after the SET list, in whereList order, which is also the order
		// updatePrepStat binds key values.
		Iterator wherListIterator = whereList.iterator();
		while (wherListIterator.hasNext()) {
			colName = (String) wherListIterator.next();
			colValue = rowMap.get(colName);
			if (colName == TABLE_NAME) {
				continue;
			}
			colClassName = getColClassName(rsmd, colName);
			if (colClassName != null) {
				if (colValue == null) {
					updateWheres.append(updateWheres.toString().equals(
							EMPTY_STRING) ? EMPTY_STRING : " AND ");
					updateWheres.append(nvlKey(colName, nvlMap));
					updateWheres.append(" = ?");
					continue;
				}
				colValueClassName = getValueClassName(colClassName, colValue);

				if (colClassName.equals(colValueClassName)) {
					updateWheres.append(updateWheres.toString().equals(
							EMPTY_STRING) ? EMPTY_STRING : " AND ");
					updateWheres.append(nvlKey(colName, nvlMap));
					updateWheres.append(" = ?");
				}
			}
		}

		// UPDATE STATEMENT PREPARATION END --- To be used in following
		// PreparedStatement

		updateStringBuff.append("UPDATE ");
		updateStringBuff.append(rowMap.get(TABLE_NAME));
		updateStringBuff.append(" SET ");
		updateStringBuff.append(updateCols.toString());
		updateStringBuff.append(" WHERE ");
		updateStringBuff.append(updateWheres.toString());

		return updateStringBuff.toString();
	}

	/**
	 * Builds the key lookup template, with one "col IN (?)" per key column joined by AND. A column
	 * with an nvlMap default is wrapped as NVL(col, 'default'). The "?" is text for loadDestKeys()
	 * to replace, not a JDBC parameter. With keys [ID, CODE] and CODE defaulting to X, the result is
	 * "SELECT ID,CODE FROM T WHERE ID IN (?) AND NVL(CODE, 'X') IN (?)".
	 */
	private String createSelectString(Map rowMap, ResultSetMetaData rsmd,
			List whereList, Map<String, Object> nvlMap) throws SQLException {

		StringBuffer selectStringBuff = new StringBuffer(EMPTY_STRING);
		StringBuffer selectCols = new StringBuffer(EMPTY_STRING);
		StringBuffer selectWheres = new StringBuffer(EMPTY_STRING);

		// SELECT STATEMENT PREPARATION BEGIN

		String colName = null;
		String colClassName = null;
		Object colValue = null;
		String colValueClassName = null;
		Iterator wherListIterator = whereList.iterator();
		while (wherListIterator.hasNext()) {
			colName = (String) wherListIterator.next();
			colValue = rowMap.get(colName);
			if (colName == TABLE_NAME) {
				continue;
			}
			colClassName = getColClassName(rsmd, colName);
			if (colClassName != null) {
				if (colValue == null) {
					// The key columns are selected in whereList order, so each result row's values
					// come back in the order getKey joins source values.
					selectCols.append(selectCols.toString().equals(EMPTY_STRING) ? EMPTY_STRING
							: COMMA_STRING);
					selectCols.append(colName);

					selectWheres
							.append(selectWheres.toString().equals(EMPTY_STRING) ? EMPTY_STRING
									: " AND ");
					if (nvlMap != null && nvlMap.get(colName) != null) {
						// The default is written as a quoted literal rather than a parameter,
						// because this template is run as a plain Statement after text
						// substitution.
						selectWheres.append("NVL(" + colName + ", " + toSqlLiteral(nvlMap.get(colName)) + ")");
					} else {
						selectWheres.append(colName);
					}
					selectWheres.append(" IN (?)");
					continue;
				}
				colValueClassName = getValueClassName(colClassName, colValue);

				if (colClassName.equals(colValueClassName)) {
					selectCols.append(selectCols.toString().equals(EMPTY_STRING) ? EMPTY_STRING
							: COMMA_STRING);
					selectCols.append(colName);

					selectWheres
							.append(selectWheres.toString().equals(EMPTY_STRING) ? EMPTY_STRING
									: " AND ");
					if (nvlMap != null && nvlMap.get(colName) != null) {
						selectWheres.append("NVL(" + colName + ", " + toSqlLiteral(nvlMap.get(colName)) + ")");
					} else {
						selectWheres.append(colName);
					}
					selectWheres.append(" IN (?)");
				}
			}
		}

		// SELECT STATEMENT PREPARATION END --- To be used in following
		// PreparedStatement

		selectStringBuff.append("SELECT ");
		selectStringBuff.append(selectCols.toString());
		selectStringBuff.append(" FROM ");
		selectStringBuff.append(rowMap.get(TABLE_NAME));
		selectStringBuff.append(" WHERE ");
		selectStringBuff.append(selectWheres.toString());

		return selectStringBuff.toString();
	}

	/**
	 * Matches on the key columns only, a key column with an nvlMap default as "NVL(col, ?) = ?".
	 * Every selected column becomes a key when called from queryAndDelete.
	 */
	private String createDeleteString(Map rowMap, ResultSetMetaData rsmd,
			List whereList, Map<String, Object> nvlMap) throws SQLException {

		StringBuffer deleteStringBuff = new StringBuffer(EMPTY_STRING);
		StringBuffer deleteWheres = new StringBuffer(EMPTY_STRING);

		// DELETE STATEMENT PREPARATION BEGIN

		Iterator wherListIterator = whereList.iterator();
		String colName = null;
		String colClassName = null;
		Object colValue = null;
		String colValueClassName = null;
		while (wherListIterator.hasNext()) {
			colName = (String) wherListIterator.next();
			colValue = rowMap.get(colName);
			if (colName == TABLE_NAME) {
				continue;
			}
			colClassName = getColClassName(rsmd, colName);
			if (colClassName != null) {
				// A key that is null in the first row still gets its condition, so the number of
				// placeholders depends only on which key columns the destination has.
				if (colValue == null) {
					deleteWheres.append(deleteWheres.toString().equals(
							EMPTY_STRING) ? EMPTY_STRING : " AND ");
					deleteWheres.append(deleteKey(colName, nvlMap));
					continue;
				}
				colValueClassName = getValueClassName(colClassName, colValue);

				if (colClassName.equals(colValueClassName)) {
					deleteWheres.append(deleteWheres.toString().equals(
							EMPTY_STRING) ? EMPTY_STRING : " AND ");
					deleteWheres.append(deleteKey(colName, nvlMap));
				}
			}
		}

		// DELETE STATEMENT PREPARATION END --- To be used in following
		// PreparedStatement

		deleteStringBuff.append("DELETE FROM ");
		deleteStringBuff.append(rowMap.get(TABLE_NAME));

		// With an empty key list no WHERE is added, so the statement matches every row of the
		// table.
		if (!whereList.isEmpty()) {
			deleteStringBuff.append(" WHERE ");
			deleteStringBuff.append(deleteWheres.toString());
		}

		return deleteStringBuff.toString();
	}

	/**
	 * A key column with an nvlMap default is matched as NVL(col, ?), the default bound as a
	 * parameter, so that a row whose key column is null is found.
	 */
	private String nvlKey(String colName, Map<String, Object> nvlMap) {
		return (nvlMap != null && nvlMap.get(colName) != null) ? "NVL(" + colName + ", ?)" : colName;
	}

	/**
	 * A delete's match on one key column: as nvlKey gives for a column with an nvlMap default, else
	 * "(col = ? OR NVL(col, ?) IS NULL)" with the value bound to both, so that a null also matches.
	 */
	private String deleteKey(String colName, Map<String, Object> nvlMap) {
		return (nvlMap != null && nvlMap.get(colName) != null) ? nvlKey(colName, nvlMap) + " = ?"
				: "(" + colName + " = ? OR NVL(" + colName + ", ?) IS NULL)";
	}

	/**
	 * Case-insensitive lookup where the first match wins. Null means the column is not in the
	 * destination, and every builder and binder then skips it. Matching is by exact class name, so
	 * subclasses do not match, but for a DATE column's java.util.Date (see getValueClassName).
	 */
	private String getColClassName(ResultSetMetaData rsmd, String colName)
			throws SQLException {

		String colClassName = null;

		int colCount = rsmd.getColumnCount();
		boolean found = false;
		for (int i = 1; i <= colCount && !found; i++) {
			if (rsmd.getColumnName(i).equalsIgnoreCase(colName)) {
				colClassName = rsmd.getColumnClassName(i);
				// DATE columns take any java.util.Date, java.sql.Date and Timestamp included, through
				// getValueClassName.
				if (rsmd.getColumnType(i) == Types.DATE) {
					colClassName = Date.class.getName();
				}
				found = true;
			}
		}
		return colClassName;
	}

	/**
	 * The value's class name to match against getColClassName. Any java.util.Date counts as
	 * java.util.Date for a DATE column, so driver values such as java.sql.Date or Timestamp match.
	 */
	private String getValueClassName(String colClassName, Object colValue) {
		// A null colValue would throw here, which is why every caller handles null before calling.
		return (colValue instanceof Date && Date.class.getName().equals(colClassName)) ? colClassName
				: colValue.getClass().getName();
	}

	/**
	 * Uses the same first case-insensitive match as getColClassName and returns 0 when the column
	 * is absent. Each caller asks only after getColClassName has found the column.
	 */
	private int getColSqlType(ResultSetMetaData rsmd, String colName)
			throws SQLException {

		int colSqlType = 0;

		int colCount = rsmd.getColumnCount();
		boolean found = false;
		for (int i = 1; i <= colCount && !found; i++) {
			if (rsmd.getColumnName(i).equalsIgnoreCase(colName)) {
				colSqlType = rsmd.getColumnType(i);
				found = true;
			}
		}
		return colSqlType;
	}

	/**
	 * Deletes, for each map, the destination rows matching its key columns, batching one DELETE
	 * per table and committing every thresholdLimit maps and at the end. With whereList [ID, CODE]
	 * and no defaults, each map binds ID twice and then CODE twice. totalDeleteCount grows by the
	 * number of maps after the final commit, not by the rows actually removed. Cached statements
	 * are closed in the finally block.
	 */
	public List delete(List deleteList, String dsName, List whereList, Map<String, Object> nvlMap)
			throws Exception {
		System.out.println(threadId + "\t" + new Date()
				+ "\tDeleting started for batch");
		appendToLogFile("Deleting started for batch");
		Iterator deleteListIterator = deleteList.iterator();
		Map rowMap = null;
		PreparedStatement delPrepStat = null;
		Map tableRSMDPrepStatMap = new HashMap();
		ResultSetMetaData rsmd = null;
		String tableName = null;
		Statement stat = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			long startTime = new Date().getTime();
			con = ((DBDataSource) dbDataSourceMap.get(dsName)).getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			con.setAutoCommit(false);
			int prepStatCount = 0;
			while (deleteListIterator.hasNext()) {
				rowMap = (Map) deleteListIterator.next();
				tableName = (String) rowMap.get(TABLE_NAME);
				// whereList is passed on, so the cache entry gets the DELETE in slot 5.
				if (tableRSMDPrepStatMap.get(tableName) == null) {
					populateTableRSMDPrepStatMap(tableRSMDPrepStatMap,
							tableName, con, rowMap, whereList, nvlMap);
				}
				rsmd = (ResultSetMetaData) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[0];
				delPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[5];
				// With colInd false no row values are bound, only the key values.
				updatePrepStat(delPrepStat, rowMap, rsmd, whereList, false,
						nvlMap); // For Delete, Prepared Statement Values are
									// same as Where List Values
				delPrepStat.addBatch();
				prepStatCount++;
				if (prepStatCount == thresholdLimit) {
					delPrepStat.executeBatch();
					prepStatCount = 0;
					con.commit();
					System.out.println(threadId + "\t" + new Date()
							+ "\tConnection " + dsName + " commit done for threshold.");
					appendToLogFile("Connection " + dsName + " commit done for threshold.");
				}
			}
			Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
					.keySet().iterator();
			while (tableRSMDPrepStatMapIterator.hasNext()) {
				tableName = (String) tableRSMDPrepStatMapIterator.next();
				delPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[5];
				delPrepStat.executeBatch();
				stat = (Statement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[6];
				rs = (ResultSet) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[7];
			}
			System.out.println(threadId + "\t" + new Date()
					+ "\tDelete Count : " + deleteList.size());
			appendToLogFile("Delete Count : " + deleteList.size());
			con.commit();
			// Added only after the commit succeeds, so a rolled-back call leaves the counter as it
			// was.
			totalDeleteCount += deleteList.size();
			System.out.println(threadId + "\t" + new Date() + "\tConnection "
					+ dsName + " commit done.");
			appendToLogFile("Connection " + dsName + " commit done.");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (con != null)
					con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(true);
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
				if (delPrepStat != null)
					delPrepStat.close();
				// Statements closed just above are closed again here, and JDBC treats a close on a
				// closed statement as having no effect.
				closeTableStatements(tableRSMDPrepStatMap);
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
		System.out.println(threadId + "\t" + new Date()
				+ "\tDeleting done for batch");
		appendToLogFile("Deleting done for batch");
		return deleteList;
	}

	/**
	 * Sorts the maps into updates and inserts by whether each row's key from getKey is in the key
	 * list loadDestKeys fetched for its table. Keys are fetched one window of thresholdLimit maps
	 * at a time. After each full window both batches run, the next window's keys are fetched on
	 * the same connection, which sees its own uncommitted inserts, and the work is then committed.
	 * The update batch runs before the insert batch, and the counters grow only after the final
	 * commit.
	 */
	public List insertOrUpdate(List updateList, String dsName, List whereList,
			Map<String, Object> nvlMap) throws Exception {

		System.out.println(threadId + "\t" + new Date()
				+ "\tInserting or Updating started for batch");
		appendToLogFile("Inserting or Updating started for batch");
		Iterator updateListIterator = updateList.iterator();
		Map rowMap = null;
		PreparedStatement insPrepStat = null;
		PreparedStatement updPrepStat = null;
		List destList = null;
		Map tableRSMDPrepStatMap = new HashMap();
		ResultSetMetaData rsmd = null;
		String tableName = null;
		Statement stat = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			long startTime = new Date().getTime();
			con = ((DBDataSource) dbDataSourceMap.get(dsName)).getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			con.setAutoCommit(false);
			int prepStatCount = 0;
			int count = 0;
			int updateCount = 0;
			int insertCount = 0;
			// count is 0 here, so the first lookup covers maps 0 to thresholdLimit - 1. It also
			// builds each table's cache entry, which the loop below reads without building.
			loadDestKeys(updateList, count, whereList, tableRSMDPrepStatMap, con,
					nvlMap);
			String key = "";
			while (updateListIterator.hasNext()) {
				rowMap = (Map) updateListIterator.next();
				tableName = (String) rowMap.get(TABLE_NAME);
				rsmd = (ResultSetMetaData) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[0];
				insPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[1];
				updPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[2];
				destList = (List) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[4];
				key = getKey(rowMap, whereList);
				// A plain string match on the comma-joined key: with keys [ID, CODE], a row with
				// ID 5 and CODE A looks for "5,A".
				if (destList.contains(key)) {
					updatePrepStat(updPrepStat, rowMap, rsmd, whereList, true, nvlMap);
					updPrepStat.addBatch();
					updateCount++;
				} else {
					// The insert is bound with no key part (whereList null), matching the INSERT's
					// placeholders.
					updatePrepStat(insPrepStat, rowMap, rsmd, null, true, nvlMap);
					insPrepStat.addBatch();
					insertCount++;
				}
				prepStatCount++;
				// count tracks the position in updateList and becomes the next window's start.
				count++;
				if (prepStatCount == thresholdLimit) {
					executeBatch(updPrepStat, insPrepStat, updateList);
					prepStatCount = 0;
					// With thresholdLimit 1000, count is 1000 after the first full window, so this
					// lookup covers maps 1000 to 1999.
					loadDestKeys(updateList, count, whereList, tableRSMDPrepStatMap,
							con, nvlMap);
					con.commit();
					System.out.println(threadId + "\t" + new Date()
							+ "\tConnection " + dsName + " commit done for threshold.");
					appendToLogFile("Connection " + dsName + " commit done for threshold.");
				}
			}
			Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
					.keySet().iterator();
			while (tableRSMDPrepStatMapIterator.hasNext()) {
				tableName = (String) tableRSMDPrepStatMapIterator.next();
				insPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[1];
				updPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[2];
				// Runs what remains in each table's update and insert batches before the final
				// commit.
				executeBatch(updPrepStat, insPrepStat, updateList);
				stat = (Statement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[6];
				rs = (ResultSet) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[7];
			}
			System.out.println(threadId + "\t" + new Date() + "\tTotal Count : "
					+ updateList.size() + ", Insert Count : " + insertCount
					+ ", Update Count : " + updateCount);
			appendToLogFile("Total Count : "
					+ updateList.size() + ", Insert Count : " + insertCount
					+ ", Update Count : " + updateCount);
			con.commit();
			totalInsertCount += insertCount;
			totalUpdateCount += updateCount;
			System.out.println(threadId + "\t" + new Date() + "\tConnection "
					+ dsName + " commit done.");
			appendToLogFile("Connection " + dsName + " commit done.");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (con != null)
					con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(true);
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
				if (updPrepStat != null)
					updPrepStat.close();
				if (insPrepStat != null)
					insPrepStat.close();
				closeTableStatements(tableRSMDPrepStatMap);
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
		System.out.println(threadId + "\t" + new Date()
				+ "\tInserting or Updating done for batch");
		appendToLogFile("Inserting or Updating done for batch");
		return updateList;
	}

	/**
	 * Like insertOrUpdate, but a map whose key is not in the destination key list is passed over,
	 * so only existing rows change. Keys are fetched per window of thresholdLimit maps in the same
	 * way. Every map, matched or not, counts toward the window and the commit threshold.
	 */
	public List update(List updateList, String dsName, List whereList, Map<String, Object> nvlMap)
			throws Exception {
		System.out.println(threadId + "\t" + new Date()
				+ "\tUpdating started for batch");
		appendToLogFile("Updating started for batch");
		Iterator updateListIterator = updateList.iterator();
		Map rowMap = null;
		PreparedStatement updPrepStat = null;
		List destList = null;
		Map tableRSMDPrepStatMap = new HashMap();
		ResultSetMetaData rsmd = null;
		String tableName = null;
		Statement stat = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			long startTime = new Date().getTime();
			con = ((DBDataSource) dbDataSourceMap.get(dsName)).getConn();
			long endTime = new Date().getTime();
			System.out.println(threadId + "\t" + new Date()
					+ "\tTotal time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			appendToLogFile("Total time taken for " + dsName + " connection : "
					+ ((endTime - startTime) / 1000) + " seconds.");
			con.setAutoCommit(false);
			int prepStatCount = 0;
			int count = 0;
			int updateCount = 0;
			loadDestKeys(updateList, count, whereList, tableRSMDPrepStatMap, con,
					nvlMap);
			String key = "";
			while (updateListIterator.hasNext()) {
				rowMap = (Map) updateListIterator.next();
				tableName = (String) rowMap.get(TABLE_NAME);
				rsmd = (ResultSetMetaData) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[0];
				updPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[2];
				destList = (List) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[4];
				key = getKey(rowMap, whereList);
				// A map whose key is absent adds nothing, yet it still counts in prepStatCount and
				// count below, keeping count equal to the list position that loadDestKeys starts
				// from.
				if (destList.contains(key)) {
					updatePrepStat(updPrepStat, rowMap, rsmd, whereList, true, nvlMap);
					updPrepStat.addBatch();
					updateCount++;
				}
				prepStatCount++;
				count++;
				if (prepStatCount == thresholdLimit) {
					// A null insert statement makes executeBatch run the update batch alone.
					executeBatch(updPrepStat, null, updateList);
					prepStatCount = 0;
					loadDestKeys(updateList, count, whereList, tableRSMDPrepStatMap,
							con, nvlMap);
					con.commit();
					System.out.println(threadId + "\t" + new Date()
							+ "\tConnection " + dsName + " commit done for threshold.");
					appendToLogFile("Connection " + dsName + " commit done for threshold.");
				}
			}
			Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
					.keySet().iterator();
			while (tableRSMDPrepStatMapIterator.hasNext()) {
				tableName = (String) tableRSMDPrepStatMapIterator.next();
				updPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[2];
				executeBatch(updPrepStat, null, updateList);
				stat = (Statement) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[6];
				rs = (ResultSet) ((Object[]) tableRSMDPrepStatMap
						.get(tableName))[7];
			}
			System.out.println(threadId + "\t" + new Date() + "\tTotal Count : "
					+ updateList.size() + ", Update Count : " + updateCount);
			appendToLogFile("Total Count : "
					+ updateList.size() + ", Update Count : " + updateCount);
			con.commit();
			System.out.println(threadId + "\t" + new Date() + "\tConnection "
					+ dsName + " commit done.");
			appendToLogFile("Connection " + dsName + " commit done.");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (con != null)
					con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(true);
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
				if (updPrepStat != null)
					updPrepStat.close();
				closeTableStatements(tableRSMDPrepStatMap);
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			}
		}
		System.out.println(threadId + "\t" + new Date()
				+ "\tUpdating done for batch");
		appendToLogFile("Updating done for batch");
		return updateList;
	}

	/**
	 * Joins the row's values for the whereList columns, in whereList order, with commas; a null
	 * becomes "null" through string concatenation. loadDestKeys builds destination keys by the
	 * same rule from the key SELECT, whose columns follow whereList order, so equal keys give
	 * equal strings. Values are compared by their string form: ID 5 and CODE A give "5,A".
	 */
	private String getKey(Map rowMap, List whereList) {
		String key = "";
		Iterator whereListIterator = whereList.iterator();
		Object colValue = null;
		while (whereListIterator.hasNext()) {
			colValue = rowMap.get(whereListIterator.next());
			key += ("".equals(key) ? colValue : ("," + colValue));
		}
		return key;
	}

	/**
	 * For the maps from index count up to count + thresholdLimit, or the list's end, it gathers
	 * each key column's values as quoted literals into one comma-joined string per column and
	 * splits those with updateMap. It then runs every cached table's key SELECT once per chunk and
	 * stores the keys found in slot [4]. Tables first seen in the window get their cache entry
	 * built. With whereList null it does nothing, and when no maps are left in the window the
	 * earlier key lists stay.
	 */
	private void loadDestKeys(List updateList, int count, List whereList,
			Map tableRSMDPrepStatMap, Connection con, Map<String, Object> nvlMap) throws Exception {

		if (whereList != null) {
			// Key column name to a list of comma-joined literal strings: one string per column at
			// first, split into chunks by updateMap.
			Map<String, List<String>> srcKeyMap = new HashMap<String, List<String>>();
			List<String> queryValList = new ArrayList<String>();

			// maxCount is the window's end: with 2500 maps and thresholdLimit 1000, count 2000
			// gives 2500 and count 0 gives 1000.
			int maxCount = updateList.size() > (count + thresholdLimit) ? (count + thresholdLimit)
					: updateList.size();

			if (maxCount > count) {
				Map rowMap = null;
				String tableName = null;
				ResultSetMetaData rsmd = null;
				String colName = null;
				String colClassName = null;
				Object colValue = null;
				Iterator whereListIterator = null;

				// Preparing SrcKeyMap i.e Source Key and its Values
				for (int i = count; i < maxCount; i++) {
					rowMap = (Map) updateList.get(i);
					tableName = (String) rowMap.get(TABLE_NAME);
					if (tableRSMDPrepStatMap.get(tableName) == null) {
						populateTableRSMDPrepStatMap(tableRSMDPrepStatMap,
								tableName, con, rowMap, whereList, nvlMap);
					}
					rsmd = (ResultSetMetaData) ((Object[]) tableRSMDPrepStatMap
							.get(tableName))[0];

					whereListIterator = whereList.iterator();
					while (whereListIterator.hasNext()) {
						colName = (String) whereListIterator.next();
						colValue = rowMap.get(colName);
						if (colName == TABLE_NAME) {
							continue;
						}
						colClassName = getColClassName(rsmd, colName);
						// Key columns missing from the destination are left out, as in
						// createSelectString, so the gathered values line up with the template's
						// IN (?) slots.
						if (colClassName != null) {
							if (srcKeyMap.get(colName) == null) {
								queryValList = new ArrayList<String>();
								// Values are appended in row order for every key column, so
								// position n in each column's string belongs to the same row. A
								// null becomes the literal 'null'.
								queryValList.add(toSqlLiteral(colValue));
								srcKeyMap.put(colName, queryValList);
							} else {
								srcKeyMap
										.get(colName)
										.set(
												0,
												srcKeyMap.get(colName).get(0)
														+ ","
														+ toSqlLiteral(colValue));
							}
						}
					}
				}
				// Splits every column's string at the same value counts, so no chunk is longer
				// than 4000 characters and chunk i of every column covers the same rows.
				updateMap(srcKeyMap, 4000);

				// Matching SrcKeyMap with updated values with Dest Table and
				// getting result set of matched records
				Statement stat = null;
				String query = null;
				ResultSet rs = null;
				List destKeyList = null;
				String key = null;
				Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
						.keySet().iterator();
				while (tableRSMDPrepStatMapIterator.hasNext()) {
					tableName = (String) tableRSMDPrepStatMapIterator.next();

					// A fresh list per table per window; after the chunks run it replaces slot
					// [4], so keys from earlier windows are dropped.
					destKeyList = new ArrayList<String>();

					// The chunk count is taken from the first key column; after updateMap every
					// column has the same count.
					if (whereList.size() > 0) {
						int colValuesSize = srcKeyMap.get(whereList.get(0))
								.size();

						for (int i = 0; i < colValuesSize; i++) {
							query = (String) ((Object[]) tableRSMDPrepStatMap
									.get(tableName))[3];

							whereListIterator = whereList.iterator();
							while (whereListIterator.hasNext()) {
								colName = (String) whereListIterator.next();
								try {
									colValue = srcKeyMap.get(colName).get(i);
								} catch (Exception e) {
									e.printStackTrace();
									throw new Exception("Iteration : " + i
											+ ",ColName : " + colName
											+ ", colValue : " + colValue, e);
								}
								// replaceFirst fills the template's IN (?) slots from left to
								// right, and this loop walks whereList in the template's order.
								// "ID IN (?) AND NVL(CODE, 'X') IN (?)" with chunks "'1','2'" and
								// "'A','X'" becomes "ID IN ('1','2') AND NVL(CODE, 'X') IN
								// ('A','X')".
								query = replaceFirst(query, " IN (?)",
										" IN (" + colValue + ")");
							}
							// Each chunk's query runs on its own Statement, which the finally
							// block closes before the next chunk.
							try {
								stat = con.createStatement();
								rs = stat.executeQuery(query);
								rsmd = rs.getMetaData();
								int columnCount = rsmd.getColumnCount();
								// The IN lists match any mix of the listed values, so keys beyond
								// the source's may be found. Callers test exact composite keys
								// with contains, so the extra keys match nothing.
								while (rs.next()) {
									key = "";
									// Destination nulls become their nvlMap default just as source
									// values did, so a null key on both sides gives the same
									// string.
									for (int j = 1; j <= columnCount; j++) {
										// NVL
										key += ("".equals(key) ? getColumnValue(rsmd.getColumnName(j), rs.getObject(j), nvlMap) : ("," + getColumnValue(rsmd.getColumnName(j), rs.getObject(j), nvlMap)));
									}
									destKeyList.add(key);
								}
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} finally {
								if (rs != null)
									rs.close();
								if (stat != null)
									stat.close();
							}
						}
					}
					((Object[]) tableRSMDPrepStatMap.get(tableName))[4] = destKeyList;
				}
			}
		}
	}

	/**
	 * Quotes a value as an SQL string literal by doubling embedded single quotes: it's becomes
	 * 'it''s'. A null becomes 'null'.
	 */
	private static String toSqlLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Returns the index of the quote that closes a literal opening at index 0, skipping doubled
	 * quotes inside it, or -1 when the literal is unterminated. For 'a''b',x it returns 5.
	 */
	private static int closingQuoteIndex(String str) {
		int i = 1;
		while (i < str.length()) {
			if (str.charAt(i) == '\'') {
				if (i + 1 < str.length() && str.charAt(i + 1) == '\'') {
					i += 2;
					continue;
				}
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Splits a comma-separated list of values, the form toSqlLiteral results are joined in,
	 * keeping each quoted item whole with its quotes, so commas inside quotes do not split.
	 * "'a','b''c',d" yields 'a', 'b''c' and d. Surrounding spaces are trimmed.
	 */
	public static List getParamList(String paramString) {
		List returnParamList = new ArrayList();
		paramString = paramString.trim();
		String dataStr = null;
		int quoteIndex = 0;
		while (!"".equals(paramString)) {
			if (paramString.startsWith("'")
					&& closingQuoteIndex(paramString) == -1) {
				// An item whose opening quote never closes is dropped, together with the rest of
				// the string.
				paramString = "";
				continue;
			} else if (paramString.startsWith("'")) {
				// The cut ends just past the closing quote, so the quotes stay part of the item.
				quoteIndex = closingQuoteIndex(paramString) + 1;
				dataStr = paramString.substring(0, quoteIndex);
				paramString = paramString.substring(quoteIndex);
			} else if (paramString.startsWith(",")) {
				// A comma with no item before it yields an empty item.
				dataStr = "";
				paramString = paramString.substring(1);
			} else {
				// An unquoted item runs to the next comma, and that comma is consumed along with
				// it.
				dataStr = paramString
						.substring(
								0,
								paramString.indexOf(",") != -1 ? paramString
										.indexOf(",") : paramString.length());
				paramString = paramString
						.substring(paramString.indexOf(",") != -1 ? paramString
								.indexOf(",") + 1 : paramString.length());
			}
			returnParamList.add(dataStr);
			paramString = paramString.trim();
			// Drops the separator that follows a quoted item.
			if (paramString.startsWith(",")) {
				paramString = paramString.substring(1);
				paramString = paramString.trim();
			}
		}
		return returnParamList;
	}

	/**
	 * Splits every column's comma-joined string into chunks until the string at index 0 of each
	 * list is at most maxlength long. Each pass finds, among the strings over the limit, the
	 * smallest number of values that fits, then cuts that many values off every column at once,
	 * appending the cut head to the list and leaving the rest at index 0. Cutting all columns at
	 * the same count keeps chunk positions aligned row for row.
	 */
	private void updateMap(Map<String, List<String>> srcKeyMap, int maxlength)
			throws Exception {
		Iterator srckeyMapKeyIterator = null;
		String queryVal = null;
		boolean isFinished = false;
		while (!isFinished) {
			isFinished = true;
			int minValuesCount = maxlength;
			srckeyMapKeyIterator = srcKeyMap.keySet().iterator();
			while (srckeyMapKeyIterator.hasNext()) {
				queryVal = srcKeyMap.get(srckeyMapKeyIterator.next()).get(0);
				int valuesCount = getValuesCount(queryVal, maxlength);
				// -1 means the string already fits and is ignored; when no string is over the
				// limit, isFinished stays true and the loop ends.
				if (valuesCount != -1 && minValuesCount > valuesCount) {
					minValuesCount = valuesCount;
					isFinished = false;
				}
			}

			if (!isFinished) {
				List<String> valueList = null;
				List<String> tmpValueList = null;
				srckeyMapKeyIterator = srcKeyMap.keySet().iterator();
				String key = null;
				while (srckeyMapKeyIterator.hasNext()) {
					key = (String) srckeyMapKeyIterator.next();
					valueList = srcKeyMap.get(key);
					tmpValueList = new ArrayList<String>();
					tmpValueList.addAll(valueList);

					queryVal = valueList.get(0);
					// pos is the index of the comma after the first minValuesCount values: for
					// "1,2,3,4,5,6,7,8,9" and 6 it is 11, giving "7,8,9" at index 0 and
					// "1,2,3,4,5,6" appended.
					int pos = nthOccurrence(queryVal, ',', minValuesCount);
					try {
						tmpValueList.set(0, queryVal.substring(pos + 1));
						tmpValueList.add(queryVal.substring(0, pos));
					} catch (Exception e) {
						// Before rethrowing, every column's current string is printed, showing
						// which split failed.
						e.printStackTrace();
						Iterator iterator = srcKeyMap.keySet().iterator();
						while (iterator.hasNext()) {
							String keyString = (String) iterator.next();
							System.out.println(keyString + " : "
									+ srcKeyMap.get(keyString).get(0));
						}
						throw e;
					}
					srcKeyMap.put(key, tmpValueList);
				}
			}
		}
	}

	/**
	 * Returns the index of the n-th separator, counted by getParamList items rather than raw
	 * characters, so commas inside quotes do not count: "'a,b','c','d'" with n 2 gives 9. It
	 * returns -1 unless there are more than n items. The length is measured on the items rejoined
	 * with c, so it matches the input only when items are separated by c with no spaces.
	 */
	public static int nthOccurrence(String str, char c, int n) {
		int pos = -1;
		List list = getParamList(str);
		if (list.size() > n) {
			List<String> subList = list.subList(0, n);
			pos = joinList(subList, c).length();
		}
		return pos;
	}

	/**
	 * Puts c between the items. It needs at least one item, since with none deleteCharAt(-1)
	 * throws.
	 */
	public static String joinList(List<String> elements, char c) {
		StringBuilder sb = new StringBuilder();

		for (String s : elements) {
			sb.append(s).append(c);
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Returns -1 when the string fits in maxLength. Otherwise it counts the items before the last
	 * comma within the first maxLength characters: for
	 * "1000,2000,3000,4000,5000,6000,7000,8000,9000" (44 characters) and 31, it cuts at index 29
	 * and counts 6.
	 */
	private int getValuesCount(String commaSepValue, int maxLength) {
		int valuesCount = -1;
		if (commaSepValue.length() > maxLength) {
			commaSepValue = commaSepValue.substring(0, commaSepValue.substring(
					0, maxLength).lastIndexOf(","));
			valuesCount = getParamList(commaSepValue).size();
		}
		return valuesCount;
	}

	/**
	 * Runs the update batch before the insert batch, which may be null. A BatchUpdateException has
	 * its per-statement counts walked without any action and is rethrown, so insertOrUpdate and
	 * update roll back the whole transaction.
	 */
	private void executeBatch(PreparedStatement updPrepStat,
			PreparedStatement insPrepStat, List updateList) throws SQLException {
		try {
			updPrepStat.executeBatch();
			if (insPrepStat != null) {
				insPrepStat.executeBatch();
			}
		} catch (BatchUpdateException e) {
			int[] updateCounts = e.getUpdateCounts();
			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] >= 0) {
					// Successfully executed ; the number represents number of
					// affected rows
				} else if (updateCounts[i] == Statement.SUCCESS_NO_INFO) {
					// Successfully executed; number of affected rows not
					// available
				} else if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					// Failed to execute
				}
			}
			throw e;
		}
	}

	/**
	 * Replaces the first literal occurrence of searchString. Unlike String.replaceFirst it takes
	 * no regex, so "(?)" needs no escaping, and a "$" or backslash in the values stays as it is,
	 * as main shows. searchString must occur; otherwise indexOf gives -1 and substring throws.
	 */
	private static String replaceFirst(String originalString,
			String searchString, String replaceString) {
		String returnString = null;

		returnString = originalString.substring(0, originalString
				.indexOf(searchString));
		returnString += replaceString;
		returnString += originalString.substring(originalString
				.indexOf(searchString)
				+ searchString.length());

		return returnString;
	}

	/**
	 * Calls on one instance do not interleave. Each call opens the file in append mode, writes a
	 * newline followed by the thread label, the time and the text, and closes it. An IOException
	 * is printed and does not reach the caller.
	 */
	public synchronized void appendToLogFile(String content) {
		if (logFile != null) {
			try {
				FileWriter fstream = new FileWriter(logFile, true);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write("\n" + threadId + "\t" + new Date() + "\t" + content);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows getParamList on "'123','456,','adsf": it prints '123' and '456,', keeping the quoted
	 * comma, and drops the unterminated last item.
	 */
	public static void main1(String[] args) {
		String param = "'123','456,','adsf";
		List<String> list = SQLUtility.getParamList(param);
		for (String string : list) {
			System.out.println(string);
		}
	}

	/**
	 * Traces updateMap with a limit of 31. Col4 (44 characters) fits 6 values and Col3 (35) fits
	 * 7, so every column is cut after 6; Col1, for example, becomes "7,8,9" followed by
	 * "1,2,3,4,5,6". The next pass finds every string within 31 and stops.
	 */
	public static void main10(String[] args) throws Exception {
		Map testMap = new HashMap();
		testMap.put("Col1", Arrays.asList("1,2,3,4,5,6,7,8,9"));
		testMap.put("Col2", Arrays.asList("10,20,30,40,50,60,70,80,90"));
		testMap.put("Col3", Arrays.asList("100,200,300,400,500,600,700,800,900"));
		testMap.put("Col4", Arrays.asList("1000,2000,3000,4000,5000,6000,7000,8000,9000"));
		// A null data source map is enough, since updateMap uses no connection.
		SQLUtility sqlUtility = new SQLUtility("MainThread", null, null);
		sqlUtility.updateMap(testMap, 31);

		Iterator iterator = testMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			System.out.println(key);
			Iterator valIterator = ((List) testMap.get(key)).iterator();
			while (valIterator.hasNext()) {
				String value = (String) valIterator.next();
				System.out.println("\t" + value);
			}
		}
	}

	/**
	 * Runs queryAndInsertOrUpdate with source and destination on the same alias, keyed on PKID
	 * with no nvlMap defaults, and prints the elapsed seconds.
	 */
	public static void main2(String[] args) {
		Map<String, DBDataSource> dbDataSourceMap = new HashMap<String, DBDataSource>();
		DBDataSource dbDataSource = null;
		try {
			dbDataSource = new DBDataSource("brm@sefdev",
					"jdbc:oracle:oci8:@db-one.example", "brm", "<password>");
			dbDataSourceMap.put("brm@sefdev", dbDataSource);
			SQLUtility sqlUtility = new SQLUtility("MainThread",
					dbDataSourceMap, null);
			String query = "select * from SourceTable";
			String srcDb = "brm@sefdev";
			System.out.println(query);
			String targetTb = "TargetTable";
			List whereList = new ArrayList();
			whereList.add("PKID");
			long startTime = new Date().getTime();
			sqlUtility.queryAndInsertOrUpdate(query, srcDb, "brm@sefdev",
					targetTb, whereList, null);
			long endTime = new Date().getTime();
			System.out.println("Total time taken for query : "
					+ ((endTime - startTime) / 1000) + " seconds.");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each registered data source is closed whether the copy succeeded or not.
			Iterator<String> iterator = dbDataSourceMap.keySet().iterator();
			while (iterator.hasNext()) {
				dbDataSource = dbDataSourceMap.get(iterator.next());
				if (dbDataSource != null) {
					dbDataSource.closeConnection();
				}
			}
		}
	}

	/**
	 * Registers three data sources and copies a long source query from one of them into
	 * ICMS_ORDER_HOLD_MASTER on another, keyed on seven columns with no nvlMap defaults.
	 */
	public static void main3(String[] args) throws Exception {
		Map<String, DBDataSource> dbDataSourceMap = new HashMap<String, DBDataSource>();
		DBDataSource dbDataSource = null;
		try {
			dbDataSource = new DBDataSource("apps@bvdev",
					"jdbc:oracle:oci8:@db-two.example", "apps", "<password>");
			dbDataSourceMap.put("apps@bvdev", dbDataSource);
			dbDataSource = new DBDataSource("apps@qtcdev",
					"jdbc:oracle:oci8:@db-three.example", "apps", "<password>");
			dbDataSourceMap.put("apps@qtcdev", dbDataSource);
			dbDataSource = new DBDataSource("fin_bprms",
					"jdbc:oracle:oci8:@db-four.example", "fin_bprms", "<password>");
			dbDataSourceMap.put("fin_bprms", dbDataSource);
			SQLUtility sqlUtility = new SQLUtility("MainThread",
					dbDataSourceMap, null);
			String query = "SELECT 'QTC' data_source,  ooh.header_id,   ooh.order_number ,   ooh.cust_po_number,   ooh.ordered_date order_date,   ooh.creation_date order_creation_date,   ooh.flow_status_code,   ooh.booked_date,   DECODE(ohs.hold_id, 1,'Credit Limit Validation','Order Limit Validation')   Reason_for_CCP_Hold,   ohd.NAME hold_name,   ohs.hold_id,   ohs.hold_source_id,   ooha.attribute1 hold_reason,   (     SELECT       name     FROM       ra_terms_vl     WHERE       term_id=ooh.payment_term_id   )   payment_terms,   hp.party_name customer_name,   hca.cust_account_id customer_id,   hca.account_number customer_number,   ooh.invoice_to_org_id bid#,   hcsu.location BillTo_Location,   NVL(   (     SELECT       SUM(NVL(Ordered_Quantity,0)*(unit_list_price))     FROM       oe_order_lines_all     WHERE       header_id                 =ooh.header_id     AND NVL(cancelled_flag,'N') ='N'     AND line_category_code     <>'RETURN'   )   ,0) - NVL(   (    SELECT       SUM(NVL(Ordered_Quantity,0) * (unit_list_price))     FROM       oe_order_lines_all     WHERE       header_id                 =ooh.header_id     AND NVL(cancelled_flag,'N') ='N'     AND line_category_code      ='RETURN'   )   ,0) order_amount,   hcpa.currency_code cl_currency,   DECODE ( hcpa.site_use_id, ooh.invoice_to_org_id, NVL ( TO_CHAR (   hcpa.overall_credit_limit ), '' ), '') bid_credit_limit,   hcpa.overall_credit_limit bid_credit_limit_sort,   DECODE ( hcpa.site_use_id, ooh.invoice_to_org_id, NVL ( TO_CHAR (   hcpa.trx_credit_limit ), '' ), '') bid_order_credit_limit,   ooh.transactional_curr_code order_currency,   DECODE(ooha.released_flag, 'Y', 'released', DECODE(ooha.attribute8, NULL,   'untouched','coded')) Classification,   (     SELECT       TOT_BID_EXPOSURE     FROM       XXCCA_ec_exposure_summary ec     WHERE       ec.SITE_USE_ID=hcsu.site_use_id   )   current_credit_exposure,   Em.GLOBAL_CREDIT_LIMIT -   (     SELECT       SUM (TOT_BID_EXPOSURE)     FROM       XXCCA_ec_exposure_summary s     WHERE       s.ec_id=r.ec_id   )   -(NVL(   (     SELECT       SUM(NVL(Ordered_Quantity,0)*(unit_list_price))     FROM       oe_order_lines_all     WHERE       header_id                 =ooha.header_id     AND NVL(cancelled_flag,'N') ='N'     AND line_category_code     <>'RETURN'   )   ,0) - NVL(   (     SELECT       SUM(NVL(Ordered_Quantity,0) * (unit_list_price))     FROM       oe_order_lines_all     WHERE       header_id                 =ooha.header_id     AND NVL(cancelled_flag,'N') ='N'     AND line_category_code      ='RETURN'   )   ,0)) available_credit_limit,   (     SELECT       THEATER_CREDIT_LIMIT     FROM       XXCCA_ec_THEATER_CL c     WHERE       c.THEATER_NAME =r.theater_name     AND c.ec_id      =r.ec_id   )   theater_credit_line,   Em.GLOBAL_CREDIT_LIMIT ec_credit_line,   (     SELECT       SUM (TOT_BID_EXPOSURE)     FROM       XXCCA_ec_exposure_summary s     WHERE       s.ec_id=r.ec_id   )   ec_exposure,   (     SELECT       SUM(a.TOT_BID_EXPOSURE)     FROM       XXCCA_ec_exposure_summary a,       XXCCA_ec_relationships b     WHERE       a.ec_id         =b.ec_id     AND a.site_use_id =b.site_use_id     AND a.ec_id       =r.ec_id     AND b.theater_name=r.theater_name   )   theater_exposure,   (     SELECT       SUM(a.TOT_EXP_WITHOUT_CCP)     FROM       XXCCA_ec_exposure_DETAIL a,       XXCCA_ec_relationships b     WHERE       a.ec_id         =b.ec_id     AND a.site_use_id =b.site_use_id     AND a.ec_id       =r.ec_id     AND b.theater_name=r.theater_name   )   pot_theater_exposure_wo_CCP,   (     SELECT       SUM(a.ORDER_ON_CCP_HOLD)     FROM       XXCCA_ec_exposure_DETAIL a,       XXCCA_ec_relationships b     WHERE       a.ec_id         =b.ec_id     AND a.site_use_id =b.site_use_id     AND a.ec_id       =r.ec_id     AND b.theater_name=r.theater_name   )   orders_on_CCP_Hold_theater,   (     SELECT       SUM(a.TOT_BID_OM_EXPOSURE)     FROM       XXCCA_ec_exposure_summary a,       XXCCA_ec_relationships b     WHERE       a.ec_id         =b.ec_id     AND a.site_use_id =b.site_use_id     AND a.ec_id       =r.ec_id     AND b.theater_name=r.theater_name   )   theater_order_backlog,   (     SELECT       SUM(TOT_EXP_WITHOUT_CCP)     FROM       XXCCA_ec_exposure_DETAIL     WHERE       ec_id=r.ec_id   )   tot_exp_without_ccp,   (     SELECT       SUM( ORDER_ON_CCP_HOLD)     FROM       XXCCA_ec_exposure_DETAIL     WHERE       ec_id=r.ec_id   )   global_ORDER_ON_CCP_HOLD,   (     SELECT       SUM (TOT_BID_OM_EXPOSURE)     FROM       XXCCA_ec_exposure_summary     WHERE       ec_id=r.ec_id   )   global_order_backlog,   ROUND((sysdate    -ohs.creation_date)*24,0) hold_aging_in_hours,   ( TRUNC (SYSDATE) - TRUNC (ohs.creation_date) ) age_of_hold_in_days,   ohs.creation_date hold_source_creation_date,   ooha.attribute1 order_code,   ooh.org_id,   hou.name operating_unit_name,   ac.collector_id,   ac.name COLLECTOR_RESOURCE_NAME,   ac.employee_id,   ac.description,   ac.attribute2 tgroup,   xfgv1.employee_name manager,   xfgv.employee_name,   jrs.NAME,   (     SELECT       oos.name     FROM       OE_ORDER_SOURCES OOS     WHERE       OOH.ORDER_SOURCE_ID=OOS.ORDER_SOURCE_ID   )   Order_Source,   Em.CREDIT_ANALYST Credit_Analyst,   Em.Ec_id EC_Number,   (     SELECT       otta.name     FROM       OE_TRANSACTION_TYPES_TL otta     WHERE       otta.transaction_type_id = ooh.order_type_id       AND otta.LANGUAGE = 'US'   )   ORDER_TYPE,   (     SELECT       MIN (PROMISE_DATE)     FROM       OE_ORDER_LINES_ALL ool     WHERE       ool.header_id = ooh.header_id   )   PROMISE_DATE FROM   OE_ORDER_HEADERS_all ooh,   OE_ORDER_HOLDS_all ooha,   OE_HOLD_SOURCES_all OHS,   hz_cust_site_uses_all hcsu,   hz_cust_acct_sites_all hcas,   hz_cust_accounts hca,   hz_parties hp,   hr_operating_units hou,   AR_COLLECTORS ac,   XXCCA_ec_relationships r,   hz_customer_profiles hcp,   xxcac_fc_group_v xfgv,   xxcac_fc_group_v xfgv1,   hz_cust_profile_amts hcpa,   jtf_rs_salesreps jrs,   fnd_flex_value_sets ffvs,   oe_hold_definitions ohd,   XXCCA_EC_MASTER em WHERE   ooh.org_id = hou.organization_id AND ooh.header_id =ooha.header_id AND NVL(hcpa.currency_code,ooh.transactional_curr_code) =   ooh.transactional_curr_code AND ooh.salesrep_id = jrs.salesrep_id AND jrs.org_id     IS NULL AND ooha.hold_source_id = OHS.hold_source_id AND hcpa.cust_account_id(+)         = hcp.cust_account_id AND hcpa.cust_account_profile_id(+) = hcp.cust_account_profile_id AND hcpa.site_use_id(+)             = hcp.site_use_id AND hcsu.site_use_code              ='BILL_TO' AND hcp.cust_account_id             = hca.cust_account_id AND hcp.site_use_id                 = hcsu.site_use_id AND hcsu.site_use_id                =ooh.invoice_to_org_id AND hcas.cust_acct_site_id          =hcsu.cust_acct_site_id AND hca.cust_account_id             =hcas.cust_account_id AND hca.party_id                    =hp.party_id AND ac.collector_id                 =hcp.collector_id AND r.site_use_id(+)                =hcsu.site_use_id AND ooh.cancelled_flag              = 'N' AND ooh.flow_status_code NOT       IN ('CLOSED', 'CANCELLED') AND ac.attribute2                   = xfgv.group_name (+) AND ac.employee_id                  = xfgv.employee_id (+) AND xfgv1.GROUP_ID(+)               = xfgv.GROUP_ID AND xfgv1.manager_flag(+)           = 'Y' AND TRUNC(SYSDATE) BETWEEN TRUNC(NVL (xfgv1.start_date_active, SYSDATE)) AND TRUNC(NVL (xfgv1.end_date_active, SYSDATE)) AND ffvs.flex_value_set_name = 'XXCFI_AR_HOLDS_VS' AND EXISTS   (     SELECT       NULL     FROM       fnd_flex_values ffv     WHERE       ffv.flex_value_set_id = ffvs.flex_value_set_id     AND ffv.enabled_flag    = 'Y'     AND ffv.flex_value      = ohd.NAME   ) AND ohs.hold_id      =ohd.hold_id AND Em.ec_id (+)     = r.ec_id AND ooha.last_update_date>sysdate-1/23";
			String srcDb = "apps@qtcdev";
			System.out.println(query);
			String targetTb = "ICMS_ORDER_HOLD_MASTER";
			List whereList = new ArrayList();
			whereList.add("HEADER_ID");
			whereList.add("ORDER_NUMBER");
			whereList.add("CUST_PO_NUMBER");
			whereList.add("CUSTOMER_ID");
			whereList.add("BID#");
			whereList.add("HOLD_ID");
			whereList.add("HOLD_SOURCE_ID");
			long startTime = new Date().getTime();
			sqlUtility.queryAndInsertOrUpdate(query, srcDb, "fin_bprms",
					targetTb, whereList, null);
			long endTime = new Date().getTime();
			System.out.println("Total time taken for query : "
					+ ((endTime - startTime) / 1000) + " seconds.");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Iterator<String> iterator = dbDataSourceMap.keySet().iterator();
			while (iterator.hasNext()) {
				dbDataSource = dbDataSourceMap.get(iterator.next());
				if (dbDataSource != null) {
					dbDataSource.closeConnection();
				}
			}
		}
	}

	/**
	 * Shows replaceFirst putting a quoted list that holds a comma, a $0 and a space into the IN
	 * (?) slot unchanged.
	 */
	public static void main(String[] args) throws Exception {
		String originalString = "select * from abc where xyz IN (?)";
		String replaceString = "'PO-,61266690','ordertype_upgrade$0','92444792 UG305353'";
		System.out.println(originalString);
		originalString = SQLUtility.replaceFirst(originalString, " IN (?)",
				" IN (" + replaceString + ")");
		System.out.println(originalString);
	}
}
