// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algo;


/** One row of a DataSet: values by field index or name. */
public class Row {
    protected final RowMeta meta;
    protected final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name, true)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public String getString(String name) {
        return getString(meta.getFieldIndex(name, true));
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Long getLong(String name) {
        return getLong(meta.getFieldIndex(name, true));
    }

    public Object[] values() {
        return values;
    }
}
