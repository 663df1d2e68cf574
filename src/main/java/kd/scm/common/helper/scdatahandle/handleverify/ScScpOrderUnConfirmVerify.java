/*
 * Finds, for a set of purchase order IDs, the bills of a given entity that were generated from
 * those orders, using the business-flow tracker's target-row lookup. Both methods make one tracker
 * call and keep only rows whose source bill is one of the given orders. execute groups every
 * linked target bill per order, while excute keeps only one per order.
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
 * 采购订单取消确认校验服务
 *
 */
public class ScScpOrderUnConfirmVerify implements ScHandleDataVerifyService{
    /**
     * 校验采购订单是否传递二开服务产生的交易单据，若存在则返回交易单据ID
     *
     * @param handleEntity 二开交易单据实体标识
     * @param listPkIds    采购订单ID集合
     * @return 二开交易单据ID
     * @Deprecated 仅获取一个单据id作为map的value，改用execute获取对应的id集合
     */
    @Deprecated
    public Map<Long, Long> excute(String handleEntity, Set<Long> listPkIds) {
        Map<Long, Long> handleRefIdMap = new HashMap<>(listPkIds.size());
        List<BFRow> bfRowList = null;
        // Each returned row links a source bill (getSId) to a target bill (getId) in handleEntity.
        // Orders with no such row never get a key, so an empty map means no linked bill was found.
        bfRowList = BFTrackerServiceHelper.loadTargetRowIds(handleEntity, listPkIds.toArray(new Long[0]), OperateOption.create());
        for (BFRow bfRow : bfRowList) {
            Long billId = bfRow.getSId().getBillId();
            if (listPkIds.contains(billId)) {
                // put overwrites, so when order 1 links to targets 10 and 11, only the one seen
                // last remains.
                handleRefIdMap.put(billId, bfRow.getId().getBillId());
            }
        }
        return handleRefIdMap;
    }

    /**
     * 校验采购订单是否传递二开服务产生的交易单据，若存在则返回交易单据ID
     *
     * @param handleEntity 二开交易单据实体标识
     * @param listPkIds    采购订单ID集合
     * @return Map<PkId, handleRefId>
     */
    public Map<Long, Set<Long>> execute(String handleEntity, Set<Long> listPkIds) {
        Map<Long, Set<Long>> handleRefIdMap = new HashMap<>(listPkIds.size());
        List<BFRow> bfRowList = null;
        bfRowList = BFTrackerServiceHelper.loadTargetRowIds(handleEntity, listPkIds.toArray(new Long[0]), OperateOption.create());
        for (BFRow bfRow : bfRowList) {
            Long sBillId = bfRow.getSId().getBillId();
            if (listPkIds.contains(sBillId)) {
                Long billId = bfRow.getId().getBillId();

                // Groups targets per order: rows (1→10), (1→11) and (2→12) give {1=[10,11],
                // 2=[12]}.
                Set<Long> refBillIdSet = handleRefIdMap.get(sBillId);
                if (refBillIdSet != null) {
                    refBillIdSet.add(billId);
                } else {
                    refBillIdSet = new HashSet<>(bfRowList.size());
                    refBillIdSet.add(billId);
                    handleRefIdMap.put(sBillId, refBillIdSet);
                }
            }
        }
        return handleRefIdMap;
    }

}
