/*
 * Common contract for database backends whose defaults do nothing: GetType reports "undefined",
 * the statement factories give null, and the first-value lookups give null or -1, so
 * implementations override what they support.
 */
package de.pelsalin.server.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface DatabaseManager {
	
		public default String GetType() {
			return "undefined";
		}
	
		public default void openConnection() throws SQLException, ClassNotFoundException {
			
		}
		
		public default Statement createStatement() throws SQLException {
			return null;
		}
		
		public default PreparedStatement prepareStatement(String SQL) throws SQLException {
			return null;
		}

		
		public default void closeConnection() {
		}
		
		public default void Execute(String sql) throws Exception {
		}
		
		public default String GetFirstValue_String(String sql, String index) {
			return null;
		}
		
		public default int GetFirstValue_Integer(String sql, String index) {
			return -1;
		}
	
}
