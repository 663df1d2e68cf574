// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/** A DataSet grouped by key fields, in the order the keys first appear. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.add(new String[] {field, alias});
        return this;
    }

    private Map<List<Object>, List<Object[]>> groups() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(r[meta.getFieldIndex(k, true)]);
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    /** One row a group: the keys, then each sum. */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (String k : keys) {
            fields.add(meta.getField(meta.getFieldIndex(k, true)));
        }
        for (String[] s : sums) {
            fields.add(new Field(s[1], DataType.BigDecimalType));
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> g : groups().entrySet()) {
            Object[] row = Arrays.copyOf(g.getKey().toArray(), fields.size());
            for (int i = 0; i < sums.size(); i++) {
                int idx = meta.getFieldIndex(sums.get(i)[0], true);
                Object total = null;
                for (Object[] r : g.getValue()) {
                    total = DataSet.add(total, r[idx]);
                }
                row[keys.length + i] = total;
            }
            out.add(row);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    /** Hands each group's rows to the function; what it collects is the result. */
    public DataSet reduceGroup(GroupReduceFunction function) {
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> out.add(row.values().clone());
        for (List<Object[]> rows : groups().values()) {
            List<RowX> group = new ArrayList<>();
            for (Object[] r : rows) {
                group.add(new RowX(r.clone()));
            }
            function.reduce(group, collector);
        }
        return new DataSet(function.getResultRowMeta(), out);
    }
}
