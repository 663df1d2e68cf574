// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

import kd.bos.stub.Store;

/** The type of an entity as built so far from what was set and saved. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}
