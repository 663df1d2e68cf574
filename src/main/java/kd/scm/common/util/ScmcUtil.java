package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.check.CheckWriteDataEntity;

/**
 *  跨领域通用工具类，全部以静态方式提供。
 *
 */

public class ScmcUtil {

    /**
     * Shared logger for every static method; push failures, traced ids and write-back steps are
     * reported here rather than thrown in several paths.
     */
    private static Log log = LogFactory.getLog(ScmcUtil.class);

    /**
     * Entity key compared against srcbillentity to recognise inventory rows that were created from
     * a purchase order, and used to load orders in getScmcOrders.
     */
    private static final String PM_PURORDER = "pm_purorderbill";

    private static final String IM_PURINBILL = "im_purinbill";

    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";

    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    private static final String AP_FINAPBILL = "ap_finapbill";
    
    /**
     * Entry-entity key set on every ListSelectedRow in both pushStockBill variants, so the pushed
     * entry ids must belong to this entry of the source bill.
     */
    private static final String PM_PURORDER_ENTRY = "billentry";
    
    private static final String IM_PURINBILL_ENTRY = "billentry";
    
    /**
     * Entry collection read on pur_order bills and on the bills passed to writeBackData; the BOTP
     * tracker lookup in dealWriteBackInfo also uses it as the source entry key.
     */
    private static final String ENTRYENTITY = "materialentry";
    
    /**
     * Entry field that holds the linked purchase-order bill id; dealWriteBackInfo writes it, and
     * getOrders and updateScmcStatus read it.
     */
    private static final String POBILLID = "pobillid";
    
    /**
     * Parameter key under which updateScmcStatus passes the list of order ids to the remote status
     * service.
     */
    private static final String IDS = "ids";
    
    private static final String CFMSTATUS = "cfmstatus";
    
    private static final String LOGSTATUS = "logstatus";

    /**
     * 
     * 查询BoTp初始化单据转换规则
     *
     * @param srcEntity
     *            源单标识
     * @param targetEntity
     *            目标单标识
     * @return
     *
     */
    public static List<ConvertRuleElement> getRuleList(String srcEntity,
            String targetEntity) {
        // Returns every conversion rule registered between the two entities; the caller chooses
        // which rule to use.
        return ConvertMetaServiceHelper.loadRules(srcEntity, targetEntity);
    }
    
    /**
     * Asks the remote PoToReceiveBotpService whether it supports the newer row-split push. Any
     * Throwable, including a failed cast, is recorded and leaves the result FALSE, so a missing
     * service falls back to the iterative push in toImPurInBill.
     */
    public static Boolean checkReceiptVersion(){
    	Boolean checkVertionUpdate = Boolean.FALSE;
    	try {
    		checkVertionUpdate = (Boolean) DispatchServiceHelper.invokeBizService("scmc", "im", "PoToReceiveBotpService",
            		"checkVerUpdate", new Object[] {});
		} catch (Throwable e) {
			SRMStoreExceptionTraceHelper.saveExceptionData(e);
		}
    	return checkVertionUpdate;
    }
    
    public static String checkSplitStrategy(){
    	String createuserstrategy = null;
    	try {
    		// Reads the splitstrategy bill parameter of pur_saloutstock; a null parameter stays
    		// null because of the null default, and that triggers the fallback below.
    		createuserstrategy = java.util.Objects.toString(ParamUtil.getBillParam("pur_saloutstock", "splitstrategy"), null);
		} catch (Exception e) {
			SRMStoreExceptionTraceHelper.saveExceptionData(e);
		}
    	// Defaults to splitrow when the parameter is absent or the read threw; an empty string is
    	// returned as it is and does not match splitrow.
    	if(createuserstrategy == null)
    		createuserstrategy = "splitrow";
    	return createuserstrategy;
    }
    
    /**
     * Copies the sale-out split strategy into the caller's map under splitstrategy only when it is
     * non-blank; if it is missing, blank or fails to load, the map is left unchanged.
     */
    public static void putSplitStrategyMap(Map<String, Object> billInfoMap){
    	String createuserstrategy = null;
    	try {
    		createuserstrategy = java.util.Objects.toString(ParamUtil.getBillParam("pur_saloutstock", "splitstrategy"), null);
		} catch (Exception e) {
			SRMStoreExceptionTraceHelper.saveExceptionData(e);
		}
    	if(createuserstrategy == null || createuserstrategy.trim().isEmpty()){
    		return;
    	}
    	billInfoMap.put("splitstrategy", createuserstrategy);
    }
    
    /**
     * 
     * 调用现有BOTP功能自动下推库存采购入库单，下推后存在初步字段赋值
     *
     * @return map-> data:单据id集合，succed:true、false ;Message:消息
     *
     * @param source
     *            源单标识
     * @param target
     *            目标单标识
     * @param ruleId
     *            规则ID
     * @return
     *
     */
    @Deprecated
    public static Map<String, Object> toImPurInBill(String source,
            String target, String ruleId, List<DynamicObject> dataList) {
    	
    	// Delegates with an empty transfer map, so afterPush later copies no custom fields.
    	return toImPurInBill(source, target, ruleId, dataList,new HashMap<String, String>());
    }
    
    @Deprecated
    public static Map<String, Object> toImPurInBill(String source,
    		String target, String ruleId, List<DynamicObject> dataList,Map<String, String> transferPropertyMap) {
    	
    	// Delegates with an empty batch extension map, so doAddExpMap falls back to
    	// transferPropertyMap for the extension fields.
    	return toImPurInBill(source, target, ruleId, dataList, transferPropertyMap, new HashMap<String,String>());
    }
    
    /**
     * 调用现有BoTp功能自动下推库存采购入库单，下推后存在初步字段赋值
     *
     * @return map-> data:单据id集合，succed:true、false ;Message:消息
     *
     * @param source
     *            源单标识
     * @param target
     *            目标单标识
     * @param ruleId
     *            规则ID
     * @param dataList
     *            选中单据
     * @param transferPropertyMap
     *            待推送字段，key为源数据字段名称，value为入库单存储字段名称
     * @param batchExtEntryPro
     *            扩展字段传递配置，非空时优先使用
     * @return
     *
     */
    
