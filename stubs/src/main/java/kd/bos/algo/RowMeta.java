// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of a field, matched without regard to case; -1 when absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    public int getFieldIndex(String name, boolean failWhenAbsent) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failWhenAbsent) {
            throw new IllegalArgumentException("field not found: " + name);
        }
        return -1;
    }
}
