// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.impt;

import java.util.Map;

/** Receives the rows of a sheet as the reader parses them. */
public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row: its index in the sheet and its non-blank cells' text by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
