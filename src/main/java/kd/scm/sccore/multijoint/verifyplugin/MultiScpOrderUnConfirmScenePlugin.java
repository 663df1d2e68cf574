/*
 * Maps each given order id to the ids of the downstream bills created from it, read from the BOTP
 * tracking records; orders with no downstream rows are left out of the map.
 */
package kd.scm.sccore.multijoint.verifyplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.helper.multisystemjoint.scene.MultiJointSceneVerifyService;

public final class MultiScpOrderUnConfirmScenePlugin implements MultiJointSceneVerifyService {


    public Map<Long, Set<Long>> execute(String executeEntityNumber, Set<Long> pkIds) {
        Map<Long, Set<Long>> handleRefIdMap = new HashMap<>(pkIds.size());

        List<BFRow> bfRowList = null;
        // Loads the target rows of the given source bills for the entity passed in.
        bfRowList = BFTrackerServiceHelper.loadTargetRowIds(executeEntityNumber, pkIds.toArray(new Long[0]), OperateOption.create());
        // 按源单分组收集下游单据id
        for (BFRow bfRow : bfRowList) {
            Long sBillId = bfRow.getSId().getBillId();
            // Only rows whose source bill is among the given ids are kept, and the per-source set
            // lists a target bill once even when several entry rows link to it.
            if (pkIds.contains(sBillId)) {
                Long billId = bfRow.getId().getBillId();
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
