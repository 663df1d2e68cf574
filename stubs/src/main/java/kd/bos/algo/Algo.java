// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Makes in-memory DataSets from rows the caller supplies. */
public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new DataSet(meta, list);
    }

    @Override
    public String toString() {
        return name;
    }
}
