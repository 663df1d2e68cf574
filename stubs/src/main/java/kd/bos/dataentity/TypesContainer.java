// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity;

/** Creates plug-in objects from their class names (the host's type registry). */
public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) getOrRegister(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static final java.util.Map<String, Object> SINGLETONS = new java.util.concurrent.ConcurrentHashMap<>();

    /** One shared instance per class name. */
    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getOrRegister(String className) {
        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no type " + className, e);
        }
    }
}
