package com.cisco.vo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * One named database: a JDBC URL with user and password, or, with no URL, a JNDI data source
 * name. It holds one connection, opened on first use and handed back until it is closed.
 */
public class DBDataSource {

	private String jndiDsName = null;
	private String url = null;
	private String user = null;
	private String password = null;
	private Connection conn = null;

	public DBDataSource(String jndiDsName, String url, String user, String password) {
		this.jndiDsName = jndiDsName;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getJndiDsName() {
		return jndiDsName;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * A connection closed here or by a caller is replaced by a new one on the next call.
	 */
	public synchronized Connection getConn() throws Exception {
		if (conn == null || conn.isClosed()) {
			if (url != null) {
				conn = DriverManager.getConnection(url, user, password);
			} else {
				conn = ((DataSource) new InitialContext().lookup(jndiDsName)).getConnection();
			}
		}
		return conn;
	}

	public synchronized void closeConnection() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
