/*
 * Loads a data file into a database table in parallel. The bytes after startPos are cut into up to
 * threadCnt chunks, each starting at a line boundary, and one FileToDbThread is started for each
 * non-empty chunk. The caller then polls until every started thread has ended. Each thread gets
 * its own data-source map, while all threads share the same column name array and sequence map.
 * Failures are not thrown from the threads: each thread's stored exception message is gathered and
 * returned as a list, or joined into one string by the delimiter overload.
 */
package com.cisco.file2db.thread.impl;

import com.cisco.file2db.thread.FileToDbThread;
import com.cisco.vo.DBDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FileToDbProcessor {
	
	/**
	 * Returns one message per thread that stored an exception; an empty list means no thread
	 * reported a failure.
	 */
	public List<String> process(int threadCnt, File file, long startPos,
			Map<String, String> addlColValMap, String dsName, String dbUrl,
			String dbUserName, String dbPassword, String tableName,
			String[] columnArr, List<String> excIdentColList) throws Exception {

		List<String> exceptionList = new ArrayList<String>();
		// Zero asks for one chunk per available processor; a negative count skips the split loop
		// and leaves a single chunk.
		if (threadCnt == 0) {
			threadCnt = Runtime.getRuntime().availableProcessors();
		}
		// The sorted set keeps chunk starts in file order and drops duplicates, which arise when
		// one line is longer than a chunk so two seek points land on the same following line.
		SortedSet<Long> offsets = new TreeSet<Long>();
		offsets.add(startPos);		

		// Split the file into chunks that each begin at a line boundary
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		long filelength = file.length();
		for (int i = 1; i < threadCnt; i++) {
			// Seeks to the i-th equal share of the bytes after startPos, then reads past the next
			// newline so the chunk begins at a whole line. Example: length 1000, startPos 100 and
			// threadCnt 3 give seeks to 400 and 700, each moved forward to the byte after the
			// following '\n'.
			raf.seek(i * (filelength - startPos) / threadCnt + startPos);
			int read;
			do {
				read = raf.read();
			} while (read != '\n' && read != -1);
			// At end of file the pointer equals the file length, giving an empty chunk that the
			// start != end check below skips.
			offsets.add(raf.getFilePointer());
		}
		raf.close();

		String[] columnNameArr = new String[columnArr.length];		
		Map<String, String> columnSeqMap = new HashMap();
		// The same columnNameArr and columnSeqMap instances are passed to every thread below.
		FileToDbThread.updateColumnArr(columnArr, columnNameArr, columnSeqMap);
		
		Map<String, DBDataSource> dbDataSourceMap = null;
		
		Collection<Thread> threads = new ArrayList();
		FileToDbThread fileToDbThread = null;

		long start = 0L;
		long end = 0L;
		Object[] offsetsArr = offsets.toArray();
		for (int i = 0; i < offsetsArr.length; i++) {
			start = (Long) offsetsArr[i];
			// Each chunk runs up to the next offset; the last one runs to the end of the file.
			end = (i < offsetsArr.length - 1) ? (Long) offsetsArr[i + 1] : file.length();
			if (start != end) {
				dbDataSourceMap = new HashMap<String, DBDataSource>();
				// A fresh map per thread, copied again into the constructor, so no two threads
				// share a DBDataSource.
				dbDataSourceMap.put("currentSchema", new DBDataSource(dsName, dbUrl, dbUserName, dbPassword));
				fileToDbThread = new FileToDbThread("Thread" + i, new HashMap(
						dbDataSourceMap), file, start, end, columnNameArr,
						columnSeqMap, addlColValMap, "currentSchema",
						tableName, excIdentColList);
				fileToDbThread.start();
				threads.add(fileToDbThread);
			}
		}

		// Blocks until all started threads have finished, so the exception check below sees their
		// final state.
		areAlive(threads);

		Iterator<Thread> thds = threads.iterator();
		while (thds.hasNext()) {
			fileToDbThread = (FileToDbThread) thds.next();
			if (fileToDbThread.getException() != null) {
				exceptionList.add(fileToDbThread.getException().getMessage());
			}
		}
		
		return exceptionList;
	}

	/**
	 * Each pass stops at the first live thread it finds and sleeps 500 ms; the method returns only
	 * after a pass finds no thread alive. An empty collection returns at once.
	 */
	private void areAlive(Collection<Thread> threads)  throws InterruptedException {
		boolean areAlive = false;
		do {
			areAlive = false;
			Iterator<Thread> thds = threads.iterator();
			while (thds.hasNext() && !areAlive) {
				areAlive = thds.next().isAlive();
			}
			if (areAlive) {
				Thread.sleep(500);
			}
		} while (areAlive);
	}

	/**
	 * Same load, passing null as the URL, user name and password.
	 */
	public List<String> process(int threadCnt, File file, long startPos,
			Map<String, String> addlColValMap, String dsName, String tableName, String[] columnArr, List<String> excIdentColList)
			throws Exception {
		return process(threadCnt, file, startPos, addlColValMap, dsName,
				null, null, null, tableName, columnArr, excIdentColList);
	}

	/**
	 * Same load, but the failure messages come back as one string joined by delimeter, which is
	 * empty if no thread failed.
	 */
	public String process(int threadCnt, File file, long startPos,
			Map<String, String> addlColValMap, String dsName, String tableName, String[] columnArr, List<String> excIdentColList, String delimeter)
			throws Exception {		
		return join(process(threadCnt, file, startPos,
				addlColValMap, dsName, null, null, null,
				tableName, columnArr, excIdentColList), delimeter);
	}
	
	public static void main(String[] args) throws Exception {
		File file = new File("C:/Users/user1/Desktop/Projects/Rules/Base Rule-CyclicalityAdjuster.csv");
		BufferedReader headerReader = new BufferedReader(new FileReader(file));
		String headerLine = headerReader.readLine();
		headerReader.close();
		String tableHeaderLine = "RULENAME,STARTDATE,ENDDATE,SCMS,NODEID,GUID,HIERARCHYTYPE,HIERARCHYLEVEL,HIERARCHYVALUE,PERIOD,BANDDISCOUNT,REFURBISH_BANDDISCOUNT,OBJECT_ID SEQ#UPLOADSEQ";		
		Map<String, String> addColMap = new HashMap<String, String>();
		addColMap.put("USER_ID", "user1Test");
		List<String> errCols = new ArrayList<String>();
		errCols.add("RULENAME");
		
		FileToDbProcessor fileToDbProcessor = new FileToDbProcessor();
		
		// Starting at the header length plus two skips the header line, assuming it ends with a
		// two-byte line terminator.
		List<String> exceptionList = fileToDbProcessor.process(10, file, headerLine.length() + 2, addColMap, null, 
				"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db-host.example)(PORT=1524))(CONNECT_DATA=(SID=BRMSDEV)(Server=Dedicated)))",
				"db_user", "<password>", "grid_simcyclicalityadjuster", tableHeaderLine.split(","), errCols);
		
		System.out.println(join(exceptionList, ","));
	}
	
	/**
	 * Puts appendStr between items and none after the last; an empty list gives an empty string.
	 */
	private static String join(List<String> list, String appendStr) {
		StringBuffer strBuff = new StringBuffer();
		for(int i = 0; i < list.size() - 1; i++) {
			strBuff.append(list.get(i));
			strBuff.append(appendStr);
		}
		
		if(list.size() > 0) {
			strBuff.append(list.get(list.size() - 1));
		}
		
		return strBuff.toString();
	}
}
