package gov.df.fap.bean.rule.dto;

import java.io.Serializable;

/**
 * Stand-in for the platform's data-right SQL: the tables and the conditions that restrict a
 * query to the rows a user may see, to be appended after its from and where clauses, and the
 * user and role to bind when the conditions hold "?" for them.
 */
public class FRightSqlDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private StringBuffer where_clause = new StringBuffer();
	private StringBuffer table_clause = new StringBuffer();
	private boolean data_right_flag;
	private boolean org_right_flag;
	private String user_id_by_right;
	private String role_id_by_right;

	/** Appends a condition, written as " and ...". */
	public void addWhere_clause(String condition) {
		where_clause.append(condition);
	}

	public String getWhere_clause() {
		return where_clause.toString();
	}

	/** Appends tables, written as ",table alias". */
	public void addTable_clause(String tables) {
		table_clause.append(tables);
	}

	public String getTable_clause() {
		return table_clause.toString();
	}

	/** Whether the conditions restrict by the rule's data rights (and hold the user and role). */
	public boolean isData_right_flag() { return data_right_flag; }
	public void setData_right_flag(boolean data_right_flag) { this.data_right_flag = data_right_flag; }
	/** Whether the conditions restrict by the user's organisations. */
	public boolean isOrg_right_flag() { return org_right_flag; }
	public void setOrg_right_flag(boolean org_right_flag) { this.org_right_flag = org_right_flag; }
	public String getUser_id_by_right() { return user_id_by_right; }
	public void setUser_id_by_right(String user_id_by_right) { this.user_id_by_right = user_id_by_right; }
	public String getRole_id_by_right() { return role_id_by_right; }
	public void setRole_id_by_right(String role_id_by_right) { this.role_id_by_right = role_id_by_right; }
}
