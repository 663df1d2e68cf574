// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

import kd.bos.stub.Store;

/** The type of an entity as built so far from what was set and saved. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }

    /**
     * An operation of the entity: its key, type and name. The stand-in has no operation metadata; an operation is
     * known by its key, which is also its type, with no localized name.
     */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        java.util.Map<String, Object> operate = new java.util.HashMap<>();
        operate.put("key", operationKey);
        operate.put("type", operationKey);
        operate.put("name", null);
        return operate;
    }
}
