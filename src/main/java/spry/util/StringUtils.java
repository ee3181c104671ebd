/*
 * Renders a throwable's stack trace, exactly as printStackTrace prints it, into a String.
 */
package spry.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {
	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
