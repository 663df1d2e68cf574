// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values of new entry rows, by row and field, for a batch create. */
public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String key, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(key, value);
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
