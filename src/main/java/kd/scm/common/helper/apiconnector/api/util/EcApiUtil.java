package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * E-commerce gateway checks.
 */
public final class EcApiUtil {

	private static final String EC_PLATFORM = "pbd_ecplatform";

	private EcApiUtil() {
	}

	/**
	 * Whether the e-commerce authorisation of the platform (system type, e.g. "jd") is open: an
	 * enabled row of pbd_ecplatform with that system type.
	 */
	public static boolean checkEcOpenStatus(String platformType) {
		// Both conditions must hold, so a platform whose rows are all disabled counts as closed.
		QFilter filter = new QFilter("systype", "=", platformType).and(new QFilter("enable", "=", true));
		// Any matching row is enough; duplicate rows make no difference.
		return QueryServiceHelper.exists(EC_PLATFORM, new QFilter[] {filter});
	}
}
