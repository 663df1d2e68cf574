package kd.scm.common.helper.apiconnector.api.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * The throwable's stack trace as text.
	 */
	public static String toString(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
