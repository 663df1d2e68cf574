/*
 * Runs a tracking scheme from one starting order and collects, for each downstream entity, the ids
 * of the bills reached. The scheme is loaded and turned into design links keyed by source entity.
 * The starting order's entry ids and bill id are put on the links that leave the executing entity.
 * Each source's links are then resolved in scheme order, either by querying the target for
 * matching entry ids or through BOTP tracking. Each resolved target hands its ids to its own
 * outgoing links through passToNextLinks, so the design links act as shared state that carries
 * results from one step to the next.
 */
package kd.scm.common.helper.businesstracking;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.helper.businesstracking.design.BillRelationDesignLinkInfo;

/**
 * 联查执行处理类
 *
 */
public final class SRMBusinessTrackerExecuteHelper {

    private static final Log log = LogFactory.getLog(SRMBusinessTrackerExecuteHelper.class);

    /**
     * 组装联查执行过程中，符合规则的下游单据id
     *
     * @param executebillrelationid 联查方案
     * @return 所有符合规则的下游单据id
     */
    public static LinkedHashMap<String, Collection<Long>> assembleTrackerList(String executebillrelationid,
                                                                       String executeEntityNumber,
                                                                       Long executebillid) {

        /*下游单据实体与其单据id的映射*/
        LinkedHashMap<String,Collection<Long>> collectionLinkedHashMap = new LinkedHashMap<>(16);

        DynamicObject executebillrelation = SRMBillRelationSchemeHelper.getBillRelationCache(executebillrelationid);

        LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> billDesignSchemeData = SRMBillRelationSchemeHelper.assembleBillDesignSchemeData(executebillrelation);


            // Only these two order entity numbers are tracked; any other executeEntityNumber
            // returns the empty map.
            if ("pur_order".equals(executeEntityNumber) || "scp_order".equals(executeEntityNumber)) {

                Set<Object> poEntryIdSet = new HashSet<>(64);

                //委外，或采购的采购订单,直接取分录的poentryid作为联查规则的字段值唯一id
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_order",
                        "materialentry.poentryid poentryid", new QFilter[]{new QFilter("id", "=", executebillid)}, "id")) {
                    // Grouping on poentryid removes duplicate entry ids, and blank ids are skipped
                    // below.
                    DataSet groupDataSet = dataSet.groupBy(new String[]{"poentryid"}).finish();

                    while (groupDataSet.hasNext()) {
                        Row row = groupDataSet.next();
                        String poEntryId = row.getString("poentryid");
                        if (poEntryId != null && !poEntryId.trim().isEmpty()) {
                            poEntryIdSet.add(poEntryId);
                        }
                    }
                    groupDataSet.close();
                }
                // The starting order's entry ids become the link values for every edge leaving the
                // executing entity; if the scheme has no such source, nothing is set.
                if (!poEntryIdSet.isEmpty()) {
                    Collection<BillRelationDesignLinkInfo> directEntityInfo = billDesignSchemeData.getOrDefault(executeEntityNumber, new HashSet<>());
                    for (BillRelationDesignLinkInfo targetDesignNodeInfo : directEntityInfo) {
                        targetDesignNodeInfo.setLinkValues(poEntryIdSet);
                        targetDesignNodeInfo.getSourceInfo().addBillId(executebillid);
                    }
                }

