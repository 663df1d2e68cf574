package kd.scm.common.k3cloud.util;

/**
 * Log category of the calls to the external ERP web API (HttpJointSystemHelper, InvokeHelper).
 */
public final class K3CloudUtil {
    /**
     * Never instantiated; the class serves only as a log category.
     */
    private K3CloudUtil() {
    }
}
