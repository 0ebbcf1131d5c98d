/*
 * Holds one JDBC connection to an SQLite database file given at construction. openConnection must
 * run first; after that, createStatement and prepareStatement reopen a closed connection. Execute
 * and the first-value helpers go through createStatement and return sentinels instead of throwing.
 */
package de.pelsalin.server.db.sqlite;

import de.pelsalin.lng.LngLoader;
import de.pelsalin.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteDatabaseManager implements DatabaseManager {
	private Connection conn; 
	private String filepath;
	
	public SQLiteDatabaseManager(String filepath) {
		this.filepath = filepath;
	}
	
	@Override
	public String GetType() {
		return "SQLite";
	}
	
	@Override
	public synchronized void openConnection() throws SQLException, ClassNotFoundException {
		System.out.print(String.format(LngLoader.GetTranslation("SQLITE_CONNECTING") + " ", filepath));
		// Loading org.sqlite.JDBC registers the driver before DriverManager resolves the
		// jdbc:sqlite: URL; a ClassNotFoundException propagates here but is dropped by the
		// reconnect paths below.
		Class.forName("org.sqlite.JDBC");
		conn = DriverManager.getConnection("jdbc:sqlite:" + filepath);
		System.out.println(LngLoader.GetTranslation("SUCCESSFUL"));		
	}

	@Override
	public Statement createStatement() throws SQLException {
		// conn is dereferenced without a null check, so openConnection must have run once.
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
			if (conn != null && !conn.isClosed()) {
				// flush pending changes before closing
				try {Execute("commit");} catch (Exception ignore) { }
				conn.close();
			}
		} catch (SQLException ignore) {}	
		System.out.println(LngLoader.GetTranslation("DB_CONNECTION_CLOSED"));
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
			try(ResultSet rs = st.executeQuery(query)) {
				while(rs.next()) {
					// Only the first row is read; null means no row or a failed query.
					return rs.getString(collum);
				}
				
				return null;
			}

		} catch (Exception e) {return null;}
	}

	@Override
	public int GetFirstValue_Integer(String query, String collum) {
		try (Statement st = createStatement()) {
			try(ResultSet rs = st.executeQuery(query)) {
				while(rs.next()) {
					// A result of -1 stands for both an empty result and an error, and getInt
					// gives 0 for SQL NULL.
					return rs.getInt(collum);
				}
				
				return -1;
			}

		} catch (Exception e) {return -1;}
	}
}
