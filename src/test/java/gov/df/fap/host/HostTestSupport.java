package gov.df.fap.host;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tests run the beans through the host, as the platform's pages do, on an in-memory database
 * that holds the schema and the data file; the context is shared by all tests of a run.
 */
public abstract class HostTestSupport {

	static {
		// Set before the host starts, so its context opens this database. In Oracle mode with
		// nulls sorted high, as Oracle sorts them. DB_CLOSE_DELAY=-1 keeps the data for the whole
		// run.
		System.setProperty("db.url", "jdbc:h2:mem:ebank;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		EBankHost.start();
	}

	/** A page's call: the bean's method with the JSON arguments, in one transaction. */
	protected static Object call(String bean, String method, String... jsonArgs) throws Throwable {
		return EBankHost.call(bean, method, jsonArgs);
	}

	protected static JdbcTemplate jdbc() {
		return EBankHost.start().getBean(JdbcTemplate.class);
	}

	protected static List<Map<String, Object>> rows(String sql, Object... args) {
		return jdbc().queryForList(sql, args);
	}

	protected static Object value(String sql, Object... args) {
		return jdbc().queryForObject(sql, Object.class, args);
	}
}
