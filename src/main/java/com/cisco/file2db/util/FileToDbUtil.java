/*
 * Turns a line range of a CSV file into batched JDBC inserts into one table. readFileAndInsert
 * parses up to thresholdLimit lines at a time into row maps keyed by column name, plus the table
 * name and a sequence flag, and hands each batch to insert, which commits it as one transaction.
 * For each table a cache holds the result-set metadata, two prepared INSERT statements and the
 * query statement. One statement uses plain placeholders and the other fills sequence columns with
 * NEXTVAL. readFileAndInsert owns this cache and closes its statements when it finishes, and
 * updatePrepStat binds each row, converting string values to the column's Java class read from the
 * metadata.
 */
package com.cisco.file2db.util;

import com.cisco.vo.DBDataSource;
import com.opencsv.CSVParser;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileToDbUtil {
	private static final String EMPTY_STRING = "";
	private static final String COMMA_STRING = ",";
	private static final String DOT_STRING = ".";
	private static final String NEXTVAL_STRING = "NEXTVAL";
	private static final String QUESTION_STRING = "?";

	// Special row map keys; they are not table columns
	private static final String TABLE_NAME = "TABLE_NAME"; 
	private static final String SEQ_PREP_STAT = "SEQ_PREP_STAT"; // If set, the row uses the statement that fills sequence columns with NEXTVAL
	
	private String threadId = null;
	private Map dbDataSourceMap = null;
	
	/**
	 * Rows per batch: the read loop hands over this many lines at a time, and insert executes its
	 * batches at the same count.
	 */
	private int thresholdLimit = 1000;
	
	/**
	 * The opencsv parser splits each line into fields, keeping commas inside quoted values.
	 */
	private CSVParser parser = null;

	/**
	 * dbDataSourceMap maps a data-source name to a DBDataSource; insert looks up its connection by
	 * the name it is given.
	 */
	public FileToDbUtil(String threadId, Map dbDataSourceMap) {
		this.threadId = threadId;
		this.dbDataSourceMap = dbDataSourceMap;
		parser = new CSVParser();
	}

	/**
	 * Reads lines from byte offset start and stops once a line would end past end; a negative end
	 * reads to end of file. Example: with end 500, a line ending at byte 500 is loaded and one
	 * ending at 520 is not. Each batch is committed before the next is read, so a later failure
	 * leaves earlier batches in the table.
	 */
	public void readFileAndInsert(File file, long start, long end,
			String[] columnNameArr, Map<String, String> columnSeqMap,
			Map<String, String> addlColValMap, String desDsName,
			String desTableName, List<String> errCols) throws Exception {
		System.out.println(threadId + "	" + new Date()
				+ "	Started readFileAndInsert");
		List rowsList = new ArrayList<Map>();
		RandomAccessFile raf = null;
		
		Map rowMap = null;
		Map tableRSMDPrepStatMap = new HashMap();
		try {
			int insertCount = 0;
			int columnCount = columnNameArr.length;
			raf = new RandomAccessFile(file, "r");
			raf.seek(start);
			String line = null;			
			String[] columnValueList = null;
			// RandomAccessFile.readLine turns each byte into one char without charset decoding and
			// drops the line terminator.
			line = raf.readLine();
			boolean seqPrepStatInd = false; // Two Prepare Statements for Table
											// With SEQ and Table With Out SEQ
			
			if (line != null) {				
				do {
					try {
						do {
							// Only the first columnCount fields are used; a line with fewer fields
							// throws, and the error reports the errCols values of the last row map
							// created.
							columnValueList = parser.parseLine(line);
							rowMap = new HashMap<String, Object>();
							rowMap.put(TABLE_NAME, desTableName);
							// Additional columns are added before the file fields, so a file
							// column with the same name overwrites them below.
							rowMap.putAll(addlColValMap);
							seqPrepStatInd = false;
							for (int i=0; i<columnCount; i++) {							
								// An empty field becomes SQL NULL. If it is a sequence column, the
								// row is flagged so that insert binds it to the statement that
								// uses NEXTVAL for every sequence column.
								if (EMPTY_STRING.equals(columnValueList[i])) {
									rowMap.put(columnNameArr[i], null);
									if(columnSeqMap.containsKey(columnNameArr[i])) {
										seqPrepStatInd = true;
									}								
								} else {								
									rowMap.put(columnNameArr[i], columnValueList[i]);								
								}							
							}
							rowMap.put(SEQ_PREP_STAT, seqPrepStatInd);
							rowsList.add(rowMap);
							insertCount++;
							// The next line is read before the range check, so the pointer tested
							// is the end of that line; when it passes end, the line is dropped and
							// both loops stop.
							line = raf.readLine();
						} while (insertCount < thresholdLimit				
								&& line != null
								&& (end > 0 && raf.getFilePointer() <= end || end < 0));
					} catch(Exception e) {
						StringBuffer errMsgBuff = new StringBuffer();
						for(String errCol : errCols) {
							errMsgBuff.append(errCol + " : " + (rowMap == null ? null : rowMap.get(errCol)));
						}
						throw new Exception(e.toString() + " (" + errMsgBuff + ")");
					}
					// The cache map is passed on every call, so the statements are prepared only
					// once per table for the whole range.
					insert(rowsList, columnSeqMap, desDsName,
							tableRSMDPrepStatMap, errCols);
					System.out.println(threadId + "	" + new Date()
							+ "	Committed : " + insertCount);
					insertCount = 0;
					rowsList.clear();
				} while (line != null
						&& (end > 0 && raf.getFilePointer() <= end || end < 0));
			}
			System.out.println(threadId + "	" + new Date()
					+ "	Ended readFileAndInsert");
		} finally {
			if (raf != null) {
				raf.close();
			}
			// Statements stay open across batches and are closed only here, after the last batch
			// or on failure.
			Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
					.keySet().iterator();
			Object[] objArr = null;
			while (tableRSMDPrepStatMapIterator.hasNext()) {
				objArr = (Object[]) tableRSMDPrepStatMap
						.get(tableRSMDPrepStatMapIterator.next());
				if (objArr[1] != null) {
					((PreparedStatement) objArr[1]).close();
				}
				if (objArr[2] != null) {
					((PreparedStatement) objArr[2]).close();
				}
				if (objArr[3] != null) {
					((Statement) objArr[3]).close();
				}
			}				
		}
	}

	/**
	 * Binds every row to the cached statement chosen by its SEQ_PREP_STAT flag, executes the
	 * batches of every cached table and commits once. Any failure rolls back this call's rows and
	 * rethrows with the errCols values of the row being handled. Returns the same list it was
	 * given.
	 */
	public List insert(List insertList, Map<String, String> columnSeqMap,
			String dsName, Map tableRSMDPrepStatMap, List<String> errCols) throws Exception {
		Iterator insertListIterator = insertList.iterator();
		Map rowMap = null;
		PreparedStatement nSPrepStat = null;
		PreparedStatement sPrepStat = null;
		ResultSetMetaData rsmd = null;
		String tableName = null;
		Connection con = null;		
		try {
		try {
		// Auto-commit is turned off so the batches of this call form one transaction.
		con = ((DBDataSource) dbDataSourceMap.get(dsName)).getConn();
		con.setAutoCommit(false);
		int prepStatCount = 0;		
		while (insertListIterator.hasNext()) {
			
			rowMap = (Map) insertListIterator.next();
			tableName = (String) rowMap.get(TABLE_NAME);
			// The first row for a table decides the column lists of both statements, so later rows
			// need the same keys.
			if (tableRSMDPrepStatMap.get(tableName) == null) {
				populateTableRSMDPrepStatMap(tableRSMDPrepStatMap, tableName, con, rowMap, null, columnSeqMap);
			}
			rsmd = (ResultSetMetaData) ((Object[]) tableRSMDPrepStatMap
					.get(tableName))[0];
			nSPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
					.get(tableName))[1];
			sPrepStat = (PreparedStatement) ((Object[]) tableRSMDPrepStatMap
					.get(tableName))[2];
			// The plain statement gets a null columnSeqMap, so any sequence column with a value is
			// bound as an ordinary parameter there.
			if((Boolean)rowMap.get(SEQ_PREP_STAT)) {
				updatePrepStat(sPrepStat, rowMap, rsmd, null, true, columnSeqMap);
			} else {
				updatePrepStat(nSPrepStat, rowMap, rsmd, null, true, null);
			}
			prepStatCount++;			
			// Both batches are executed together, so neither grows past thresholdLimit rows
			// between flushes.
			if (prepStatCount == thresholdLimit) {
				nSPrepStat.executeBatch();
				sPrepStat.executeBatch();				
				prepStatCount = 0;
			}
		}
		// Flushes what is left for every table in the cache, including tables prepared in earlier
		// calls, whose batches are then empty.
		Iterator tableRSMDPrepStatMapIterator = tableRSMDPrepStatMap
				.keySet().iterator();
		Object[] objArr = null;
		while (tableRSMDPrepStatMapIterator.hasNext()) {
			objArr = (Object[]) tableRSMDPrepStatMap.get(tableRSMDPrepStatMapIterator.next());
			nSPrepStat = (PreparedStatement) objArr[1];
			sPrepStat = (PreparedStatement) objArr[2];			
			nSPrepStat.executeBatch();
			sPrepStat.executeBatch();
		}
		con.commit();
		} catch(Exception e) {
			if(con != null) {
				con.rollback();
			}
			StringBuffer errMsgBuff = new StringBuffer();
			for(String errCol : errCols) {
				errMsgBuff.append(errCol + " : " + (rowMap == null ? null : rowMap.get(errCol)));
			}
			throw new Exception(e.toString() + " (" + errMsgBuff + ")");
		}		
		} finally {
			if(con != null) {
				// Restored even after a rollback, so the connection is left with auto-commit on.
				con.setAutoCommit(true);
			}
		}
		return insertList;
	}
		
	/**
	 * Reads the table's column metadata from a one-row query using Oracle's ROWNUM; the metadata
	 * is available even when the table has no rows.
	 */
	private void populateTableRSMDPrepStatMap(Map tableRSMDPrepStatMap, String tableName, Connection con, Map rowMap, List whereList, Map<String, String> columnSeqMap) throws SQLException {
		ResultSetMetaData rsmd = null;
		Statement stat = con.createStatement();		
		ResultSet rs = stat.executeQuery("SELECT * FROM "+ tableName + " WHERE ROWNUM = 1");
		rsmd = rs.getMetaData();						
		Object[] tableObjects = new Object[6];
		tableObjects[0] = rsmd;
		// Both INSERTs are built from this row's keys; only slots 0 to 3 of the array are set.
		tableObjects[1] = con.prepareStatement(createInsertString(rowMap, rsmd, null));
		tableObjects[2] = con.prepareStatement(createInsertString(rowMap, rsmd, columnSeqMap));
		// Kept open while rsmd is in use; readFileAndInsert closes it, and with it rs.
		tableObjects[3] = stat;
		tableRSMDPrepStatMap.put(tableName, tableObjects);
	}
	
	/**
	 * Sets parameters in the same key order that createInsertString used to place them, then adds
	 * the row to the batch. Keys with no matching table column are skipped in both methods without
	 * using an index, which keeps positions aligned with the SQL.
	 */
	private void updatePrepStat(PreparedStatement prepStat, Map rowMap, ResultSetMetaData rsmd, List whereList, boolean colInd, Map<String, String> columnSeqMap) throws SQLException {
		Iterator rowMapIterator = null;
		Iterator whereListIterator = null;
		String colName = null;
		String colClassName = null;
		Object colValue = null;
		String colValueClassName = null;
		int sqlType = 0; 
		int i = 1;
		if (colInd) {			
			rowMapIterator = rowMap.keySet().iterator();
			while (rowMapIterator.hasNext()) {
				colName = (String) rowMapIterator.next();
				colValue = rowMap.get(colName);
				// The reference comparison works because the row maps are keyed with these same
				// constant strings.
				if (colName != TABLE_NAME && colName != SEQ_PREP_STAT) {
					colClassName = getColClassName(rsmd, colName);
					if (colClassName != null) {
						// In the sequence statement every sequence column is NEXTVAL and has no
						// placeholder, so the index is not advanced, whether its value is empty
						// or not.
						if (columnSeqMap != null && columnSeqMap.containsKey(colName)) {
							continue;
						}
						if (colValue == null) {
							sqlType = getColSqlType(rsmd, colName);
							prepStat.setNull(i, sqlType);
							i++;
							continue;
						}
						colValueClassName = colValue.getClass().getName();
						// A value already of the column's class, such as a String for a VARCHAR
						// column, is bound unchanged.
						if (colClassName.equals(colValueClassName)) {
							prepStat.setObject(i, colValue);
							i++;
						} else if (colValue instanceof String) {
							// Class names are matched by substring in this order, so TIMESTAMP is
							// tested before DATE. For example, java.util.Date, set for DATE
							// columns, contains DATE once upper-cased and is parsed with the
							// Date(String) constructor.
							colClassName = colClassName.toUpperCase();
							if (colClassName.indexOf("BIGDECIMAL") != -1) {
								prepStat.setObject(i, new BigDecimal((String) colValue));
							} else if (colClassName.indexOf("TIMESTAMP") != -1) {
								prepStat.setObject(i, new Timestamp(new Date((String) colValue).getTime()));
							} else if (colClassName.indexOf("DATE") != -1) {
								prepStat.setObject(i, new Date((String) colValue));
							} else if (colClassName.indexOf("STRING") != -1) {
								prepStat.setObject(i, colValue);
							} else if (colClassName.indexOf("BYTE") != -1) {
								prepStat.setObject(i, new Byte((String) colValue));
							} else if (colClassName.indexOf("SHORT") != -1) {
								prepStat.setObject(i, new Short((String) colValue));
							} else if (colClassName.indexOf("INT") != -1) {
								prepStat.setObject(i, new Integer((String) colValue));
							} else if (colClassName.indexOf("LONG") != -1) {
								prepStat.setObject(i, new Long((String) colValue));
							} else if (colClassName.indexOf("FLOAT") != -1) {
								prepStat.setObject(i, new Float((String) colValue));
							} else if (colClassName.indexOf("DOUBLE") != -1
									|| colClassName.indexOf("NUMBER") != -1) {
								prepStat.setObject(i, new Double((String) colValue));
							} else if (colClassName.indexOf("CHAR") != -1) {
								prepStat.setObject(i, new Character(((String) colValue).charAt(0)));
							} else if (colClassName.indexOf("BOOLEAN") != -1) {
								prepStat.setObject(i, new Boolean((String) colValue));
							}
							i++;
						}
					}
				}
			}
		}
		// Where-list values are bound after the column values, and only null or exact-class values
		// are set.
		if (whereList != null) {
			whereListIterator = whereList.iterator();			
			while (whereListIterator.hasNext()) {
				colName = (String) whereListIterator.next();
				colValue = rowMap.get(colName);
				if (colName != TABLE_NAME && colName != SEQ_PREP_STAT) {
					colClassName = getColClassName(rsmd, colName);
					if (colClassName != null) {
						if (colValue == null) {
							sqlType = getColSqlType(rsmd, colName);
							prepStat.setNull(i, sqlType);
							i++;
							continue;
						}
						colValueClassName = colValue.getClass().getName();
						if (colClassName.equals(colValueClassName)) {
							prepStat.setObject(i, colValue);
							i++;
						}
					}
				}
			}			
		}
		prepStat.addBatch();
	}

	/**
	 * Builds the INSERT from the row's keys that match a table column, in key order. With
	 * columnSeqMap, each sequence column gets seqName.NEXTVAL instead of '?'. For example, keys A
	 * and ID with ID mapped to S give (A,ID) VALUES (?,S.NEXTVAL).
	 */
	private String createInsertString(Map rowMap, ResultSetMetaData rsmd,
			Map<String, String> columnSeqMap) throws SQLException {
		StringBuffer insertStringBuff = new StringBuffer(EMPTY_STRING);
		StringBuffer insertCols = new StringBuffer(EMPTY_STRING);
		StringBuffer insertValues = new StringBuffer(EMPTY_STRING);
		Iterator rowMapIterator = rowMap.keySet().iterator();
		String colName = null;
		String colClassName = null;
		while (rowMapIterator.hasNext()) {
			colName = (String) rowMapIterator.next();
			if (colName != TABLE_NAME) {
				colClassName = getColClassName(rsmd, colName);
				if (colClassName != null) {
					if (columnSeqMap != null
							&& columnSeqMap.containsKey(colName)) {
						// A comma is added only when the buffer already holds a column.
						insertCols.append((insertCols.toString()
								.equals(EMPTY_STRING)) ? EMPTY_STRING
								: COMMA_STRING);
						insertCols.append(colName);
						insertValues.append((insertValues.toString()
								.equals(EMPTY_STRING)) ? EMPTY_STRING
								: COMMA_STRING);
						insertValues.append(columnSeqMap.get(colName) + DOT_STRING
								+ NEXTVAL_STRING);
					} else {
						insertCols.append(insertCols.toString().equals(
								EMPTY_STRING) ? EMPTY_STRING : COMMA_STRING);
						insertCols.append(colName);
						insertValues.append((insertValues.toString()
								.equals(EMPTY_STRING)) ? EMPTY_STRING
								: COMMA_STRING);
						insertValues.append(QUESTION_STRING);
					}
				}
			}
		}
		insertStringBuff.append("INSERT INTO ");
		insertStringBuff.append(rowMap.get(TABLE_NAME));
		insertStringBuff.append(" (");
		insertStringBuff.append(insertCols.toString());
		insertStringBuff.append(") VALUES (");
		insertStringBuff.append(insertValues);
		insertStringBuff.append(")");
		return insertStringBuff.toString();
	}

	/**
	 * Case-insensitive linear search that returns null for a name not in the table, which is how
	 * extra row keys are dropped.
	 */
	private String getColClassName(ResultSetMetaData rsmd, String colName)
			throws SQLException {
		String colClassName = null;
		int colCount = rsmd.getColumnCount();
		boolean found = false;
		for (int i = 1; i <= colCount && !found; i++) {
			if (rsmd.getColumnName(i).equalsIgnoreCase(colName)) {
				colClassName = rsmd.getColumnClassName(i);
				// Mapping a DATE column to java.util.Date sends string values to the DATE branch.
				if (rsmd.getColumnType(i) == Types.DATE) {
					colClassName = Date.class.getName();
				}
				found = true;
			}
		}
		return colClassName;
	}
	
	/**
	 * Returns 0 when the column is absent; the callers reach it only after getColClassName has
	 * found the column.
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
}
