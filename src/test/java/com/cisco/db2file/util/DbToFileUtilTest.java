/*
 * Exports query results with DbToFileUtil into temporary files and compares the exact text
 * written. One H2 database, built once, holds EXPORT, with a value full of commas and quotes and a
 * timestamp, and MANY, with 1001 rows. The expected output puts the header first and separates
 * lines with "\n", with no trailing line break. Dates are written as MM/dd/yyyy and null is
 * written as an empty field. A value holding the separator, a quote or a line break is wrapped in
 * quotes, with each inner quote doubled.
 */
package com.cisco.db2file.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.TestDb;
import com.cisco.db2file.util.DbToFileUtil.FileType;
import com.cisco.vo.DBDataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbToFileUtilTest {

	private static final String URL = TestDb.url("db2file");
	private static final String QUERY = "SELECT ID, NAME, SINCE, NOTE FROM EXPORT ORDER BY ID";
	private static Map<String, DBDataSource> dataSources;

	@TempDir
	Path dir;

	@BeforeAll
	static void createTable() throws Exception {
		// Row 2 holds a time of 23:59, and the export is expected to keep only its date.
		TestDb.exec(URL, "CREATE TABLE EXPORT (ID NUMBER(10), NAME VARCHAR2(40), SINCE DATE, NOTE VARCHAR2(40))",
				"INSERT INTO EXPORT VALUES (1, 'plain', DATE '2024-01-15', NULL)",
				"INSERT INTO EXPORT VALUES (2, 'Smith, \"Bob\"', TIMESTAMP '2023-12-31 23:59:00', 'x')",
				"CREATE TABLE MANY (ID NUMBER(10))", "INSERT INTO MANY SELECT X FROM SYSTEM_RANGE(1, 1001)");
		dataSources = Collections.singletonMap("db", new DBDataSource(null, URL, "sa", ""));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	void csvHasTheHeaderThenOneLinePerRow() throws Exception {
		File file = dir.resolve("export.csv").toFile();

		new DbToFileUtil(dataSources).saveToFile(QUERY, "db", file.getPath(), FileType.CSV, ",", "ID,NAME,SINCE,NOTE");

		assertEquals("ID,NAME,SINCE,NOTE\n1,plain,01/15/2024,\n2,\"Smith, \"\"Bob\"\"\",12/31/2023,x", read(file));
	}

	@Test
	void txtTakesAnotherSeparator() throws Exception {
		File file = dir.resolve("export.txt").toFile();

		new DbToFileUtil("T1", dataSources).saveToFile(QUERY, "db", file.getPath(), FileType.TXT, "|", "ID|NAME|SINCE|NOTE");

		// 'Smith, "Bob"' is still quoted with "|" as the separator, because it contains a quote.
		assertEquals("ID|NAME|SINCE|NOTE\n1|plain|01/15/2024|\n2|\"Smith, \"\"Bob\"\"\"|12/31/2023|x", read(file));
	}

	@Test
	void valuesHoldingTheSeparatorAQuoteOrALineBreakAreQuoted() throws Exception {
		TestDb.exec(URL, "CREATE TABLE TEXTS (ID NUMBER(10), NOTE VARCHAR2(40))", "INSERT INTO TEXTS VALUES (1, 'a;b')",
				"INSERT INTO TEXTS VALUES (2, 'two' || CHAR(10) || 'lines')", "INSERT INTO TEXTS VALUES (3, 'say \"hi\"')");
		File file = dir.resolve("texts.txt").toFile();

		new DbToFileUtil(dataSources).saveToFile("SELECT ID, NOTE FROM TEXTS ORDER BY ID", "db", file.getPath(), FileType.TXT, ";", "ID;NOTE");

		// "a;b" is quoted only because ";" is the separator here, and the line break in row 2 is
		// kept inside the quotes.
		assertEquals("ID;NOTE\n1;\"a;b\"\n2;\"two\nlines\"\n3;\"say \"\"hi\"\"\"", read(file));
	}

	@Test
	void rowsBeyondOneBatchAreAllWritten() throws Exception {
		File file = dir.resolve("many.csv").toFile();

		new DbToFileUtil(dataSources).saveToFile("SELECT ID FROM MANY ORDER BY ID", "db", file.getPath(), FileType.CSV, ",", "ID");

		String[] lines = read(file).split("\n");
		assertEquals(1002, lines.length);
		assertEquals("500|501|1001", lines[500] + "|" + lines[501] + "|" + lines[1001]);
	}

	@Test
	void missingFileTypeThrowsAndLeavesOnlyTheHeader() throws Exception {
		File file = dir.resolve("old.csv").toFile();
		// The file already has content before the export.
		FileUtil.appendToFile(file, "an earlier export");

		Exception e = assertThrows(Exception.class,
				() -> new DbToFileUtil(dataSources).saveToFile(QUERY, "db", file.getPath(), null, ",", "ID,NAME"));

		assertEquals("Filetype not supported.", e.getMessage());
		// The earlier content is gone and the header is in place, so the file is rewritten with
		// the header before the missing file type is rejected.
		assertEquals("ID,NAME", read(file));
	}
}
