/*
 * Tests exporting and importing a bill's entry grid through an anonymous subclass of
 * AbstractBillImportEdit hosted in a FormView. Helpers build a bill with typed entry fields, open
 * it with the toolbar and the grid, and click toolbar items. They also move workbooks through the
 * attachment file service and read or write cells by the ${key} marker in the header row. The
 * checks cover the exported data and template, an import that updates rows by sequence and adds
 * new ones, and the report for bad cells, duplicate keys and a wrong template.
 */
package kd.scm.common.datahandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs C11 (entry grid exported to Excel) and C12 (imported from Excel), through a bill form's plug-in. */
class BillImportEditTest {

    /**
     * Fields come as name-value pairs; for example, save(e, "number", "M") sets number to M, and
     * an odd count fails on the missing value.
     */
    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void prop(DynamicObjectType type, DynamicProperty p, String name, String title) {
        // A property already on the type is left alone, so building another bill whose type
        // already has these fields registers nothing twice.
        if (type.getProperty(name) != null) {
            return;
        }
        p.setName(name);
        p.setDisplayName(new LocaleString(title));
        type.registerProperty(p);
    }

    /** A bill whose entry fields are typed as its metadata would declare them, with two rows of material "m". */
    private static DynamicObject bill(String entity, String m) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.getDynamicObjectType().setDisplayName(new LocaleString("引入单"));
        // The header currency is a saved record with a price and amount precision of 2.
        bill.set("curr", save("calc_currency", "priceprecision", 2L, "amtprecision", 2L));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        DynamicObjectType entry = rows.getDynamicObjectType();
        BasedataProp material = new BasedataProp();
        material.setBaseEntityId("calc_material");
        prop(entry, material, "material", "物料");
        prop(entry, new DecimalProp(), "qty", "数量");
        prop(entry, new PriceProp(), "price", "单价");
        prop(entry, new BooleanProp(), "urgent", "加急");
        prop(entry, new DateProp(), "deliverdate", "交货日期");
        prop(entry, new TextProp(), "seq", "序号");
        DynamicObject mat = save("calc_material", "number", m, "name", "钢板");
        // Row 1 gets seq 1, qty 2, price 12.5 and urgent true; row 2 gets seq 2, qty 3, price 0
        // and urgent false; both rows share one material.
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", i);
            row.set("material", mat);
            row.set("qty", new BigDecimal(i + 1));
            row.set("price", new BigDecimal(i == 1 ? "12.5" : "0"));
            row.set("urgent", i == 1);
        }
        return bill;
    }

    /** The host opening the bill form with the plug-in (a minimal subclass) and its toolbar and grid. */
    private static FormView open(DynamicObject bill, AbstractBillImportEdit plugin) {
        FormView view = new FormView(new AbstractFormDataModel(bill));
        // These control keys must match the ones that the helpers below click and read.
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addControl(new EntryGrid("entryentity"));
        view.addPlugin(plugin);
        return view;
    }

    private static XSSFWorkbook download(FormView view) throws IOException {
        // The newest download is read, so each export is fetched right after its click.
        List<String> urls = view.getDownloads();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(urls.get(urls.size() - 1), out, "httpclient");
        return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    }

    private static XSSFWorkbook exportData(FormView view) throws IOException {
        ((Toolbar) view.getControl("advcontoolbarap")).itemClick("exportdata", "exportdata");
        return download(view);
    }

    /**
     * The workbook is uploaded under a unique import path, and the url goes to the toolbar's
     * upload event; the last shown message is the import report.
     */
    private static String importBook(FormView view, XSSFWorkbook book) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        String url = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("in.xlsx", "import/" + System.nanoTime() + ".xlsx", new ByteArrayInputStream(out.toByteArray())));
        ((Toolbar) view.getControl("advcontoolbarap")).upload(new Object[] {url});
        List<String> messages = view.getShownMessages();
        return messages.get(messages.size() - 1);
    }

    private static void cell(XSSFWorkbook book, int row, String key, String text) {
        XSSFSheet sheet = book.getSheetAt(0);
        for (Cell title : sheet.getRow(0)) {
            // A column is found by the ${key} suffix of its title. A missing row is created, and
            // createCell replaces whatever cell was already there.
            if (title.getStringCellValue().endsWith("${" + key + "}")) {
                Row r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
                r.createCell(title.getColumnIndex()).setCellValue(text);
            }
        }
    }

    private static String text(XSSFWorkbook book, int row, String key) {
        for (Cell title : book.getSheetAt(0).getRow(0)) {
            if (title.getStringCellValue().endsWith("${" + key + "}")) {
                Cell c = book.getSheetAt(0).getRow(row).getCell(title.getColumnIndex());
                // DataFormatter gives the text Excel would show, so a blank cell reads as "" while
                // an absent cell returns null.
                return c == null ? null : new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(c);
            }
        }
        return null;
    }

    @Test
    void exportsEntryDataAndTemplate() throws Exception {
        DynamicObject bill = bill("calc_impbill", "EX-1");
        bill.getDynamicObjectCollection("entryentity").get(0).set("deliverdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-15"));
        FormView view = open(bill, new AbstractBillImportEdit() { });

        XSSFWorkbook data = exportData(view);
        Row header = data.getSheet("Sheet0").getRow(0);
        assertEquals("物料${material}", header.getCell(0).getStringCellValue());
        // Six columns, as many as the fields registered in bill, each titled with its caption
        // followed by ${key}.
        assertEquals(6, header.getLastCellNum());
        // Basedata exports as its number, true exports as "是", the date keeps only the yyyy-MM-dd
        // part, and a zero price exports as an empty cell.
        assertEquals("EX-1", text(data, 1, "material"));
        assertEquals("12.5", text(data, 1, "price"));
        assertEquals("是", text(data, 1, "urgent"));
        assertEquals("2024-01-15", text(data, 1, "deliverdate"));
        assertEquals("", text(data, 2, "price"), "zero exports blank");
        assertTrue(view.getDownloads().get(0).endsWith(".xlsx"));
        assertFalse(view.isLoading());

        ((Toolbar) view.getControl("advcontoolbarap")).itemClick("exporttpl", "exporttpl");
        // The template is named after the bill's display caption with the template suffix, and it
        // holds only the header row, so its last row index is 0.
        assertTrue(view.getDownloads().get(1).endsWith("引入单模板.xlsx"));
        assertEquals(0, download(view).getSheetAt(0).getLastRowNum());
    }

    @Test
    void importsUpdatesByRowSeqAndAddsNewRows() throws Exception {
        DynamicObject bill = bill("calc_impbill", "IM-1");
        // a basedata id whose low 32 bits are 0 is still a real id
        DynamicObject bolt = save("calc_material", "id", 1L << 32, "number", "IM-2", "name", "螺栓");
        FormView view = open(bill, new AbstractBillImportEdit() { });
        XSSFWorkbook book = exportData(view);
        // Row 1 changes its material and qty, and row 2 re-enters its own material. Row 3 has no
        // seq, so it must be added, with a "否" flag and a slash-separated date.
        cell(book, 1, "material", "IM-2");
        cell(book, 1, "qty", "7");
        cell(book, 2, "material", "IM-1");
        String[][] added = {{"material", "IM-1"}, {"qty", "4"}, {"price", "9.5"}, {"urgent", "否"}, {"deliverdate", "2024/02/01"}};
        for (String[] kv : added) {
            cell(book, 3, kv[0], kv[1]);
        }

        // The report counts one added row and two updated rows, with no failures.
        assertEquals("引入新增成功1条，更新成功2条，失败0条。", importBook(view, book));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // The first row now points at the material found by number IM-2, and its qty is 7.
        assertEquals(bolt.getPkValue(), rows.get(0).getDynamicObject("material").getPkValue());
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals("IM-1", rows.get(2).getDynamicObject("material").getString("number"));
        assertEquals(0, new BigDecimal("9.5").compareTo(rows.get(2).getBigDecimal("price")));
        assertEquals(Boolean.FALSE, rows.get(2).get("urgent"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01"), rows.get(2).get("deliverdate"));
        // The grid's first selected row index is 1, that is, the second row.
        assertEquals(2, view.<EntryGrid>getControl("entryentity").getSelectRows()[0] + 1);
    }

    @Test
    void importRejectsWrongTemplateBadCellsAndDuplicateKeys() throws Exception {
        // the plug-in accepts "urgent" by its own rule; an earlier bad cell still fails the row
        FormView view = open(bill("calc_impbill", "RJ-1"), new AbstractBillImportEdit() {
            @Override
            protected boolean validateDataByHighLevlePro(Map<String, Object> values, Object setVal, String pro) {
                return "urgent".equals(pro);
            }
        });
        XSSFWorkbook book = exportData(view);
        // Row 1 puts a negative price ahead of a valid qty and material, and row 2 names a
        // material number that no basedata has, so both rows fail.
        cell(book, 1, "price", "-1");
        cell(book, 1, "qty", "9");
        cell(book, 1, "material", "RJ-1");
        cell(book, 2, "material", "NOPE");
        String msg = importBook(view, book);
        assertTrue(msg.startsWith("引入新增成功0条，更新成功0条，失败2条。"), msg);
        // The message counts the header as row 1, so the negative price on sheet row 1 is reported
        // as row 2.
        assertTrue(msg.contains("第2行属性“单价”不能为负数") && msg.contains("没有值为'NOPE'的基础资料"), msg);
        DynamicObject first = view.getModel().getEntryRowEntity("entryentity", 0);
        // Failed rows leave the bill unchanged: the first row keeps qty 2, not 9.
        assertEquals(0, new BigDecimal("2").compareTo(first.getBigDecimal("qty")));

        // Giving row 2 seq 1 and the same material makes it a duplicate of row 1, so the report
        // leads with the duplicate-row error and both rows fail.
        cell(book, 2, "seq", "1");
        cell(book, 2, "material", "RJ-1");
        cell(book, 1, "price", "1");
        assertTrue(importBook(view, book).startsWith("引入新增成功0条，更新成功0条，失败2条。\n存在重复的行数据"));

        // A header with no ${key} markers is rejected as a wrong template before any row is read.
        XSSFWorkbook plain = new XSSFWorkbook();
        plain.createSheet().createRow(0).createCell(0).setCellValue("物料");
        assertEquals("模板不对，请检查模板是否正确。", importBook(view, plain));
    }
}
