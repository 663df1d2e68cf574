/*
 * Derives and writes back logistics status and cumulative received, instocked or accepted figures
 * on delivery bills (scp_saloutstock), acceptance-apply bills (scp_accept_apply) and purchase
 * orders. Each write-back method loads the audited target bills, either by their own entry ids or
 * by source order entry ids, in billdate order. It spreads the incoming quantity or amount over
 * matching rows, caps each row at its own quantity or tax amount, and puts the remainder back into
 * the write map so later rows consume it. Each changed row's open or closed state is then set
 * through updateSaloutEntryStatus. updateCfmStatus then recomputes row and header logistics status
 * from the cumulative figures before SRMStoreDataTraceHelper saves the bills, and relation objects
 * built with CheckRelationUtil are saved after them.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;

public class SaloutUtil {
	
	private static Log log = LogFactory.getLog(SaloutUtil.class);
	
	/**
	 * Only static methods live here; the private constructor keeps the class from being
	 * instantiated.
	 */
	private SaloutUtil(){
		
	}
	
	/**
	 * 
	 * @Descripion 更新状态-分组汇总设计 采购订单列表--》列表数据--》确认状态：分组汇总
	 * @param pks：单据主键集合
	 * @param entityKey：单据的单据类型
	 */
	@Deprecated
	public static void updateCfmStatusByPks(Object[] pks, String entityKey){
		
		// Only the id, status and quantity fields that updateCfmStatus reads are loaded, so a bill
		// set with no match returns at once without a save.
		DynamicObject[] bills = getBillInfo(pks, entityKey);
		if(bills.length == 0){
			return;
		}
		// The status fields are changed in memory first; the save below is what persists them, so
		// the two calls must stay in this order.
		updateCfmStatus(bills);
		SRMStoreDataTraceHelper.saveStoreData(bills);
	}

	/**
	 * 
	 * @Descripion 计算订单累计出库数量
	 * @param targetIdList：退货单主键集合
	 */
	@Deprecated
	public static void writeOrderSumoutstockqty(List<Object> targetIdList){
		// Loads the return bills by primary key with just the fields needed to total returned
		// quantity per source order entry.
		QFilter prodfilter = new QFilter("id", "in", targetIdList);
		String selectors = "id,number,replenishtype,materialentry.qty,materialentry.pobillid,materialentry.poentryid";
		DynamicObject[] objs = BusinessDataServiceHelper.load("scp_salreturn", selectors, new QFilter[] { prodfilter });
		DynamicObjectCollection entryCols = null;
		DynamicObject entry = null;
		Set<String> orderIdSet = new HashSet<String>();
		Map<String, BigDecimal> orderentryid_qtyMap = new HashMap<String, BigDecimal>();
		// 遍历退货单，组成明细id -》 明细数量map集合
		for (DynamicObject dyn : objs) {
			// Only returns whose replenishtype is the string "1" add to the totals; every other
			// return is ignored.
			if (null != dyn.get("replenishtype") && "1".equals(dyn.getString("replenishtype"))) {
				entryCols = dyn.getDynamicObjectCollection("materialentry");
				for (int i = 0; i < entryCols.size(); i++) {
					entry = entryCols.get(i);
					String orderId = entry.getString("pobillid");
					String orderEntryId = entry.getString("poentryid");
					orderIdSet.add(orderId);
					BigDecimal qty = entry.getBigDecimal("qty");
					// Quantities for the same source order entry are summed, e.g. two return rows
					// on one poentryid with qty 3 and 2 give 5.
					if (null == orderentryid_qtyMap.get(orderEntryId)) {
						orderentryid_qtyMap.put(orderEntryId, qty);
					} else {
						BigDecimal oldQty = orderentryid_qtyMap.get(orderEntryId);
						orderentryid_qtyMap.put(orderEntryId, oldQty.add(qty));
					}
				}
			}
		}
		// Purchase orders are selected through the pobillid values collected from the returns, not
		// through their own ids.
		prodfilter = new QFilter("materialentry.pobillid", "in", orderIdSet);	
		selectors = "id,number,materialentry.sumoutstockqty,materialentry.qty,materialentry.pobillid,materialentry.poentryid";
		DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", selectors, new QFilter[] {prodfilter });
		HashSet<Long> orderId = new HashSet<Long>(1024);
		HashSet<Long> salouIdSet = new HashSet<Long>(1024);
		HashSet<String> salouHasPoidSet = new HashSet<String>(1024);
		for (DynamicObject temp : orders) {
			orderId.add(temp.getLong("id"));
		}
		// Finds the rows that the business-flow tracker links downstream of these orders under the
		// "scp_order" key, and keeps only the bill ids of those target rows.
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds("scp_order", orderId.toArray(new Long[0]), OperateOption.create());
		bfRowList.forEach(bfRow -> salouIdSet.add(bfRow.getId().getBillId()));
		// The delivery bills found that way supply the set of order entry ids that already have a
		// delivery; the alias makes the entry field readable as "poentryid".
		DynamicObjectCollection saloutCollection = QueryServiceHelper.query("scp_saloutstock", "id,materialentry.pobillid,materialentry.poentryid poentryid"
				, new QFilter[] {new QFilter("id", "in", salouIdSet)});
		for (DynamicObject saloutdDynamic : saloutCollection) {
			salouHasPoidSet.add(saloutdDynamic.getString("poentryid"));
		}
		BigDecimal sumoutstockqty = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		String orderentryID = null;
		for (DynamicObject dyn : orders) {
			entryCols = dyn.getDynamicObjectCollection("materialentry");
			for (int i = 0; i < entryCols.size(); i++) {
				entry = entryCols.get(i);
				sumoutstockqty = entry.getBigDecimal("sumoutstockqty");
				qty= entry.getBigDecimal("qty");
				orderentryID = entry.getString("poentryid");
				// An order entry changes only when it has a downstream delivery and a summed
				// return quantity.
				if (salouHasPoidSet.contains(orderentryID) && null != orderentryID && null != orderentryid_qtyMap.get(orderentryID)) {
					sumoutstockqty = sumoutstockqty.add(orderentryid_qtyMap.get(orderentryID));
					// The new total is written only when it lies between zero and the entry qty,
					// e.g. sumoutstockqty 4 plus returns 3 with qty 10 stores 7; with qty 6 the
					// entry keeps 4.
					if (sumoutstockqty.compareTo(BigDecimal.ZERO) >=0 && sumoutstockqty.compareTo(qty) <= 0) {
						entry.set("sumoutstockqty", sumoutstockqty);
					}
				}
			}
		}
		// Orders are saved only when some were loaded, even if no entry value changed.
		if(orders.length > 0){
			SRMStoreDataTraceHelper.saveStoreData(orders);
		}
	}

	/**
	 * Collects the distinct pobillid values from every materialentry row; null, empty or
	 * whitespace-only ids are skipped, and an empty array gives an empty set.
	 */
	public static Set<String> getPoBillIds(DynamicObject[] dynamicObjects) {
		Set<String> poBillIdSet = new HashSet<>();
		// 遍历
		for (DynamicObject dynamicObject : dynamicObjects) {
			// 获取单个单据的entry集合
			DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entryRow : dynamicObjectCollection) {
				// 获取poBillId
				String poBillId = entryRow.getString("pobillid");
				if (poBillId == null || poBillId.trim().isEmpty()) {
					continue;
				}
				poBillIdSet.add(poBillId);
			}
		}
		return poBillIdSet;
	}

	/**
	 * Same walk as getPoBillIds but over poentryid, giving the distinct source order entry ids of
	 * the given bills.
	 */
	public static Set<String> getPoEntryIds(DynamicObject[] dynamicObjects) {
		Set<String> poEntryIdSet = new HashSet<>();
		// 遍历
		for (DynamicObject dynamicObject : dynamicObjects) {
			// 获取单个单据的entry集合
			DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entryRow : dynamicObjectCollection) {
				// 获取poEntryId
				String poEntryId = entryRow.getString("poentryid");
				if (poEntryId == null || poEntryId.trim().isEmpty()) {
					continue;
				}
				poEntryIdSet.add(poEntryId);
			}
		}
		return poEntryIdSet;
	}

	/**
	 * 获取来源行poEntryId为键，收货数量为值的Map
	 *
	 * @param dynamicObjects
	 * @return
	 */
	public static Map<String, Object> getPoEntryIdQtyMap(DynamicObject[] dynamicObjects) {
		// Values are kept as Object, so a running total is read back through its string form
		// before it is added to.
		Map<String, Object> poEntryId_QtyMap = new HashMap<>();
		for (DynamicObject dynamicObject : dynamicObjects) {// 遍历各单据
			DynamicObjectCollection materialEntry = dynamicObject.getDynamicObjectCollection("materialentry");
			if (materialEntry.size() == 0) {
				continue;
			}
			for (DynamicObject entryRow : materialEntry) {// 遍历各行
				String poEntryId = entryRow.getString("poentryid");// 获取来源单据id
				BigDecimal qty = entryRow.getBigDecimal("qty");// 获取当前数量
				// Rows with a null or empty poentryid are not counted; unlike getPoEntryIds, a
				// whitespace-only id is kept as a key.
				if (null != poEntryId && poEntryId.length() > 0) {
					if (null != poEntryId_QtyMap.get(poEntryId)) {
						// Summation example: rows qty 2 and 3 on the same poentryid leave 5 in the
						// map.
						BigDecimal qty1 = new BigDecimal(String.valueOf(
								poEntryId_QtyMap.get(poEntryId)));
						poEntryId_QtyMap.put(poEntryId, qty.add(qty1));
					} else {
						poEntryId_QtyMap.put(poEntryId, qty);
					}
				}
			}
		}
		return poEntryId_QtyMap;
	}


	/**
	 *
	 * @param dynamicObjects
	 * @return
	 */
	public static Map<String, BigDecimal> getPoEntryIdQtyMap(List<DynamicObject> dynamicObjects) {
		// Each list element is read directly as a row holding poentryid and qty, and Map.merge
		// adds a quantity onto any total already stored for that id.
		Map<String,BigDecimal> poEntryId_QtyMap = new HashMap<>();
		for (DynamicObject bill: dynamicObjects) {
			String poEntryId = bill.getString("poentryid");
			BigDecimal qty = bill.getBigDecimal("qty");
			if (null != poEntryId && !poEntryId.isEmpty()){
				poEntryId_QtyMap.merge(poEntryId,qty,(a,b)->{
					return b.add(a);
				});
			}
		}
		return poEntryId_QtyMap;
	}

	/**
	 * 更新状态-分组汇总设计采购订单列表数据，已收货数量，已入库数量及确认状态
	 * @param bills
	 */
	public static void updateCfmStatus(DynamicObject[] bills) {
		// Each bill is handled on its own; the header flags and totals below are reset for every
		// bill.
		for (int i = 0; i < bills.length; i++) {
			boolean isPartRecipt = false, isAllRecipt = false, isPartInstock = false, isAllInstock = false;
			BigDecimal total_sumInstockQty = BigDecimal.ZERO,total_sumReciptQty = BigDecimal.ZERO, total_qty = BigDecimal.ZERO;
			DynamicObjectCollection entrys = bills[i].getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entrys) {
				// 金额行控制准则校对
				boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
				// Amount-controlled rows are left out of the quantity totals and statuses here;
				// excuteOrderStatusByAmount sets them after this loop ends.
				if (amountLineTypeControlCriterion) {
					continue;
				}
				// 校对业务状态
				BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
				BigDecimal sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));
				BigDecimal sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
				total_qty = total_qty.add(qty);
				//行物流状态
				boolean isRowPartRecipt = false, isRowAllRecipt = false, isRowPartInstock = false, isRowAllInstock = false;
				//收货校验
				//整单收货校验
				total_sumReciptQty = total_sumReciptQty.add(sumReciptQty);
				// Row receipt state: for qty 10, received 4 is partial, 0 is neither, 10 is all;
				// received 12 matches no branch and leaves both row flags false.
				if(sumReciptQty.compareTo(BigDecimal.ZERO) > 0 && sumReciptQty.compareTo(qty) < 0){
					isRowPartRecipt = true;
					isRowAllRecipt = false;
				} else if(sumReciptQty.compareTo(BigDecimal.ZERO) == 0) {
					isRowPartRecipt = false;
					isRowAllRecipt = false;
				} else if(sumReciptQty.compareTo(qty) == 0) {
					isRowPartRecipt = false;
					isRowAllRecipt = true;
				}
				// The header flags run over the rows in order: once a row marks partial, the
				// !isPartRecipt guard stops a later row from turning it back to all, and a zero
				// row after an all row turns it into partial.
				if(isAllRecipt && sumReciptQty.compareTo(BigDecimal.ZERO) == 0){
					isPartRecipt = true;
					isAllRecipt = false;
				} else if(sumReciptQty.compareTo(BigDecimal.ZERO) != 0  && !isPartRecipt){
					if(qty.compareTo(sumReciptQty) > 0){
						isPartRecipt = true;
						isAllRecipt = false;
					} else if(!isPartRecipt && qty.compareTo(sumReciptQty) <= 0) {
						isAllRecipt = true;
						isPartRecipt = false;
					}
				}
				//整单入库校验
				total_sumInstockQty = total_sumInstockQty.add(sumInstockQty);
				// Row instock state follows the same rules as receipt, with suminstockqty compared
				// to qty.
				if(sumInstockQty.compareTo(BigDecimal.ZERO) > 0 && sumInstockQty.compareTo(qty) < 0 ){
					isRowPartInstock = true;
					isRowAllInstock = false;
				} else if(sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {
					isRowPartInstock = false;
					isRowAllInstock = false;
				} else if(sumInstockQty.compareTo(qty) == 0) {
					isRowPartInstock = false;
					isRowAllInstock = true;
				}
				// Header instock flags accumulate row by row in the same way as the receipt flags
				// above.
				if(isAllInstock && sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {
					isPartInstock = true;
					isAllInstock = false;
				} else if(sumInstockQty.compareTo(BigDecimal.ZERO) != 0 && !isPartInstock){
					if(qty.compareTo(sumInstockQty) > 0){
						isPartInstock = true;
						isAllInstock = false;
					} else if(!isPartInstock && qty.compareTo(sumInstockQty) <= 0){
						isPartInstock = false;
						isAllInstock = true;
					}
				}
				
				// 设置行物流状态
				setRowLogisticsStatus(isRowPartRecipt, isRowAllRecipt, isRowPartInstock, isRowAllInstock, bills[i], entry);
			}
			// Bill totals correct the row-order flags: rows (qty 5, received 0) then (qty 10,
			// received 10) leave isAllRecipt true, but a total of 15 against 10 received forces
			// partial; a zero total clears both flags.
			if(total_sumReciptQty.compareTo(BigDecimal.ZERO) == 0){
				isAllRecipt = false;
				isPartRecipt = false;
			} else if(total_qty.compareTo(total_sumReciptQty) > 0){
				isPartRecipt = true;
				isAllRecipt = false;
			}
			// The same total check is applied to the instock flags.
			if(total_sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {
				isPartInstock = false;
				isAllInstock = false;
			} else if(total_qty.compareTo(total_sumInstockQty) > 0) {
				isPartInstock = true;
				isAllInstock = false;
			}
			// Header logstatus is written from the final flags; in excuteOrderStatusByAmount only
			// a bill whose rows are all amount-controlled gets its header set again.
			setLogisticsStatus(isPartRecipt, isAllRecipt, isPartInstock, isAllInstock, bills[i]);
		}
		// 按金额行的累计验收含税金额更新物流状态
		excuteOrderStatusByAmount(bills);
	}

	/**
	 * For each bill, sets row status on amount-controlled rows from the accepted tax amount, and
	 * sets the header only when every row is amount-controlled; a bill with no rows also counts as
	 * all amount-controlled.
	 */
	private static void excuteOrderStatusByAmount(DynamicObject[] orders) {
		for (int i = 0; i < orders.length; i++) {
			DynamicObject order = orders[i];
			DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
			DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();
			Boolean isAllAmountControlCriterion = true;
			boolean isPartRecipt = false;
			for (DynamicObject row : entrys) {
				boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
				if (!amountLineTypeControlCriterion) {
					isAllAmountControlCriterion = false;
					continue;
				}
				String poentryid = row.getString("poentryid");
				log.info("currenyentry={},{}", row, poentryid);
				boolean isRowPartRecipt = false, isRowAllRecipt = false;
				BigDecimal taxAmount = CommonUtil.getBigDecimalPro(row.get("taxamount"));// 含税总金额
				BigDecimal sumAcceptTaxAmount = BigDecimal.ZERO;
				// When the row type has no sumaccepttaxamount property the accepted amount stays
				// zero, so the row counts as not received.
				if (entrysDynamicObjectType.getProperty("sumaccepttaxamount") != null) {
					sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));// 累计验收含税金额
				}
				// For a tax amount of 100, accepted 40 is partial and also marks the bill partial,
				// 0 is neither, and 100 or more is all.
				if (sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) > 0 && sumAcceptTaxAmount.compareTo(taxAmount) < 0) {
					isRowPartRecipt = true;
					isRowAllRecipt = false;
					isPartRecipt = true;
				} else if (sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
					isRowPartRecipt = false;
					isRowAllRecipt = false;
				} else if (sumAcceptTaxAmount.compareTo(taxAmount) >= 0) {
					isRowPartRecipt = false;
					isRowAllRecipt = true;
				}
				// Instock flags are passed as false, so these rows get only receipt statuses or
				// the confirm or bill-type fallback.
				setRowLogisticsStatus(isRowPartRecipt, isRowAllRecipt, false, false, orders[i], row);
			}
			if (isAllAmountControlCriterion) {
				setAmountLogisticsStatus(order, isPartRecipt);
			}
		}
	}

	/**
	 * Totals tax amount and accepted tax amount over the amount-controlled rows and sets the
	 * header receipt status from them; isPartRecipt arrives true if any row was partly accepted.
	 */
	private static void setAmountLogisticsStatus(DynamicObject order, boolean isPartRecipt) {
		boolean isAllRecipt = false;
		DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
		DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();
		BigDecimal total_taxAmount = BigDecimal.ZERO, total_sumApacceptTaxAmount = BigDecimal.ZERO,
				total_sumAcceptTaxAmount = BigDecimal.ZERO;
		for (DynamicObject row : entrys) {
			boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
			if (!amountLineTypeControlCriterion) {
				continue;
			}
			// 总金额
			if (entrysDynamicObjectType.getProperty("taxamount") != null) {
				// Each total is added only when the row type carries that property, so a missing
				// field adds nothing.
				total_taxAmount = total_taxAmount.add(row.getBigDecimal("taxamount"));
			}
			// 暂估验收含税金额
			if (entrysDynamicObjectType.getProperty("sumapaccepttaxamount") != null) {
				BigDecimal sumApacceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumapaccepttaxamount"));// 暂估验收含税金额
				total_sumApacceptTaxAmount = total_sumApacceptTaxAmount.add(sumApacceptTaxAmount);
			}
			if (entrysDynamicObjectType.getProperty("sumaccepttaxamount") != null) {
				// 累计验收含税金额
				BigDecimal sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));// 累计验收含税金额
				total_sumAcceptTaxAmount = total_sumAcceptTaxAmount.add(sumAcceptTaxAmount);
			}
		}
		// Example: tax 100 and 50 fully accepted with no partial row gives all; accepted 100 and
		// 20 has already flagged row two partial, so the header goes partial; nothing accepted
		// clears both flags.
		if (total_sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
			isAllRecipt = false;
			isPartRecipt = false;
		} else if (!isPartRecipt && total_taxAmount.compareTo(total_sumAcceptTaxAmount) <= 0) {
			isAllRecipt = true;
			isPartRecipt = false;
		} else {
			isAllRecipt = false;
			isPartRecipt = true;
		}
		// Instock flags are false here, so the header can only be a receipt status or the confirm
		// or bill-type fallback.
		setLogisticsStatus(isPartRecipt, isAllRecipt, false, false, order);
	}

	/**
	 * 根据单据ID，获取单据下所有状态相关的属性数据
	 * @param pks
	 * @param entityKey
	 * @return
	 */
	public static DynamicObject[] getBillInfo(Object[] pks, String entityKey) {
		// The filter is passed as a nested map of field to operator to value, here id in pks,
		// which is the form ORMUtil.load accepts.
		Map<String, Map<String, Object>> param = new HashMap<String, Map<String, Object>>(1);
		Map<String, Object> idMap = new HashMap<String, Object>(1);
		idMap.put("in", pks);
		param.put("id", idMap);
		StringBuilder selectSb = new StringBuilder(); 
		// The fields match what updateCfmStatus and setLogisticsStatus read, including cfmstatus
		// for the fallback branch.
		selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
				.append(",materialentry.id,materialentry.qty")
				.append(",materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.rowlogstatus");
		return ORMUtil.load(entityKey, selectSb.toString(), param);
	}

	/**
	 * 
	 * @Descripion(单据) 更新分组汇总设计业务状态
	 * @param billObj
	 * @param entry
	 */
	public static void updateCfmStatusByEntry(DynamicObject billObj, DynamicObject entry) {
		// Status depends on every row's totals, so the whole bill is recomputed rather than the
		// given entry alone.
		updateCfmStatus(new DynamicObject[] { billObj });
	}

	/**
	 * 根据所有统计物流状态的字段来判定物流状态
	 * 该方法会自动设置为业务状态的对应枚举
	 * @param isPartRecipt 是否为部分收货
	 * @param isAllRecipt 是否为全部收货
	 * @param isPartInstock 是否为部分入库
	 * @param isAllInstock 是否为全部入库
	 * @param billObj
	 * @return
	 */
	private static boolean setLogisticsStatus(boolean isPartRecipt, boolean isAllRecipt, boolean isPartInstock,
			boolean isAllInstock, DynamicObject billObj) {
		// Checks run in order: all instock, part instock, all received, part received, confirmed,
		// delivery-bill type, else empty; the first true one wins, and the result is always false.
		boolean isContinue = false;
		if (isAllInstock) {// 全部入库
			billObj.set("logstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
		} else if (isPartInstock) {// 部分入库
			billObj.set("logstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
		} else if (isAllRecipt) {// 全部收货
			billObj.set("logstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
		} else if (isPartRecipt) {// 部分收货
			billObj.set("logstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
		} else if(billObj.getString("cfmstatus").equals(ConfirmStatusEnum.CONFIRM.getVal())) {// 确认
			billObj.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
		} else if (billObj.getDataEntityType().getName().equals("scp_saloutstock")) {
			// 如果是送货单，默认是已出库状态
			billObj.set("logstatus", "C");
		} else {
			billObj.set("logstatus", "");
		}
		return isContinue;
	}

	/**
	 * 
	 * @Descripion(单据分录) 更新分录行物流状态
	 * @param isPartRecipt
	 * @param isAllRecipt
	 * @param isPartInstock
	 * @param isAllInstock
	 * @param bill
	 * @param row
	 * @return
	 */
	private static boolean setRowLogisticsStatus(boolean isPartRecipt, boolean isAllRecipt, boolean isPartInstock,
			boolean isAllInstock, DynamicObject bill, DynamicObject row) {
		// Same order as setLogisticsStatus, except that a confirmed bill gives the row ALLOUTSTOCK
		// where the header gets CONFIRM.
		boolean isContinue = false;
		if (isAllInstock) {// 全部入库
			row.set("rowlogstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
		} else if (isPartInstock) {// 部分入库
			row.set("rowlogstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
		} else if (isAllRecipt) {// 全部收货
			row.set("rowlogstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
		} else if (isPartRecipt) {// 部分收货
			row.set("rowlogstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
		} else if(bill.getString("cfmstatus").equals(ConfirmStatusEnum.CONFIRM.getVal())) {// 确认
			row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
		} else if (bill.getDataEntityType().getName().equals("scp_saloutstock")) {
			// 如果是送货单，默认是已出库状态
			row.set("rowlogstatus", "C");
		} else {
			row.set("rowlogstatus", "");
		}
		return isContinue;
	}

	/**
	 * 根据来源单据分录ID，查询获取需要更新的来源订单相关信息，用于更新来源订单分录上的累计收货或累计入库数量
	 * @param poEntryIdList
	 * @return
	 */
	@Deprecated
	public static DynamicObjectCollection querySrcBillInfo(List<Object> poEntryIdList){
		DynamicObjectCollection dynaCols = null;
		// The aliases flatten the result so that each returned row is one order entry carrying
		// entryId, pobillid and poentryid.
		String selectFields = "id,materialentry.id entryId,materialentry.pobillid pobillid,materialentry.poentryid poentryid";
		Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>();
		Map<String, Object> idMap = new HashMap<String, Object>();
		// Filters purchase orders whose entry poentryid is in the list, using the nested map form
		// that ORMUtil reads.
		idMap.put("in", poEntryIdList);
		paramMap.put("materialentry.poentryid", idMap);
		dynaCols = ORMUtil.queryDynamicObjectCollection("pur_order", selectFields, paramMap);
		return dynaCols;
	}
	
	/**
	 * @description 从来源订单查询返回的记录集内通过来源行id查找对应来源行
	 * @param srcBillObjs
	 * @param srcBillEntryId
	 * @return
	 */
	@Deprecated
	public static DynamicObject getSrcBillEntry(DynamicObjectCollection srcBillObjs, Object srcBillEntryId){
		// 获取更新来源单据材料分录内容
		DynamicObject entry = null;
		// Linear scan returning the first row whose poentryid equals the given id, or null; equals
		// is called on the argument, so the id must be a String to match the string poentryid.
		for(DynamicObject srcBill:srcBillObjs){
			String poEntryId = srcBill.getString("poentryid");
			if(srcBillEntryId.equals(poEntryId)){
				return srcBill;
			}
		}
		return entry;
	}
	
	/**
	 * 根据送货单分录ID，拉列表，获取送货单并更新源单分录ID
	 */
	public static boolean updateSrcEntryIdBySaloutEntryId(List<Long> entryIdList, Map<String,String> entryId_srcEntryIdMap){
		// 查询符合条件的送货单
		QFilter filter = new QFilter("materialentry.id", "in", entryIdList);
		String selectFields = "id,billno,materialentry.id,materialentry.srcentryid";
		// The cache load returns bills keyed by primary key; only the entry ids and srcentryid are
		// fetched.
		Map<Object,DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("scp_saloutstock", selectFields, 
																		new QFilter[] { filter });
		List<DynamicObject> updateDataList = new ArrayList<DynamicObject>();
		for (Map.Entry<Object,DynamicObject> data : dataMap.entrySet()) {// 遍历各单据
			boolean isUpdate = false;
			DynamicObject salOut = data.getValue();
			DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {// 遍历各行
				// The lookup map is keyed by the entry primary key in string form; rows without an
				// entry in the map keep their srcentryid.
				String srcEntryId = entryId_srcEntryIdMap.get(col.getPkValue().toString());
				if(null == srcEntryId){
					continue;
				}
				// 更新源单分录ID
				col.set("srcentryid", srcEntryId);
				isUpdate = true;
			}
			// Only bills with at least one changed row are saved; the method returns true once the
			// save finishes.
			if(isUpdate){
				updateDataList.add(salOut);
			}
		}
		// 保存更新的数据
		Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
		log.info("SaloutUtil updateBillSrcEntryId finished!" + Arrays.toString(objs));
		return true;
	}
	
	/**
	 * 根据来源订单分录ID，拉列表更新送货单的源单分录ID
	 */
	public static boolean updateSrcEntryIdByPoentryId(List<Object> poEntryIdList, Map<String,String> poEntryId_srcEntryIdMap){
		// 查询符合条件的送货单
		QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIdList);
		String selectFields = "id,billno,materialentry.id,materialentry.poentryid,materialentry.srcentryid";
		// Like updateSrcEntryIdBySaloutEntryId, but bills are found and rows matched through their
		// source order entry id rather than their own entry id.
		DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectFields, new QFilter[] { filter });
		List<DynamicObject> updateDataList = new ArrayList<DynamicObject>();
		for (DynamicObject salOut : datas) {// 遍历各单据
			boolean isUpdate = false;
			DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {// 遍历各行
				// Every row that shares a poentryid gets the same srcentryid from the map.
				String srcEntryId = poEntryId_srcEntryIdMap.get(col.getString("poentryid"));
				if(null == srcEntryId){
					continue;
				}
				// 更新源单分录ID
				col.set("srcentryid", srcEntryId);
				isUpdate = true;
			}
			if(isUpdate){
				updateDataList.add(salOut);
			}
		}
		// 保存更新的数据
		Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
		log.info("SaloutUtil updateSrcEntryIdByPoentryId finished!" + Arrays.toString(objs));
		return true;
	}
	
	/**
	 * 通过来源订单分录id批量更新 送货单分录上累计收货或累计入库数量
	 * @param poEntryIdList 来源订单分录id集合
	 * @param poEntryId_qtyMap 业务单据按来源分组的数量
	 * @param pro 业务单据操作动作（累计收货或累计入库）
	 * @param operation 操作（审核或反审核）
	 */
	public static void updateReciptQtyOrInstockQty(List<Object> poEntryIdList, Map<String,BigDecimal> poEntryId_qtyMap, 
			String pro, String operation){
		// 查询符合条件的送货单
		QFilter filter = null;
		// The map carries a marker key: with "saloutentryid" present, the marker is removed from
		// the caller's map and the remaining keys are delivery entry ids parsed to Long; otherwise
		// a "poentryid" marker makes the keys source order entry ids.
		if(!poEntryId_qtyMap.isEmpty() && (null != poEntryId_qtyMap.get("saloutentryid"))){
			poEntryId_qtyMap.remove("saloutentryid");
			List<Long> poEntryIds = new ArrayList<Long>(poEntryId_qtyMap.size());
			for(String poEntryId:poEntryId_qtyMap.keySet()){
				if(StringUtils.isNotEmpty(poEntryId)){
					poEntryIds.add(Long.valueOf(poEntryId));
				}
			}
			filter = new QFilter("materialentry.id", "in", poEntryIds);
		}  else if(null != poEntryId_qtyMap.get("poentryid")){
		    // This removal also changes the caller's map.
		    poEntryId_qtyMap.remove("poentryid");
            filter = new QFilter("materialentry.poentryid", "in", poEntryId_qtyMap.keySet());
        }
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
			.append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty,materialentry.basicqty")
			.append(",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty,materialentry.suminstockqty,materialentry.suminstockbaseqty,materialentry.rejectqty"
			+ ", materialentry.entrystatus,materialentry.rowlogstatus");
		// Older bills come first, so they are filled before newer ones when a quantity is spread.
		String orderBy = "billdate asc";
		DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(), 
																new QFilter[] { filter },orderBy);
		// 避免 poEntryId_qtyMap 变化的时候依旧操作原始数据
		Map<String,BigDecimal> newPoEntryId_qtyMap = new HashMap<String,BigDecimal>();
		newPoEntryId_qtyMap.putAll(poEntryId_qtyMap);
		List<DynamicObject> updateDataList = new ArrayList<>();
		for (int i = 0; i < datas.length; i++) {// 遍历各单据
			boolean isUpdate = false;
			DynamicObject salOut =  datas[i];
			DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {// 遍历各行
				String poEntryId = col.getString("poentryid");
				String entryId = col.getString("id");
				// The amount is looked up by the row's own entry id first, then by its source
				// order entry id.
				BigDecimal writeQty = newPoEntryId_qtyMap.get(entryId);
				if(writeQty == null)
					writeQty = newPoEntryId_qtyMap.get(poEntryId);
				BigDecimal sumQty = CommonUtil.getBigDecimalPro(col.get(pro));
				BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty"));
				
				// Rows with no amount, or an amount of zero or less, are left untouched.
				if(null == writeQty || writeQty.compareTo(BigDecimal.ZERO) <= 0 ){
					continue;
				}
				// 更新已收货数量或已入库数量
				BigDecimal restWriteQty = BigDecimal.ZERO;
				boolean isAutoClose = false;
				if("audit".equals(operation)){
					// Audit example with qty 10 and cumulative 6: writing 3 stores 9 with nothing
					// left over; writing 5 caps at 10 and leaves 1 for the next row.
					if(sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) < 0){
						col.set(pro, sumQty.add(writeQty));
					} else if(sumQty.compareTo(qty) >= 0){
						continue;
					} else if(sumQty.add(writeQty).compareTo(qty) < 0){
						continue;
					} else {
						col.set(pro, qty);
						restWriteQty = sumQty.add(writeQty).subtract(qty);
					}
				} else if("delete".equals(operation)){
					// 判断当前行是否已被自动关闭
					BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
					BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
					BigDecimal rejectQty = col.getBigDecimal("rejectqty");
					BigDecimal sendQty = col.getBigDecimal("qty");
					BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
					maxQty = maxQty.add(rejectQty);
					if ( maxQty.compareTo(sendQty) >=0){
						isAutoClose = true;
					}
					// Delete example with cumulative 6: subtracting 2 stores 4; subtracting 6 or 8
					// stores 0, leaving 0 or 2 as remainder.
					if(sumQty.subtract(writeQty).compareTo(BigDecimal.ZERO) > 0){
						col.set(pro, sumQty.subtract(writeQty));
					} else if(sumQty.subtract(writeQty).compareTo(BigDecimal.ZERO) >0){
						continue;
					} else {
						col.set(pro, BigDecimal.ZERO);
						restWriteQty = sumQty.subtract(writeQty).abs();
					}
				}
				// 更新剩余写数量
				newPoEntryId_qtyMap.put(poEntryId, restWriteQty);
				isUpdate = true;
				// 更新送货单状态
				updateSaloutEntryStatus(col,operation,isAutoClose,false);
			}
			if(isUpdate){
				updateDataList.add(salOut);
			}
		}
		// 更新表头状态
		updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
		// 保存更新的数据
		Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
		log.info("SaloutUtil updateReciptQtyOrInstockQty finished!" + Arrays.toString(objs));
	}

	/**
	 * 审核时累计数量或金额达到上限则关闭行，删除时恢复已自动关闭的行
	 */
	private static void updateSaloutEntryStatus(DynamicObject col, String operation,boolean isAutoClose,boolean amountLineTypeControlCriterion) {
		if (null ==col){
			return;
		}
		// The cumulative fields are read straight off the row, so the caller must set the new
		// quantity before calling.
		BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
		BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
		BigDecimal rejectQty = col.getBigDecimal("rejectqty");
		BigDecimal qty = col.getBigDecimal("qty");
		// On audit the row is set to "B", which the log reports as close, once max(received,
		// instocked) plus rejected reaches qty, e.g. received 7, instocked 9, rejected 1 against
		// qty 10.
		BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
		maxQty = maxQty.add(rejectQty);
		if (maxQty.compareTo(qty)>=0&&"audit".equals(operation)){
			col.set("entrystatus","B");
			log.info("SaloutUtil updateSaloutEntryStatus set RowStatus close!"+col.getPkValue());
		}
		// Amount-controlled rows also close on audit once the accepted tax amount reaches the tax
		// amount.
		if(amountLineTypeControlCriterion){
			BigDecimal sumAcceptTaxAmount = col.getBigDecimal("sumaccepttaxamount");
			BigDecimal taxamount = col.getBigDecimal("taxamount");
			if (sumAcceptTaxAmount.compareTo(taxamount)>=0&&"audit".equals(operation)){
				col.set("entrystatus","B");
				log.info("SaloutUtil updateSaloutEntryStatus set RowStatus close!"+col.getPkValue());
			}
		}
		// On delete only a row that the caller found auto-closed before subtracting and that is
		// still "B" goes back to "A", which the log reports as normal.
		if (isAutoClose&&"B".equals(col.getString("entrystatus"))&&"delete".equals(operation)){
			col.set("entrystatus","A");
			log.info("SaloutUtil updateSaloutEntryStatus set RowStatus normal!"+col.getPkValue());
		}
	}

	/**
	 * 按来源分录id增量更新 送货单分录上累计收货或累计入库数量
	 * @param writeData 写数对象
	 * @param pro 更新属性名:累计收货或累计入库
	 * @param operation 单据操作(审核或反审核)
	 */
	public static void updateReciptQtyOrInstockQtyEx(CheckWriteDataEntity writeData, String pro, String operation){
		// Outer keys are source entry ids; each inner map holds amounts keyed by the upstream
		// entry id they came from.
		Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();	// 写数对象Map
		if(writeDataMap.size() == 0){
			log.info("###writeDataMap isEmpty!");
			return;
		}

		boolean dirPushFlag = false;    // 是否是直接下推操作

		//目标单中的分录id
		List<Long> saloutBillEntryIdList = null;
		// 直接下推单据，这个集合是空的
		if (writeData.getSaloutBillEntryIdList() != null && !writeData.getSaloutBillEntryIdList().isEmpty()) {
			// When the write data names the target delivery entries, their string ids are parsed
			// to Long; a value that is not a number raises NumberFormatException.
			saloutBillEntryIdList = writeData.getSaloutBillEntryIdList().
					stream().map(Long::parseLong).collect(Collectors.toList());
		}
		
		// 查询符合条件的送货单
		QFilter filter;
		// With named target entries the filter uses them; otherwise the call is handled as a
		// direct push and matches by source order entry id.
		if (saloutBillEntryIdList!= null && !saloutBillEntryIdList.isEmpty()) {
			filter = new QFilter("materialentry.id", "in", saloutBillEntryIdList);
		} else {
		    // 直接下推
			dirPushFlag = true;
			// 直接下推单据
			filter = new QFilter("materialentry.poentryid", "in", writeData.getPoEntryIdList());
		}
		// Only audited delivery bills take write-backs.
		QFilter filterstatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		String selectSb = "id,billno,cfmstatus,billstatus,logstatus"
				+ ",materialentry.id,materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.poentryid,materialentry.srcentryid"
				+ ",materialentry.qty,materialentry.basicqty,materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty,materialentry.suminstockqty"
				+ ",materialentry.suminstockbaseqty,materialentry.rejectqty, materialentry.entrystatus,materialentry.rowlogstatus,materialentry.warehouse";
		String orderBy = "billdate asc";
		// 送货单数据集合
		DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectSb, new QFilter[] { filter,filterstatus }, orderBy);
		// 关联关系数据集合
		List<DynamicObject> checkRelationList = new ArrayList<DynamicObject>();
		// 需要更新的送货单数据集合
		List<DynamicObject> updateDataList = new ArrayList<DynamicObject>();
		// 回写送货单属性名
		Map<String, String> writePropertyMap = writeData.getWritePropertyMap("pur_saloutstock");
		// The property names to write are looked up under "pur_saloutstock" and resolved on the
		// row type of each bill before use.
		String writeQtyProperty = writePropertyMap.get("qty");
		String writeBasicQtyProperty = writePropertyMap.get("basicqty");
		DynamicProperty qtyProperty = null, basicQtyProperty = null;
		DynamicObjectType rowDynamicObjectType = null;
		DynamicObject material = null, unit = null, basicUnit = null;
		
		for (int i = 0; i < datas.length; i++) {// 遍历各单据
			List<String> srcEntryIdList = new ArrayList<String>(1);
			DynamicObject salOut =  datas[i];

			DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
			rowDynamicObjectType = cols.getDynamicObjectType();
			qtyProperty = rowDynamicObjectType.getProperty(writeQtyProperty);
			basicQtyProperty = rowDynamicObjectType.getProperty(writeBasicQtyProperty);
			for (DynamicObject col : cols) {// 遍历各行
				String poEntryId = col.getString("poentryid");
				material = col.getDynamicObject("material");
				unit = col.getDynamicObject("unit");
				basicUnit = col.getDynamicObject("basicunit");

				// 获取当前送货单行对应来源订单分录上分发的写数信息
				Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);
				// When this row's own map has no positive amount, any write-map key that contains
				// the poEntryId as a substring and has a positive amount is used in its place.
				if (!verifyStockQty(srcEntryId_qtyMap)) {
					for (Map.Entry<String, Map<String, BigDecimal>> entry :writeDataMap.entrySet()) {
						if (entry.getKey().contains(poEntryId)) {
							Map<String, BigDecimal> stepAvailableMap = entry.getValue();
							if (verifyStockQty(stepAvailableMap)) {
								srcEntryId_qtyMap = stepAvailableMap;
								break;
							}
						}
					}
				}
				if(srcEntryId_qtyMap == null || srcEntryId_qtyMap.isEmpty()){
				    // 没有来源数据不用更新
					continue;
				}
				String srcEntryId = null;
				BigDecimal writeBasicQty = null;

				// 送货基本数量
				BigDecimal basicQty = CommonUtil.getBigDecimalPro(col.get("basicqty"));

				// 是直接下推 srcEntryId_qtyMap 中的srcEntryId 和 salout 中的id为键
				// 如果直接下推只有一个鍵（单分配），非直接下推则为多个键
				for(Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()){
					srcEntryId = qtyMapEntry.getKey();
					if (dirPushFlag) {
						// 中间有其他单据和分配行 拿不到数据，那个就不继续累加该单据或者分配行
						BigDecimal tryStockQty = qtyMapEntry.getValue();
						if (tryStockQty != null) {
							if (tryStockQty.compareTo(basicQty)==0){
								writeBasicQty = qtyMapEntry.getValue();
								break;
							}
							writeBasicQty = qtyMapEntry.getValue();
						}
					} else {
						// 获取salOut id跟本次要处理的数量
						writeBasicQty = writeData.getSaloutWriteBackMapOneVal(col.getString("id"));
					}
					if(null == writeBasicQty || writeBasicQty.compareTo(BigDecimal.ZERO) <= 0 ){
						continue;
					}

				}

				// 按单位换算累计基本数量
				BigDecimal sumQty = CommonUtil.getBigDecimalPro(col.get(writeQtyProperty));
				// The stored cumulative, material, unit and basic unit go to
				// CommonUtil.getDesQtyConv, and its result is compared with basicqty.
				BigDecimal sumBasicQty = CommonUtil.getDesQtyConv(material, unit, sumQty, basicUnit);

				if(   (null != writeBasicQty) && (null == writeBasicQty || writeBasicQty.compareTo(BigDecimal.ZERO) > 0 )  ){
					// 更新已收货数量或已入库数量
					BigDecimal restWriteQty = BigDecimal.ZERO;
					boolean isAutoClose = false;
					if("audit".equals(operation)){
						boolean isBuildRelation = true;
						BigDecimal realWriteQty = BigDecimal.ZERO;
						// Audit example with basic qty 100 and cumulative 60: writing 30 stores
						// 90; writing 50 stores 100, leaves 10 over and records 40 as really
						// written; the unit-qty property is set from the converted basic value.
						if(sumBasicQty.compareTo(basicQty) < 0 && sumBasicQty.add(writeBasicQty).compareTo(basicQty) < 0){
							BigDecimal stepBasicQty = sumBasicQty.add(writeBasicQty);
							basicQtyProperty.setValue(col, stepBasicQty);
							qtyProperty.setValue(col, CommonUtil.getDesQtyConv(material, basicUnit, stepBasicQty, unit));
							realWriteQty = writeBasicQty;
						} else if(sumBasicQty.compareTo(basicQty) >= 0){
							// 不用自动关闭
							isBuildRelation = false;
							continue;
						} else if(sumBasicQty.add(writeBasicQty).compareTo(basicQty) < 0){
							// 不用自动关闭
							isBuildRelation = false;
							continue;
						} else {
							basicQtyProperty.setValue(col, basicQty);
							qtyProperty.setValue(col, CommonUtil.getDesQtyConv(material, basicUnit, basicQty, unit));
							restWriteQty = sumBasicQty.add(writeBasicQty).subtract(basicQty);
							realWriteQty = writeBasicQty.subtract(restWriteQty);

						}
						// Each audit write-back adds a relation object holding the amount really
						// written, linking the row to poEntryId and srcEntryId.
						if(isBuildRelation){
							// 建立送货单和来源单据的关联关系
							DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId, col.getPkValue().toString(), realWriteQty);
							CheckRelationUtil.setRelationData(salOut, writeRelation, writeData);
							checkRelationList.add(writeRelation);
						}
					} else if("delete".equals(operation)){
						// 判断当前行是否已被自动关闭
						BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
						BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
						BigDecimal rejectQty = col.getBigDecimal("rejectqty");
						BigDecimal sendQty = col.getBigDecimal("qty");
						BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
						maxQty = maxQty.add(rejectQty);
						if ( maxQty.compareTo(sendQty) >=0){
							isAutoClose = true;
						}
						// Delete mirrors the audit case in basic units; once the result reaches
						// zero or below, both properties are set to zero and the shortfall becomes
						// the remainder.
						if(sumBasicQty.subtract(writeBasicQty).compareTo(BigDecimal.ZERO) > 0){
							BigDecimal stepBasicQty = sumBasicQty.subtract(writeBasicQty);
							basicQtyProperty.setValue(col, stepBasicQty);
							qtyProperty.setValue(col, CommonUtil.getDesQtyConv(material, basicUnit, stepBasicQty, unit));
						} else if(sumBasicQty.subtract(writeBasicQty).compareTo(BigDecimal.ZERO) >0){
							continue;
						} else {
							basicQtyProperty.setValue(col, BigDecimal.ZERO);
							qtyProperty.setValue(col, BigDecimal.ZERO);
							restWriteQty = sumBasicQty.subtract(writeBasicQty).abs();
						}
					}
					// 更新剩余写数量
					srcEntryId_qtyMap.put(srcEntryId, restWriteQty);
                    srcEntryIdList.add(srcEntryId);
					// 更新送货单明细的行状态
					updateSaloutEntryStatus(col, operation, isAutoClose, false);
				}
			}
			// A bill is saved only if one of its rows took a write-back.
			if( !srcEntryIdList.isEmpty() ){
			    // 记录需要更新的送货单明细
				updateDataList.add(salOut);
			}
		}
		// 更新表头状态
		updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
		// 保存更新的数据
		Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
		log.info("###SaloutUtil updateReciptQtyOrInstockQty finished!" + Arrays.toString(objs));
		
		// 保存送货单和来源单据的关联关系
		if(checkRelationList.size() > 0){
			// Relation objects are saved only after the bills they point to.
			Object[] relationObjs = SRMStoreDataTraceHelper.saveStoreData(checkRelationList.toArray(new DynamicObject[0]));
			log.info("###SaloutUtil updateReciptQtyOrInstockQty saveRelations!" + Arrays.toString(relationObjs));
		}
		
	}

	/**
	 * 验证写数对象是否具有可用量
	 * @param srcEntryId_qtyMap
	 * @return 存在可用量为true
	 */
	private static boolean verifyStockQty(Map<String, BigDecimal> srcEntryId_qtyMap) {
		// Returns true when any value in the map is above zero; a null or empty map gives false.
		boolean verifyFlag = Boolean.FALSE;
		if (srcEntryId_qtyMap == null || srcEntryId_qtyMap.isEmpty()) {
			return verifyFlag;
		}

		boolean anyAvailableMap = srcEntryId_qtyMap.entrySet().stream().anyMatch(row -> row.getValue().compareTo(BigDecimal.ZERO) > 0);
		if (anyAvailableMap) {
			verifyFlag = Boolean.TRUE;
		}
		return verifyFlag;

	}

	/**
	 * 根据来源订单分录id增量更新验收申请单累计验收含税金额
	 * @param writeData
	 * @param pro
	 * @param operation
	 */
	public static void updateReceiptTaxAmount(CheckWriteDataEntity writeData, String pro, String operation){
		// Same flow as updateReciptQtyOrInstockQtyEx, but it moves tax amounts into the
		// acceptance-apply field named by pro instead of quantities.
		Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();	// 写数对象Map
		if(writeDataMap.size() == 0){
			log.info("###writeDataMap isEmpty!");
			return;
		}

		boolean dirPushFlag = false;    // 是否是直接下推操作

		//目标单中的分录id
		List<Long> saloutBillEntryIdList = null;
		// 直接下推单据，这个集合是空的
		if (writeData.getSaloutBillEntryIdList() != null && !writeData.getSaloutBillEntryIdList().isEmpty()) {
			saloutBillEntryIdList = writeData.getSaloutBillEntryIdList().
					stream().map(Long::parseLong).collect(Collectors.toList());
		}
		QFilter filter;
		if (saloutBillEntryIdList != null && !saloutBillEntryIdList.isEmpty()) {
			filter = new QFilter("materialentry.id", "in", saloutBillEntryIdList);
		} else {
			// 直接下推单据
			dirPushFlag = true;
			// Direct push here filters by the write-map keys themselves, not by the write data's
			// poEntryIdList.
			filter = new QFilter("materialentry.poentryid", "in", writeDataMap.keySet());
		}
		QFilter filterstatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
				.append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty")
				.append(",materialentry.taxamount,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.rejectqty")
				.append(",materialentry.sumaccepttaxamount, materialentry.entrystatus,materialentry.rowlogstatus,materialentry.linetype");
		String orderBy = "billdate asc";
		// 验收申请单集合
		DynamicObject[] datas = BusinessDataServiceHelper.load("scp_accept_apply", selectSb.toString(),
				new QFilter[] { filter,filterstatus }, orderBy);
		log.info("###SaloutUtil updateReceiptTaxAmount starter!");
		List<DynamicObject> checkRelationList = new ArrayList<DynamicObject>();
		List<DynamicObject> updateDataList = new ArrayList<>();
		for (int i = 0; i < datas.length; i++) {// 遍历各单据
			List<String> srcEntryIdList = new ArrayList<String>(1);
			DynamicObject salOut =  datas[i];

			DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {// 遍历各行
				String poEntryId = col.getString("poentryid");
				// 获取当前验收申请行对应来源送货单分录上分发的写数信息
				Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);
				if(null == srcEntryId_qtyMap){
					continue;
				}
				String srcEntryId = null;
				BigDecimal writeAmount = null;

				// The loop stops at the first positive amount, so srcEntryId is that key; when no
				// amount is positive, the last one stays and the row is skipped below.
				for(Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()){
					srcEntryId = qtyMapEntry.getKey();
					if (dirPushFlag) {
						writeAmount = qtyMapEntry.getValue();
					} else {
						// 获取salOut id跟本次要处理的数量
						writeAmount = writeData.getSaloutWriteBackMapOneVal(col.getString("id"));
					}
					if(null == writeAmount || writeAmount.compareTo(BigDecimal.ZERO) <= 0 ){
						continue;
					}
					break;
				}

				BigDecimal sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(col.get(pro));
				BigDecimal taxamount = col.getBigDecimal("taxamount");

				if((null != writeAmount) && (null == writeAmount || writeAmount.compareTo(BigDecimal.ZERO) > 0)){
					// 更新累计验收含税金额
					BigDecimal restWriteAmount = BigDecimal.ZERO;
					boolean isAutoClose = false;
					if("audit".equals(operation)){
						boolean isBuildRelation = true;
						BigDecimal realWriteQty = BigDecimal.ZERO;
						// Audit example with tax amount 1000 and accepted 600: writing 300 stores
						// 900; writing 500 caps at 1000, leaves 100 and records 400 as really
						// written.
						if(sumAcceptTaxAmount.compareTo(taxamount) < 0 && sumAcceptTaxAmount.add(writeAmount).compareTo(taxamount) < 0){
							col.set(pro, sumAcceptTaxAmount.add(writeAmount));
							realWriteQty = writeAmount;
						} else if(sumAcceptTaxAmount.compareTo(taxamount) >= 0){
							// 不用自动关闭
							isBuildRelation = false;
							continue;
						} else if(sumAcceptTaxAmount.add(writeAmount).compareTo(taxamount) < 0){
							// 不用自动关闭
							isBuildRelation = false;
							continue;
						} else {
							col.set(pro, taxamount);
							restWriteAmount = sumAcceptTaxAmount.add(writeAmount).subtract(taxamount);
							realWriteQty = writeAmount.subtract(restWriteAmount);

						}
						if(isBuildRelation){
							// 建立送货单和验收申请单的关联关系
							DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId, col.getPkValue().toString(), realWriteQty);
							CheckRelationUtil.setRelationData(salOut, writeRelation, writeData);
							checkRelationList.add(writeRelation);
						}
					} else if("delete".equals(operation)){
						// Auto-close is judged before subtracting, by accepted tax amount at or
						// above the tax amount.
						if(sumAcceptTaxAmount.compareTo(taxamount) >= 0){
							isAutoClose = true;
						}
						// Delete example with accepted 600: subtracting 200 stores 400;
						// subtracting 700 stores 0 and leaves 100 as remainder.
						if(sumAcceptTaxAmount.subtract(writeAmount).compareTo(BigDecimal.ZERO) > 0){
							col.set(pro, sumAcceptTaxAmount.subtract(writeAmount));
						} else if(sumAcceptTaxAmount.subtract(writeAmount).compareTo(BigDecimal.ZERO) >0){
							continue;
						} else {
							col.set(pro, BigDecimal.ZERO);
							restWriteAmount = sumAcceptTaxAmount.subtract(writeAmount).abs();
						}
					}
					// 更新剩余写金额
					srcEntryId_qtyMap.put(srcEntryId, restWriteAmount);
					srcEntryIdList.add(srcEntryId);
					// 更新验收申请单明细的行状态
					updateSaloutEntryStatus(col, operation, isAutoClose, true);
				}
			}
			if( !srcEntryIdList.isEmpty() ){
                // 记录需要更新的验收申请单
				updateDataList.add(salOut);
			}
		}
		// 更新表头状态
		updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
		// Changed acceptance-apply bills are saved after their header status is recomputed;
		// relations follow.
		Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
		log.info("###SaloutUtil updateReceiptTaxAmount finished!" + Arrays.toString(objs));

		// 保存送货单和验收申请单的关联关系
		if(checkRelationList.size() > 0){
			Object[] relationObjs = SRMStoreDataTraceHelper.saveStoreData(checkRelationList.toArray(new DynamicObject[0]));
			log.info("###SaloutUtil updateReceiptTaxAmount saveRelations!" + Arrays.toString(relationObjs));
		}
	}

	/**
	 * 累计入库数量变更时，同时变更累计收货数量
	 * @param pro
	 * @param col
	 * @param qty
	 * @param addFlag
	 */
	private static void setSumreceiptqty(String pro, DynamicObject col, BigDecimal qty, boolean addFlag) {
		// Only a change to suminstockqty also moves sumreceiptqty, adding or subtracting the same
		// qty, e.g. 5 plus 3 gives 8; any other pro leaves the row unchanged.
		if ("suminstockqty".equals(pro)) {
			BigDecimal sumreceiptqty =  CommonUtil.getBigDecimalPro(col.get("sumreceiptqty"));
			if (addFlag) {
				sumreceiptqty = sumreceiptqty.add(qty);
			} else {
				sumreceiptqty = sumreceiptqty.subtract(qty);
			}
			col.set("sumreceiptqty", sumreceiptqty);
		}
	}

	/**
	 * 按来源分录id增量更新 送货单分录上累计收货或累计入库
	 * @param writeData 写数对象
	 * @param pro 更新属性名 :累计收货或累计入库
	 * @param operation 单据操作（审核或反审核）
	 */
	public static void updateReciptQtyOrInstockQty(CheckWriteDataEntity writeData, String pro, String operation){
		// Same flow as the list-based overload, but amounts come from CheckWriteDataEntity and are
		// keyed by source order entry id, and relation objects are recorded.
		Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();	// 写数对象Map
		if(writeDataMap.size() == 0){
			log.info("###writeDataMap isEmpty!");
			return;
		}

		// Bills are matched only by source order entry id, and only audited ones qualify.
		QFilter filter = new QFilter("materialentry.poentryid", "in", writeDataMap.keySet());
		QFilter filterstatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
				.append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty,materialentry.basicqty")
				.append(",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty,materialentry.suminstockqty,materialentry.suminstockbaseqty,materialentry.rejectqty"
						+ ", materialentry.entrystatus,materialentry.rowlogstatus");
		String orderBy = "billdate asc";

		DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(),
				new QFilter[] { filter,filterstatus }, orderBy);
		List<DynamicObject> checkRelationList = new ArrayList<DynamicObject>();
		List<DynamicObject> updateDataList = new ArrayList<>();
		for (int i = 0; i < datas.length; i++) {// 遍历各单据
			boolean isUpdate = false;
			DynamicObject salOut =  datas[i];

			DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {// 遍历各行
				String poEntryId = col.getString("poentryid");
				Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);

				if(null == srcEntryId_qtyMap){
					continue;
				}

				String srcEntryId = null;
				BigDecimal writeQty = null;
				for(Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()){
					srcEntryId = qtyMapEntry.getKey();
					writeQty = qtyMapEntry.getValue();
					// Non-positive entries are passed over, and the first positive map entry is
					// what the code below uses.
					if(writeQty.compareTo(BigDecimal.ZERO) <= 0 ){
						continue;
					}
					break;
				}
				// The cumulative and qty are read in row units, with no unit conversion.
				BigDecimal sumQty = CommonUtil.getBigDecimalPro(col.get(pro));
				BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty"));

				if( (null != writeQty) && (null == writeQty || writeQty.compareTo(BigDecimal.ZERO) > 0) ){
					// 更新已收货数量或已入库数量
					BigDecimal restWriteQty = BigDecimal.ZERO;
					boolean isAutoClose = false;
					if("audit".equals(operation)){
						boolean isBuildRelation = true;
						BigDecimal realWriteQty = BigDecimal.ZERO;
						// Audit example with qty 10 and cumulative 7: writing 2 stores 9; writing
						// 5 caps at 10, leaves 2 and records 3 as really written.
						if(sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) < 0){
							col.set(pro, sumQty.add(writeQty));
							realWriteQty = writeQty;
						} else if(sumQty.compareTo(qty) >= 0){
							// 不用自动关闭
							isBuildRelation = false;
							continue;
						} else if(sumQty.add(writeQty).compareTo(qty) < 0){
							// 不用自动关闭
							isBuildRelation = false;
							continue;
						} else {
							col.set(pro, qty);
							restWriteQty = sumQty.add(writeQty).subtract(qty);
							realWriteQty = writeQty.subtract(restWriteQty);

						}
						// The relation stores the amount really written, so a capped row records
						// less than the amount offered.
						if(isBuildRelation){
							// 建立送货单和来源单据的关联关系
							DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId, col.getPkValue().toString(), realWriteQty);
							CheckRelationUtil.setRelationData(salOut, writeRelation, writeData);
							checkRelationList.add(writeRelation);
						}
					} else if("delete".equals(operation)){
						// 判断当前行是否已被自动关闭
						BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
						BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
						BigDecimal rejectQty = col.getBigDecimal("rejectqty");
						BigDecimal sendQty = col.getBigDecimal("qty");
						// Auto-close is judged before subtracting: max(received, instocked) plus
						// rejected at least qty.
						BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
						maxQty = maxQty.add(rejectQty);
						if ( maxQty.compareTo(sendQty) >=0){
							isAutoClose = true;
						}
						// Delete example with cumulative 5: subtracting 3 stores 2; subtracting 8
						// stores 0 and leaves 3 as remainder.
						if(sumQty.subtract(writeQty).compareTo(BigDecimal.ZERO) > 0){
							col.set(pro, sumQty.subtract(writeQty));
						} else if(sumQty.subtract(writeQty).compareTo(BigDecimal.ZERO) >0){
							continue;
						} else {
							col.set(pro, BigDecimal.ZERO);
							restWriteQty = sumQty.subtract(writeQty).abs();
						}
					}
					// 更新剩余写数量
					srcEntryId_qtyMap.put(srcEntryId, restWriteQty);
					isUpdate = true;
					// 更新送货单状态
					updateSaloutEntryStatus(col, operation, isAutoClose, false);
				}
			}
			if(isUpdate){
				updateDataList.add(salOut);
			}
		}
		// 更新表头状态
		updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
		// Bills with changed rows are saved after their status is recomputed, and relations are
		// saved after the bills.
		Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
		log.info("###SaloutUtil updateReciptQtyOrInstockQty finished!" + Arrays.toString(objs));

		// 保存送货单和来源单据的关联关系
		if(checkRelationList.size() > 0){
			Object[] relationObjs = SRMStoreDataTraceHelper.saveStoreData(checkRelationList.toArray(new DynamicObject[0]));
			log.info("###SaloutUtil updateReciptQtyOrInstockQty saveRelations!" + Arrays.toString(relationObjs));
		}
	}

}
