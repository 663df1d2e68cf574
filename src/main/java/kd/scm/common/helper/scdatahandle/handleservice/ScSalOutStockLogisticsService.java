/*
 * Loads the sales outbound records linked through the major bills' entry poentryid values. It
 * updates their confirmation status with SaloutUtil, saves trace data for them, and returns them
 * as the reference objects. It overrides no assemble hook.
 */
package kd.scm.common.helper.scdatahandle.handleservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractServiceDataHandlePlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.SaloutUtil;

/**
 * @Description 按分录关联加载销售出库单并更新其确认状态
 */
public final class ScSalOutStockLogisticsService extends AbstractServiceDataHandlePlugin {

    @Override
    public DynamicObject[] assembleRefHandleArgs() {
        DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // 按分录linkKey值收集SQL过滤条件
        Set<String> linkProValues = new HashSet<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryRow : materialentry) {
                String poentryid = entryRow.getString("poentryid");
                // Like the order services, "0" is excluded here, so entries with id "0" are
                // left out of the filter.
                if (poentryid != null && !poentryid.isEmpty() && !"0".equals(poentryid)) {
                    linkProValues.add(poentryid);
                }
            }
        }
        // 按linkKey值进行过滤[in]
        DynamicObject[] saloutstockbill = BusinessDataServiceHelper.load(getScDataServiceInfo().getEntityKey(), getScDataServiceInfo().getValueProperty(),
                new QFilter[]{new QFilter(getScDataServiceInfo().getLinkProperty(), "in", linkProValues)});
        if (saloutstockbill != null) {
            // Runs only on a non-null result. The update comes before the trace save, so the saved
            // data carries whatever updateCfmStatus changed.
            SaloutUtil.updateCfmStatus(saloutstockbill);
            SRMStoreDataTraceHelper.saveStoreData(saloutstockbill);
        }

        // A null load result is returned as is.
        return saloutstockbill;
    }


}
