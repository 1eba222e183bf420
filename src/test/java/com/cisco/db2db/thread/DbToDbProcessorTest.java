/*
 * Runs DbToDbProcessor and SQLUtility against two H2 databases in Oracle mode, a source and a
 * target. Every test builds its own pair, with the status tables created in the target, and a
 * fresh DBDataSource map addressed as srcDb and trgDb. The vo helper describes one copy from SRC
 * to TRG keyed on ID and REGION, with "~" standing in for a null REGION. Each test then checks the
 * target rows and the status row that the processor writes for TRG.
 */
package com.cisco.db2db.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.TestDb;
import com.cisco.db2db.util.SQLUtility;
import com.cisco.db2db.vo.Db2DbVO;
import com.cisco.vo.DBDataSource;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbToDbProcessorTest {

	/**
	 * Static because JUnit makes a new test instance per test. The in-memory databases keep their
	 * data until the JVM exits (DB_CLOSE_DELAY=-1), so every test needs new names to start empty.
	 */
	private static int run = 0;
	private String src;
	private String trg;
	private Map<String, DBDataSource> dataSources;

	@BeforeEach
	void createDatabases() throws Exception {
		run++;
		src = TestDb.url("db2db_src" + run);
		trg = TestDb.url("db2db_trg" + run);
		TestDb.createStatusTables(trg);
		TestDb.exec(src, "CREATE TABLE SRC (ID NUMBER(10), REGION VARCHAR2(10), VAL VARCHAR2(20))");
		TestDb.exec(trg, "CREATE TABLE TRG (ID NUMBER(10), REGION VARCHAR2(10), VAL VARCHAR2(20))");
		dataSources = new HashMap<String, DBDataSource>();
		// A null JNDI name with a URL makes DBDataSource open its connection through
		// DriverManager.
		dataSources.put("srcDb", new DBDataSource(null, src, "sa", ""));
		dataSources.put("trgDb", new DBDataSource(null, trg, "sa", ""));
	}

	private Db2DbVO vo(String query) {
		Db2DbVO db2DbVO = new Db2DbVO();
		db2DbVO.setQuery(query);
		db2DbVO.setSrcDb("srcDb");
		db2DbVO.setTargetDb("trgDb");
		db2DbVO.setTargetTb("TRG");
		db2DbVO.setWhereList(Arrays.asList("ID", "REGION"));
		// Maps a null REGION to "~" so that rows whose key column is null can still match;
		// deleteMatchesANullKeyColumnWithoutADefault covers the case without this map.
		db2DbVO.setNvlMap(Collections.<String, Object>singletonMap("REGION", "~"));
		return db2DbVO;
	}

	private DbToDbProcessor processor(Db2DbVO db2DbVO) {
		// The run number is part of the name, so each test asks getInstance under a name no
		// earlier test used.
		return DbToDbProcessor.getInstance("DbToDbProcessorTest" + run, dataSources, Arrays.asList(db2DbVO));
	}

	private String target() throws Exception {
		return TestDb.rowsText(trg, "SELECT ID, REGION, VAL FROM TRG ORDER BY ID");
	}

	private String status() throws Exception {
		// Reads the counters of the single status row for TRG; every test that checks it expects
		// exactly one such row.
		return TestDb.rowsText(trg, "SELECT PROCESS_STATUS, ROWS_INSERTED, ROWS_UPDATED, ROWS_DELETED, ROWS_TOTAL"
				+ " FROM ICMS_AGENT_PROCESS WHERE TARGET_TABLE_NAME = 'TRG'");
	}

	@Test
	void initialLoadThenInsertCopySourceRowsAndRecordSuccess() throws Exception {
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'one')", "INSERT INTO SRC VALUES (2, NULL, 'two')",
				"INSERT INTO SRC VALUES (3, 'US', 'three')");
		Db2DbVO db2DbVO = vo("SELECT * FROM SRC WHERE ID > 1");
		db2DbVO.setInitQuery("SELECT * FROM SRC WHERE ID = 1");
		DbToDbProcessor dbProcessor = processor(db2DbVO);

		// The initial load copies only ID 1, and the insert then adds IDs 2 and 3; afterwards one
		// status row remains, with every count at zero.
		dbProcessor.processInitialLoad();
		assertEquals("[[1, EU, one]]", target());
		dbProcessor.processInsert();
		assertEquals("[[1, EU, one], [2, null, two], [3, US, three]]", target());
		assertEquals("[[SUCCESS, 0, 0, 0, 0]]", status());
	}

	@Test
	void insertOrUpdateUpdatesExistingKeysAlsoWithNullKeyColumnAndInsertsTheRest() throws Exception {
		TestDb.exec(trg, "INSERT INTO TRG VALUES (1, 'EU', 'old')", "INSERT INTO TRG VALUES (2, NULL, 'stale')");
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'alpha')", "INSERT INTO SRC VALUES (2, NULL, 'beta')",
				"INSERT INTO SRC VALUES (3, 'US', 'gamma')");

		processor(vo("SELECT * FROM SRC")).processInsertOrUpdate();

		assertEquals("[[1, EU, alpha], [2, null, beta], [3, US, gamma]]", target());
		// IDs 1 and 2 already exist and are updated, and ID 3 is new, so the counts are 1
		// inserted, 2 updated, 0 deleted and 3 in total.
		assertEquals("[[SUCCESS, 1, 2, 0, 3]]", status());
	}

	@Test
	void updateChangesOnlyExistingKeys() throws Exception {
		TestDb.exec(trg, "INSERT INTO TRG VALUES (1, 'EU', 'old')", "INSERT INTO TRG VALUES (2, NULL, 'stale')");
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'alpha')", "INSERT INTO SRC VALUES (2, NULL, 'beta')",
				"INSERT INTO SRC VALUES (9, 'US', 'unknown')");

		processor(vo("SELECT * FROM SRC")).processUpdate();

		// ID 9 is absent from the target, so an update alone leaves it out.
		assertEquals("[[1, EU, alpha], [2, null, beta]]", target());
	}

	@Test
	void deleteRemovesTheRowsNamedByTheDeleteQueryAlsoWithNullKeyColumn() throws Exception {
		TestDb.exec(trg, "INSERT INTO TRG VALUES (7, 'EU', 'x')", "INSERT INTO TRG VALUES (8, NULL, 'y')",
				"INSERT INTO TRG VALUES (9, 'EU', 'kept')");
		TestDb.exec(src, "INSERT INTO SRC VALUES (7, 'EU', NULL)", "INSERT INTO SRC VALUES (8, NULL, NULL)");
		// No copy query is set, only a delete query that names the keys to remove.
		Db2DbVO db2DbVO = vo(null);
		db2DbVO.setDeleteQuery("SELECT ID, REGION FROM SRC");

		processor(db2DbVO).processDelete();

		assertEquals("[[9, EU, kept]]", target());
		// IDs 7 and 8 match the delete query and are removed, 8 through its null REGION; ID 9 is
		// not named and stays, giving 2 deleted.
		assertEquals("[[SUCCESS, 0, 0, 2, 0]]", status());
	}

	@Test
	void insertOrUpdateAndDeleteRunsBothInThatOrder() throws Exception {
		TestDb.exec(trg, "INSERT INTO TRG VALUES (1, 'EU', 'old')");
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'alpha')", "INSERT INTO SRC VALUES (5, 'US', 'five')");
		Db2DbVO db2DbVO = vo("SELECT * FROM SRC");
		// The row that the insert brings is the one the delete names, so it is gone only in this order.
		db2DbVO.setDeleteQuery("SELECT ID, REGION FROM SRC WHERE ID = 5");

		processor(db2DbVO).processInsertOrUpdateAndDelete();

		assertEquals("[[1, EU, alpha]]", target());
		// One insert (ID 5), one update (ID 1), one delete (ID 5 again) and 2 source rows in
		// total.
		assertEquals("[[SUCCESS, 1, 1, 1, 2]]", status());
	}

	@Test
	void deleteMatchesANullKeyColumnWithoutADefault() throws Exception {
		TestDb.exec(trg, "INSERT INTO TRG VALUES (7, NULL, 'x')", "INSERT INTO TRG VALUES (8, 'EU', 'kept')");
		TestDb.exec(src, "INSERT INTO SRC VALUES (7, NULL, NULL)");
		Db2DbVO db2DbVO = vo(null);
		db2DbVO.setNvlMap(null);
		db2DbVO.setDeleteQuery("SELECT ID, REGION FROM SRC");

		processor(db2DbVO).processDelete();

		assertEquals("[[8, EU, kept]]", target());
	}

	@Test
	void dateColumnsAreCopied() throws Exception {
		// A plain DATE column, which the Oracle mode would turn into TIMESTAMP(0).
		TestDb.exec(src, "SET MODE REGULAR", "ALTER TABLE SRC ADD DUE DATE", "INSERT INTO SRC VALUES (1, 'EU', 'one', DATE '2026-12-17')");
		// Both tables get a plain DATE column, so the copy must carry a date value from a DATE
		// column into a DATE column.
		TestDb.exec(trg, "SET MODE REGULAR", "ALTER TABLE TRG ADD DUE DATE", "INSERT INTO TRG VALUES (1, 'EU', 'old', NULL)");

		processor(vo("SELECT * FROM SRC")).processInsertOrUpdate();

		assertEquals("[[1, one, 2026-12-17]]", TestDb.rowsText(trg, "SELECT ID, VAL, DUE FROM TRG"));
	}

	@Test
	void queryKeepsTheCaseOfItsLiterals() throws Exception {
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'one')", "INSERT INTO SRC VALUES (2, 'EU', 'ONE')");

		// Each result row is a map of column name to value, with an extra TABLE_NAME entry naming
		// the table in the query.
		List rows = new SQLUtility("query", dataSources, null).query("SELECT ID, VAL FROM SRC WHERE VAL = 'one'", "srcDb");

		assertEquals(1, rows.size());
		// Copying into a TreeMap sorts the keys, so the string form no longer depends on hash
		// order.
		assertEquals("{ID=1, TABLE_NAME=SRC, VAL=one}", new TreeMap((Map) rows.get(0)).toString());
	}

	@Test
	void timerRunsTheTimerActionOfTheVo() throws Exception {
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'one')");
		Db2DbVO db2DbVO = vo("SELECT * FROM SRC");
		db2DbVO.setTimerAction("insert");
		DbToDbProcessor dbProcessor = processor(db2DbVO);

		// Starts the timer with no delay; the loop below polls the target every 100 ms for up to
		// 10 s until the timer's insert has landed, and then stops the timer.
		dbProcessor.processTimer(0, 60000);
		long deadline = System.currentTimeMillis() + 10000;
		while (!"[[1, EU, one]]".equals(target()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		dbProcessor.cancel();

		assertEquals("[[1, EU, one]]", target());
	}

	@Test
	void processInfoUpdatesTheTmpRowOfTheTable() throws Exception {
		TestDb.exec(trg, "INSERT INTO ICMS_AGENT_PROCESS_TMP (TARGET_TABLE_NAME, PROCESS_STATUS) VALUES ('TRG', 'NEW')",
				"INSERT INTO ICMS_AGENT_PROCESS_TMP (TARGET_TABLE_NAME, PROCESS_STATUS) VALUES ('OTHER', 'NEW')");

		// 86400000 ms is one day after the epoch, which the row shows as 1970-01-02; only the TRG
		// row of the TMP table changes, and OTHER keeps its NEW status.
		processor(vo(null)).processInfo("trgDb", "TRG", new Date(86400000L), null, "DONE", "span done");

		assertEquals("[[TRG, 1970-01-02, null, DONE, span done], [OTHER, null, null, NEW, null]]",
				TestDb.rowsText(trg, "SELECT TARGET_TABLE_NAME, CAST(START_DATE AS VARCHAR2(10)), END_DATE,"
						+ " PROCESS_STATUS, PROCESS_NOTES FROM ICMS_AGENT_PROCESS_TMP ORDER BY TARGET_TABLE_NAME DESC"));
	}

	@Test
	void failedSourceQueryRecordsFailureWithTheStackTrace() throws Exception {
		processor(vo("SELECT * FROM NO_SUCH_TABLE")).processInsert();

		List<List<Object>> rows = TestDb.rows(trg,
				"SELECT PROCESS_STATUS, PROCESS_NOTES FROM ICMS_AGENT_PROCESS WHERE TARGET_TABLE_NAME = 'TRG'");
		assertEquals("FAILURE", rows.get(0).get(0));
		String notes = (String) rows.get(0).get(1);
		// The tab-prefixed "at" frame shows that the notes hold the whole stack trace, not just
		// the message.
		assertTrue(notes.contains("NO_SUCH_TABLE") && notes.contains("\tat com.cisco.db2db.util.SQLUtility.queryAndInsert"), notes);
	}

	@Test
	void logFilePathGetsTheLogLinesInMissingFolders(@TempDir Path dir) throws Exception {
		TestDb.exec(src, "INSERT INTO SRC VALUES (1, 'EU', 'one')");
		// The logs/db2db folders do not exist yet; the test expects them to be created.
		File logFile = dir.resolve("logs/db2db/sync.log").toFile();
		Db2DbVO db2DbVO = vo("SELECT * FROM SRC");
		db2DbVO.setLogFilePath(logFile.getPath());

		processor(db2DbVO).processInsert();

		String log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
		assertTrue(log.contains("\tStarted queryAndInsert") && log.contains("\tInsert Count : 1")
				&& log.contains("\tEnded queryAndInsert"), log);
	}

	@Test
	void insertOrUpdateOfMoreRowsThanTheThreshold() throws Exception {
		// 1200 existing keys plus one new key: the batch of 1201 rows must update 1200 and insert
		// 1.
		TestDb.exec(trg, "INSERT INTO TRG SELECT X, 'EU', 'old' FROM SYSTEM_RANGE(1, 1200)");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 1201; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("TABLE_NAME", "TRG");
			row.put("ID", new BigDecimal(i));
			row.put("REGION", "EU");
			row.put("VAL", "new");
			rows.add(row);
		}

		new SQLUtility("threshold", dataSources, null).insertOrUpdate(rows, "trgDb", Arrays.asList("ID", "REGION"), null);

		// 1201 rows in total, and every one of them carries the new value.
		assertEquals("[[1201, 1201]]", TestDb.rowsText(trg, "SELECT COUNT(*), SUM(CASE WHEN VAL = 'new' THEN 1 END) FROM TRG"));
	}
}
