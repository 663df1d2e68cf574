// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

/** The grid of an entry; it keeps the rows selected in it. */
public class EntryGrid extends Control {
    private final List<Integer> selectRows = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    /** Selects a row, clearing the other selected rows when asked. */
    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows.clear();
        }
        if (!selectRows.contains(row)) {
            selectRows.add(row);
        }
    }

    public int[] getSelectRows() {
        return selectRows.stream().mapToInt(Integer::intValue).toArray();
    }
}
