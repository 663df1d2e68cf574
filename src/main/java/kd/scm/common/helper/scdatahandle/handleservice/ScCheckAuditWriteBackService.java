/*
 * Writes a reconciliation flag and check number back to the source entries that the major bills
 * were drawn from. assembleXKHandleArgs walks the major bills from the handle-param proxy. For
 * each bill it gathers the source ids and source types and sets the flag from the bill status.
 * getReqParam then loads the source bills of each type and merges per-entry flag maps into one
 * shared dataMap keyed by source bill id. getXKBillType picks the target type for each loaded
 * bill. The finished args go to the proxy as a single request, and the EAS and Cosmic hooks add
 * nothing.
 */
package kd.scm.common.helper.scdatahandle.handleservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractServiceDataHandlePlugin;

/**
 * @Description 核对标识回写上游单据
 */
public final class ScCheckAuditWriteBackService extends AbstractServiceDataHandlePlugin {

    /**
     * Left empty, as is the Cosmic hook below, so these paths register no args for this service.
     */
    @Override
    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    @Override
    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    @Override
    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // majorBills drive the payload, while the dynamicObjects passed in only travel as the
        // request's attached objects.
        DynamicObject[] majorBills = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        DynamicObject[] dynamicObjects = assembleHandleArgs.getDynamicObjects();

        List<Long> billIdList = new ArrayList<>();
        List<Long> entryIdList = new ArrayList<>();
        // Shape: source bill id -> {"entry": srcentryid -> flag map, "XK_billType": target type}.
        HashMap<String, Map<String, Object>> dataMap = new HashMap<>();

        // billIdList and entryIdList hold only the current bill's ids, so each bill's flag and number
        // go to its own source entries.
        for (DynamicObject bill : majorBills) {
            billIdList.clear();
            entryIdList.clear();
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");

            // Capacity is size/0.75 so all types fit without a resize; e.g. 6 entries give
            // (int)(6/0.75) = 8.
            Set<String> srcBillTypeSet = new HashSet<>((int) (materialentry.size() / 0.75));
            for (DynamicObject entry : materialentry) {
                // 源单类型
                String srcbilltype = entry.getString("srcbilltype");
                srcBillTypeSet.add(srcbilltype);
                // 源单ID
                String srcbillid = entry.getString("srcbillid");
                // Long.parseLong throws NumberFormatException on an empty or non-numeric id, which
                // stops the whole assembly.
                billIdList.add(Long.parseLong(srcbillid));
                // 源单分录ID
                String srcentryid = entry.getString("srcentryid");
                entryIdList.add(Long.parseLong(srcentryid));
            }


            String billno = bill.getString("billno");
            HashMap<String, String> idOpTypeMap = new HashMap<>();
            // Status "C" sends opType "Y" with the bill's own number; any other status sends "N"
            // with an empty check number.
            if ("C".equals(bill.getString("billstatus"))) {
                idOpTypeMap.put("opType", "Y");
                idOpTypeMap.put("checkNo", billno);
            } else {
                idOpTypeMap.put("opType", "N");
                idOpTypeMap.put("checkNo", "");
            }

            // One query per distinct source type; results from all types and bills land in the
            // same dataMap keyed by source bill id, merged with the entries of earlier bills.
            for (String srcBillType : srcBillTypeSet) {
                getReqParam(idOpTypeMap, dataMap, srcBillType, billIdList, entryIdList);
            }

        }
        // Action and method come from the configured args, and the response code "200" is fixed.
        XkParamArgs scDataHandleArgs = (XkParamArgs) this.getScDataHandleArgs();
        Map<String, Object> param = new HashMap<>();
        param.put("data", dataMap);
        param.put("action", scDataHandleArgs.getAction());
        param.put("code", "200");
        logger.info(param.toString());

        XkParamArgs xkParamArgs = new XkParamArgs();
        xkParamArgs.setDataServiceId(this.getScDataServiceInfo().getServiceId());
        xkParamArgs.setMethod(scDataHandleArgs.getMethod());
        xkParamArgs.setParamMap(param);
        xkParamArgs.setDynamicObjects(dynamicObjects);

