// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Rows held in memory, iterated once as the host's DataSet is; the operations give new DataSets. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows) {
            copy.add(r.clone());
        }
        return new DataSet(meta, copy);
    }

    /** Rows of the other DataSet appended, matched to this one's fields by name. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(copy().rows);
        for (Object[] r : other.rows) {
            Object[] mapped = new Object[meta.getFieldCount()];
            for (int i = 0; i < mapped.length; i++) {
                int j = other.meta.getFieldIndex(meta.getField(i).getName());
                mapped[i] = j >= 0 ? r[j] : (j < 0 && i < r.length ? r[i] : null);
            }
            all.add(mapped);
        }
        return new DataSet(meta, all);
    }

    /** Sorts by "field" or "field desc" items. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int idx = meta.getFieldIndex(p[0], true);
            Comparator<Object[]> c = (a, b) -> {
                Object x = a[idx];
                Object y = b[idx];
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return ((Comparable) x).compareTo(y);
            };
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> sorted = new ArrayList<>(copy().rows);
        if (cmp != null) {
            sorted.sort(cmp);
        }
        return new DataSet(meta, sorted);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    static BigDecimal add(Object a, Object b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : new BigDecimal(a.toString());
        return b == null ? x : x.add(new BigDecimal(b.toString()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
