// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** The log database: rows are kept in the stand-in store under their entity. */
public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> dataEntities) {
        return Store.save(dataEntities.toArray(new DynamicObject[0]));
    }
}
