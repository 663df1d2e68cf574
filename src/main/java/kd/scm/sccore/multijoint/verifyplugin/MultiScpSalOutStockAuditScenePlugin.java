/*
 * Maps each given bill id to the ids of the source bills it was created from, using the BOTP
 * tracking records; bills with no source rows do not appear in the result.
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

public final class MultiScpSalOutStockAuditScenePlugin implements MultiJointSceneVerifyService {


    public  Map<Long, Set<Long>> execute(String executeEntityNumber, Set<Long> pkIds){
        Map<Long, Set<Long>> handleRefIdMap = new HashMap<>(pkIds.size());

        List<BFRow> bfRowList = null;
        // Loads the source-side rows linked to the given bills of the named entity.
        bfRowList = BFTrackerServiceHelper.loadSourceRowIds(executeEntityNumber,
                pkIds.toArray(new Long[0]), OperateOption.create());
        // 按当前单据分组收集源单id
        for (BFRow bfRow : bfRowList) {
            Long billId = bfRow.getId().getBillId();
            // Rows for bills outside the given ids are ignored, and a bill drawn from one source
            // through several entries lists that source once.
            if (pkIds.contains(billId)) {
                Long sBillId = bfRow.getSId().getBillId();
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
        return  handleRefIdMap;
    }

}
