package com.cisco;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** H2 in Oracle mode, standing in for the Oracle databases in the tests. */
public final class TestDb {

	public static String url(String name) {
		return "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
	}

	public static void exec(String url, String... sqls) throws Exception {
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement stat = con.createStatement()) {
			for (String sql : sqls) {
				stat.execute(sql);
			}
		}
	}

	/** Runs the status tables' DDL that ships with the main code. */
	public static void createStatusTables(String url) throws Exception {
		try (InputStream in = TestDb.class.getResourceAsStream("/icms_agent_process.sql")) {
			for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
				if (!sql.trim().isEmpty()) {
					exec(url, sql);
				}
			}
		}
	}

	/** Every row of the query, each as a list of its column values. */
	public static List<List<Object>> rows(String url, String sql) throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement stat = con.createStatement();
				ResultSet rs = stat.executeQuery(sql)) {
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.add(value instanceof java.sql.Clob ? rs.getString(i) : value);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public static String rowsText(String url, String sql) throws Exception {
		return rows(url, sql).toString();
	}
}
