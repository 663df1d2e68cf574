/*
 * Runs jobs from the example's Main against Store, with stored rows and validators cleared before
 * each test so nothing seeded leaks between tests. One test reads columns from three DataSets
 * built by reduce functions, one checks supplier life-cycle org sets and status checks as rows are
 * added, and one submits two registration bills through a registered validator.
 */
package kd.scm.common.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;
import kd.scm.example.Main;

/** Jobs U19, C16, C17 as the example runs them. */
class CoreJobsTest {

    @BeforeEach
    void clean() {
        Store.clear();
        Registry.clearValidators();
    }

    /**
     * Copies each Row's values in iteration order so assertions can index by row and column.
     */
    private static List<Object[]> rows(DataSet ds) {
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds) {
            rows.add(r.values());
        }
        return rows;
    }

    @Test
    void reduceFunctionsFillTheirColumns() {
        List<Object[]> check = rows(Main.orderCheckQty());
        // compareTo ignores scale, so 5 and 5.00 are treated as equal here, while the equals
        // checks below also require the scale to match.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) check.get(0)[2]));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) check.get(0)[3]));
        assertEquals(BigDecimal.ZERO, check.get(2)[2]);

        List<Object[]> deliver = rows(Main.supplierDeliverQty());
        assertEquals(71L, deliver.get(0)[2]);
        assertEquals(new BigDecimal("6"), deliver.get(0)[8]);
        assertEquals(BigDecimal.ZERO, deliver.get(1)[4]);
        assertEquals(new BigDecimal("4"), deliver.get(1)[9]);
        assertEquals(new BigDecimal("2"), deliver.get(2)[8]);

        Object[] rate = rows(Main.supplierDeliverRate()).get(0);
        // equals with BigDecimal("3.00") requires a scale of 2, and the last column is already a
        // formatted percentage string.
        assertEquals(new BigDecimal("3.00"), rate[3]);
        assertEquals(new BigDecimal("0.50"), rate[6]);
        assertEquals("66.67%", rate[7]);
    }

    @Test
    void lifeCycleOrgSetsAndPushChecks() {
        // Enablement depends on stored data: false on an empty Store, true once suppliers are
        // seeded.
        assertFalse(SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager());
        Main.seedSuppliers();
        assertTrue(SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager());
        // For this name and credit code the seeded data yields orgs 11 and 13.
        assertEquals(Set.of(11L, 13L), SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgSet("Acme", "91110000X"));
        // a registered supplier under the credit code empties the set
        Main.save("adm_supplier", "societycreditcode", "91110000X", "org", 14L, "supplier_status",
                SupplierLifeCycleConstant.SUPSTATUS_REGISTER);
        // This is the registration-valid variant of the org lookup.
        assertTrue(SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgVaildRegistrationSet("Acme", "91110000X").isEmpty());
        // the same name under another credit code gives no org at all
        Main.save("srm_supplier", "name", "Acme", "societycreditcode", "OTHER");
        assertTrue(SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgSet("Acme", "91110000X").isEmpty());

        // The pk of a supplier saved with quit status feeds the status checks and the push below.
        Object quitting = Main.save("srm_supplier", "name", "Beta", "societycreditcode", "B1", "supplier_status",
                SupplierLifeCycleConstant.SUPSTATUS_QUIT).getPkValue();
        // The quit check fails for a supplier that is already in quit status.
        assertEquals(false, SupplierLifeCycleManagerUtil.checkSupplierStatus(quitting, "srm_supquit").get("success"));
        // An audited black-list row under the supplier's number B1 precedes the aptitude check
        // failing.
        Main.save("srm_blackenterprise", "number", "B1", "auditstatus", "C");
        assertEquals(false, SupplierLifeCycleManagerUtil.checkSupplierStatus(quitting, "srm_aptitudeexam").get("success"));
        assertEquals(true, SupplierLifeCycleManagerUtil.pushBizBill(quitting, "srm_supquit").get("success"));
        // Pushing for a pk that matches no supplier reports failure in the result map instead of
        // throwing.
        assertEquals(false, SupplierLifeCycleManagerUtil.pushBizBill(-1L, "srm_supquit").get("success"));
    }

    @Test
    void validatorPassesQuitOrgAndRefusesOnlyTheOthers() {
        Main.seedSuppliers();
        // Plugins are registered after seeding, so the validator sees the seeded suppliers.
        Main.registerPlugins();
        // one submit over two new bills: the quit org's passes and is saved, only the normal org's is refused
        OperationResult result = OperationServiceHelper.executeOperate("submit", "srm_supplierreg",
                new Object[] {Main.supplierReg("Acme", "91110000X", 11L), Main.supplierReg("Acme", "91110000X", 12L)}, null);
        // The overall result fails as soon as any bill is refused, and exactly one message is
        // returned; it is compared verbatim.
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("当前审批组织下不满足注册条件，请重新选择。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Only the passing bill is stored: its org is 11 and its billstatus is "B".
        assertEquals(1, Store.rows("srm_supplierreg").size());
        assertEquals(11L, Store.rows("srm_supplierreg").get(0).getDynamicObject("org").getPkValue());
        assertEquals("B", Store.rows("srm_supplierreg").get(0).getString("billstatus"));
    }
}
