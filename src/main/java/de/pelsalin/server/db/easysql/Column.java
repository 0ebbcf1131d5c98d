package de.pelsalin.server.db.easysql;

public class Column {
	
	public String name = "";
	public ColumnType columnType = ColumnType.VARCHAR;
	public int size = 25;
	public boolean notnull = false;
	
	
	public Column(String tablename, ColumnType type) {
		name = tablename;
		columnType = type;
	}
	
	public Column(String tablename, ColumnType type, int size) {
		name = tablename;
		columnType = type;
		this.size = size;
	}
	
	public Column(String tablename, ColumnType type, boolean notnull) {
		name = tablename;
		columnType = type;
		this.notnull = notnull;
	}
	
	public Column(String tablename, ColumnType type, int size, boolean notnull) {
		name = tablename;
		columnType = type;
		this.size = size;
		this.notnull = notnull;
	}

}
