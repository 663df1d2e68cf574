// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
    public static String defaultString(String s) { return s == null ? "" : s; }
    public static String defaultString(String s, String d) { return s == null ? d : s; }
    public static boolean endsWithIgnoreCase(String s, String suffix) { return s != null && suffix != null && s.toLowerCase().endsWith(suffix.toLowerCase()); }
    public static boolean isNumeric(String s) { return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit); }
}
