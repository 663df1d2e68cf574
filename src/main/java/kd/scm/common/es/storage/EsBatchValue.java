/*
 * Holds one document for a batch operation: its id and the property values to store, kept as the
 * array given, not a copy.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;
import java.util.Arrays;

public class EsBatchValue implements Serializable {
    private Object id;
    private EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "EsBatchValue [id=" + id + ", values=" + Arrays.toString(values) + "]";
    }
}
