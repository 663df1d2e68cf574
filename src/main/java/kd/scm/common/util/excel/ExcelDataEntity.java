/*
 * Carries an export workbook together with its file name, the bill and entry keys and the exported
 * column keys. It also offers small helpers that create sheets, rows, the header and cell styles
 * on that workbook. The helpers work by sheet index, so createSheet must run first: POI's
 * getSheetAt throws when the index is out of range. The no-argument constructor leaves the
 * workbook unset.
 */
package kd.scm.common.util.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出的excel：工作簿、文件名、单据与单据体标识、导出的列
 */
public class ExcelDataEntity {

    private Workbook workbook;
    private String fileName;
    private String entityKey;
    private String entryKey;
    /** 标题中是否带字段标识（${key}），导入时据此对应字段 */
    private boolean addColumnKeyToHeader;
    /**
     * Starts as an empty list, so the getter returns null only if a caller sets null.
     */
    private List<String> columnKeyList = new ArrayList<>();

    public ExcelDataEntity() {
    }

    public ExcelDataEntity(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * 新建工作表，第一个工作表名为 Sheet0
     */
    public Sheet createSheet() {
        return workbook.createSheet();
    }

    /**
     * 在第一个工作表的第 0 行写标题
     */
    public void setExcelHeader(List<String> headers) {
        // createRow replaces any existing row 0, so calling this again drops the earlier header
        // cells.
        Row row = createRow(0, 0);
        for (int i = 0; i < headers.size(); i++) {
            // Column i takes headers[i]; for example, [material, qty] fill A1 and B1.
            row.createCell(i).setCellValue(headers.get(i));
        }
    }

    public Row createRow(int sheetIx, int rowIndex) {
        return workbook.getSheetAt(sheetIx).createRow(rowIndex);
    }

    /**
     * 设置单元格样式和列宽
     */
    public void setStyle(int sheetIx, int rowIndex, int colIndex, CellStyle style, int width) throws IOException {
        Sheet sheet = workbook.getSheetAt(sheetIx);
        // Unlike the cell, a missing row is not created here, so rows must be written before they
        // are styled.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            throw new IOException("row " + rowIndex + " not found");
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellStyle(style);
        // POI measures width in 1/256 of a character, for example 20 * 256 for twenty characters,
        // and the width applies to the whole column.
        sheet.setColumnWidth(colIndex, width);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }
}
