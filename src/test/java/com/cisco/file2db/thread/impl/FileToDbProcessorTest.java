/*
 * Loads CSV files into H2 tables through FileToDbThread and FileToDbProcessor. The JNDI name
 * jdbc.loaddb resolves through a simple-jndi context rooted at stubs/jndi and reaches the
 * jndi_load database. Each table() call creates a new LOADEDn table and, only if it is missing,
 * the LOAD_SEQ sequence. file() then writes the header and the given lines under the same number.
 * The column specs mark ID as filled from LOAD_SEQ when its field is empty. ADD_COLS puts
 * USER_ID=tester on every row, and ERR_COLS names the column quoted in error messages.
 */
package com.cisco.file2db.thread.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.TestDb;
import com.cisco.db2file.util.DbToFileUtil;
import com.cisco.db2file.util.DbToFileUtil.FileType;
import com.cisco.file2db.thread.FileToDbThread;
import com.cisco.vo.DBDataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToDbProcessorTest {

	private static final String URL = TestDb.url("file2db");
	private static final String JNDI_URL = TestDb.url("jndi_load");
	private static final String HEADER = "ID,NAME,PRICE,SINCE";
	private static final String[] COLUMNS = {"ID SEQ#LOAD_SEQ", "NAME", "PRICE", "SINCE"};
	private static final Map<String, String> ADD_COLS = Collections.singletonMap("USER_ID", "tester");
	private static final List<String> ERR_COLS = Arrays.asList("NAME");
	/**
	 * Shared by table() and file(). file() must be called after table(), so that the file name
	 * uses the number of the table just created.
	 */
	private static int run = 0;

	@TempDir
	Path dir;

	@BeforeAll
	static void useJndiStandIn() {
		// These properties choose the initial JNDI context, so a DBDataSource that has no URL
		// looks its JNDI name up under stubs/jndi.
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleContextFactory");
		System.setProperty("org.osjava.sj.root", "stubs/jndi");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
	}

	private static String table(String url) throws Exception {
		String table = "LOADED" + (++run);
		TestDb.exec(url, "CREATE TABLE " + table + " (ID NUMBER(10), NAME VARCHAR2(60), PRICE NUMBER(10,2), SINCE DATE,"
				+ " USER_ID VARCHAR2(20))", "CREATE SEQUENCE IF NOT EXISTS LOAD_SEQ START WITH 100");
		return table;
	}

	private File file(String... lines) throws Exception {
		File file = dir.resolve("load" + run + ".csv").toFile();
		Files.write(file.toPath(), (HEADER + "\n" + String.join("\n", lines) + "\n").getBytes("UTF-8"));
		return file;
	}

	private static String loaded(String url, String table) throws Exception {
		return TestDb.rowsText(url, "SELECT ID, NAME, PRICE, TO_CHAR(SINCE, 'MM/DD/YYYY'), USER_ID FROM " + table
				+ " ORDER BY ID");
	}

	@Test
	void threadLoadsTheLinesBetweenTwoOffsetsFillingEmptySequenceColumns() throws Exception {
		String table = table(URL);
		File file = file(",first,1.5,01/15/2024", "7,second,2.25,02/29/2024", ",third,3,12/31/2023", "8,past end,1,01/01/2024");
		// The start offset skips the 19-character header and its line break (19 + 1 = 20), and the
		// end stops just before the last line, so "past end" is never loaded.
		long end = file.length() - "8,past end,1,01/01/2024\n".length();
		// LOAD_SEQ may already exist and have been advanced by an earlier test, so it is reset to
		// give 100 and 101.
		TestDb.exec(URL, "ALTER SEQUENCE LOAD_SEQ RESTART WITH 100");

		FileToDbThread thread = new FileToDbThread("T0", Collections.singletonMap("db", new DBDataSource(null, URL, "sa", "")),
				file, HEADER.length() + 1, end, COLUMNS, ADD_COLS, "db", table, ERR_COLS);
		thread.start();
		thread.join();

		assertNull(thread.getException());
		// The given ID 7 is kept, while the empty IDs take 100 and 101 in file order.
		assertEquals("[[7, second, 2.25, 02/29/2024, tester], [100, first, 1.5, 01/15/2024, tester],"
				+ " [101, third, 3, 12/31/2023, tester]]", loaded(URL, table));
	}

	@Test
	void aRowWithOneOfTwoSequenceColumnsEmptyTakesNextvalForBoth() throws Exception {
		TestDb.exec(URL, "CREATE TABLE TWO_SEQ (ID NUMBER(10), REF NUMBER(10), NAME VARCHAR2(60), USER_ID VARCHAR2(20))",
				"CREATE SEQUENCE ID_SEQ START WITH 100", "CREATE SEQUENCE REF_SEQ START WITH 500");
		File file = file(",7,first");

		// With -1 as the end offset the single line is still loaded.
		FileToDbThread thread = new FileToDbThread("T0", Collections.singletonMap("db", new DBDataSource(null, URL, "sa", "")),
				file, HEADER.length() + 1, -1, new String[] {"ID SEQ#ID_SEQ", "REF SEQ#REF_SEQ", "NAME"}, ADD_COLS, "db",
				"TWO_SEQ", ERR_COLS);
		thread.start();
		thread.join();

		assertNull(thread.getException());
		// The given REF 7 is replaced as well: ID takes 100 from ID_SEQ and REF takes 500 from
		// REF_SEQ.
		assertEquals("[[100, 500, first, tester]]", TestDb.rowsText(URL, "SELECT * FROM TWO_SEQ"));
	}

	@Test
	void severalThreadsLoadEveryLineOnce() throws Exception {
		String table = table(URL);
		String[] lines = new String[2500];
		for (int i = 0; i < lines.length; i++) {
			// PRICE cycles through i % 7 and the day through 1 to 9, so every line parses.
			lines[i] = (i + 1) + ",name " + (i + 1) + "," + (i % 7) + ",03/0" + (i % 9 + 1) + "/2024";
		}

		List<String> errors = new FileToDbProcessor().process(3, file(lines), HEADER.length() + 1, ADD_COLS, null, URL, "sa",
				"", table, COLUMNS, ERR_COLS);

		assertEquals(Collections.emptyList(), errors);
		// IDs 1 to 2500 sum to 2500 × 2501 / 2 = 3126250. The prices repeat 0 to 6 exactly 357
		// times (2500 = 357 × 7 + 1, and the extra i = 2499 has price 0), giving 21 × 357 = 7497.
		assertEquals("[[2500, 2500, 3126250, 7497, 2500]]", TestDb.rowsText(URL, "SELECT COUNT(*), COUNT(DISTINCT ID), SUM(ID),"
				+ " SUM(PRICE), COUNT(CASE WHEN NAME = 'name ' || ID AND USER_ID = 'tester' THEN 1 END) FROM " + table));
	}

	@Test
	void jndiNameLoadsThroughTheJndiDataSource() throws Exception {
		String table = table(JNDI_URL);

		// Passes a JNDI name in place of the URL, user and password.
		List<String> errors = new FileToDbProcessor().process(2, file("1,one,1,01/02/2024", "2,two,2,01/03/2024"),
				HEADER.length() + 1, ADD_COLS, "jdbc.loaddb", table, COLUMNS, ERR_COLS);

		assertEquals(Collections.emptyList(), errors);
		assertEquals("[[1, one, 1, 01/02/2024, tester], [2, two, 2, 01/03/2024, tester]]", loaded(JNDI_URL, table));
	}

	@Test
	void shortLinesComeBackAsMessagesJoinedByTheDelimiter() throws Exception {
		String table = table(JNDI_URL);
		File file = file("1,one,1,01/02/2024", "2,short one", "3,three,3,01/04/2024", "4,four,4,01/05/2024",
				"5,short two", "6,six,6,01/07/2024");

		// With a delimiter as the last argument, the errors come back as one string joined by it.
		String errors = new FileToDbProcessor().process(2, file, HEADER.length() + 1, ADD_COLS, "jdbc.loaddb", table, COLUMNS,
				ERR_COLS, " | ");

		String[] messages = errors.split(" \\| ");
		assertEquals(2, messages.length, errors);
		// Each message ends with the ERR_COLS value of its short line.
		assertTrue(messages[0].endsWith("(NAME : short one)") && messages[1].endsWith("(NAME : short two)"), errors);
	}

	@Test
	void exportedFileLoadsBackToTheSameValues() throws Exception {
		String table = table(URL);
		TestDb.exec(URL, "INSERT INTO " + table + " VALUES (1, 'Smith, \"Bob\"', 10.5, DATE '2024-01-15', 'tester')",
				"INSERT INTO " + table + " VALUES (2, 'a,b,,c', 0.25, DATE '2023-12-31', 'tester')",
				"INSERT INTO " + table + " VALUES (3, '\"quoted, twice\"', 3, DATE '2024-02-29', 'tester')");
		String before = loaded(URL, table);
		File file = dir.resolve("roundtrip.csv").toFile();
		Map<String, DBDataSource> dataSources = Collections.singletonMap("db", new DBDataSource(null, URL, "sa", ""));
		// Exports the three rows, including quoted commas and doubled quotes, in the header's
		// column order, so the file can be loaded back with the same column specs.
		new DbToFileUtil(dataSources).saveToFile("SELECT ID, NAME, PRICE, SINCE FROM " + table, "db", file.getPath(),
				FileType.CSV, ",", HEADER);
		// Empties the table so the reload alone decides what the final rows are.
		TestDb.exec(URL, "DELETE FROM " + table);

		List<String> errors = new FileToDbProcessor().process(2, file, HEADER.length() + 1, ADD_COLS, null, URL, "sa", "",
				table, COLUMNS, ERR_COLS);

		assertEquals(Collections.emptyList(), errors);
		assertEquals(before, loaded(URL, table));
	}
}
