package gov.df.fap.util.where;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's query condition: the conditions a page sets, the table alias they
 * apply to, extra SQL and the ordering.
 */
public class WhereObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int IN_LIST_SIZE = 1000;

	private String alias = "display";
	private String detailAlias = "";
	private String relatingAlias = "";
	private String specialSql = "";
	private String orderBy = "";
	/** Pairs of field and the rest of its condition. */
	private final List conditions = new ArrayList();

	/** field in ('a','b',...), split into or-ed lists of at most 1000 values. */
	public static String inSql(String field, List values) {
		if (values == null || values.isEmpty()) {
			return field + " in ('')";
		}
		StringBuffer sql = new StringBuffer("(");
		for (int i = 0; i < values.size(); i++) {
			if (i % IN_LIST_SIZE == 0) {
				sql.append(i == 0 ? "" : ") or ").append(field).append(" in (");
			} else {
				sql.append(",");
			}
			sql.append("'").append(String.valueOf(values.get(i)).replace("'", "''")).append("'");
		}
		return sql.append("))").toString();
	}

	public void in(String field, List values) {
		conditions.add(new String[] { field, null });
		conditions.add(values);
	}

	public void and(String field, String operator, String value) {
		conditions.add(new String[] { field, " " + operator + " " + value });
		conditions.add(null);
	}

	public void addOrderBy(String order) {
		orderBy = (orderBy.length() == 0 ? " order by " : orderBy + ", ") + order;
	}

	/** The conditions, each as " and alias.field ...". */
	public String toString() {
		StringBuffer sql = new StringBuffer();
		String prefix = alias == null || alias.trim().length() == 0 ? "" : alias.trim() + ".";
		for (Iterator it = conditions.iterator(); it.hasNext();) {
			String[] condition = (String[]) it.next();
			List values = (List) it.next();
			sql.append(" and ");
			sql.append(condition[1] == null ? inSql(prefix + condition[0], values) : prefix + condition[0] + condition[1]);
		}
		return sql.toString();
	}

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getDetailAlias() { return detailAlias; }
	public void setDetailAlias(String detailAlias) { this.detailAlias = detailAlias; }
	public String getRelatingAlias() { return relatingAlias; }
	public void setRelatingAlias(String relatingAlias) { this.relatingAlias = relatingAlias; }
	public String getSpecialSql() { return specialSql; }
	public void setSpecialSql(String specialSql) { this.specialSql = specialSql; }
	public String getOrderBy() { return orderBy; }
	public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
