/*
 * Creates delivery notes from confirmed orders when the autopushsalout setting is on.
 * updateOrdersConfirmed collects, across all given orders, the entry rows of confirmed orders that
 * have no delivered quantity and no downstream row yet. It pushes them in one conversion, sets
 * status A and the current time on each new note, and saves the notes through
 * SRMStoreDataTraceHelper. A failed push is only logged as a warning. The source and target
 * entities come from the first order's type, and the whole array is treated as that type.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 订单确认后自动生成送货单：参数配置 autopushsalout 开启时，已确认订单中尚未发货、
 * 也未生成过送货单的行，下推生成暂存的送货单
 */
public final class AutoPushSalOutUtil {

    private static final Log log = LogFactory.getLog(AutoPushSalOutUtil.class);

    /** 参数配置：订单确认后自动生成送货单 */
    public static final String PARAM_AUTOPUSHSALOUT = "autopushsalout";

    private static final String ENTRY_KEY = "materialentry";

    private AutoPushSalOutUtil() {
    }

    /**
     * 订单状态更新并保存后调用
     * @param orders 订单（pur_order 生成 pur_saloutstock，其他订单生成 scp_saloutstock）
     */
    public static void updateOrdersConfirmed(DynamicObject[] orders) {
        // Null or empty input, or the setting being off, ends the call before any lookup.
        if (orders == null || orders.length == 0 || !ParamConfigUtil.getCacheBooleanParamConfig(PARAM_AUTOPUSHSALOUT)) {
            return;
        }
        String orderKey = orders[0].getDataEntityType().getName();
        // For example, pur_order orders yield pur_saloutstock, and any other entity name yields
        // scp_saloutstock.
        String salOutKey = "pur_order".equals(orderKey) ? "pur_saloutstock" : "scp_saloutstock";
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (DynamicObject order : orders) {
            if (!ConfirmStatusEnum.CONFIRM.getVal().equals(order.getString("cfmstatus"))) {
                continue;
            }
            // Each row of a confirmed order makes its own tracker lookup, so the number of queries
            // grows with the number of such rows.
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY_KEY)) {
                // The cast requires entry primary keys to be Long.
                Long entryId = (Long) entry.getPkValue();
                // 已发货或已生成过送货单的行不再生成
                if (entry.getBigDecimal("sumoutstockqty").signum() > 0
                        || !BFTrackerServiceHelper.loadTargetRowIds(orderKey, ENTRY_KEY, new Long[] {entryId}).isEmpty()) {
                    continue;
                }
                // Each selected row names the order id and one entry id, so the push converts only
                // those rows, not whole orders.
                ListSelectedRow row = new ListSelectedRow(order.getPkValue());
                row.setEntryEntityKey(ENTRY_KEY);
                row.setEntryPrimaryKeyValue(entryId);
                selectedRows.add(row);
            }
        }
        if (selectedRows.isEmpty()) {
            return;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(orderKey);
        pushArgs.setTargetEntityNumber(salOutKey);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess()) {
            log.warn("AutoPushSalOutUtil push " + salOutKey + " failed:" + result.getMessage());
            return;
        }
        // The pushed notes are loaded with the target entity's type; the status and date set next
        // reach the database only through saveStoreData at the end.
        DynamicObject[] salOuts = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType(salOutKey)).toArray(new DynamicObject[0]);
        for (DynamicObject salOut : salOuts) {
            // "A" is written as the bill status and the current time as the bill date, replacing
            // whatever the conversion produced.
            salOut.set("billstatus", "A");
            salOut.set("billdate", new Date());
        }
        SRMStoreDataTraceHelper.saveStoreData(salOuts);
    }
}
