// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.logging;

/** Logs to stderr. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        Throwable t = null;
        int from = 0;
        for (Object a : args == null ? new Object[0] : args) {
            int i = sb.indexOf("{}", from);
            if (a instanceof Throwable && i < 0) {
                t = (Throwable) a;
            } else if (i >= 0) {
                String text = String.valueOf(a);
                sb.replace(i, i + 2, text);
                from = i + text.length();
            }
        }
        System.err.println(level + " " + name + " - " + sb);
        if (t != null && Boolean.getBoolean("stub.log.trace")) {
            t.printStackTrace();
        } else if (t != null) {
            System.err.println("    " + t);
        }
    }

    public void info(String msg, Object... args) { write("INFO", msg, args); }
    public void warn(String msg, Object... args) { write("WARN", msg, args); }
    public void error(String msg, Object... args) { write("ERROR", msg, args); }
    public void debug(String msg, Object... args) { if (Boolean.getBoolean("stub.log.debug")) { write("DEBUG", msg, args); } }
    public void warn(Throwable t) { write("WARN", "", t); }
    public void error(Throwable t) { write("ERROR", "", t); }
    public boolean isInfoEnabled() { return true; }
    public boolean isWarnEnabled() { return true; }
}
