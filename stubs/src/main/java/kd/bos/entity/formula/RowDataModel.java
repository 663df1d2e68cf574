// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** One row (a bill) that a formula reads its variables from. */
public class RowDataModel {
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, MainEntityType entityType) {
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** The value of a field path of the row ("billtype", "org.number"). */
    public Object getValue(String key) {
        return rowContext == null ? null : rowContext.get(key);
    }
}
