/*
 * Finds, for a set of sales outbound IDs, the bills of a given entity they were created from,
 * using the business-flow tracker's source-row lookup. It mirrors the purchase-order check with
 * the link reversed: each key is an outbound bill (the row's target side) and each value holds its
 * source bills. excute keeps only one source per bill; execute keeps them all.
 */
package kd.scm.common.helper.scdatahandle.handleverify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 销售出库审核操作校验操作组件
 *
 */
public class ScScpSalOutStockAuditVerify implements ScHandleDataVerifyService{
    /**
     * 校验销售出库单是否传递二开服务产生的交易单据，若存在则返回交易单据ID
     *
     * @param handleEntity 二开交易单据实体标识
     * @param listPkIds    销售出库单ID集合
     * @return 二开交易单据ID
     * @Deprecated 仅获取一个单据id作为map的value，改用execute获取对应的id集合
     */
    @Deprecated
    public Map<Long, Long> excute(String handleEntity, Set<Long> listPkIds) {
        Map<Long, Long> handleRefIdMap = new HashMap<>(listPkIds.size());
        List<BFRow> bfRowList = null;
        // Rows are filtered by their target bill id, because here the given IDs sit on the target
        // side of each link.
        bfRowList = BFTrackerServiceHelper.loadSourceRowIds(handleEntity, listPkIds.toArray(new Long[0]), OperateOption.create());
        for (BFRow bfRow : bfRowList) {
            Long billId = bfRow.getId().getBillId();
            if (listPkIds.contains(billId)) {
                // A later row for the same outbound bill overwrites the earlier source id.
                handleRefIdMap.put(billId, bfRow.getSId().getBillId());
            }
        }
        return handleRefIdMap;
    }

    /**
     * 校验销售出库单是否传递二开服务产生的交易单据，若存在则返回交易单据ID
     *
     * @param handleEntity 二开交易单据实体标识
     * @param listPkIds    销售出库单ID集合
     * @return Map<PkId, handleRefId>
     */
    public Map<Long, Set<Long>> execute(String handleEntity, Set<Long> listPkIds) {
        Map<Long, Set<Long>> handleRefIdMap = new HashMap<>(listPkIds.size());
        List<BFRow> bfRowList = null;
        bfRowList = BFTrackerServiceHelper.loadSourceRowIds(handleEntity, listPkIds.toArray(new Long[0]), OperateOption.create());
        for (BFRow bfRow : bfRowList) {
            Long billId = bfRow.getId().getBillId();
            if (listPkIds.contains(billId)) {
                Long sBillId = bfRow.getSId().getBillId();

                // Rows (5←20) and (5←21) yield {5=[20,21]}. Outbound bills with no source row in
                // handleEntity stay absent rather than mapped to an empty set.
                Set<Long> refBillIdSet = handleRefIdMap.get(billId);
                if (refBillIdSet != null) {
                    refBillIdSet.add(sBillId);
                } else {
                    refBillIdSet = new HashSet<>(bfRowList.size());
                    refBillIdSet.add(sBillId);
                    handleRefIdMap.put(billId, refBillIdSet);
                }
            }
        }
        return handleRefIdMap;
    }

}