    public static Map<String, Object> toImPurInBill(String source,
    		String target, String ruleId, List<DynamicObject> dataList,Map<String, String> transferPropertyMap,Map<String, String> batchExtEntryPro) {
    	
    	// Result map filled by the push helpers: succed (Boolean), message, data (saved target
    	// pks) and targetData (saved target bills).
    	Map<String, Object> returnMap = new HashMap<>(2);
    	String splitStrategy = checkSplitStrategy();
    	// The single-push row-split path runs only when the remote service reports support and the
    	// strategy is splitrow; otherwise the rows are pushed in rounds with at most one row per
    	// purchase-order entry each round.
    	if(checkReceiptVersion() && "splitrow".equals(splitStrategy)){
    		// Keyed by purchase-order entry id in insertion order; each value holds one parameter
    		// map per selected row, so several sale-out rows for the same order entry travel in a
    		// single push as a JSON list.
    		LinkedHashMap<String, List<Map<String, String>>> receipt = new LinkedHashMap<>(56);
    		// Purchase-order bill id mapped to its entry ids; the HashSet drops repeated entry
    		// ids, so each order entry is selected once even when many rows point to it.
    		Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
    		for (DynamicObject dynamicObject : dataList) {
				String poentryid = dynamicObject.getString("poentryid1");
				String pobillid = dynamicObject.getString("pobillid1");
				// Rows without both order ids are left out of the push entirely and get no
				// parameters.
				if(poentryid.isEmpty() || pobillid.isEmpty()){continue;}
				List<Map<String, String>> salOutInfoS = receipt.get(poentryid);
				if(salOutInfoS != null){
					Map<String, String> salOutInfo = new HashMap<>(16);
					
					// Keys come back suffixed with the entry id, for example qty_123 and
					// basicqty_123 for entry 123, which is how the conversion side matches a
					// parameter to its entry.
					salOutInfo.putAll(doAddQty(poentryid, dynamicObject));
					salOutInfo.putAll(doAddSelfParam(poentryid, dynamicObject));
					// Non-empty batch extension config takes priority; otherwise the transfer
					// property map drives the extension fields.
					if(!CollectionUtils.isEmpty(batchExtEntryPro)) {
						salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, batchExtEntryPro));
					}else {
						salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, transferPropertyMap));
					}
					salOutInfoS.add(salOutInfo);
				}else{
					salOutInfoS = new ArrayList<>();
					Map<String, String> salOutInfo = new HashMap<>(16);
					
					salOutInfo.putAll(doAddQty(poentryid, dynamicObject));
					salOutInfo.putAll(doAddSelfParam(poentryid, dynamicObject));
					if(!CollectionUtils.isEmpty(batchExtEntryPro)) {
						salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, batchExtEntryPro));
					}else {
						salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, transferPropertyMap));
					}
					salOutInfoS.add(salOutInfo);
					
					receipt.put(poentryid, salOutInfoS);
				}
				// Both ids must parse as longs; a non-numeric id throws NumberFormatException and
				// aborts the whole push.
				Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(pobillid));
				if(orderEntry != null){
					orderEntry.add(Long.parseLong(poentryid));
					continue;
				}
				orderEntry = new HashSet<>(16);
				orderEntry.add(Long.parseLong(poentryid));
				pushOrderData.put(Long.parseLong(pobillid), orderEntry);
			}
    		// The rule id is resolved once and all rows go out in one BOTP call.
    		ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
			returnMap.putAll(pushStockBill(convertRuleElement, pushOrderData, receipt));
    	}else{
    		// Starts with every selected row; each round returns the rows it had to defer.
    		List<DynamicObject> unDoData = dataList;
    		// On the first round succed is still absent, so the loop is entered; it stops once no
    		// rows remain or a round leaves succed false. Example: rows A and B for entry 1 and C
    		// for entry 2 are pushed as A and C first, then B in the second round.
    		while (unDoData.size() > 0 && !Boolean.FALSE.equals(returnMap.get("succed"))) {
    			// Each round passes the caller's extension config on to the target bill.
    			unDoData = pushImBill(source, target, ruleId, unDoData, returnMap, batchExtEntryPro);
            }
    	}
    	// Custom field copying runs only after an overall success, using all target bills
    	// collected across the rounds.
    	if(Boolean.TRUE.equals(returnMap.get("succed"))){
    		afterPush(returnMap, (List<DynamicObject>)returnMap.get("targetData"), transferPropertyMap, dataList);
    	}
        return returnMap;
    }

    /**
     * Runs one round: takes the first row for each purchase-order entry and pushes it, and returns
     * later rows for the same entry so the caller can push them next round.
     */
    private static List<DynamicObject> pushImBill(String source,
            String target, String ruleId, List<DynamicObject> dataList, Map<String, Object> returnMap,Map<String, String> batchExtEntryPro) {
        // Failure is preset so that the round counts as failed unless dopush or pushStockBill
        // overwrites it with success.
        returnMap.put("succed", false);
        returnMap.put("message", ResManager.loadKDString("没有消息", "ScmcUtil_12", "scm-common", new Object[0]));
        List<DynamicObject> unDoData = new ArrayList<>();
        List<String> poEntryIdList = new ArrayList<>();
        Map<String, DynamicObject> plusData = new HashMap<>();
        for (DynamicObject dynamicObject : dataList) {
            String poentryid = dynamicObject.getString("poentryid1");
            // Rows with an empty entry id are neither pushed nor deferred, so they drop out of
            // every later round.
            if (poentryid.isEmpty())
                continue;
            if (plusData.get(poentryid) != null) {
                unDoData.add(dynamicObject);
                continue;
            }
            poEntryIdList.add(poentryid);
            plusData.put(poentryid, dynamicObject);

        }
        if (!poEntryIdList.isEmpty()) {
            // dopush changes and returns the same map object, so the caller's map sees the round's
            // outcome even though only the local reference is reassigned.
            returnMap = dopush(source, ruleId, returnMap, poEntryIdList, target,
                    plusData, batchExtEntryPro);
        }
        else {
            returnMap.put("succed", false);
            returnMap.put("message", ResManager.loadKDString("选择的数据不满足生成下游单据，请确认数据是否合法！", "ScmcUtil_14", "scm-common", new Object[0]));
        }
        return unDoData;
    }

    // 转换为Long列表
	public static List<Long> getLongList(Object poEntryIdList) {
		return CommonUtil.getLongList(poEntryIdList);
	}

	/**
	 * Looks up which purchase-order bills own the given material entries, builds one flat
	 * parameter map for all of them, pushes, and merges this round's ids and bills into those
	 * already in returnMap.
	 */
	private static Map<String, Object> dopush(String source, String ruleId,Map<String, Object> returnMap,
			List<String> poEntryIdList, String target, Map<String, DynamicObject> plusData, Map<String, String> batchExtEntryPro) {
		ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
		Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
		Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
		Collection<Long> poEntryIdSet = null;
		// DataSet is closed by try-with-resources; the rows come from pur_order material entries
		// whose poentryid is in the current batch.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_order",
				"materialentry.poentryid poentryid,materialentry.pobillid pobillid", // 查询采购订单物料分录
				new QFilter[] { new QFilter("materialentry.poentryid", "in", poEntryIdList) }, "id")) {
			while (dataSet.hasNext()) { // 按订单归集分录id
				Row row = dataSet.next();
				String poBillId = row.getString("pobillid");
				String poEntryId = row.getString("poentryid");
				// Rows missing either id are skipped, so entries without a linked order never
				// reach the push.
				if (poBillId.isEmpty() || poEntryId.isEmpty())
					continue;
				poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
				if (poEntryIdSet == null) {
					poEntryIdSet = new HashSet<>();

					poEntryIdSet.add(Long.parseLong(poEntryId));
					pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
				} else {
					poEntryIdSet.add(Long.parseLong(poEntryId));
					pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
				}
			}
		}
		// An empty grouping means none of the entries could be matched to an order, and the round
		// is reported as invalid data.
		if (!pushOrderData.isEmpty()) {
			// All three helpers write into the same flat map; keys stay distinct because each key
			// carries its entry id suffix.
			setQtyMap(plusData, salOutInfoMap);
			addSelfParam(plusData, salOutInfoMap);
			setExtMap(plusData, salOutInfoMap,batchExtEntryPro);
			// The previous rounds' lists are read before putAll replaces them with this round's
			// lists, and are then extended and put back. Example: data [10] from round one plus
			// [11] from round two gives [10, 11].
			List<Object> pkIds = (List<Object>) returnMap.get("data");
			List<DynamicObject> targetData = (List<DynamicObject>) returnMap.get("targetData");
			Map<String, Object> tempMap = pushStockBill(convertRuleElement, pushOrderData, salOutInfoMap);
			returnMap.putAll(tempMap);
			// On the first round pkIds is null, so this round's list is kept as it is; on a failed
			// round tempMap has no data and the earlier ids stay in place.
			if (pkIds != null && tempMap.get("data") != null) {
				pkIds.addAll((List) tempMap.get("data"));
				returnMap.put("data", pkIds);
			}
			if (targetData != null && tempMap.get("targetData") != null) {
				targetData.addAll((List) tempMap.get("targetData"));
				returnMap.put("targetData", targetData);
			}
		} else {
			returnMap.put("succed", false);
			returnMap.put("message", ResManager.loadKDString("选择的数据不满足生成下游单据，请确认数据是否合法！", "ScmcUtil_14", "scm-common", new Object[0]));
		}
		return returnMap;
	}
    
    /**
     * 调用Botp下推库存采购入库单
     *
     * @param element
     *            采购订单与与入库单转换关系
     * @param pushOrderData
     *            采购订单与分录集合（key:billId;value:entryId集合）
     * @return map-> data:单据id集合，succed:true、false ;Message:消息
     *
     */
    public static Map<String, Object> pushStockBill(
            ConvertRuleElement element, Map<Long, Collection<Long>> pushOrderData, Map<String, String> salOutInfoMap) {
    	// Flat-parameter variant: selects every order entry, sets splitstrategy to splitbill and
    	// adds each suffixed key as its own custom parameter.
    	String srcEntity = element.getSourceEntityNumber();
    	String tarEntity = element.getTargetEntityNumber();
        PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> SelectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(element.getId());
        // Each bill and entry pair becomes one selected row; an order with three entries adds
        // three rows that share the same primary key.
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long entryKey = entry.getKey();
            for (Long next : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(entryKey);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(next);
                SelectedRowList.add(listSelectedRow);
            }
        }
        pushArgs.setSelectedRows(SelectedRowList);
        pushArgs.addCustomParam("splitstrategy", "splitbill");
        for(Map.Entry<String, String> entry : salOutInfoMap.entrySet()) {
        	pushArgs.addCustomParam(entry.getKey(), entry.getValue());
        }
        return doPushStockBill(pushArgs);
    }
    
    /**
     * Row-split variant: same row selection, but splitstrategy is splitrow and each entry id key
     * carries the JSON list of its per-row parameter maps.
     */
    public static Map<String, Object> pushStockBill(
            ConvertRuleElement element, Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> receiptInfo) {
    	String srcEntity = element.getSourceEntityNumber();
    	String tarEntity = element.getTargetEntityNumber();
        PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> SelectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(element.getId());
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long entryKey = entry.getKey();
            for (Long next : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(entryKey);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(next);
                SelectedRowList.add(listSelectedRow);
            }
        }
        pushArgs.setSelectedRows(SelectedRowList);
        pushArgs.addCustomParam("splitstrategy", "splitrow");
        for(Map.Entry<String, List<Map<String, String>>> entry : receiptInfo.entrySet()) {
        	pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        return doPushStockBill(pushArgs);
    }
    
    /**
     * Runs the conversion, loads the target bills with reference data filled in, and saves them
     * with the right check flag; returns succed, message and, on success, data and targetData.
     */
    private static Map<String, Object> doPushStockBill(PushArgs pushArgs){
    	Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", false);
        returnMap.put("message", ResManager.loadKDString("没有消息", "ScmcUtil_12", "scm-common", new Object[0]));
        pushArgs.setBuildConvReport(true);
        // Asks the conversion to evaluate output formulas for this push.
        pushArgs.addCustomParam("botp_outformula",String.valueOf(true));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            // The result is released only after the target objects are loaded, since loading reads
            // from it.
            result.release(refDataProvider, mainType);
            List<Object> pkIds = new ArrayList<>(targetData.size());
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", String.valueOf(true));
                OperationResult operationResult = SaveServiceHelper.saveOperate(pushArgs.getTargetEntityNumber(),
                		targetData.toArray(new DynamicObject[0]),
                        operateOption);
                // A null save result leaves the preset failure in place, with the default message.
                if (operationResult != null) {
                    // A save counts as failed both when it reports failure and when it succeeds
                    // without any saved pk; the message lists the overall text and then each error
                    // or validation entry.
                    if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
                        returnMap.put("succed", false);
                        StringBuilder messageError = new StringBuilder();
                        messageError.append(operationResult.getMessage()).append("\n\t");
                        operationResult.getAllErrorOrValidateInfo()
                                .forEach(row -> messageError.append(row.getMessage()).append("\n\t"));
                        returnMap.put("message", messageError.toString());
                    }
                    else {
                        pkIds.addAll(operationResult.getSuccessPkIds());
                        returnMap.put("data", pkIds);
                        returnMap.put("targetData", targetData);
                        returnMap.put("message", "ok");
                        returnMap.put("succed", true);
                    }

                }
            }
            catch (Throwable throwable) {
                log.error(throwable);
                returnMap.put("succed", false);
                returnMap.put("message", ExceptionUtil.getStackTrace(throwable));
            }
        }
        else {
            returnMap.put("succed", false);
            StringBuilder message = new StringBuilder();
            message.append(
            		ResManager.loadKDString("采购订单下推单据异常", "ScmcUtil_13", "scm-common", new Object[0]))
                    .append("\t\n");
            message.append(result.getMessage());
            // Conversion failure message: localized heading, the result message, then each bill
            // report's failure text.
            result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
            returnMap.put("message", message.toString());
            log.info("@@@采购订单下推库存采购入库单异常："+result.getMessage());
        }
        
        return returnMap;
    }

    /**
     * 设置基本数量
     * 
     * @param plusData 调用botp的数据
     * @param salOutInfoMap
     */
	private static void setQtyMap(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap) {
		for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
			if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) continue;
			salOutInfoMap.putAll(doAddQty(entry.getKey(), entry.getValue()));
		}
	}
	
	/**
	 * Builds qty_<key> and basicqty_<key> from the row's received quantity, converting it to the
	 * basic unit through the material, unit and basic unit. Example: key 123 with receiveqty1 5
	 * gives qty_123 = 5 and basicqty_123 set to the converted value.
	 */
	private static Map<String, String> doAddQty(String key , DynamicObject dataRow) {
		Map<String, String> salOutInfoMap = new LinkedHashMap<>();
		BigDecimal receiveqty = dataRow.getBigDecimal("receiveqty1");
		// Zero or negative received quantity yields an empty map, so no quantity parameter is sent
		// for that entry.
		if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
			DynamicObject unit = dataRow.getDynamicObject("unit1");
			DynamicObject basicunit = dataRow.getDynamicObject("basicunit1");
			DynamicObject material = dataRow.getDynamicObject("material1");// 取物料
			BigDecimal receiveBasicQty = CommonUtil.getDesQtyConv(material, unit, receiveqty, basicunit);
			// toPlainString keeps decimal notation, for example 1E+3 is written as 1000, so the
			// value can be parsed back as a plain number.
			salOutInfoMap.put("qty" + "_" + key, receiveqty.toPlainString());
			salOutInfoMap.put("basicqty" + "_" + key, receiveBasicQty.toPlainString());// 换算后的基本数量
		}
		return salOutInfoMap;
	}
	
	/**
	 * Adds extension field parameters for every keyed row according to the given field mapping.
	 */
	private static void setExtMap(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap, Map<String, String> batchExtEntryPro) {
		for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
			if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null){continue;}
			salOutInfoMap.putAll(doAddExpMap(entry.getKey(), entry.getValue(),batchExtEntryPro));
		}
	}
	
	/**
	 * Runs the field mapping through SDKTransferHelper and suffixes each resulting key with _<key>
	 * so it is tied to its purchase-order entry.
	 */
	private static Map<String, String> doAddExpMap(String key,DynamicObject dataRow,Map<String, String> batchExtEntryPro) {
		Map<String, String> salOutInfoMap = new LinkedHashMap<>();
		Map<String, String> autoExtStockBill = SDKTransferHelper.executeTransfer(dataRow, batchExtEntryPro, Boolean.FALSE);
		if (!autoExtStockBill.isEmpty()) {
			for (Map.Entry<String, String> proDataEntry : autoExtStockBill.entrySet())
				salOutInfoMap.put(proDataEntry.getKey() + "_" + key, proDataEntry.getValue());
		}
		return salOutInfoMap;
	}

    /**
     * 附加参数
     * 
     * @param plusData 调用botp的数据
     * @param salOutInfoMap
     */
	protected static void addSelfParam(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap) {
		for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
			if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) continue;
			salOutInfoMap.putAll(doAddSelfParam(entry.getKey(), entry.getValue()));
		}
	}

	/**
	 * Collects the sale-out bill number, bill id, entry id, supplier lot and the production and
	 * due dates, each under name_<key>. Empty values are left out, so the conversion side only
	 * sees fields that are present.
	 */
	private static Map<String, String> doAddSelfParam(String key , DynamicObject dataRow) {
		Map<String, String> salOutInfoMap = new LinkedHashMap<>();
		String saloutNo = dataRow.getString("billno1");
		String saloutId = dataRow.getString("billid1");
		String saloutEntryId = dataRow.getString("entryid1");
		String suplot1 = dataRow.getString("suplot1");
		// Dates are sent as text in yyyy-MM-dd HH:mm:ss form, and a new formatter is created on
		// each call.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date proddate1 = dataRow.getDate("proddate1");
		Date duedate1 = dataRow.getDate("duedate1");
		if (StringUtil.isNotEmpty(saloutNo))
			salOutInfoMap.put("saloutNo" + "_" + key, saloutNo);
		if (StringUtil.isNotEmpty(saloutId))
			salOutInfoMap.put("saloutId" + "_" + key, saloutId);
		if (StringUtil.isNotEmpty(saloutEntryId))
			salOutInfoMap.put("saloutEntryId" + "_" + key, saloutEntryId);
		if (StringUtil.isNotEmpty(suplot1))
			salOutInfoMap.put("suplot" + "_" + key, suplot1);
		if (null != proddate1 && StringUtil.isNotEmpty(sf.format(proddate1))) 
			salOutInfoMap.put("proddate" + "_" + key, sf.format(proddate1));
		if (null != duedate1 && StringUtil.isNotEmpty(sf.format(duedate1)))
			salOutInfoMap.put("duedate" + "_" + key, sf.format(duedate1));
		return salOutInfoMap;
	}
    @Deprecated
    private static void afterPush(Map<String, Object> returnMap, List<DynamicObject> targetDataAll,Map<String, String> transferPropertyMap, List<DynamicObject> dataList ) { 
    	if(!CollectionUtils.isEmpty(transferPropertyMap)){// 自定义字段传递
			setImTargetData(targetDataAll, dataList, transferPropertyMap);
			SaveServiceHelper.save(targetDataAll.toArray(new DynamicObject[] {}));
		}
    }
    //声明不用自定义字段传递
    @Deprecated
    private static void setImTargetData(List<DynamicObject> targetDataAll, List<DynamicObject> dataList,Map<String, String> transferPropertyMap) {
    	// If two rows share an entryid1, the later row wins.
    	Map<String,DynamicObject> saleDataMap = new HashMap<String, DynamicObject>(dataList.size());
    	for (DynamicObject dynamicObject : dataList) {
			saleDataMap.put(dynamicObject.getString("entryid1"), dynamicObject);
		}
    	
    	DynamicObjectCollection entrys = null;
    	String saleentryid = null;
    	DynamicObject saleorderinfo = null;
    	Object value = null;
    	for (DynamicObject targetData : targetDataAll) {
			 entrys = targetData.getDynamicObjectCollection("billentry");
			 for (DynamicObject entry : entrys) {
				 saleentryid = entry.getString("srcsysbillentryid");
				 saleorderinfo = saleDataMap.get(saleentryid);
				 if(null != saleorderinfo){
					 Set<Map.Entry<String,String>> rows = transferPropertyMap.entrySet();
					 for (Map.Entry<String, String> row : rows) {
						 String key = row.getKey();
						 value = saleorderinfo.get(key);
						 String property = row.getValue();
						 if(value instanceof DynamicObject){
							 value = ((DynamicObject)value).getPkValue();
						 }
						 if (property.contains("billentry.")) {
	                            entry.set(property.replace("billentry.", ""), value);
	                    } else {
	                        targetData.set(property, value);
	                    }
					 }
				 }
			}
		}
    }

    
    /**
     * 调用现有BOTP功能将协同订单下推供应链采购订单，下推后存在初步字段赋值
     *
     * @param dataList
     *            协同订单
     * @return null
     *
     */
    public static Object toPmPurOrder(List<DynamicObject> dataList) {
    	// Always returns null. When an EAS api config is present, nothing is pushed; otherwise
    	// each pur_order bill is pushed to pm_purorderbill with all of its material entries
    	// selected.
    	boolean hasParam=ApiConfigUtil.hasEASConfig();
        if (hasParam) {
            log.info("启用了EAS api配置，无法下推苍穹供应链采购订单");
            return null;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pur_order");
        pushArgs.setTargetEntityNumber("pm_purorderbill");
        pushArgs.setBuildConvReport(true);
       
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("pm_purorderbill");
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @SuppressWarnings("rawtypes")
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        List<DynamicObject> pushedDataList = new ArrayList<>();
        List<Long> entryIdList = new ArrayList<>();
        // One conversion call per source bill; one bill failing to convert is only logged and does
        // not stop the others.
        for (int i = 0; i < dataList.size(); i++) {

            DynamicObjectCollection cols = dataList.get(i).getDynamicObjectCollection("materialentry");
            List<ListSelectedRow> SelectedRowList = new ArrayList<>(cols.getRowCount());
            for (DynamicObject col : cols) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(dataList.get(i).getPkValue());
                row.setEntryEntityKey("materialentry");
                row.setEntryPrimaryKeyValue(Long.valueOf(col.getPkValue().toString()));
                // Every entry id is collected whether or not its bill converts; the tracker lookup
                // in dealWriteBackInfo only returns rows that were actually linked.
                entryIdList.add(Long.valueOf(col.getPkValue().toString()));
                SelectedRowList.add(row);
            }
            // The same PushArgs is reused, and the selected rows are replaced for each bill.
            pushArgs.setSelectedRows(SelectedRowList);

            ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
           
            if (result.isSuccess()) {
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);

                pushedDataList.addAll(targetData);
                result.release(refDataProvider, mainType);
            }
            else {
                log.info("@@@协同订单下推供应链采购订单异常：" + result.getMessage());
            }
        }
        // 补充供应链采购订单必填项
        dealPmPurOrderInfo(pushedDataList);
        // Saves, submits and audits the converted orders together; its message is not returned.
        dealConvertResult(pushedDataList, "pm_purorderbill");
        // Stores the new purchase-order bill and entry ids on the source material entries.
        dealWriteBackInfo(dataList,entryIdList, "pm_purorderbill", "billentry");
        return null;
    }

    /**
     * Fills bill type, business type and exchange-rate table from fixed numbers, and only where
     * the pushed order leaves them empty. Each lookup runs once per call, not once per order.
     */
    public static void dealPmPurOrderInfo(List<DynamicObject> pushedPurOrderList) {

        DynamicObject billType = getBdByNumber("bos_billtype", "pm_PurOrderBill_STD_BT_S");
        DynamicObject bizType = getBdByNumber("bd_biztype", "110");
        DynamicObject exratetable = getBdByNumber("bd_exratetable", "HLB01");
        for (int i = 0; i < pushedPurOrderList.size(); i++) {
            if (null != billType && pushedPurOrderList.get(i).get("billtype") == null) {
                pushedPurOrderList.get(i).set("billtype", billType);
            }   
            String supplierId = pushedPurOrderList.get(i).getString("providersupplier_id");
            // Orders whose providersupplier_id equals the fixed id shown here always get these
            // confirm and logistics status codes, overwriting any converted values.
            if(StringUtils.isNotBlank(supplierId) && supplierId.equals("486095512240421888")) {
            	pushedPurOrderList.get(i).set(CFMSTATUS, "B");
            	pushedPurOrderList.get(i).set(LOGSTATUS, "C");
            }
            
            if (null != bizType && pushedPurOrderList.get(i).get("biztype") == null) {
                pushedPurOrderList.get(i).set("biztype", bizType);
            }
            if (null != exratetable && pushedPurOrderList.get(i).get("exratetable") == null) {
                pushedPurOrderList.get(i).set("exratetable", exratetable);
            }
        }

    }
    
	/**
	 * 调用现有BotP功能由库存入库、退货、收货或验收单下推财务应付单，下推后存在初步字段赋值
	 * @param dataList 待生成应付的单据
	 * @param extParamMap 下推自定义参数
	 * @return 生成的应付单号
	 */
	public static String toApFinapbill(List<DynamicObject> dataList, Map<String, String> extParamMap) {

		// 存放采购入库单分录id
		List<String> purinbillEntryIdList = new ArrayList<>(1024);
		// Selected payable-request entries are sorted by source bill type into collaboration
		// instock, return, receipt and acceptance lists; those are then traced to upstream
		// inventory entries, pushed per inventory entity, and the request entries are marked as
		// paid.
		List<String> purinReturnbillEntryIdList = new ArrayList<>(1024);

		// 存放采购收货单分录id
		List<String> reciveEntryIdList = new ArrayList<>(1024);
		// 存放采购验收单分录id
		List<String> receiveacceptbillEntryIdList = new ArrayList<>(1024);
		// 存放采购入库单分录id
		List<String> imInbillEntryIdList = new ArrayList<>(1024);
		// 存放采购收货单分录id
		List<String> imReciveEntryIdList = new ArrayList<>(1024);
		// 存放采购验收单分录id
		List<String> acceptbillEntryIdList = new ArrayList<>(1024);
		// 来源分录id -> 单据id
		Map<String, Long> checkInOrRevMap = new HashMap<>(1024);
		// 上游库存单据分录id -> 单据id
		Map<String, Long> checkImInOrRevMap = new HashMap<>(1024);
		// 单据id -> 单据
		HashMap<Long, DynamicObject> invoiceMap = new HashMap<>(1024);
		// Null bills are skipped; entries already marked isentrypay = 1 are skipped, which keeps
		// an entry from producing a second payable.
		for (int i = 0; i < dataList.size(); i++) {
			DynamicObject dy = dataList.get(i);
			if (null != dy) {
				DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity1"); // 单据分录
				// The linetype1 property may not exist on the entry type; in that case every
				// receipt entry is treated as a plain receipt and not as an acceptance.
				DynamicProperty linetype1 = cols.getDynamicObjectType().getProperty("linetype1");
				for (DynamicObject col : cols) {

					if ("1".equals(col.get("isentrypay")))
						continue;// 分录付款不生成应付单
					Long pkId = dy.getLong("id");
					// Source collaboration entry id mapped to the request bill id; invoiceMap
					// keeps the bill itself for marking and saving later.
					checkInOrRevMap.put(col.getString("srcentryid1"), pkId);
					invoiceMap.put(pkId, dy);
					String srcBillType = col.getString("srcbilltype1");
					String srcEntryid = col.getString("srcentryid1");
					if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)) {
						purinbillEntryIdList.add(srcEntryid);
					} else if ("pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
						purinReturnbillEntryIdList.add(srcEntryid);
					} else if ("pur_receipt".equals(srcBillType) || "scp_receipt".equals(srcBillType)) {
						if (linetype1 != null) {
							DynamicObject value = (DynamicObject) linetype1.getValue(col);
							if (value != null && value.getBoolean("acceptance")) {
								receiveacceptbillEntryIdList.add(srcEntryid);
							} else {
								reciveEntryIdList.add(srcEntryid);
							}
						} else {
							reciveEntryIdList.add(srcEntryid);
						}
					}
				}
			}
		}

		// Each query returns the collaboration entries together with their srcentryid, which is
		// the id of the upstream inventory entry.
		DynamicObjectCollection purInbills = QueryServiceHelper.query("pur_instock",
				" materialentry.id entryId, materialentry.srcentryid srcEntryId",
				new QFilter[] { new QFilter("materialentry.id", "in", getLongList(purinbillEntryIdList)) });
		DynamicObjectCollection purInReturnbills = QueryServiceHelper.query("pur_return",
				" materialentry.id entryId, materialentry.srcentryid srcEntryId",
				new QFilter[] { new QFilter("materialentry.id", "in", getLongList(purinReturnbillEntryIdList)) });
		DynamicObjectCollection purRevBills = QueryServiceHelper.query("pur_receipt",
				"materialentry.id entryId, materialentry.srcentryid srcEntryId,"
				+ "materialentry.linetype.acceptance acceptance",
				new QFilter[] {
						new QFilter("materialentry.id", "in", getLongList(reciveEntryIdList)).or(
								new QFilter("materialentry.id", "in", getLongList(receiveacceptbillEntryIdList))) });
		// Throws before any push when none of the three queries matched.
		if(purInbills.isEmpty()&&purRevBills.isEmpty()&&purInReturnbills.isEmpty()) {
		throw new KDBizException(ResManager.loadKDString("所选数据不符合生成应付的条件:未找到入库或收货源单", "ScmcUtil_16",
				"scm-pur-formplugin", new Object[0]));
		}
		for (DynamicObject temp : purInbills) {
			if (StringUtil.isBlank(temp.getString("srcEntryId")))
				continue;
			imInbillEntryIdList.add(temp.getString("srcEntryId"));
			// The upstream inventory entry id is mapped to the request bill through the
			// collaboration entry id. Return entries go into the same list as instock entries, so
			// both are pushed from im_purinbill.
			checkImInOrRevMap.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
		}
		for (DynamicObject temp : purInReturnbills) {
			if (StringUtil.isBlank(temp.getString("srcEntryId")))
				continue;
			imInbillEntryIdList.add(temp.getString("srcEntryId"));
			checkImInOrRevMap.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
		}
		for (DynamicObject temp : purRevBills) {
			if (StringUtil.isBlank(temp.getString("srcEntryId")))
				continue;
			// Receipts whose line type requires acceptance are pushed from the acceptance bill;
			// the others are pushed from the receive bill.
			if (temp.getBoolean("acceptance")) {
				acceptbillEntryIdList.add(temp.getString("srcEntryId"));
			} else {
				imReciveEntryIdList.add(temp.getString("srcEntryId"));
			}
			checkImInOrRevMap.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
		}

		String messsage;
		StringBuilder messsage1 = new StringBuilder();
		// Each non-empty group is pushed separately; pushBillAndWriteBack throws on failure, and
		// later groups are not reached.
		if (imInbillEntryIdList.size() > 0) {
			messsage1.append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, imInbillEntryIdList, IM_PURINBILL,
					AP_FINAPBILL, "pur_instock", extParamMap));
		}
		if (imReciveEntryIdList.size() > 0) {
			messsage = pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, imReciveEntryIdList, IM_PURRECEIVEBILL,
					AP_FINAPBILL, "pur_receipt", extParamMap);
			messsage1.append("  ").append(messsage);
		}
		if (acceptbillEntryIdList.size() > 0) {
			messsage = pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, acceptbillEntryIdList, PM_PURACCEPTBILL,
					AP_FINAPBILL, "pur_receipt", extParamMap);
			messsage1.append("  ").append(messsage);
		}
		// Checked after the pushes; it covers the instock, plain receipt, upstream instock and
		// acceptance lists, and throws only when all four are empty.
		if (purinbillEntryIdList.isEmpty() && reciveEntryIdList.isEmpty() && imInbillEntryIdList.isEmpty()
				&& acceptbillEntryIdList.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("所选数据不符合生成应付的条件", "ScmcUtil_17",
					"scm-pur-formplugin", new Object[0]));
		}
		return messsage1.toString();

	}
	
	/**
	 * Pushes without extra custom parameters.
	 */
	public static String toApFinapbill(List<DynamicObject> dataList) {
		return toApFinapbill(dataList, null);
	}
	
	/**
	 * 下推应付单并回写来源单据
	 * 
	 * @param invoiceMap
	 * @param checkOrderMap
	 * @param entryIdList
	 * @param srcEntity
	 * @param targetEntity
	 * @param srcbilltype
	 * @param extparamMap
	 * @return
	 */
    private static String pushBillAndWriteBack(Map<Long, DynamicObject> invoiceMap, Map<String, Long> checkOrderMap, List<String> entryIdList,
			String srcEntity, String targetEntity, String srcbilltype, Map<String, String> extparamMap) {
		// Resolves each upstream inventory entry to its bill id; the result is the list of
		// selected rows for the push.
		DynamicObjectCollection dyos = QueryServiceHelper.query(srcEntity, "id, billentry.id entryId",
				new QFilter[] { new QFilter("billentry.id", "in", getLongList(entryIdList)) });
		Map<String, String> srcBillidMap = new HashMap<>();
		// 入库单获取源单
		if (IM_PURINBILL.equals(srcEntity)) {
			DynamicObjectCollection purInbills = QueryServiceHelper.query("pur_instock",
					" id, materialentry.srcbillid srcbillid",
					new QFilter[] { new QFilter("materialentry.srcEntryId", "in", entryIdList) });
			for (DynamicObject obj : purInbills) {
				srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
			}
			DynamicObjectCollection purInReturnbills = QueryServiceHelper.query("pur_return",
					"id, materialentry.srcbillid srcbillid",
					new QFilter[] { new QFilter("materialentry.srcentryid", "in", entryIdList) });
			for (DynamicObject obj : purInReturnbills) {
				srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
			}
		} else if (IM_PURRECEIVEBILL.equals(srcEntity) || PM_PURACCEPTBILL.equals(srcEntity)) {
			DynamicObjectCollection purRevBills = QueryServiceHelper.query("pur_receipt",
					"id, materialentry.srcbillid srcbillid",
					new QFilter[] { new QFilter("materialentry.srcentryid", "in", entryIdList) });
			for (DynamicObject obj : purRevBills) {
				srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
			}
		}
		// Throws when none of the given entry ids exists on the inventory entity.
		if (dyos.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("部分所选单据没有找到源单。", "ScmcUtil_18", "scm-common", // 错误信息
					new Object[0]));
		}
		List<ListSelectedRow> SelectedRowList = new ArrayList<>();

		List<Object> srcEntryIdList = new ArrayList<>();
		Long sBillId, sEntryId;
		ListSelectedRow row;
		Map<String, Long> purInvoiceOrderMap = new HashMap<>();
		for (DynamicObject dyo : dyos) {
			sBillId = dyo.getLong("id");
			sEntryId = dyo.getLong("entryId");
			row = new ListSelectedRow();
			row.setEntryEntityKey("billentry");
			row.setPrimaryKeyValue(sBillId);
			row.setEntryPrimaryKeyValue(sEntryId);
			SelectedRowList.add(row);
			srcEntryIdList.add(sEntryId);
			// Inventory entry id mapped to the request bill id; the lookup uses the Long's string
			// form, which matches the keys written from query strings.
			purInvoiceOrderMap.put(sEntryId.toString(), checkOrderMap.get(sEntryId.toString()));
		}
		log.info("###供应链采购入库单分录id集合：" + srcEntryIdList);

		List<DynamicObject> pushedDataList = new ArrayList<>();
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setBuildConvReport(true);
		pushArgs.setSelectedRows(SelectedRowList);
		// Caller parameters are copied into the push's custom parameters as they are.
		if(null != extparamMap){
			pushArgs.getCustomParams().putAll(extparamMap);
		}
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

		if (result.isSuccess()) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
			IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
				@SuppressWarnings("rawtypes")
				@Override
				public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
				}
			};
			List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
			pushedDataList.addAll(targetData);

			result.release(refDataProvider, mainType);
			OperateOption option = OperateOption.create();
			// Non-strict save with the right check flag on, the same options that
			// dealConvertResult uses.
			option.setVariableValue("isStrict", String.valueOf(false));
			option.setVariableValue("ishasright", String.valueOf(true));
			// 保存应付单
			OperationResult opResult = SaveServiceHelper.saveOperate(targetEntity,
					pushedDataList.toArray(new DynamicObject[0]), option);
			// A failed save aborts with the overall message and each error detail, so nothing is
			// marked on the request bills.
			if (!opResult.isSuccess()) {
				StringBuilder messageError = new StringBuilder();
				messageError.append(opResult.getMessage());
				messageError.append(ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()));

				throw new KDBizException(
						new ErrorCode("operation error",
								ResManager.loadKDString("财务应付单提交异常，请联系管理员:", "ScmcUtil_19", "scm-common",
										new Object[0])
										+ messageError),
						new Object[0]);
			}
			String inbillMsg = savePurInvoiceOrder(opResult.getSuccessPkIds(), targetEntity, purInvoiceOrderMap,
					srcBillidMap, invoiceMap);
			return inbillMsg;
		} else {
			// 下推错误日志
			log.error("push finance error : " + result.getMessage()); //$NON-NLS-1$
			// A conversion failure is logged and rethrown with the result message added.
			throw new KDBizException(ResManager.loadKDString("下推财务应付单异常：", "ScmcUtil_15", "scm-common", // 错误信息
					new Object[0]) + result.getMessage());
		}
	}

	/**
	 * Reads the detail entries of the saved payables, maps each one back to its request bill, and
	 * marks that bill's entries whose srcbillid1 matches the collaboration bill id. Returns the
	 * set of payable numbers as text, for example [AP001, AP002].
	 */
	private static String savePurInvoiceOrder(List<Object> targetPks, String targetEntity,
			Map<String, Long> checkOrderMap, Map<String, String> srcBillidMap,
			Map<Long, DynamicObject> invoiceMap) {
		String coreBillId = ""; // 核心单据
		String srcbillid = ""; // 应付单来源单据id
		String srcbillEntryid = ""; // 应付单来源分录id
		String srcpurbillid = "";
		String billno = null;
		Set<String> billnoSet = new HashSet<>(targetPks.size());
		// 匹配出关联关系
		
		DynamicObject checkbill = null;
		
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),   //NOSONAR
				targetEntity,
				"id,billno,sourcebillid, detailentry.corebillid corebillid,detailentry.e_sourcebillid e_sourcebillid,"
				+ "detailentry.e_sourcebillentryid e_sourcebillentryid",
				new QFilter[] { new QFilter("id", "in", getLongList(targetPks)) }, "id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				billno = row.getString("billno");
				log.info(billno);
				srcbillid = row.getString("e_sourcebillid");
				// The header source bill id is used when the detail entry has no e_sourcebillid.
				if (StringUtils.isEmpty(srcbillid)) {
					srcbillid = row.getString("sourcebillid");
				}
				srcbillEntryid = row.getString("e_sourcebillentryid");
				log.info(srcbillEntryid);

				Long invoiceId = checkOrderMap.get(srcbillEntryid);
				// Detail entries that trace to no request bill, or to one not in invoiceMap, are
				// skipped and their bill number is not reported.
				if (null == invoiceId)
					continue; // 无对应单据的分录跳过
				checkbill = invoiceMap.get(invoiceId);

				if (checkbill == null)
					continue;
				log.info(checkbill.getString("id") + checkbill.getString("billno"));
				srcpurbillid = srcBillidMap.get(srcbillid);
				DynamicObjectCollection cols = checkbill.getDynamicObjectCollection("entryentity1"); // 单据分录
				DynamicObjectType dynamicObjectType = cols.getDynamicObjectType();
				for (DynamicObject entry : cols) {
					// 标记已生成应付的分录
					if (dynamicObjectType.getProperty("srcbillid1").getValue(entry).equals(srcpurbillid)) {
							// isentrypay = 1 is the flag that makes toApFinapbill skip this entry
							// next time.
							dynamicObjectType.getProperty("isentrypay").setValue(entry, "1");
							dynamicObjectType.getProperty("entrypaybillno").setValue(entry, billno);
							dynamicObjectType.getProperty("entrypaytype").setValue(entry, "1");
					}
				}

				billnoSet.add(billno);
			}
		}
		log.info(billnoSet.toString());
		Collection<DynamicObject> cols = invoiceMap.values();
		
		// Every request bill in the batch is saved, including those where no entry matched.
		SRMStoreDataTraceHelper.saveStoreData(cols.toArray(new DynamicObject[0]));
		return billnoSet.toString();
	}

    /**
     * @param sourceEntityKey
     * @param sourceEntryKey
     * @param entryIds
     * @return
     */
    public static List<BFRow> getSourceBotpRelations(String sourceEntityKey, String sourceEntryKey, List<Long> entryIds){

		// Returns the BOTP link rows whose source side is the given entries, that is, the upstream
		// rows.
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(sourceEntityKey, sourceEntryKey, entryIds.toArray(new Long[0]));
		return bfRowList;
    }

    /**
     * @param targetEntityKey
     * @param targetEntryKey
     * @param entryIds
     * @return
     */
    public static List<BFRow> getTargetBotpRelations(String targetEntityKey, String targetEntryKey, List<Long> entryIds){

		// Returns the BOTP link rows whose target side is the given entries, that is, the
		// downstream rows.
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(targetEntityKey, targetEntryKey, entryIds.toArray(new Long[0]));
		return bfRowList;
    }

	/**
     * 保存数据后 下推的单据保存、提交审核、以及报错的情况是否处理
     * 
     * @param pushedDataList
     * @param entityKey
     * @param isAudit
     * @return
     */
	public static String dealConvertResult(List<DynamicObject> pushedDataList, String entityKey, boolean isAudit) {
		if (pushedDataList.isEmpty()) {
			return ResManager.loadKDString("没有下推数据集合", "ScmcUtil_3", "scm-common", new Object[0]); // 没有下推数据集合
		}
		String billName = null;
		switch (entityKey) {
		case "im_purinbill":
			billName = ResManager.loadKDString("采购入库单", "ScmcUtil_4", "scm-common", new Object[0]); // 采购入库单
			break;
		case "pm_purorderbill":
			billName = ResManager.loadKDString("采购订单", "ScmcUtil_5", "scm-common", new Object[0]); // 采购订单
			break;
		case "ap_finapbill":
			billName = ResManager.loadKDString("财务应付单", "ScmcUtil_6", "scm-common", new Object[0]); // 财务应付单
			break;
		// Unknown entities use the entity key itself as the display name in the messages.
		default:
			billName = entityKey;
			break;
		}
		StringBuilder msgSb = new StringBuilder();
		Set<Object> errorPkIds = new HashSet<Object>();
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		OperationResult opResult = SaveServiceHelper.saveOperate(entityKey, pushedDataList.toArray(new DynamicObject[0]),
				option);// 保存

		// Success is reported when at least one bill saved, even if others failed.
		if (opResult.getSuccessPkIds().size() > 0) {
			msgSb.append(billName);
			if (!isAudit) {
				msgSb.append(ResManager.loadKDString("生成成功！", "ScmcUtil_7", "scm-common", new Object[0])); // 生成成功！
			} else {
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityKey,
						opResult.getSuccessPkIds().toArray(new Object[0]), option);// 提交
				// Audit runs only on pks that submitted; a submit with no successes skips the
				// audit and reports the submit errors.
				if (submitResult.getSuccessPkIds().size() > 0) {
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entityKey,
							submitResult.getSuccessPkIds().toArray(new Object[0]), option);// 审核
					if (auditResult.isSuccess()) {
						msgSb.append(ResManager.loadKDString("生成成功！", "ScmcUtil_7", "scm-common", new Object[0])); // 生成成功！
					} else {
						msgSb.append(MessageFormat.format(ResManager.loadKDString("审核异常：{0}", "ScmcUtil_8", "scm-common", // 审核异常：{0}
								new Object[0]), ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
					}
				} else {
					msgSb.append(MessageFormat.format(ResManager.loadKDString("提交异常：{0}", "ScmcUtil_9", "scm-common", // 提交异常：{0}
							new Object[0]), ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
				}
				log.info(msgSb.toString());
				List<OperateErrorInfo> errorInfoList = submitResult.getAllErrorInfo();
				StringBuilder errorMsg = new StringBuilder(
						ResManager.loadKDString("@@@提交异常信息：", "ScmcUtil_20", "scm-common", new Object[0])); // 提交异常信息：
				for (OperateErrorInfo operateErrorInfo : errorInfoList) {
					errorMsg.append(operateErrorInfo.getMessage()).append(";\n");
				}
				// Only pks that failed submit validation are deleted; bills that saved but failed
				// audit are kept.
				errorPkIds.addAll(submitResult.getValidateResult().getErrorPkIds());
				log.info(errorMsg.toString());
				if (errorPkIds.size() > 0) {
					// The delete uses the entity type of the first pushed bill, so all bills in
					// the list must share one type.
					DeleteServiceHelper.delete(pushedDataList.get(0).getDataEntityType(), errorPkIds.toArray());// 删除错误数据
				}
			}
		} else {
			msgSb.append(MessageFormat.format(ResManager.loadKDString("保存异常：{0}", "ScmcUtil_10", "scm-common", // 保存异常：{0}
					new Object[0]), ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo())));
			log.info(msgSb.toString());
		}
		return msgSb.toString();
    }
    
    /**
     * 保存数据后 下推的单据保存、提交审核、以及报错的情况是否处理
     * 
     * @param pushedDataList
     * @param entityKey
     * @return
     */
    public static String dealConvertResult(List<DynamicObject> pushedDataList, String entityKey) {
   	    // Defaults to saving, submitting and auditing.
   	    return dealConvertResult(pushedDataList, entityKey, true);
    }
    
    /**
     * 按编码获取基础资料
     * @param bdKey
     * @param number
     */
    public static DynamicObject getBdByNumber(String bdKey, String number) {
        // Loads the number and name of the record whose number equals the given code, through the
        // cached loader.
        QFilter qFilter2 = new QFilter("number", "=",number);
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(bdKey, "number,name",
                new QFilter[] {qFilter2});
        return billType;
    }
    
    /**
     * The tracker lookup always uses pur_order and its material entry as the source. Each source
     * entry that has a downstream row gets that row's bill id and entry id written into pobillid
     * and poentryid, and then all source bills are saved.
     */
    public static void dealWriteBackInfo(List<DynamicObject> dataList, List<Long> entryIdList, String targetKey, String targetEntryKey) {
		List<BFRow>  bfRowList = BFTrackerServiceHelper.loadTargetRowIds("pur_order", ENTRYENTITY, entryIdList.toArray(new Long[0]));
		if (bfRowList.isEmpty())
			return;
		BFRowId bfRowId = null;
		BFRow bfRow = null;
		Map<String, BFRow> entryID_BFRowMap = new HashMap<String, BFRow>(bfRowList.size());
		for (int i = 0; i < bfRowList.size(); i++) {
			bfRow = bfRowList.get(i);
			bfRowId = bfRow.getSId();
			// If one source entry has several downstream rows, the last one in the list wins.
			entryID_BFRowMap.put(bfRowId.getEntryId().toString(), bfRow);
		}

		for (int i = 0; i < dataList.size(); i++) {
			DynamicObjectCollection cols = dataList.get(i).getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject col : cols) {
				bfRow = entryID_BFRowMap.get(col.getPkValue().toString());
				if (null != bfRow) {
					bfRowId = bfRow.getId();
					col.set(POBILLID, bfRowId.getBillId());
					col.set("poentryid", bfRowId.getEntryId());
				}
			}
		}
		SRMStoreDataTraceHelper.saveStoreData(dataList.toArray(new DynamicObject[0]));
	}
    
    /**
     * Loads the scp_order bills that reference the given entries' purchase orders, then, in its
     * own transaction, asks the remote service to set confirm status D and one logistics status on
     * every linked purchase order.
     */
    public static void updateScmcStatus(DynamicObject[] objs , String entryKey) {
    	
    	log.info("@@@查询采购订单start");
		DynamicObject[] orders = getOrders(objs, entryKey);
		
		Map<Long,String> logstatusMap = new HashMap<Long, String>(orders.length);
		Set<String> pmApplyPkIds = new HashSet<String>(orders.length);
		for (int i = 0; i < orders.length; i++) {
			DynamicObject order = orders[i];
			// Only the first material entry of each order is read for its pobillid.
			DynamicObject orderEntry = order.getDynamicObjectCollection(ENTRYENTITY).get(0);
			logstatusMap.put(Long.valueOf(orderEntry.getString(POBILLID)), order.getString("logstatus"));
			log.info("供应链订单ID"+orderEntry.getString(POBILLID));
			log.info("供应链订单ID确认状态"+order.getString(CFMSTATUS));
			log.info("供应链订单ID物流状态"+order.getString(LOGSTATUS));
			pmApplyPkIds.add(orderEntry.getString(POBILLID));
		}
		log.info("@@@查询采购订单end");
		
		log.info("@@@更新供应链采购订单start");
		Map<String,Object> paramMap = new HashMap<String, Object>(3);
		List<Long> pkList = new ArrayList<Long>(pmApplyPkIds.size());
		for(String pk : pmApplyPkIds) {
			pkList.add(Long.valueOf(pk));
		}
		paramMap.put(IDS, pkList);
		if(pkList.size() > 0) {
			// requiresNew keeps the remote update in a separate transaction; failures are logged
			// and not rethrown, so the caller continues.
			try (TXHandle h = TX.requiresNew()) {
				paramMap.put(CFMSTATUS, "D"); 
				// A single logistics status is sent for all ids: the one recorded for the first id
				// in pkList, whose order follows HashSet iteration.
				paramMap.put(LOGSTATUS, logstatusMap.get(pkList.get(0))); 
				DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService",
		                "upOrderStatus", new Object[] {paramMap});
			}catch (Exception e) {
				log.error("@@@更新采购订单状态失败-->"+ExceptionUtil.getStackTrace(e));
			}
		}
		log.info("@@@更新供应链采购订单end");
    }
    
    /**
     * Collects distinct non-empty pobillid values other than 0 from the given entry collection and
     * loads the scp_order bills whose material entries reference them.
     */
    public static DynamicObject[] getOrders(DynamicObject[] objs, String entryKey) {
    	
    	//采购订单取物流状态
		Set<String> poBillIdSet = new HashSet<String>();
		for (DynamicObject dynamicObject : objs) {
			DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(entryKey);
			if (dynamicObjects.size() == 0) {
				continue;
			}
			for (DynamicObject dynamicObjectinner : dynamicObjects) {
				String poBillId = dynamicObjectinner.getString(POBILLID);
				if (null == poBillId || poBillId.isEmpty() || "0".equalsIgnoreCase(poBillId)) {
					continue;
				}
				poBillIdSet.add(poBillId);
			}
		}
		
		Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>(2);
		Map<String, Object> idMap = new HashMap<String, Object>(1);
		idMap.put("in", poBillIdSet);
		filterMap.put("materialentry.pobillid", idMap);
		
		return ORMUtil.load("scp_order", 
				"billno,cfmstatus,logstatus,materialentry.pobillid,materialentry.entrystatus,materialentry.poentryid", filterMap);

	}
    
    /**
     * Loads pm_purorderbill bills by id with their number and both status fields; the ids are
     * converted to longs first.
     */
    public static DynamicObject[] getScmcOrders(Set<String> srcIdSet) {
    	Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>(2);
		Map<String, Object> idMap = new HashMap<String, Object>(1);
		idMap.put("in", getLongList(srcIdSet));
		filterMap.put("id", idMap);
		return ORMUtil.load(PM_PURORDER, "billno,confirmstatus,logisticsstatus,id", filterMap);
    }
    
    /**
     * Currency and exchange-rate table for an organization, from ExchrateUtil.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
    	return ExchrateUtil.getCurrencyAndExRateTable(orgId);
    }
    
    public static Map getCurrencyDefaultValue(Long orgId) {
        return getCurrencyAndExRateTable(orgId);
    }
    
    /**
     * 采购入库单、收货单的数量或金额回写上游单据
     * @param objs
     * @param operateKey
     * @return
     */
    public static boolean writeBackData(DynamicObject[] objs, String operateKey) {
    	// The entity type of the first bill decides the route for the whole array, so the array
    	// must be non-empty and all bills of one type.
    	String entityKey = objs[0].getDataEntityType().getName();
    	// Instocks add basic quantity onto suminstockbaseqty, with im_purinbill as the inventory
    	// entity that is traced to sale-out entries.
    	if("pur_instock".equals(entityKey)){
    		String imEntityKeyStr = IM_PURINBILL;
			String writePro = "suminstockbaseqty";
			String writeSrcPro = "basicqty";
			return writeBackData(objs, operateKey, entityKey, imEntityKeyStr, writePro, writeSrcPro);
    	} else if ("pur_receipt".equals(entityKey)){
    		List<DynamicObject> amountAcceptanceWriteBackDy = new ArrayList<>(8);
    		List<DynamicObject> qtyAcceptanceWriteBackDy = new ArrayList<>(8);
    		List<DynamicObject> qtyWriteBackDy = new ArrayList<>(8);
    		
    		for (DynamicObject obj : objs) {
				DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
    			Iterator iterator = cols.iterator();
    			// Only the first material entry decides a receipt's group; bills with no entries
    			// are skipped.
    			if(iterator.hasNext()){
    				DynamicObject entry = (DynamicObject)iterator.next();
    				
    				boolean isLineTypeacceptance = LineTypeUtil.isLineTypeacceptance(entry);
    				// Acceptance line types under amount control add tax amount onto
    				// sumaccepttaxamount; other acceptance types add basic quantity; plain
    				// receipts add basic quantity through the receive bill.
    				if(isLineTypeacceptance){
    					boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
    					if(amountLineTypeControlCriterion){
    						amountAcceptanceWriteBackDy.add(obj);
    					} else {
    						qtyAcceptanceWriteBackDy.add(obj);
    					}
    				} else {
    					qtyWriteBackDy.add(obj);
    				}
    			}
			}
    		
    		if(!CollectionUtils.isEmpty(amountAcceptanceWriteBackDy)){
    			String imEntityKeyStr = PM_PURACCEPTBILL;
    			String writePro = "sumaccepttaxamount";
    			String writeSrcPro = "taxamount";
    			writeBackData(amountAcceptanceWriteBackDy.toArray(new DynamicObject[0]), operateKey, entityKey, imEntityKeyStr, writePro, writeSrcPro);
    		}
    		
    		if(!CollectionUtils.isEmpty(qtyAcceptanceWriteBackDy)){
    			String imEntityKeyStr = PM_PURACCEPTBILL;
    			String writePro = "sumreceiptbaseqty";
    			String writeSrcPro = "basicqty";
    			writeBackData(qtyAcceptanceWriteBackDy.toArray(new DynamicObject[0]), operateKey, entityKey, imEntityKeyStr, writePro, writeSrcPro);
    		}
    		
    		if(!CollectionUtils.isEmpty(qtyWriteBackDy)){
    			String imEntityKeyStr = IM_PURRECEIVEBILL;
    			String writePro = "sumreceiptbaseqty";
    			String writeSrcPro = "basicqty";
    			writeBackData(qtyWriteBackDy.toArray(new DynamicObject[0]), operateKey, entityKey, imEntityKeyStr, writePro, writeSrcPro);
    		}
    		
    		return true;
    	} else if ("pur_receipt_return".equals(entityKey) && "delete".equals(operateKey)){
    		return true;
    	} else {
    		// Any other entity or operation is rejected with an exception.
    		throw new KDBizException(
                    MessageFormat.format(ResManager.loadKDString("不支持{0}反写！", "ScmcUtil_11", "scm-common", new Object[0]), entityKey));
    	}
    }
    
    /**
     * Adds the value of writeSrcPro from each material entry onto the linked purchase-order
     * entries in field writePro, and records the same value against the traced sale-out entries.
     * For quantities or tax amounts, it then updates the sale-out totals.
     */
    public static boolean writeBackData(DynamicObject[] objs, String operateKey, String entityKey, String imEntityKeyStr, String writePro, String writeSrcPro) {
    	log.info("###startwriteBackData:" + Arrays.toString(objs));
    	List<Object> poEntryIdList = new ArrayList<>();
    	Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
    	List<Long> srcEntryIdList = new ArrayList<>(16);
    	for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject entry : cols) {
				Object poEntryId = entry.get("poentryid");
				if(null != poEntryId)
					poEntryIdList.add(poEntryId);
			}
		}
		
    	Map<Object,DynamicObject> orderEntryMap = new HashMap<>();
    	if(poEntryIdList.size() > 0){
    		// orderEntryMap keys the rows returned by querySrcBillInfo by their poentryid, and
    		// each matched row's entryId is the purchase-order entry that receives the sum.
    		DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
			for (DynamicObject dynamicObject : srcBillObjects) {
				orderEntryMap.put(dynamicObject.getString("poentryid"), dynamicObject);
			}
    	}
    	
		CheckWriteDataEntity writeData = new CheckWriteDataEntity();
		//设置出库分录回写map并查询入库单id
		setSaloutWriteBack(objs, imEntityKeyStr, writeData, writeSrcPro);
		
		// Maps the quantity and basic quantity fields onto the running totals of the sale-out and
		// order bills; entities other than pur_instock and pur_receipt register an empty map.
		HashMap<String, String> writePropertyDimMap = new HashMap<>(16);
		if ("pur_instock".equals(entityKey)) {
			writePropertyDimMap.put("qty", "suminstockqty");
			writePropertyDimMap.put("basicqty", "suminstockbaseqty");
		} else if ("pur_receipt".equals(entityKey)) {
			writePropertyDimMap.put("qty", "sumreceiptqty");
			writePropertyDimMap.put("basicqty", "sumreceiptbaseqty");
		}
		writeData.putWritePropertyMap("pur_saloutstock", writePropertyDimMap);
		writeData.putWritePropertyMap("pur_order", writePropertyDimMap);
		// 按分录的poentryid归集回写数据
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject entry : cols) {
				Object srcPoEntryId = entry.get("poentryid");
				if(null == srcPoEntryId)
					continue;
				String srcEntryIdStr = String.valueOf(srcPoEntryId);
				if(srcEntryIdStr.isEmpty())
					continue;
				BigDecimal provalue = CommonUtil.getBigDecimalPro(entry.get(writeSrcPro));
				writeData.setWriteData(srcEntryIdStr, entry.getPkValue().toString(), provalue);
				writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
				writeData.setSrcEntityKey(entityKey);
				writeData.setTarEntityKey("pur_saloutstock");
				DynamicObject poBillEntry = orderEntryMap.get(srcEntryIdStr);
				String poEntryId = null;
				if(poBillEntry != null){
					poEntryId = poBillEntry.getString("entryId");
					// Values for the same order entry are summed. Example: two entries with basic
					// quantity 3 and 4 linked to order entry 7 add 7 to it; the entry id is listed
					// once per source entry.
					if(null != srcEntryId_qtyMap.get(poEntryId)){
						srcEntryId_qtyMap.put(poEntryId,srcEntryId_qtyMap.get(poEntryId).add(provalue));
					} else {
						srcEntryId_qtyMap.put(poEntryId,provalue);
					}
					srcEntryIdList.add(Long.valueOf(poEntryId));
				}
			}
		}
		
		log.info("###srcEntryIdList:" + CommonUtil.collection2str(poEntryIdList) + ";saloutWriteBackMap=" + writeData.getSaloutWriteBackMap());
		// Order write-back happens only when at least one entry matched an order entry.
		if(srcEntryIdList.size() > 0){
			Map<String, List<String>> proListMap = new HashMap<>(1);
			ArrayList<String> proList = new ArrayList<>();
			proList.add(writePro);	
			proListMap.put("materialentry", proList);
			WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap , srcEntryIdList, srcEntryId_qtyMap, operateKey);
			// 按实际回写物流状态
			log.info("###更新物流状态");
			Boolean scconsistencyservice = ParamConfigUtil.getCacheBooleanParamConfig("scconsistencyservice");
			// The logistics status update runs only when the scm api config is present and the
			// scconsistencyservice switch is off.
			if(ApiConfigUtil.hasCQScmConfig() && !scconsistencyservice){
				updateScmcStatus(objs,ENTRYENTITY);
			}
		}
		
		// The sale-out update routine is chosen by the source field: quantities for basicqty and
		// tax amount for taxamount.
		if("basicqty".equals(writeSrcPro)){
			log.info("###更新关联收货数量");
			SaloutUtil.updateReciptQtyOrInstockQtyEx(writeData, writePro, operateKey);
		}
		
		if("taxamount".equals(writeSrcPro)){
			SaloutUtil.updateReceiptTaxAmount(writeData, writePro, operateKey);
		}
		
		return true;
	}
    
    /**
     * Traces each collaboration entry through its inventory bill up to a sale-out entry and
     * records the entry's writeSrcPro value against that sale-out entry in writeData. Intermediate
     * instock or receive bills are followed up to two levels.
     */
    private static void setSaloutWriteBack(DynamicObject[] objs, String imEntityKeyStr, CheckWriteDataEntity writeData,
			String writeSrcPro) {
		List<Long> imInOrRevIdList = new ArrayList<>(1024);
    	for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : cols) {
				Object inOrRevId = entry.get("srcbillid");
				// Entries with a blank srcbillid are left out of the inventory lookup.
				if(StringUtils.isEmpty(inOrRevId.toString().trim()) || "".equals(inOrRevId.toString().trim()))
					continue;
				imInOrRevIdList.add(Long.parseLong(inOrRevId.toString()));
			}
		}
    	
    	StringBuilder sb = new StringBuilder("billentry.id entryid");
    	// Acceptance bills store the sale-out references in soubill* fields; they are aliased to
    	// the same names as the srcsys* fields, so every later query reads one set of aliases.
    	if(PM_PURACCEPTBILL.equals(imEntityKeyStr)){
    		sb.append(",billentry.srcbillentity srcbillentity, billentry.soubillnumber srcsysbillno,")
        	.append("billentry.srcbillentryid srcbillentryid,billentry.soubillid srcsysbillid,billentry.soubillentryid srcsysbillentryid");
    	} else {
    		sb.append(",billentry.srcbillentity srcbillentity, billentry.srcsysbillno srcsysbillno,")
    		.append("billentry.srcbillentryid srcbillentryid,billentry.srcsysbillid srcsysbillid,billentry.srcsysbillentryid srcsysbillentryid");
    	}
    	String selectFields = sb.toString();
    	
    	DynamicObjectCollection imData = QueryServiceHelper.query(imEntityKeyStr, 
    			selectFields, 
    			new QFilter[] { new QFilter("id", "in", imInOrRevIdList) });
    	
    	HashMap<String, String> imInOrRevMap = new HashMap<>(1024);
    	Map<String, String> imInstockMap = new HashMap<>();
    	Map<String, Set<Long>> entityMap = new HashMap<String, Set<Long>>(16);
    	log.info("1.入库单上查单据" + imEntityKeyStr + "查询数量:" + imData.size());
    	
    	imData.forEach(o -> {
    		String srcbillentity = o.getString("srcbillentity");
    		String srcsysbillentryid = o.getString("srcsysbillentryid");
    		writeData.setSaloutBillInfoList(o.getString("srcsysbillno"), o.getString("srcsysbillid"),srcsysbillentryid);
    		String srcbillentryid = o.getString("srcbillentryid");
    		String entryid = o.getString("entryid");
    		// Without a sale-out entry id, the row points to a further inventory entry;
    		// imInstockMap keeps upstream entry id to this entry id so the chain can be resolved
    		// later. With one, the mapping is direct.
    		if(StringUtils.isEmpty(srcsysbillentryid)){
    			imInstockMap.put(srcbillentryid, entryid);
    		} else {
    			imInOrRevMap.put(entryid, srcsysbillentryid);
    		}
    		
			// Groups upstream entry ids by upstream entity, so only im_purinbill and
			// im_purreceivebill rows are followed further.
			entityMap.computeIfAbsent(srcbillentity, k -> new HashSet<>(16)).add(o.getLong("srcbillentryid"));
    	});
    	
    	log.info("2.上游单据信息entityMap="+entityMap);
    	Map<String, String> imInstock1Map = new HashMap<>();
    	Set<Long> entryIdList = new HashSet<Long>(16);
    	if (!entityMap.isEmpty()) {
			if (entityMap.containsKey(IM_PURINBILL)) {
				DynamicObjectCollection imData2 = QueryServiceHelper.query(IM_PURINBILL,
						selectFields, new QFilter[] { new QFilter("billentry.id", "in", entityMap.get(IM_PURINBILL)) });
				log.info("2.1入库单上查单据im_purinbill查询数量:" + imData2.size());
				imData2.forEach(o -> {
					String srcbillentity = o.getString("srcbillentity");
					// Instock rows created from a purchase order hold the sale-out entry directly;
					// the mapping is attached to the original first-level entry when this row was
					// reached through imInstockMap.
					if (PM_PURORDER.equals(srcbillentity)) {
						String srcsysbillentryid = o.getString("srcsysbillentryid");
						String entryid = o.getString("entryid");
						if(StringUtils.isNotEmpty(srcsysbillentryid)){
							if(imInstockMap.containsKey(entryid)){
								imInOrRevMap.put(imInstockMap.get(entryid), srcsysbillentryid);
							} else {
								imInOrRevMap.put(entryid, srcsysbillentryid);
							}
							writeData.setSaloutBillInfoList(o.getString("srcsysbillno"), o.getString("srcsysbillid"),srcsysbillentryid);
						}
					} else if(IM_PURRECEIVEBILL.equals(srcbillentity)){
						String srcsysbillentryid = o.getString("srcsysbillentryid");
			    		writeData.setSaloutBillInfoList(o.getString("srcsysbillno"), o.getString("srcsysbillid"),srcsysbillentryid);
						String srcbillentryid = o.getString("srcbillentryid");
						String entryid = o.getString("entryid");
						if(StringUtils.isEmpty(srcsysbillentryid)){
			    			imInstock1Map.put(srcbillentryid, entryid);
			    		} else {
			    			imInOrRevMap.put(entryid, srcsysbillentryid);
			    		}
						entryIdList.add(o.getLong("srcbillentryid"));
					}
				});
			}
			
			if (entityMap.containsKey(IM_PURRECEIVEBILL)) {
				entryIdList.addAll(entityMap.get(IM_PURRECEIVEBILL));
			}
		}

		log.info("3.上游单据信息entryIdList="+entryIdList+";imInstock1Map="+imInstock1Map+";imInstockMap="+imInstockMap+";imInOrRevMap="+imInOrRevMap);
		if (!entryIdList.isEmpty()) {
			DynamicObjectCollection im3Data = QueryServiceHelper.query(IM_PURRECEIVEBILL, selectFields,
					new QFilter[] { new QFilter("billentry.id", "in", entryIdList) });
			log.info("3.1 入库单上查单据im_purreceivebill查询数量:" + im3Data.size());
			im3Data.forEach(dyn -> {
				String srcsysbillentryid = dyn.getString("srcsysbillentryid");
				String entryid = dyn.getString("entryid");
				if(StringUtils.isNotEmpty(srcsysbillentryid)){
					// Resolves a two-step chain. Example: first-level entry E1 points to instock
					// I1, I1 points to receive R1, and R1 holds sale-out entry S1; then
					// imInOrRevMap gets E1 mapped to S1.
					if(imInstock1Map.containsKey(entryid) && imInstockMap.containsKey(imInstock1Map.get(entryid))){
						imInOrRevMap.put(imInstockMap.get(imInstock1Map.get(entryid)), srcsysbillentryid);
					}
					if(imInstockMap.containsKey(entryid)){
						imInOrRevMap.put(imInstockMap.get(entryid), srcsysbillentryid);
					} else {
						imInOrRevMap.put(entryid, srcsysbillentryid);
					}
					writeData.setSaloutBillInfoList(dyn.getString("srcsysbillno"), dyn.getString("srcsysbillid"),srcsysbillentryid);
				}
			});
		}
		
		// Each collaboration entry's value is recorded under the sale-out entry found for its
		// srcentryid; entries with no trace pass a null key.
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : cols) {
				BigDecimal provalue = CommonUtil.getBigDecimalPro(entry.get(writeSrcPro));
				writeData.setSaloutWriteBackMapOne(imInOrRevMap.get(entry.getString("srcentryid")), provalue);
			}
		}
	}
    
}
