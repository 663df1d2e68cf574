/*
 * Writes checked quantities and tax-inclusive amounts from a reconciliation back onto source
 * document entries and the linked purchase-order entries, and fills the match and difference
 * columns of a reconciliation form. The writeBack methods load entries, adjust the running totals
 * for an audit or delete, and save through SRMStoreDataTraceHelper. fillMatchData sums detail rows
 * per group key and hands the sums to fillMatchRowData, which compares them with each summary row
 * and sets its check status. The static isPur flag is set by fillMatchData and read by the
 * deprecated fillMatchRowData overload, so that overload depends on an earlier fillMatchData call.
 * MatchInfo is a chainable holder for a matched entry and its child details.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 
 * Description  收货单、退货单、发货单、退料单、出库单、入库单根据对账单回写核对数量
 *
 */
public final class BatchCheckUtil {

	private static Log log = LogFactory.getLog(BatchCheckUtil.class);

	/**
	 * Summary entry grid that both fillMatchData overloads pass to fillMatchRowData as the rows to
	 * compare against.
	 */
	private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";
	/**
	 * 回写核对数量
	 * @param entityKey  订单单据标识
	 * @param billIdList 订单单据ID集合
	 * @param entryIdList 订单单据分录ID集合
	 * @param confirmQtyMap 核对数量集合
	 * @param confirmAmtMap 核对金额集合
	 * @param operation 发货、收货单据操作  audit 审核、delete 删除
	 */
	public static void writeBackSrcBill(String entityKey, List<Long> billIdList, List<Long> entryIdList, 
			Map<Long, BigDecimal> confirmQtyMap, Map<Long, BigDecimal> confirmAmtMap, String operation,List<Long> negativeList) {
		// Delegates with isConvert false, so totals accumulate; negativeList holds bill ids whose
		// purchase-order payables move opposite to their checked totals.
		writeBackSrcBill(entityKey, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operation, false,negativeList);
	}
	
	/**
	 * 回写核对数量
	 * @param entityKey  订单单据标识
	 * @param billIdList 订单单据ID集合
	 * @param entryIdList 订单单据分录ID集合
	 * @param confirmQtyMap 核对数量集合
	 * @param confirmAmtMap 核对金额集合
	 * @param operation 发货、收货单据操作  audit 审核、delete 删除
	 */
	public static void writeBackSrcBill(String entityKey, List<Long> billIdList, List<Long> entryIdList, 
			Map<Long, BigDecimal> confirmQtyMap, Map<Long, BigDecimal> confirmAmtMap, String operation) {
		// Delegates with isConvert false and no negativeList, so every bill moves purchase-order
		// payables in the same direction as its checked totals.
		writeBackSrcBill(entityKey, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operation, false,null);
	}
	
