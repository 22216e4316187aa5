package utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's log, written to standard output with a timestamp on each line.
 */
public class SystemOut {

	/**
	 * Prints one line of the log.
	 */
	public static synchronized void println(String line) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
	}

	/**
	 * Prints a throwable with its stack trace, to standard error when toStandardError is set.
	 */
	public static void printStackTrace(Throwable t, boolean toStandardError) {
		printStackTrace(t, toStandardError, false);
	}

	/**
	 * Prints a throwable, with its stack trace unless messageOnly is set, to standard error when
	 * toStandardError is set.
	 */
	public static synchronized void printStackTrace(Throwable t, boolean toStandardError, boolean messageOnly) {
		if (messageOnly) {
			println(t.toString());
		}
		else {
			t.printStackTrace(toStandardError ? System.err : System.out);
		}
	}
}
