/*
 * Checks that SplitRowUtils.spiltEntryRow splits one entry row of a bill into several rows, driven
 * by a saved pbd_splitrow configuration. bill() registers form metadata for the entry's controls
 * and seeds a two-row bill. config() saves the configuration that marks each field as copied,
 * split or defaulted and names the plug-in class. The split call then fills the new rows and hands
 * them to that plug-in. EvenQtyPlugin is the plug-in the first test names; the second test calls
 * the split before any configuration exists, and then with an empty plug-in name.
 */
package kd.scm.common.splitrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job C10: an entry row split into N rows, as the split button's plug-in calls it. */
class SplitRowTest {

    /** The bill's split plug-in: shares the source row's qty out evenly over the split rows. */
    public static class EvenQtyPlugin implements ISplitRowParamService {
        /**
         * Reads the source row and the new row indexes from the parameter and gives every one of
         * them an equal share of the source qty, so the source row's own qty is overwritten too.
         * With qty 9 and two new rows, 9 / (2 + 1) gives 3 for the source row and for each new
         * row.
         */
        @Override
        public void calSplitRowFields(SplitRowParamDTO param) {
            DynamicObjectCollection rows = param.getDataEntity().getDynamicObjectCollection(param.getEntryKey());
            DynamicObject src = rows.get(param.getSrcRowIndex());
            // divide with no MathContext needs an exact result: 9 over 3 works, but a share with
            // no terminating decimal, such as 10 over 3, makes BigDecimal throw
            // ArithmeticException.
            BigDecimal each = src.getBigDecimal("qty").divide(new BigDecimal(param.getNewRowIndex().size() + 1));
            src.set("qty", each);
            param.getNewRowIndex().forEach(i -> rows.get(i).set("qty", each));
        }
    }

    /**
     * Saves form metadata for the entity before building the bill, so the split can find an editor
     * type for material, daterange and note. Row 0 is then seeded with every kind of field, and
     * row 1 with qty only.
     */
    private static DynamicObject bill(String entity) {
        FormMetadata form = new FormMetadata(entity);
        form.getItems().add(new ControlAp<>("material", BasedataPropEdit::new));
        // The date range control is backed by two fields, startdate and enddate, which the first
        // test expects to reach the split rows as a pair.
        form.getItems().add(new ControlAp<>("daterange", () -> new DateRangeEdit(null, "startdate", "enddate")));
        form.getItems().add(new ControlAp<>("note", FieldEdit::new));
        MetadataDao.save(form);

        // The material is saved first so the row refers to a persisted record.
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("calc_material");
        material.set("number", "SR-1");
        SaveServiceHelper.save(new DynamicObject[] {material});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        row.set("material", material);
        row.set("qty", new BigDecimal("9"));
        row.set("note", "first");
        row.set("startdate", new Date(0));
        // 86400000 ms is one day after the epoch start used for startdate.
        row.set("enddate", new Date(86400000L));
        // Gives the source row one entryentity_lk sub-row; the first test expects its sid and
        // sbillid values on a new row.
        DynamicObject lk = row.getDynamicObjectCollection("entryentity_lk").addNew();
        lk.set("entryentity_lk_stableid", 7L);
        lk.set("entryentity_lk_sbillid", 70L);
        lk.set("entryentity_lk_sid", 700L);
        // A second row with qty 5 and nothing else; it shows where new rows land, because it must
        // move to index 3 when rows are inserted after row 0.
        rows.addNew().set("qty", new BigDecimal("5"));
        return bill;
    }

    /**
     * Saves the configuration for the given bill and entry keys with billstatus C, naming the
     * plug-in class to call.
     */
    private static void config(String billKey, String pluginName) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("pbd_splitrow");
        cfg.set("billstatus", "C");
        cfg.set("billkey", billKey);
        cfg.set("entrykey", "entryentity");
        cfg.set("pluginname", pluginName);
        String[][] fields = {{"material", "copy"}, {"daterange", "copy"}, {"note", "copy"}, {"qty", "split"}, {"remark", "default"}};
        // Each field row sets exactly one of copyrow, splitrow and defaultrow from its mode. Only
        // the default mode gets a defaultvalue, "split", which the first test reads back from
        // remark.
        for (String[] f : fields) {
            DynamicObject e = cfg.getDynamicObjectCollection("entryentity").addNew();
            e.set("currentmetadatakey", f[0]);
            e.set("copyrow", "copy".equals(f[1]));
            e.set("splitrow", "split".equals(f[1]));
            e.set("defaultrow", "default".equals(f[1]));
            e.set("defaultvalue", "default".equals(f[1]) ? "split" : "");
        }
        SaveServiceHelper.save(new DynamicObject[] {cfg});
    }

    @Test
    void splitsRowAfterSelectedRowCopyingFieldsAndLinks() throws Exception {
        DynamicObject bill = bill("calc_splitbill");
        config("calc_splitbill", EvenQtyPlugin.class.getName());

        // Splits row 0 with createtype "1" into 3 rows in all. The count includes the source row,
        // so 2 new rows are inserted at indexes 1 and 2, and the old row 1 moves to index 3,
        // giving 4 rows.
        new SplitRowUtils().spiltEntryRow("calc_splitbill", "entryentity", 0, "1", 3, bill);

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(4, rows.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, new BigDecimal("3").compareTo(rows.get(i).getBigDecimal("qty")));
        }
        // Only the source row and the new rows take part in the share, so the moved row keeps its
        // 5.
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(3).getBigDecimal("qty")));
        DynamicObject split = rows.get(1);
        assertEquals("first", split.getString("note"));
        assertEquals("split", split.getString("remark"));
        // material is configured as copy, yet the test expects it empty on the split row, while
        // note and both date range fields are copied.
        assertNull(split.get("material"), "basedata is not copied");
        assertEquals(new Date(0), split.get("startdate"));
        assertEquals(new Date(86400000L), split.get("enddate"));
        DynamicObjectCollection lk = rows.get(2).getDynamicObjectCollection("entryentity_lk");
        assertEquals(1, lk.size());
        assertEquals(700L, lk.get(0).get("entryentity_lk_sid"));
        assertEquals(70L, lk.get(0).get("entryentity_lk_sbillid"));
    }

    @Test
    void splitNeedsAuditedConfigAndPlugin() {
        DynamicObject bill = bill("calc_splitbill2");
        // No configuration exists yet for calc_splitbill2, so this call must fail with the
        // missing-configuration message. The final row count of 3 also shows that this failed call
        // added no row.
        KDBizException noConfig = assertThrows(KDBizException.class,
                () -> new SplitRowUtils().spiltEntryRow("calc_splitbill2", "entryentity", 1, "2", 2, bill));
        assertTrue(noConfig.getMessage().contains("没有配置拆分数据"));

        // An empty plug-in name passes the configuration lookup but fails at the plug-in step,
        // with a message that names the ISplitRowParamService interface.
        config("calc_splitbill2", "");
        KDBizException noPlugin = assertThrows(KDBizException.class,
                () -> new SplitRowUtils().spiltEntryRow("calc_splitbill2", "entryentity", 1, "2", 2, bill));
        assertTrue(noPlugin.getMessage().contains("ISplitRowParamService"));
        // createtype other than "1" appends at the end; the rows stay inserted without the plug-in step
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Two seeded rows plus one: a total count of 2 on row 1 adds a single row, at index 2.
        assertEquals(3, rows.size());
        assertTrue(rows.get(2).getDynamicObjectCollection("entryentity_lk").isEmpty());
    }
}