                //获得根据联查规则得到的所有下游单据的id
                for (Map.Entry<String, Collection<BillRelationDesignLinkInfo>> entry : billDesignSchemeData.entrySet()) {
                    Collection<BillRelationDesignLinkInfo> directEntityInfo = entry.getValue();
                    Collection<Long> stepBillIds = new HashSet<>(1024);
                    if (!directEntityInfo.isEmpty()) {

                        // All links of one source hold the same source bill ids, because the start
                        // step and passToNextLinks add the same ids to each link, so the first
                        // link stands for all of them.
                        BillRelationDesignLinkInfo billRelationDesignLinkInfo = directEntityInfo.stream().findFirst().get();
                        stepBillIds.addAll(billRelationDesignLinkInfo.getSourceInfo().getBillIds());

                        for (BillRelationDesignLinkInfo designInfo : directEntityInfo) {
                            String designInfoDefineLink = designInfo.getDefineLink();

                            // This define link finds targets by order entry id rather than through
                            // BOTP records.
                            if("3DNB1TJBXL99".equals(designInfoDefineLink)) {
                                Collection<Long> stepBillIdSet = new HashSet<>(64);
                                //每个节点只会存在一种联查规则，所以对于本节点1条边,对应着1个规则, 该值已在下级，进行赋值
                                QFilter qFilter = new QFilter("materialentry.poentryid", "in", designInfo.getLinkValues());

                                // Queries the target's major entity for bills whose entries carry
                                // those ids, adding the receipt/return filter from
                                // getCustomQFilter.
                                try (DataSet dataSet1 = QueryServiceHelper.queryDataSet("",
                                        designInfo.getTargetInfo().getMajorEntityNumber(), "id",
                                        new QFilter[]{getCustomQFilter(designInfo.getTargetInfo().getMajorEntityNumber(),qFilter)}, "id")) {
                                    // Grouping on id collapses the many entry rows of one bill
                                    // into a single id.
                                    DataSet groupDataSet = dataSet1.groupBy(new String[]{"id"}).finish();
                                    while (groupDataSet.hasNext()) {
                                        Row row = groupDataSet.next();
                                        Long billId = row.getLong("id");
                                        stepBillIdSet.add(billId);
                                    }
                                    groupDataSet.close();
                                }
                                if (!stepBillIdSet.isEmpty()) {
                                    designInfo.getTargetInfo().addAllBillIds(stepBillIdSet);
                                    // A second link into the same target entity replaces the ids
                                    // stored here rather than merging with them.
                                    collectionLinkedHashMap.put(designInfo.getTargetInfo().getMajorEntityNumber(), stepBillIdSet);

                                    // Downstream links keep the original order entry ids as their
                                    // link values, not values read from these bills.
                                    passToNextLinks(billDesignSchemeData, designInfo.getTargetInfo().getMajorEntityNumber(), poEntryIdSet, stepBillIdSet);
                                }
                            }else if("3DNB6+0FIY5L".equals(designInfoDefineLink)) {
                                // 执行botp联查规则 源单使用执行实体
                                Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills(designInfo.getSourceInfo().getExecuteEntityNumber(),stepBillIds.toArray(new Long[0]));
                                // Results for the major entity are added after those for the
                                // execute entity, and they win where both return the same target
                                // key.
                                targetBillMap.putAll(BFTrackerServiceHelper.findTargetBills(designInfo.getSourceInfo().getMajorEntityNumber(),stepBillIds.toArray(new Long[0])));

                                String entityNumber = designInfo.getTargetInfo().getExecuteEntityNumber();
                                // Looked up by the target's execute entity number but stored under
                                // its major entity number.
                                Set<Long> targetBillIds = targetBillMap.get(entityNumber);

                                if(targetBillIds != null && !targetBillIds.isEmpty()) {
                                    collectionLinkedHashMap.put(designInfo.getTargetInfo().getMajorEntityNumber(), targetBillIds);
                                    designInfo.getTargetInfo().addAllBillIds(targetBillIds);
                                    passToNextLinks(billDesignSchemeData, designInfo.getTargetInfo().getMajorEntityNumber(), poEntryIdSet, targetBillIds);
                                }

                            }
                        }
                    }
                }
            }
        return collectionLinkedHashMap;
    }

    /**
     * Downstream links of the entity just reached keep matching on the original order entry ids,
     * and their source gets the bill ids just found.
     */
    private static void passToNextLinks(LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> billDesignSchemeData,
            String entityNumber, Set<Object> poEntryIdSet, Collection<Long> billIds) {
        // If an entity has no map entry or an empty list, it has no outgoing links and nothing
        // happens.
        Collection<BillRelationDesignLinkInfo> relationDesignLinkInfos = billDesignSchemeData.get(entityNumber);
        if(relationDesignLinkInfos!=null && !relationDesignLinkInfos.isEmpty()){
            relationDesignLinkInfos.forEach(linkInfo ->{
                linkInfo.setLinkValues(poEntryIdSet);
                linkInfo.getSourceInfo().addAllBillIds(billIds);
            });
        }
    }

    /**
     * Limits receipts to non-returns and return receipts to returns using isreturn. Other entities
     * get the filter as passed.
     */
    private static QFilter getCustomQFilter(String entityNumber, QFilter qFilter) {
        switch (entityNumber){
            case "pur_receipt":
            case "scp_receipt":
                qFilter.and(new QFilter("isreturn","=",Boolean.FALSE));
                break;
            case "pur_receipt_return":
            case "scp_return_receipt":
                qFilter.and(new QFilter("isreturn","=",Boolean.TRUE));
                break;
            default:
        }
        return qFilter;
    }

}
