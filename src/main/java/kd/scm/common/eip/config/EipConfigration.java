/*
 * Reads the EIP portal address and login from JVM system properties named scm.eip.*, afresh on
 * every call, so a changed property takes effect at once; host and port have local defaults.
 */
package kd.scm.common.eip.config;

/**
 * EIP门户（采购方ERP的 easportal）地址和登录账号，取自系统设置 scm.eip.*
 */
public final class EipConfigration {

    private EipConfigration() {
    }

    /**
     * 含协议，例 http://localhost
     */
    public static String getHOST() {
        return System.getProperty("scm.eip.host", "http://localhost");
    }

    public static String getPORT() {
        return System.getProperty("scm.eip.port", "8080");
    }

    public static String getUSER() {
        return System.getProperty("scm.eip.user", "");
    }

    public static String getPASSWORD() {
        return System.getProperty("scm.eip.password", "");
    }
}
