// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Edit locks on one record for one operation (entity, operation, pk), held in this JVM. */
public class MutexHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean release(String entityKey, String operationKey, String pk) {
        return HELD.remove(entityKey + "/" + operationKey + "/" + pk);
    }
}
