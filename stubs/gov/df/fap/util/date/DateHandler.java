package gov.df.fap.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stand-in for the platform's date helper: dates relative to today as text.
 */
public class DateHandler {

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/** The date the given number of days from today, as yyyy-MM-dd. */
	public static String getDateFromNow(int days) {
		return getDateFromNow(days, "yyyy-MM-dd");
	}

	public static String getDateFromNow(int days, String format) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(format).format(day.getTime());
	}

	public static String getToday() {
		return getDateFromNow(0);
	}

	/** The time stamp of a record's last change, yyyy-MM-dd HH:mm:ss. */
	public static String getLastVerTime() {
		return getDateFromNow(0, "yyyy-MM-dd HH:mm:ss");
	}
}