	/**
	 * 回写核对数量
	 * @param entityKey  订单单据标识
	 * @param billIdList 订单单据ID集合
	 * @param entryIdList 订单单据分录ID集合
	 * @param confirmQtyMap 核对数量集合
	 * @param confirmAmtMap 核对金额集合
	 * @param operation 发货、收货单据操作  audit 审核、delete 删除
	 * @param isConvert 是否取消核对(修订逻辑对应核对数量=明细核对的核对数量之和)
	 */
	public static void writeBackSrcBill(String entityKey, List<Long> billIdList, List<Long> entryIdList, 
			Map<Long, BigDecimal> confirmQtyMap, Map<Long, BigDecimal> confirmAmtMap, String operation, boolean isConvert) {
		// Delegates with no negativeList, so with isConvert false every bill moves payables in the
		// same direction as its checked totals.
		writeBackSrcBill(entityKey, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operation, isConvert,null);
	}
	/**
	 * 批量核对，回写源单核对含税金额，参数类型Map<分录ID，回写核对含税金额>
	 * @param param
	 * @param entryType
	 * @param operate
	 */
	public static void writeBackSrcBill(Map<String, BigDecimal> param, String entryType, String operate) {
		// Keys arrive as strings and are converted to Long for the id filter, so a non-numeric key
		// throws NumberFormatException here.
		Set<Long> newEntrySetID = new HashSet<>(param.size());
		for(String entryID : param.keySet()) { 
			newEntrySetID.add(Long.valueOf(entryID));
		}
		QFilter prodfilter = new QFilter("materialentry.id", "in", newEntrySetID);
    	DynamicObject[] prodArray = BusinessDataServiceHelper.load(entryType,
    			"id,billno,materialentry.id,materialentry.sumcheckamt",
    			new QFilter[] { prodfilter });
    	DynamicObjectCollection entryCol = null;
    	for (DynamicObject dyn : prodArray) {
    		entryCol = dyn.getDynamicObjectCollection("materialentry");
    		for(DynamicObject entry : entryCol) {
    			// Entries are looked up by their id as a string, matching the string keys of
    			// param; an entry whose difference is absent or zero keeps its total.
    			BigDecimal diffAmt = param.get(entry.getString("id"));
    			if (null != diffAmt && diffAmt.compareTo(BigDecimal.ZERO) != 0) {
    				BigDecimal sumcheckamt = entry.getBigDecimal("sumcheckamt");
    				if ("audit".equals(operate)) {
    					// Audit adds the difference and any other operate value subtracts it, and
    					// the absolute value is stored: total 100 plus 30 gives 130, while total
    					// 20 minus 30 gives 10 rather than -10.
    					entry.set("sumcheckamt", sumcheckamt.add(diffAmt).abs());
    				} else {
    					entry.set("sumcheckamt", sumcheckamt.subtract(diffAmt).abs());
    				}
    			}
    		}
    	}
    	// Saves only when something was loaded, and then every loaded bill is saved, including
    	// those whose entries were left unchanged.
    	if (prodArray.length > 0) {
			SRMStoreDataTraceHelper.saveStoreData(prodArray);
		}
	}
	
