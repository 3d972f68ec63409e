package gov.df.fap.util;

import java.util.List;

/**
 * Stand-in for the platform's SQL helper.
 */
public class Tools {

	/** The largest list Oracle takes in one "in (...)". */
	private static final int IN_LIST_SIZE = 1000;

	/**
	 * The condition "alias.field in (...)" on the values, or-ed in lists of at most 1000. Type "2"
	 * writes the values as text (quoted); any other type writes them as they are (numbers). The
	 * alias may be empty. An empty list has no condition to write and is refused.
	 */
	public static String getInSql(String alias, String field, List values, String type) {
		String column = alias == null || alias.trim().length() == 0 ? field : alias.trim() + "." + field;
		if (values == null || values.isEmpty()) {
			throw new IllegalArgumentException("no values for " + column + " in (...)");
		}
		boolean text = "2".equals(type);
		StringBuffer sql = new StringBuffer("(");
		for (int i = 0; i < values.size(); i++) {
			if (i % IN_LIST_SIZE == 0) {
				sql.append(i == 0 ? "" : ") or ").append(column).append(" in (");
			} else {
				sql.append(",");
			}
			String value = String.valueOf(values.get(i));
			sql.append(text ? "'" + value.replace("'", "''") + "'" : value);
		}
		return sql.append("))").toString();
	}
}
