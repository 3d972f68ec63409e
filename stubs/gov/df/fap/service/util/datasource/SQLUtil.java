package gov.df.fap.service.util.datasource;

/**
 * Stand-in for the platform's SQL dialect helper: pieces of SQL as the database of the
 * DataSource writes them, Oracle's (see TypeOfDB) or else the other dialect the callers write
 * (MySQL's).
 */
public class SQLUtil {

	/** The concatenation "a||' '||b" as the database writes it: as is in Oracle, else concat(a,' ',b). */
	public static String replaceLinkChar(String expression) {
		if (TypeOfDB.isOracle()) {
			return expression;
		}
		String[] parts = expression.split("\\|\\|");
		StringBuffer sql = new StringBuffer("concat(");
		for (int i = 0; i < parts.length; i++) {
			sql.append(i == 0 ? "" : ",").append(parts[i].trim());
		}
		return sql.append(")").toString();
	}

	/** Now as text yyyy-MM-dd HH:mm:ss, in SQL. */
	public static String getSysdateToCharSql() {
		return TypeOfDB.isOracle() ? "to_char(sysdate,'yyyy-mm-dd hh24:mi:ss')"
				: "date_format(sysdate(),'%Y-%m-%d %H:%i:%s')";
	}

	/** The next value of the sequence, in SQL. */
	public static String getSeqExpr(String sequence) {
		return TypeOfDB.isOracle() ? sequence + ".nextval" : "next value for " + sequence;
	}
}
