/*
 * One table column for Create.Table: name, type, length and NOT NULL flag.
 */
package de.pelsalin.server.db.easysql;

public class Column {
	
	public String name = "";
	public ColumnType columnType = ColumnType.VARCHAR;
	/**
	 * The default length 25 is written out only for the length-taking types Create lists, giving
	 * for example VARCHAR(25).
	 */
	public int size = 25;
	public boolean notnull = false;
	
	
	public Column(String name, ColumnType type) {
		this.name = name;
		columnType = type;
	}
	
	public Column(String name, ColumnType type, int size) {
		this.name = name;
		columnType = type;
		this.size = size;
	}
	
	public Column(String name, ColumnType type, boolean notnull) {
		this.name = name;
		columnType = type;
		this.notnull = notnull;
	}
	
	public Column(String name, ColumnType type, int size, boolean notnull) {
		this.name = name;
		columnType = type;
		this.size = size;
		this.notnull = notnull;
	}

}
