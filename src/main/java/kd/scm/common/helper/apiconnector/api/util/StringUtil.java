package kd.scm.common.helper.apiconnector.api.util;

import kd.scm.common.util.ExceptionUtil;

/**
 * Static text helpers only; the private constructor prevents instances.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * The throwable's stack trace as text.
	 */
	public static String toString(Throwable e) {
		return ExceptionUtil.getStackTrace(e);
	}
}
