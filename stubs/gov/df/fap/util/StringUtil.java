package gov.df.fap.util;

/**
 * Stand-in for the platform's string helper.
 */
public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** True for null, empty, blank or the text "null". */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim());
	}
}
