// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
