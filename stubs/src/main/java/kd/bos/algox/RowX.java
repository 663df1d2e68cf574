// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algox;

import java.math.BigDecimal;

/** A writable row handed to reduce functions. */
public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public java.util.Date getDate(int index) {
        return (java.util.Date) values[index];
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object[] values() {
        return values;
    }
}
