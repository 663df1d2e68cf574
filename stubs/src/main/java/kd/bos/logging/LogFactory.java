// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
