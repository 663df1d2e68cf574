// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.login.utils;

/** The same text helpers as kd.bos.dataentity.utils.StringUtils. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
