/*
 * Holds one JDBC connection to a MySQL server configured at construction. openConnection must run
 * first; after that, createStatement and prepareStatement reopen a closed connection. Execute and
 * both first-value helpers go through createStatement, and the helpers return a sentinel instead
 * of throwing.
 */
package de.pelsalin.server.db.mysql;

import de.pelsalin.lng.LngLoader;
import de.pelsalin.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLDatabaseManager implements DatabaseManager {
	private Connection conn; 
	private String ip;
	private String port;
	private String database;
	private String username;
	private String passwort;
	
	public MySQLDatabaseManager(String ip, String port, String database, String username, String passwort) {
		this.ip = ip;
		this.port = port;
		this.database = database;
		this.username = username;
		this.passwort = passwort;
	}
	
	@Override
	public String GetType() {
		return DatabaseManager.super.GetType();
	}
	
	@Override
	public synchronized void openConnection() throws SQLException, ClassNotFoundException {
		System.out.print(String.format(LngLoader.GetTranslation("MySQL_CONNECTING") + " ", ip, port, database, username));
		conn = DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/" + database, username, passwort);
		// raise the GROUP_CONCAT result limit for this session
		try (Statement st = conn.createStatement()) {
			st.execute("SET SESSION group_concat_max_len = 1000000;");
		}
		System.out.println(LngLoader.GetTranslation("SUCCESSFUL"));
	}
	
	@Override
	public Statement createStatement() throws SQLException {
		// Assumes openConnection has already run once, since conn is dereferenced without a null
		// check.
		if(conn.isClosed()) {
			try {
				openConnection();
			} catch (ClassNotFoundException ignore) {}
		}
		return conn.createStatement();
	}
	
	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if(conn.isClosed()) {
			try {
				openConnection();
			} catch (ClassNotFoundException ignore) {}
		}
		return conn.prepareStatement(sql);
	}
	
	@Override
	public void closeConnection() {	
		try {
			// The null check covers the case where openConnection never ran; close errors are
			// ignored and the message is printed in every case.
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException ignore) {}	
		System.out.println("Datenbankverbindung getrennt!");
	}
	
	@Override
	public void Execute(String query) throws Exception {
		try (Statement st = createStatement()) {
			st.execute(query);
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public String GetFirstValue_String(String query, String collum) {
		try (Statement st = createStatement()) {
			try(ResultSet rs = st.executeQuery(query);) {
				// The loop body returns on the first row, so only that row is read; null means
				// either no row or a failed query.
				while(rs.next()) {
					return rs.getString(collum);
				}
				
				return null;
			}

		} catch (Exception e) {return null;}
	}

	@Override
	public int GetFirstValue_Integer(String query, String collum) {
		try (Statement st = createStatement()) {
			try(ResultSet rs = st.executeQuery(query);) {
				// A result of -1 covers both an empty result and any exception, and JDBC getInt
				// gives 0 for SQL NULL, so a stored -1 cannot be told apart.
				while(rs.next()) {
					return rs.getInt(collum);
				}
				
				return -1;
			}

		} catch (Exception e) {return -1;}
	}
}
