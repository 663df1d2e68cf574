// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.logging;

/** The business log: written to stderr. */
public class BizLog {
    public static void log(String message) {
        System.err.println("[BizLog] " + message);
    }
}
