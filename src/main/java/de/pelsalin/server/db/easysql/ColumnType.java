/*
 * SQL column types whose names Create writes into table definitions.
 */
package de.pelsalin.server.db.easysql;

public enum ColumnType {
	
	BOOLEAN,
	DATETIME,
	TINYINT,
	SMALLINT,
	INTEGER,
	BIGINT,
	NUMERIC,
	DECIMAL,
	FLOAT,
	DOUBLE,
	CHARACTER,
	CLOB,
	VARCHAR

}
