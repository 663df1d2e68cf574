// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.operate;

/**
 * Operation types. The stand-in's operations (EntityMetadataCache.getDataEntityOperate) all act on the entity's
 * data, so every named type is an entity operation.
 */
public class OperationTypeCache {
    public static boolean isEntityOperation(String operationType) {
        return operationType != null && !operationType.isEmpty();
    }
}
