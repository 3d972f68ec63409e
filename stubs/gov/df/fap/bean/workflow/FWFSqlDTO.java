package gov.df.fap.bean.workflow;

import java.io.Serializable;

/**
 * Stand-in for the platform's workflow SQL: the tables and the conditions that join a query to
 * the workflow tasks of a user, role, menu and status, to be appended after its from and where
 * clauses.
 */
public class FWFSqlDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Tables, written "table alias, ..." (the caller puts the comma before them). */
	private String table_clause = "";
	/** Conditions, written " and ...". */
	private String where_clause = "";

	public String getTable_clause() { return table_clause; }
	public void setTable_clause(String table_clause) { this.table_clause = table_clause; }
	public String getWhere_clause() { return where_clause; }
	public void setWhere_clause(String where_clause) { this.where_clause = where_clause; }
}
