package kd.scm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Registry;
import kd.scm.common.algox.OrderCheckQtyMapFunc;
import kd.scm.common.algox.SupplierDeliverQtyMapFunc;
import kd.scm.common.algox.SupplierDeliverRateMapFunc;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;
import kd.scm.common.validator.SupplierCheckAuditOrgIsQuitOrgValidator;

/**
 * The host's part, for a run: seeds a few bills into the stand-in store, registers the project's plug-ins as the
 * host's metadata would, runs jobs from their starts and prints what they produced.
 */
public class Main {

    public static void main(String[] args) {
        System.out.println("== U19 report reduce functions");
        System.out.println(orderCheckQty());
        System.out.println(supplierDeliverQty());
        System.out.println(supplierDeliverRate());
        System.out.println("== C16 supplier life cycle");
        seedSuppliers();
        System.out.println("enabled: " + SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager());
        System.out.println("quit orgs of 91110000X: "
                + SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgSet("Acme", "91110000X"));
        System.out.println("== C17 approval-org validator on srm_supplierreg submit");
        registerPlugins();
        for (long org : new long[] {11L, 12L}) {
            OperationResult result = OperationServiceHelper.executeOperate("submit", "srm_supplierreg",
                    new Object[] {supplierReg("Acme", "91110000X", org)}, null);
            System.out.println("org " + org + ": success=" + result.isSuccess() + " " + (result.isSuccess() ? ""
                    : result.getAllErrorOrValidateInfo().get(0).getMessage()));
        }
    }

    /** The validator on the supplier registration bill's save and submit, as the host's metadata has it. */
    public static void registerPlugins() {
        for (String op : new String[] {"save", "submit"}) {
            Registry.registerValidator("srm_supplierreg", op, SupplierCheckAuditOrgIsQuitOrgValidator::new);
        }
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Supplier life cycle on, credit code 91110000X: org 11 quit, org 12 normal, org 13 invalid. */
    public static void seedSuppliers() {
        save("pur_updateparamconfig", "paramkey", "enablesupplierlifecycle", "paramvalue", "Y");
        save("adm_supplier", "societycreditcode", "91110000X", "org", 11L, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_QUIT);
        save("adm_supplier", "societycreditcode", "91110000X", "org", 12L, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_NORMAL);
        save("adm_supplier", "societycreditcode", "91110000X", "org", 13L, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_INVALID);
    }

    public static DynamicObject supplierReg(String name, String creditCode, long orgId) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", orgId);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("srm_supplierreg");
        bill.set("name", name);
        bill.set("societycreditcode", creditCode);
        bill.set("org", org);
        return bill;
    }

    static RowMeta meta(String... names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.AnyType);
        }
        return new RowMeta(fields);
    }

    static DataSet reduce(RowMeta meta, List<Object[]> rows, String groupBy, GroupReduceFunction fn) {
        return new DataSet(meta, rows).groupBy(new String[] {groupBy}).reduceGroup(fn);
    }

    /** Order lines PO-1/material 501 and PO-2/material 502 against audited check bills: quantity and amount put into checks. */
    public static DataSet orderCheckQty() {
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("pur_check");
        check.set("billstatus", "C");
        for (Object[] line : new Object[][] {{"PO-1", 501L, "4", "40"}, {"PO-1", 501L, "1", "10"}, {"PO-2", 502L, "2", "30"}}) {
            DynamicObject row = check.getDynamicObjectCollection("materialentry").addNew();
            row.set("pobillno", line[0]);
            row.set("material", line[1]);
            row.set("qty", new BigDecimal((String) line[2]));
            row.set("taxamount", new BigDecimal((String) line[3]));
        }
        SaveServiceHelper.save(new DynamicObject[] {check});
        RowMeta meta = meta("billno", "material", "payableqty", "payableamt");
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {"PO-1", 501L, null, null});
        rows.add(new Object[] {"PO-2", 502L, null, null});
        rows.add(new Object[] {"PO-3", 503L, null, null});
        return reduce(meta, rows, "billno", new OrderCheckQtyMapFunc(meta, "pur_check"));
    }

    /** One order line delivered twice, once on time and once late; its order quantity is counted once. */
    public static DataSet supplierDeliverQty() {
        save("bd_materialpurchaseinfo", "masterid", 601L, "purchaseunit", 71L);
        RowMeta meta = meta("supplier", "material", "unit", "poentryid", "orderqty", "basicqty", "billdate",
                "entrydelidate", "ontimeqty", "delayqty");
        List<Object[]> rows = new ArrayList<>();
        Date due = new Date(1767225600000L);
        rows.add(new Object[] {9L, 601L, 70L, "E1", new BigDecimal("10"), new BigDecimal("6"), due, due, null, null});
        rows.add(new Object[] {9L, 601L, 70L, "E1", new BigDecimal("10"), new BigDecimal("4"),
                new Date(due.getTime() + 86400000L), due, null, null});
        return reduce(meta, rows, "supplier", new SupplierDeliverQtyMapFunc(meta));
    }

    /** Quantities in the basic unit (pcs) converted to the purchase unit (box of 10) before the on-time rate. */
    public static DataSet supplierDeliverRate() {
        save("bd_measureunits", "id", 81L, "number", "box", "precision", 2);
        save("bd_measureunitconv", "material", 701L, "srcunit", 80L, "desunit", 81L,
                "numerator", BigDecimal.ONE, "denominator", BigDecimal.TEN);
        RowMeta meta = meta("material", "unit", "basicunit", "orderqty", "ontimeqty", "delayqty", "nonarrivalqty",
                "deliveryrate");
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {701L, 81L, 80L, new BigDecimal("30"), new BigDecimal("20"), new BigDecimal("5"), null, null});
        return reduce(meta, rows, "material", new SupplierDeliverRateMapFunc(meta));
    }
}
