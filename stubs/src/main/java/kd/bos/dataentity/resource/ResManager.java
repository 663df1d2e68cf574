// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.resource;

/** Returns the text it is given; no translations. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text != null && args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }
}
