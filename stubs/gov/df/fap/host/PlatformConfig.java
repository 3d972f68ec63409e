package gov.df.fap.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Stand-in for the platform's wiring: the settings (platform.properties, each key overridable by
 * a system property of the same name), the DataSource on an H2 database in Oracle mode with the
 * schema applied on start (and the data file on a new database), and the transaction manager.
 */
@Configuration
public class PlatformConfig {

	private static Properties settings;

	/** A setting: the system property of that name, else platform.properties. */
	public static synchronized String setting(String key) {
		if (settings == null) {
			Properties props = new Properties();
			try {
				InputStream in = PlatformConfig.class.getResourceAsStream("/platform.properties");
				try {
					props.load(new InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("platform.properties: " + e.getMessage(), e);
			}
			settings = props;
		}
		return System.getProperty(key, settings.getProperty(key, "")).trim();
	}

	@Bean
	public DataSource dataSource() throws Exception {
		JdbcConnectionPool pool = JdbcConnectionPool.create(setting("db.url"), setting("db.user"), setting("db.password"));
		Connection con = pool.getConnection();
		try {
			ResultSet rs = con.getMetaData().getTables(null, null, "EBANK_CONF_PARAM", null);
			boolean fresh = !rs.next();
			rs.close();
			ScriptUtils.executeSqlScript(con, new EncodedResource(new ClassPathResource("schema.sql"), "UTF-8"));
			if (fresh) {
				ScriptUtils.executeSqlScript(con, new EncodedResource(new ClassPathResource("data.sql"), "UTF-8"));
			}
		} finally {
			con.close();
		}
		return pool;
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public PlatformTransactionManager transactionManager(DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}
}
