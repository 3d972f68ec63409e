/*
 * Loads the classpath properties file once, as UTF-8 text, on the first lookup, and serves every
 * later getProperty from the cached Properties. load is synchronized so concurrent first calls
 * read the file only once.
 */
package gov.df.f_ebank.util.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取服务端配置文件 ebank-conf.properties（类路径下，UTF-8）
 */
public class PropertiesServerUtil {

	private static final String CONF_FILE = "/ebank-conf.properties";

	private static Properties properties;

	private static synchronized Properties load() {
		if (properties == null) {
			Properties props = new Properties();
			try {
				InputStream in = PropertiesServerUtil.class.getResourceAsStream(CONF_FILE);
				try {
					// A missing resource yields a null stream, which fails here and is reported
					// through the RuntimeException. Because properties stays null, the next lookup
					// tries to load again.
					props.load(new InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new RuntimeException("读取配置文件" + CONF_FILE + "失败：" + e.getMessage(), e);
			}
			properties = props;
		}
		return properties;
	}

	public static String getProperty(String key) {
		return load().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}
}
