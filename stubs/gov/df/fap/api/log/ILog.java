package gov.df.fap.api.log;

/**
 * Stand-in for the platform's log service interface: the callers pass their class name and the
 * message.
 */
public interface ILog {

	void debug(String source, String message);

	void info(String source, String message);

	void warn(String source, String message);

	void error(String source, String message);
}
