/*
 * Builds and runs CREATE TABLE IF NOT EXISTS statements from Column descriptions, using
 * Core.databaseManager unless another manager is passed; the single-column overloads wrap their
 * column in an array.
 */
package de.pelsalin.server.db.easysql;

import de.pelsalin.main.Core;
import de.pelsalin.server.db.DatabaseManager;

import java.util.EnumSet;

public class Create {
	
	//=================================================
	//Create table with specified collumns
	//=================================================
	
	public static void Table(String tablename, Column[] collumns) throws Exception {
		
		Table(tablename, collumns, Core.databaseManager);
		
	}
	
	/**
	 * Each column becomes its quoted name, its type, an optional length and NOT NULL, then a
	 * comma, and the final comma is cut off, so collumns must not be empty; for Column("id",
	 * INTEGER) in table t the result is CREATE TABLE IF NOT EXISTS t ("id" INTEGER ), with no
	 * length because INTEGER takes none.
	 */
	public static void Table(String tablename, Column[] collumns, DatabaseManager db) throws Exception {
		String sql = "CREATE TABLE IF NOT EXISTS " + tablename + " (";
		for(Column col : collumns) {
			sql += "\"" + col.name + "\" " + col.columnType.toString().replace("_", "");
			// Only these types take a length; the others reject one on strict engines.
			if(col.size > 0 && EnumSet.of(ColumnType.NUMERIC, ColumnType.DECIMAL, ColumnType.FLOAT, ColumnType.CHARACTER, ColumnType.CLOB, ColumnType.VARCHAR).contains(col.columnType)) sql += "(" + col.size + ")";
			sql += " ";
			if(col.notnull) {
				sql += "NOT NULL";
			}
			sql += ",";
		}
		//Letztes Zeichen abschneiden
		sql = sql.substring(0, sql.length() - 1);
		sql += ")";
		
		//Befehl ausführen
		db.Execute(sql);
	}

	
	//=================================================
		//Create table with specified collumn
		//=================================================
		
		public static void Table(String tablename, Column col) throws Exception {
			Column[] collumns = { col };
			Table(tablename, collumns);
		}
		
		public static void Table(String tablename, Column col, DatabaseManager db) throws Exception {
			Column[] collumns = { col };
			Table(tablename, collumns, db);
		}
		
}
