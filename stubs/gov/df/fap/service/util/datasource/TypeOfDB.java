package gov.df.fap.service.util.datasource;

import gov.df.fap.util.factory.ServiceFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Stand-in for the platform's database type: read from the connection of the DataSource. H2 in
 * Oracle mode counts as Oracle, since it runs the Oracle SQL that the callers then write (nvl,
 * to_char(sysdate, ...), wm_concat), and not their other dialect (ifnull, date_format,
 * group_concat with user variables).
 */
public class TypeOfDB {

	public static boolean isOracle() {
		DataSource dataSource = (DataSource) ServiceFactory.getBean("dataSource");
		Connection con = DataSourceUtils.getConnection(dataSource);
		try {
			DatabaseMetaData meta = con.getMetaData();
			String product = meta.getDatabaseProductName();
			if (product.toLowerCase().indexOf("oracle") >= 0) {
				return true;
			}
			return "H2".equalsIgnoreCase(product) && "Oracle".equalsIgnoreCase(h2Mode(con));
		} catch (SQLException e) {
			throw new IllegalStateException("database type: " + e.getMessage(), e);
		} finally {
			DataSourceUtils.releaseConnection(con, dataSource);
		}
	}

	/** The compatibility mode of an H2 database. */
	private static String h2Mode(Connection con) throws SQLException {
		Statement statement = con.createStatement();
		try {
			ResultSet rs = statement.executeQuery(
					"select setting_value from information_schema.settings where setting_name = 'MODE'");
			return rs.next() ? rs.getString(1) : null;
		} finally {
			statement.close();
		}
	}
}
