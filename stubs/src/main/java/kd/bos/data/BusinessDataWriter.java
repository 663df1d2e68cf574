// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Store;

/** Writes objects straight to the store, with no operation or validator. */
public class BusinessDataWriter {
    /**
     * This stub ignores the type, unlike the host, which saves through it.
     */
    public static void save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        Store.save(objects);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
