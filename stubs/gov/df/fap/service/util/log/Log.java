package gov.df.fap.service.util.log;

import gov.df.fap.api.log.ILog;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's log: the static error(String) and the injectable ILog bean, both
 * written through log4j.
 */
@Component
public class Log implements ILog {

	public static void error(String message) {
		Logger.getRootLogger().error(message);
	}

	public void debug(String source, String message) {
		Logger.getLogger(source).debug(message);
	}

	public void info(String source, String message) {
		Logger.getLogger(source).info(message);
	}

	public void warn(String source, String message) {
		Logger.getLogger(source).warn(message);
	}

	public void error(String source, String message) {
		Logger.getLogger(source).error(message);
	}
}