	/**
	 * 处理采购订单应付金额
	 * @param param
	 * @param operate
	 */
	public static void writeBackSrcOrderBill(Map<String, BigDecimal> param, String operate) {
		// Same scheme as the overload above, but against purchase-order payableamt, with param
		// keyed by the order entry's poentryid and its string keys passed straight into the
		// filter.
		QFilter prodfilter = new QFilter("materialentry.poentryid", "in", param.keySet());
    	DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_order",
    			"id,billno,materialentry.id,materialentry.payableamt,materialentry.poentryid",
    			new QFilter[] { prodfilter });
    	DynamicObjectCollection entryCol = null;
    	for (DynamicObject dyn : prodArray) {
    		entryCol = dyn.getDynamicObjectCollection("materialentry");
    		for(DynamicObject entry : entryCol) {
    			BigDecimal diffAmt = param.get(entry.getString("poentryid"));
    			if (null != diffAmt && diffAmt.compareTo(BigDecimal.ZERO) != 0) {
    				BigDecimal sumcheckamt = entry.getBigDecimal("payableamt");
    				if ("audit".equals(operate)) {
    					// Add on audit, subtract otherwise, and store the absolute value, as for
    					// sumcheckamt above.
    					entry.set("payableamt", sumcheckamt.add(diffAmt).abs());
    				} else {
    					entry.set("payableamt", sumcheckamt.subtract(diffAmt).abs());
    				}
    			}
    		}
    	}
    	if (prodArray.length > 0) {
			SRMStoreDataTraceHelper.saveStoreData(prodArray);
		}
	}
	/**
	 * 回写核对数量
	 * @param entityKey  订单单据标识
	 * @param billIdList 订单单据ID集合
	 * @param entryIdList 订单单据分录ID集合
	 * @param confirmQtyMap 核对数量集合
	 * @param confirmAmtMap 核对金额集合
	 * @param operation 发货、收货单据操作  audit 审核、delete 删除
	 * @param isConvert 是否取消核对(修订逻辑明细核对的核对数量)
	 */
	public static void writeBackSrcBill(String entityKey, List<Long> billIdList, List<Long> entryIdList, 
			Map<Long, BigDecimal> confirmQtyMap, Map<Long, BigDecimal> confirmAmtMap, 
			String operation, boolean isConvert,List<Long> negativeList) {

		String selectFields = "id,billno,billstatus,materialentry.id, materialentry.pobillno,materialentry.poentryid," 
				+ "materialentry.sumcheckqty,materialentry.qty,materialentry.sumcheckamt,materialentry.taxamount,materialentry.entrystatus,materialentry.ischeckorinvoice";
		
		Map<String,Map<String,Object>> params =new HashMap<String,Map<String,Object>>();

        // Entities listed here still get their check totals written when an entry has no matching
        // purchase-order entry; other entity keys leave such entries untouched. The capacity of 4
        // is only a sizing hint, and the list grows to hold all eight keys.
        final List<String> noSrcCheckKeyList = new ArrayList<>(4);
        noSrcCheckKeyList.add("pur_instock");
        noSrcCheckKeyList.add("pur_return");
        noSrcCheckKeyList.add("pur_receipt");
        noSrcCheckKeyList.add("pur_receipt_return");
        noSrcCheckKeyList.add("scp_instock");
        noSrcCheckKeyList.add("scp_return");
        noSrcCheckKeyList.add("scp_receipt");
        noSrcCheckKeyList.add("scp_receipt_return");

		// With an empty billIdList no id condition is passed to ORMUtil.load.
		if (! billIdList.isEmpty()) {
			Map<String,Object> billIdParam =new HashMap<String,Object>(1);
			billIdParam.put("in", billIdList);
			params.put("id", billIdParam);
		}
        
        DynamicObject[]  col = ORMUtil.load(entityKey, selectFields, params);
        // Distinct purchase-order numbers referenced by the loaded entries; blank numbers are
        // skipped and the contains check keeps each number once.
        List<String> poBillIdList=new ArrayList<>(1024);
        for(DynamicObject poBillNo : col) {
        	DynamicObjectCollection entrys = poBillNo.getDynamicObjectCollection("materialentry");
        	for (DynamicObject entry : entrys) {
        		if(StringUtil.isNotEmpty(entry.getString("pobillno"))&& ! poBillIdList.contains(entry.getString("pobillno"))){
        			poBillIdList.add(entry.getString("pobillno"));
        		}
        	}
        }
        QFilter prodfilter = new QFilter("billno", "in", poBillIdList);
    	DynamicObject[] orderList = BusinessDataServiceHelper.load("pur_order",
    			"id,billno,materialentry.id,materialentry.poentryid,materialentry.payableqty,materialentry.payableamt",
    			new QFilter[] { prodfilter });
    	// Order entries keyed by their poentryid value, which is compared with the source entry's
    	// poentryid below; a later entry with the same key replaces an earlier one.
    	HashMap<String, DynamicObject> poBillMap = new HashMap<String, DynamicObject>(1024);
    	for(DynamicObject poBill : orderList) {
    		DynamicObjectCollection entrys = poBill.getDynamicObjectCollection("materialentry");
        	for (DynamicObject entry : entrys) {
        		poBillMap.put(entry.getString("poentryid"), entry);
        	}
        }
        for (DynamicObject bill : col) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            // 只回写传入的分录ID集合中的分录
            for (DynamicObject entry : entrys) {
            	Long entryId = (Long)entry.getPkValue();
            	// Only entries named in entryIdList are changed, even though every entry of each
            	// loaded bill was read.
            	if (! entryIdList.contains(entryId)) {continue;}
                BigDecimal checkQty = CommonUtil.getBigDecimalPro(confirmQtyMap.get(entryId));
                BigDecimal checkTaxAmt = CommonUtil.getBigDecimalPro(confirmAmtMap.get(entryId));
                BigDecimal sumCheckQty = CommonUtil.getBigDecimalPro(entry.get("sumcheckqty"));
                BigDecimal sumCheckTaxAmt = CommonUtil.getBigDecimalPro(entry.get("sumcheckamt"));
                DynamicObject poBillEntry = poBillMap.get(entry.getString("poentryid"));
                // Without a matching order entry no order changes. For the listed entity keys,
                // audit overwrites the totals with the checked values instead of adding them and
                // sets the flag, while delete resets them to zero and clears it.
                if(poBillEntry==null) {
                	if(noSrcCheckKeyList.contains(entityKey)) {
	            		if ("audit".equals(operation)) {
	                		entry.set("sumcheckamt", checkTaxAmt);
	                		entry.set("sumcheckqty", checkQty);
	                		entry.set("ischeckorinvoice", Boolean.TRUE);
	                	} else if ("delete".equals(operation)) {
	                		entry.set("sumcheckamt", BigDecimal.ZERO);
	                		entry.set("sumcheckqty", BigDecimal.ZERO);
	                		entry.set("ischeckorinvoice", Boolean.FALSE);
	                	}
                	}
                	continue;
                }
                BigDecimal sumPayableQty=CommonUtil.getBigDecimalPro(poBillEntry.get("payableqty"));
                BigDecimal sumPayableAmt=CommonUtil.getBigDecimalPro(poBillEntry.get("payableamt"));
            	
            	// Checked totals rise on audit and fall on delete, and payables move the same way
            	// unless the bill id is in negativeList. Example: sumcheckqty 10, payableqty 20,
            	// checkQty 4. Audit gives 14 and 24, or 14 and 16 for a listed bill; delete gives
            	// 6 and 16, or 6 and 24. Any other operation leaves both totals as loaded.
            	if ("audit".equals(operation)) {
                	sumCheckQty = sumCheckQty.add(checkQty);
                	sumCheckTaxAmt = sumCheckTaxAmt.add(checkTaxAmt);
                	if(null!=negativeList&&negativeList.contains(bill.getLong("id"))) {
                		sumPayableQty=sumPayableQty.subtract(checkQty);
                		sumPayableAmt=sumPayableAmt.subtract(checkTaxAmt);
                	}else {
                		sumPayableQty=sumPayableQty.add(checkQty);
                    	sumPayableAmt=sumPayableAmt.add(checkTaxAmt);
                	}
                	
            	
                } else if ("delete".equals(operation)) {
                	sumCheckQty = sumCheckQty.subtract(checkQty);
                	sumCheckTaxAmt = sumCheckTaxAmt.subtract(checkTaxAmt);
                	if(null!=negativeList&&negativeList.contains(bill.getLong("id"))) {
                		sumPayableQty=sumPayableQty.add(checkQty);
                		sumPayableAmt=sumPayableAmt.add(checkTaxAmt);
                	}else {
                		sumPayableQty=sumPayableQty.subtract(checkQty);
                    	sumPayableAmt=sumPayableAmt.subtract(checkTaxAmt);
                	}
                }
            	// isConvert replaces the accumulated totals with the checked values themselves.
            	// The payable writes below are skipped, so order entries keep their loaded
            	// payables.
            	if (isConvert) {
                	sumCheckQty = checkQty;
                	sumCheckTaxAmt = checkTaxAmt;
                } 
            	
            	// Quantity fields, including the order's payableqty and the check flag, change
            	// only when checkQty is positive; a zero or negative checked quantity leaves them
            	// as loaded. The flag is true exactly when the new sumCheckQty is non-zero:
            	// checking 4 and then deleting it brings the total back to 0 and clears the flag.
            	if (checkQty.compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("sumcheckqty", sumCheckQty);
                    if (!isConvert){
                        poBillEntry.set("payableqty",sumPayableQty);
                    }
                   if(null!=sumCheckQty&&BigDecimal.ZERO.compareTo(sumCheckQty)!=0) {
                	   entry.set("ischeckorinvoice",Boolean.TRUE);
                   }else {
                	   entry.set("ischeckorinvoice",Boolean.FALSE);
                   } 
                }
                // Amounts follow the same positive-only rule independently of quantity and never
                // touch the check flag.
                if (checkTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("sumcheckamt", sumCheckTaxAmt);
                    if (!isConvert){
                        poBillEntry.set("payableamt",sumPayableAmt);
                    }
                }
            }
        }
        // Orders are saved after the source bills and only when at least one source bill was
        // loaded; every loaded order is saved, whether or not any of its entries changed.
        if (col.length > 0) {
            Object[] objs = SRMStoreDataTraceHelper.saveStoreData(col);
            log.info("save success:" + Arrays.toString(objs));
			if(orderList.length>0) {
				Object[] poObjs=SRMStoreDataTraceHelper.saveStoreData(orderList);
				log.info("save poBillOrder success:" + Arrays.toString(poObjs));
			}
			
        }
    }
	
	/**
	 * 收货单、退货单 单据状态修改为 “关闭”
	 * @param col col
	 */
	public static void updateBillStatus(DynamicObject[] col) {
		// A bill is marked closed only if every entry's status equals the closed value; a bill
		// with no entries keeps isClosed true and is closed as well. Only the in-memory objects
		// change, and nothing is saved here.
		for (DynamicObject bill : col) {
			boolean isClosed = true;
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entrys) {
				String entryStatus = entry.get("entrystatus").toString();
				if (! entryStatus.equals(BillEntryStatusEnum.CLOSED.getVal())) {
					isClosed = false;
				}
			}
			if (isClosed) {
				bill.set("billstatus", BillStatusEnum.CLOSED.getVal());
			}
		}
	}
	
	/**
	 * Set by both fillMatchData overloads and read only by the deprecated fillMatchRowData
	 * overload, which therefore uses the direction from the most recent fillMatchData call in the
	 * JVM, or false before any call.
	 */
	private static boolean isPur = false;
	/**
	 * 拉取匹配的单据数据(差异方案匹配)
	 * @param model model
	 * @param checkScheme checkScheme
	 * @param entryKey 应付核对单标识 或 应收核对单标识
	 * @param suffix 收货单实体后缀 或 发货单实体后缀
	 * @param isPurApp 是否为采购应付对账申请单
	 */
	public static void fillMatchData(IDataModel model, DynamicObject checkScheme, String entryKey, String suffix, boolean isPurApp) {
		isPur = isPurApp;
		Map<String, BigDecimal> qtyData = new HashMap<>();
		Map<String, BigDecimal> taxAmtData = new HashMap<>();
		DynamicObjectCollection detailCol = model.getEntryEntity(entryKey);
		String qtyKey = null;
		String taxAmountKey = null;
		// isPurApp=true: 应付 ；false: 应收
		if (! isPurApp) {
			qtyKey = "inqty";
			taxAmountKey = "intaxamount";
		} else {
			qtyKey = "outqty";
			taxAmountKey = "outtaxamount";
		}
		String groupkey=null;
		for (DynamicObject detail : detailCol) {
			// Detail rows sharing a group key are summed: two rows with key A and quantities 3 and
			// 5 give qtyData A = 8. The quantity map and the amount map always receive the same
			// keys.
			groupkey = detail.get("groupkey" + suffix).toString();
			BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get(qtyKey + suffix));
			BigDecimal taxamt = CommonUtil.getBigDecimalPro(detail.get(taxAmountKey + suffix));
			// key-物料  本方
			if (qtyData.get(groupkey) != null) {
				qtyData.put(groupkey, qtyData.get(groupkey).add(qty));
			} else {
				qtyData.put(groupkey, qty);
			}
			// key-物料  本方
			if (taxAmtData.get(groupkey) != null) {
				taxAmtData.put(groupkey, taxAmtData.get(groupkey).add(taxamt));
			} else {
				taxAmtData.put(groupkey, taxamt);
			}
		}
		// The scheme's nodifftype decides which differences count; the summary grid is addressed
		// with an empty index, so its fields carry no suffix.
		String nodiffType = checkScheme.getString("nodifftype");
		fillMatchRowData(model, qtyData, taxAmtData, CHECKSUM_ENTRY_KEY, "", qtyKey, taxAmountKey, nodiffType, isPurApp);
	}
	
	
	/**
	 * 拉取匹配的单据数据
	 * @param model
	 * @param entryKey 应付核对单标识 或 应收核对单标识
	 * @param suffix 收货单实体后缀 或 发货单实体后缀
	 * @param isPurApp 是否为采购应付对账申请单
	 */
	@Deprecated
	public static void fillMatchData(IDataModel model, String entryKey, String suffix, boolean isPurApp) {
		isPur = isPurApp;
		Map<String, BigDecimal> qtyData = new HashMap<>();
		Map<String, BigDecimal> taxAmtData = new HashMap<>();
		DynamicObjectCollection detailCol = model.getEntryEntity(entryKey);
		log.info("###batchCheck 构造发货汇总数据，数据大小：" + detailCol.size());
		String qtyKey = null;
		String taxAmountKey = null;
		// isPurApp=true: 应付 ；false: 应收
		if (! isPurApp) {
			qtyKey = "inqty";
			taxAmountKey = "intaxamount";
		} else {
			qtyKey = "outqty";
			taxAmountKey = "outtaxamount";
		}
		for (DynamicObject detail : detailCol) {
			String groupkey = detail.get("groupkey" + suffix).toString();
			BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get(qtyKey + suffix));
			BigDecimal taxamt = CommonUtil.getBigDecimalPro(detail.get(taxAmountKey + suffix));
			// key-物料  本方
			if (qtyData.get(groupkey) != null) {
				qtyData.put(groupkey, qtyData.get(groupkey).add(qty));
			} else {
				qtyData.put(groupkey, qty);
			}
			// key-物料  本方
			if (taxAmtData.get(groupkey) != null) {
				taxAmtData.put(groupkey, taxAmtData.get(groupkey).add(taxamt));
			} else {
				taxAmtData.put(groupkey, taxamt);
			}
		}
		log.info("###batchCheck 构造发货汇总数据，汇总数据：" + taxAmtData);
		// Same aggregation as the scheme-based overload, but the no-difference rule is fixed at 1,
		// which needs both quantity and amount to match.
		fillMatchRowData(model, qtyData, taxAmtData, CHECKSUM_ENTRY_KEY, "", qtyKey, taxAmountKey, "1", isPurApp);
	}
	
	/**
	 * 
	 * @param model
	 * @param qtyData
	 * @param taxAmtData
	 * @param entryKey
	 * @param index
	 * @param qtyKey
	 * @param taxAmountKey
	 * @param nodiffType 行无差异标准
	 */
	@Deprecated
	public static void fillMatchRowData(IDataModel model, Map<String, BigDecimal> qtyData, 
			Map<String, BigDecimal> taxAmtData, String entryKey, String index, String qtyKey, 
			String taxAmountKey, String nodiffType) {
		// Takes the direction from the static isPur flag rather than from a parameter.
		fillMatchRowData(model, qtyData, taxAmtData, entryKey, index, qtyKey, taxAmountKey, nodiffType, isPur);
	}
	
	/**
	 * 
	 * @param model
	 * @param qtyData
	 * @param taxAmtData
	 * @param entryKey
	 * @param index
	 * @param qtyKey
	 * @param taxAmountKey
	 * @param nodiffType 行无差异标准
	 */
	public static void fillMatchRowData(IDataModel model, Map<String, BigDecimal> qtyData, 
			Map<String, BigDecimal> taxAmtData, String entryKey, String index, String qtyKey, 
			String taxAmountKey, String nodiffType, boolean isPurApp) {
		DynamicObjectCollection rowCol = model.getEntryEntity(entryKey);
		BigDecimal diffQty = BigDecimal.ZERO;
		BigDecimal diffTaxAmt = BigDecimal.ZERO;
		// The differences are reset for every row, so a row that matches only one of the two maps
		// has no difference on the other.
		for (int curEntryindex = 0; curEntryindex < rowCol.size(); curEntryindex++) {
			diffQty = BigDecimal.ZERO;
			diffTaxAmt = BigDecimal.ZERO;
			DynamicObject currRow = model.getEntryRowEntity(entryKey, curEntryindex);
			String groupkey;
			// An empty index reads the row's groupkey field; otherwise every field name gets the
			// index as a suffix and the key comes from materialgroupkey plus the index.
			if (index.isEmpty() ) {
				groupkey = currRow.get("groupkey").toString();
			} else {
				groupkey = currRow.get("materialgroupkey" + index).toString();
			}
			// 数量
			BigDecimal qty = CommonUtil.getBigDecimalPro(currRow.get("qty" + index));
			// Quantities and amounts above 9999999999999, the largest 13-digit integer, abort the
			// whole fill with a business exception: 10000000000000 throws, while 9999999999999
			// passes.
			if(qty.compareTo(new BigDecimal(9999999999999L))>0) {
				throw new KDBizException(ResManager.loadKDString("对账物料总数量已超过13位，请缩小过滤范围重新对账。", "BatchCheckUtil_0", "scm-common", new Object[0]));
			}
			// 含税金额
			BigDecimal amt = CommonUtil.getBigDecimalPro(currRow.get("taxamount" + index));
			if(amt.compareTo(new BigDecimal(9999999999999L))>0) {
				throw new KDBizException(ResManager.loadKDString("对账总金额已超过13位，请缩小过滤范围重新对账。", "BatchCheckUtil_1", "scm-common", new Object[0]));
			}
			BigDecimal matchQty = qtyData.get(groupkey);

			// The sign of the difference depends on direction. Example with row qty 10 and matched
			// 8: payable gives diff -2 and cfmqty 10, receivable gives diff 2 and cfmqty 8, and in
			// both cases the qtyKey column gets 8.
			if (null != matchQty) {
				if (isPurApp) {
					diffQty = matchQty.subtract(qty);
					model.setValue("cfmqty" + index, qty, curEntryindex);
				} else {
					diffQty = qty.subtract(matchQty);
					model.setValue("cfmqty" + index, matchQty, curEntryindex);
				}
				model.setValue(qtyKey + index, matchQty, curEntryindex);
			}
			BigDecimal matchTaxAmt = taxAmtData.get(groupkey); // 拿到汇总后的 数据
			log.info("###batchCheck 匹配的汇总金额：" + matchTaxAmt + ",分组groupKey：" + groupkey + ";行数：" + curEntryindex);

			// Amounts use the same direction rule as quantities, writing cfmamt and the
			// taxAmountKey column.
			if (null != matchTaxAmt) {
				if (isPurApp) {
					diffTaxAmt = matchTaxAmt.subtract(amt);
					model.setValue("cfmamt" + index, amt, curEntryindex);
				} else {
					diffTaxAmt = amt.subtract(matchTaxAmt);
					model.setValue("cfmamt" + index, matchTaxAmt, curEntryindex);
				}
				model.setValue(taxAmountKey + index, matchTaxAmt, curEntryindex);
			}
			// 如果匹配到数据，设置差异核对状态和差异数量、差异金额
			if (null == matchQty && null == matchTaxAmt) {
				// A row with no match in either map keeps its status and diff columns unchanged.
				log.info("###batchCheck 未匹配到数据，matchQty，matchTaxAmt为空");
			} else {
				boolean isNodiff = false;
				// Rule 1 needs both differences to be zero, rule 2 only the amount and rule 3 only
				// the quantity. Any other value leaves isNodiff false and marks the row as
				// different. Diff columns are written only for rows with a difference, so a
				// no-difference row keeps whatever diff values it held.
				if (nodiffType.equals("1")) {
					if (diffQty.compareTo(BigDecimal.ZERO) == 0 && diffTaxAmt.compareTo(BigDecimal.ZERO) == 0) {
						isNodiff = true;
					}
				} else if (nodiffType.equals("2")) {
					if (diffTaxAmt.compareTo(BigDecimal.ZERO) == 0) {
						isNodiff = true;
					}
				} else if (nodiffType.equals("3")) {
					if (diffQty.compareTo(BigDecimal.ZERO) == 0) {
						isNodiff = true;
					}
				}
				log.info("###batchCheck isNodiff:" + isNodiff);
				if (isNodiff) {
					model.setValue("checkstatus" + index, CheckStatusEnum.NODIFFERENCE.getVal(), curEntryindex);
				} else {
					model.setValue("checkstatus" + index, CheckStatusEnum.DIFFERENCE.getVal(), curEntryindex);
					model.setValue("diffqty" + index, diffQty, curEntryindex);
					model.setValue("diffamt" + index, diffTaxAmt, curEntryindex);
				}
			}
		}
	}
	
	@Deprecated
	public static void buildeMatchData(IDataModel model, DynamicObjectCollection firstDetail, 
			DynamicObjectCollection secondDetail, String firstIndex, String secondIndex, DynamicObject checkScheme) {
	}
	
	@Deprecated
	public static void buildeMatchData(IDataModel model, DynamicObjectCollection firstDetail, 
			DynamicObjectCollection secondDetail, String firstIndex, String secondIndex) {
		// Forwards to the six-argument overload with a null check scheme.
		buildeMatchData(model, firstDetail, secondDetail, firstIndex, secondIndex, null);
	}
	
	/**
	 * Chainable holder for one matched bill entry: each setter returns this, and matchDetail
	 * collects child entries whose matched quantities and amounts the getMatchDetail methods
	 * total.
	 */
	private static class MatchInfo {

		private String billno;
		private String billid;
		private String billentryid;
		
		private boolean isMatch = false;

		// 匹配到到数量
		private BigDecimal matchedQty = BigDecimal.ZERO;
		// 匹配到的价税合计
		private BigDecimal matchedTaxamount = BigDecimal.ZERO;
		// 总数量
		private BigDecimal totalQty = BigDecimal.ZERO;
		// 总含税金额
		private BigDecimal totalTaxamount = BigDecimal.ZERO;
		private String groupKey;
		
		private List<MatchInfo> matchDetail = new ArrayList<>();
		
		public String getBillno() {
			return billno;
		}
		public MatchInfo setBillno(String billno) {
			this.billno = billno;
			return this;
		}
		public String getBillid() {
			return billid;
		}
		public MatchInfo setBillid(String billid) {
			this.billid = billid;
			return this;
		}
		public String getBillentryid() {
			return billentryid;
		}
		public MatchInfo setBillentryid(String billentryid) {
			this.billentryid = billentryid;
			return this;
		}
		public MatchInfo setMatch(boolean isMatch) {
			this.isMatch = isMatch;
			return this;
		}
		public boolean isMatch() {
			return isMatch;
		}
		public BigDecimal getMatchedQty() {
			return matchedQty;
		}
		public MatchInfo setMatchedQty(BigDecimal matchedQty) {
			this.matchedQty = matchedQty;
			return this;
		}
		public BigDecimal getMatchedTaxamount() {
			return matchedTaxamount;
		}
		public MatchInfo setMatchedTaxamount(BigDecimal matchedTaxamount) {
			this.matchedTaxamount = matchedTaxamount;
			return this;
		}
		public BigDecimal getTotalQty() {
			return totalQty;
		}
		public MatchInfo setTotalQty(BigDecimal totalQty) {
			this.totalQty = totalQty;
			return this;
		}
		public BigDecimal getTotalTaxamount() {
			return totalTaxamount;
		}
		public MatchInfo setTotalTaxamount(BigDecimal totalTaxamount) {
			this.totalTaxamount = totalTaxamount;
			return this;
		}
		public String getGroupKey() {
			return groupKey;
		}
		public MatchInfo setGroupKey(String groupKey) {
			this.groupKey = groupKey;
			return this;
		}
		/**
		 * Appends instead of replacing, so repeated calls build up the detail list.
		 */
		public MatchInfo setMatchDetail(MatchInfo detail) {
			matchDetail.add(detail);
			return this;
		}
		public String getMatchDetailBillno() {
			StringBuilder sb = new StringBuilder();
			Set<String> billNoSet = new HashSet<>();
			for(MatchInfo detail : matchDetail) {
				if (billNoSet.contains(detail.getBillno())) { continue; }
				if (sb.length() > 0 ) {
					sb.append(',').append(detail.getBillno());
					billNoSet.add(detail.getBillno());
				} else {
					sb.append(detail.getBillno());
				}
				
			}
			return sb.toString();
		}

		public String getMatchDetailBillId() {
			StringBuilder sb = new StringBuilder();
			for(MatchInfo detail : matchDetail) {
				if (sb.length() > 0 ) {
					sb.append(',').append(detail.getBillid());
				} else {
					sb.append(detail.getBillno());
				}
			}
			return sb.toString();
		}
		
		public String getMatchDetailBillEntryId() {
			StringBuilder sb = new StringBuilder();
			for(MatchInfo detail : matchDetail) {
				if (sb.length() > 0 ) {
					sb.append(',').append(detail.getBillentryid());
				} else {
					sb.append(detail.getBillno());
				}
			}
			return sb.toString();
		}
		
		/**
		 * Sums matchedQty over all details and returns zero for an empty list;
		 * getMatchDetailMatchAmount does the same with matchedTaxamount.
		 */
		public BigDecimal getMatchDetailMatchQty() {
			BigDecimal qty = BigDecimal.ZERO;
			for(MatchInfo detail : matchDetail) {
				qty = qty.add(detail.getMatchedQty());
			}
			return qty;
		}
		
		public BigDecimal getMatchDetailMatchAmount() {
			BigDecimal amount = BigDecimal.ZERO;
			for(MatchInfo detail : matchDetail) {
				amount = amount.add(detail.getMatchedTaxamount());
			}
			return amount;
		}
	}
}