        // Exactly one request is registered per call, even when dataMap stays empty.
        this.getScHandleParamProxy().putDataHandleArgs(xkParamArgs);
    }

    /**
     * @description 组装参数
     */
    private void getReqParam(Map<String, String> idOpTypeMap, HashMap<String, Map<String, Object>> dataMap, String srcBillType, List<Long> billIdList, List<Long> entryIdList) {

        // Loads the source bills of one type whose ids are in billIdList. Each entry whose own id
        // is in entryIdList is mapped to the flag values, keyed by that entry's srcentryid.
        String selectFields = "materialentry.id,materialentry.srcbilltype,materialentry.srcbillid,materialentry.srcentryid";
        Map<String, Map<String, Object>> params = new HashMap<>();
        if (!billIdList.isEmpty()) {
            Map<String, Object> billIdParam = new HashMap<>(1);
            billIdParam.put("in", billIdList);
            params.put("id", billIdParam);
        }
        DynamicObject[] srcBills = ORMUtil.load(srcBillType, selectFields, params);

        for (DynamicObject bill : srcBills) {
            HashMap<String, Object> infoMap = new HashMap<>();
            HashMap<String, Map> entryMap = new HashMap<>();

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            // One map instance is shared by every matched entry of this bill, since all of them
            // carry the same two values.
            HashMap<String, String> reconciliationMap = new HashMap<>();
            String srcbillId = "";
            String xkBillType = "";
            String billType = bill.getDataEntityType().getName();
            if (entrys != null && !entrys.isEmpty()) {
                // Both the target type and the dataMap key come from the first entry only.
                xkBillType = getXKBillType(entrys.get(0).getString("srcbilltype"), billType);
                srcbillId = entrys.get(0).getString("srcbillId");

                for (DynamicObject entry : entrys) {
                    Long entryId = (Long) entry.getPkValue();
                    // Entries the current major bill does not reference are skipped, so other rows
                    // of the same source bill get no flag.
                    if (!entryIdList.contains(entryId)) {
                        continue;
                    }
                    reconciliationMap.put("F_CQ_IsReconciliation", idOpTypeMap.get("opType"));
                    reconciliationMap.put("F_CQ_ReconciliationBillNo", idOpTypeMap.get("checkNo"));

                    entryMap.put(entry.getString("srcentryid"), reconciliationMap);
                }
            }
            // Entries written for an earlier bill of the same source bill are kept.
            Map<String, Object> earlier = dataMap.get(srcbillId);
            if (earlier != null) {
                ((Map<String, Map>) earlier.get("entry")).forEach(entryMap::putIfAbsent);
            }
            infoMap.put("entry", entryMap);
            infoMap.put("XK_billType", xkBillType);
            // Replaces any earlier record for this id. Because the earlier entries were merged
            // with putIfAbsent, the current bill's flag wins on a shared srcentryid, and
            // XK_billType takes the latest value.
            dataMap.put(srcbillId, infoMap);
        }

    }

    /**
     * Chooses by the loaded bill's entity name. For receipts, the first entry's source type also
     * decides: "scp_receipt" with "pur_receipt_return" gives "PUR_MRB", and with any other type
     * gives "PUR_ReceiveBill". Unlisted entity names give "".
     */
    private String getXKBillType(String entrySrcbillType, String billType) {
        switch (billType) {
            case "pur_instock":
            case "scp_instock":
                return "STK_InStock";
            case "pur_return":
            case "scp_return":
                return "PUR_MRB";
            case "pur_receipt":
            case "scp_receipt":
                if ("pur_receipt_return".equals(entrySrcbillType) || "scp_return_receipt".equals(entrySrcbillType)) {
                    return "PUR_MRB";
                }
                return "PUR_ReceiveBill";
            default:
                return "";
        }
    }

}
