/*
 * HSQLDB file-database backend: openConnection opens a JDBC connection to the given path, and the
 * statement factories reopen it when it has been closed. Execute commits after each statement,
 * while the first-value lookups read one column of the first row and swallow errors.
 * openConnection must be called before any other method, because conn stays null until then.
 */
package de.pelsalin.server.db.hsql;

import de.pelsalin.lng.LngLoader;
import de.pelsalin.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class HSQLDatabaseManager implements DatabaseManager {

	private Connection conn;
	private String filepath;
	private String username;
	private String passwort;
	
	public HSQLDatabaseManager(String filepath, String username, String passwort) {
		this.filepath = filepath;
		this.username = username;
		this.passwort = passwort;
	}
	
	@Override public String GetType() {
		return "HSQL";
	}
	
    @Override public synchronized void openConnection() throws SQLException, ClassNotFoundException {
        // The translation is a format string filled with the file path, printed without a newline
        // so SUCCESSFUL follows on the same line.
        System.out.print(String.format(LngLoader.GetTranslation("HSQL_CONNECTING") + " ", this.filepath));	
    	conn = DriverManager.getConnection("jdbc:hsqldb:file:" + this.filepath, this.username, this.passwort);
        System.out.println(LngLoader.GetTranslation("SUCCESSFUL"));	
        
    }

    @Override public Statement createStatement() throws SQLException {
        // Reopens a closed connection before the statement is created.
        if(conn.isClosed()) {
			try {
				this.openConnection();
			} catch (ClassNotFoundException e) {
			}
		}
    	return conn.createStatement();
    }
    
    @Override public PreparedStatement prepareStatement(String SQL) throws SQLException {
    	if(conn.isClosed()) {
			try {
				this.openConnection();
			} catch (ClassNotFoundException e) {
			}
		}
    	return conn.prepareStatement(SQL);
    }

    @Override public void closeConnection() {
        try {
			if (conn != null && !conn.isClosed()) {
				// Commits pending work before closing; failures here are ignored so the close is
				// still attempted, and the closed message prints in every case.
				try { this.Execute("commit"); } catch(Exception ignored) {}
				conn.close();
			}
		} catch (SQLException e) { }

        System.out.println(LngLoader.GetTranslation("DB_CONNECTION_CLOSED"));
    }
	   
    @Override public void Execute(String sql) throws Exception {
        try (Statement s = this.createStatement()) {
            s.execute(sql);
            // Each statement is followed by an explicit commit on the same Statement.
            s.execute("commit");
        } catch (Exception e) {
        	throw e;
        }
    }

    @Override public String GetFirstValue_String(String sql, String index) {
         try (Statement s = this.createStatement()) {
             try (ResultSet rs = s.executeQuery(sql)) {
                 if(rs.next()) {
                 	// index is a column label, read from the first row only; null results when
                 	// there is no row or any step throws.
                 	return rs.getString(index);
                 }
             } catch (Exception e) {
             }
         } catch (Exception e) { }
        return null;
    }
    
    @Override public int GetFirstValue_Integer(String sql, String index) {
         try (Statement s = this.createStatement()) {
             try (ResultSet rs = s.executeQuery(sql)) {
                 if(rs.next()) {
                 	// Returns -1 on no row or on error, while an SQL NULL reads as 0 through
                 	// getInt.
                 	return rs.getInt(index);
                 }
             } catch (Exception e) {
             }
         } catch (Exception e) { }
        return -1;
    }
    

}
