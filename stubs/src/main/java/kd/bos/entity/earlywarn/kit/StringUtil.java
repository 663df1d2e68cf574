// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
