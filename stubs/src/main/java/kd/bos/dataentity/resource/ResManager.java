// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.resource;

/** Returns the text it is given, no translations, with its {0}, {1}... placeholders filled from the arguments. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
