/*
 * Collects the rows that the sheet parser hands to handleRow, keyed by row number. The row just
 * before startImportRowIndex is taken as the title row, and each title's trailing ${key} names its
 * column's field. getColumnVal then builds a row's unique key from the cells under the unique-key
 * columns. Both settings should be made before the lookup methods are called; the default start
 * row 1 makes row 0 the title row.
 */
package kd.scm.common.datahandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.impt.SheetHandler;

/**
 * 收集引入文件的行：key 为行号，value 为 列号-单元格文本。标题行（开始引入行的上一行）的标题以 ${字段标识} 结尾
 */
public class DataImportSheetHandler extends SheetHandler {

    /**
     * TreeMaps keep rows sorted by row number, and each row's cells are copied into a TreeMap
     * sorted by column number.
     */
    private final Map<Integer, Map<Integer, String>> rows = new TreeMap<>();
    private int startImportRowIndex = 1;
    private List<String> uniqueColumnList = new ArrayList<>();

    @Override
    public void handleRow(ParsedRow row) {
        rows.put(row.getRowNum(), new TreeMap<>(row.getData()));
    }

    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }

    public int getStartImportRowIndex() {
        return startImportRowIndex;
    }

    public void setStartImportRowIndex(int startImportRowIndex) {
        this.startImportRowIndex = startImportRowIndex;
    }

    public void setUniqueColumnList(List<String> uniqueColumnList) {
        this.uniqueColumnList = uniqueColumnList;
    }

    private Map<Integer, String> getTitleRow() {
        // A start index of 0 or less also falls back to row 0; a missing title row becomes an
        // empty map, so no column has a key.
        Map<Integer, String> titleRow = rows.get(startImportRowIndex > 0 ? startImportRowIndex - 1 : 0);
        return titleRow == null ? new TreeMap<>() : titleRow;
    }

    /**
     * 列的字段标识，取标题中的 ${字段标识}，没有时为空串
     */
    public String getColumnName(int col) {
        String title = getTitleRow().get(col);
        if (title == null) {
            return "";
        }
        // Example: title "Qty${qty}" gives start 3 and end 8, so the key is qty. "${}" gives end =
        // start + 1, which is below start + 2, so the result is empty. Because lastIndexOf is
        // used, the last ${ wins.
        int start = title.lastIndexOf("${");
        int end = title.lastIndexOf('}');
        if (start < 0 || end < start + 2) {
            return "";
        }
        return title.substring(start + 2, end);
    }

    /**
     * 文件中各列的字段标识
     */
    public List<String> getImportColumnKeyList() {
        List<String> columnKeyList = new ArrayList<>();
        for (Integer col : getTitleRow().keySet()) {
            String columnName = getColumnName(col);
            if (!columnName.isEmpty()) {
                columnKeyList.add(columnName);
            }
        }
        return columnKeyList;
    }

    /**
     * 标题行带字段标识才是引入模板
     */
    public boolean isTemplate() {
        return !getImportColumnKeyList().isEmpty();
    }

    /**
     * 行的唯一键：各唯一键列的值用 _ 连接；文件中没有唯一键列或其值全为空时为 "null"
     */
    public String getColumnVal(int row) {
        Map<Integer, String> data = rows.get(row);
        StringBuilder val = new StringBuilder();
        boolean hasVal = false;
        // Example: unique columns [billno, seq] with cells PO-1 and a blank give "PO-1_"; if both
        // are blank the result is "null". A unique column that is missing from the title adds an
        // empty segment.
        for (int i = 0; i < uniqueColumnList.size(); i++) {
            String cellVal = null;
            // Searches the title columns for each unique column; the first column whose key
            // matches is used.
            for (Integer col : getTitleRow().keySet()) {
                if (uniqueColumnList.get(i).equals(getColumnName(col))) {
                    cellVal = data == null ? null : data.get(col);
                    break;
                }
            }
            if (cellVal != null && !cellVal.trim().isEmpty()) {
                hasVal = true;
            }
            if (i > 0) {
                val.append('_');
            }
            val.append(cellVal == null ? "" : cellVal.trim());
        }
        return hasVal ? val.toString() : "null";
    }
}
