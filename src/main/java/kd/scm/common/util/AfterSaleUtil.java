/*
 * Pulls JD after-sale service records for recent JD return requests (mal_return req) and updates
 * each request's status, its after-sale entries and the local pbd_eafservicebill records to match.
 * updateJdAfterSaleStateInPurOder runs the whole pass: it loads the requests, calls JD to collect
 * services into shared maps, creates or updates service bills, saves everything, and then writes
 * quantities and amounts back to pur_order and mal_order. The maps built by
 * queryAndCollectForUpdateByAfsList are the only link between the steps, so they must be filled
 * before the later steps run. The collection overloads of writeBackMalOrderAndPurOrder reuse the
 * quantity write-back for requests that failed outside this sync.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.dto.AfsServicebyCustomerPin;
import kd.scm.common.enums.PlatformEnums;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.ReturnStatusEnum;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stateless static helpers; the only shared state is the read-only status table filled once when
 * the class loads.
 */
public class AfterSaleUtil {
	private static final Log log = LogFactory.getLog(AfterSaleUtil.class);
	
	/**
	 * Text that a JSON null yields through getString; detail fields equal to it are treated as
	 * absent.
	 */
	private static final String NULL = "null";
	
	 
	/**
	 * Maps a JD service step number (afsServiceStep) to the local confirmation status written into
	 * cfmstatus. Several steps share one status, so the original step cannot be recovered from
	 * cfmstatus alone.
	 */
	private static final Map<Integer, ReturnStatusEnum> jdStatusMapping = new HashMap<Integer, ReturnStatusEnum>();

	static {
		// Example: step 50 maps to FINISH and step 40 maps to CONFIRMED, yet
		// queryAndCollectForUpdateByAfsList still treats step 40 as a successful return when it
		// sums refund amounts.
		jdStatusMapping.put(10, ReturnStatusEnum.TO_BE_CONFIRM);
		jdStatusMapping.put(20, ReturnStatusEnum.REFUSE);
		jdStatusMapping.put(21, ReturnStatusEnum.TO_BE_CONFIRM);
		jdStatusMapping.put(4, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(22, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(31, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(32, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(33, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(34, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(40, ReturnStatusEnum.CONFIRMED);
		jdStatusMapping.put(50, ReturnStatusEnum.FINISH);
		jdStatusMapping.put(60, ReturnStatusEnum.CANCEL);
	}
	
	
	/**
	 * Saves run in a fixed order: new service bills (inside synAndUpdateReturnReqAndEAfs), then
	 * updated service bills, then the requests, then the order write-backs. Any exception stops
	 * the remaining steps and is only logged with the collected maps, so a failed run can leave
	 * earlier saves committed and later write-backs undone.
	 */
	public static void updateJdAfterSaleStateInPurOder() {
		DynamicObject [] needUpdateReturnReqDyns= getNeedUpdateReturnReq();
		Map<String, List<AfsServicebyCustomerPin>> afsServiceMap=new HashMap<>();//查询京东订单对应的服务信息:服务单编号，状态，等
		// Sized as length/0.75 so a map holding one key per request needs no rehash; with 30
		// requests the capacity is 40.
		Map<String, BigDecimal> needFailWriteBackDataMap=new HashMap<>((int)(needUpdateReturnReqDyns.length/0.75));//退货失败需回写的数量:订单分录id->退货数量
		Map<String, BigDecimal> poentryReturnAmountMap=new HashMap<>();//订单分录id->退货金额
		
		Map<Integer, DynamicObject> afterSaleEntryMap=new HashMap<>();//申请单中的售后单分录
		Map<Integer, AfsServicebyCustomerPin> afsServicebyCustomerPinMap=new HashMap<>();//售后服务单id->售后服务单信息
		 
		
		try {
			queryAndCollectForUpdateByAfsList(needUpdateReturnReqDyns,afterSaleEntryMap,afsServiceMap,afsServicebyCustomerPinMap,
					needFailWriteBackDataMap,poentryReturnAmountMap); //公共查询和收集
			//查询本地的pbd_eafservicebill京东售后服务单
			DynamicObject [] jdAsServiceBillDyns=loadJdAsServiceBillDynCol(afsServicebyCustomerPinMap);
			// Keyed by the bill number read as int, which createAfServiceBill fills with the JD
			// service id, so lookups use the same key as afsServicebyCustomerPinMap.
			Map<Integer, DynamicObject> jdAsServiceBillMap=new HashMap<>((int)(jdAsServiceBillDyns.length/0.75));//查询的售后服务单
			for(DynamicObject jdAsServiceBillDyn: jdAsServiceBillDyns) {
				jdAsServiceBillMap.put(jdAsServiceBillDyn.getInt("number"), jdAsServiceBillDyn);
			}
			// Must run before the requests are saved: it may append new after-sale entries that
			// point at bills it creates and saves itself.
			synAndUpdateReturnReqAndEAfs(needUpdateReturnReqDyns,afterSaleEntryMap,afsServicebyCustomerPinMap,jdAsServiceBillMap);//同步更新退货单和售后服务单
			if(jdAsServiceBillDyns.length>0) {
				SaveServiceHelper.save(jdAsServiceBillDyns);
			}
			SaveServiceHelper.save(needUpdateReturnReqDyns);
			log.info("@@更新售后申请单成功！数量："+needUpdateReturnReqDyns.length); 
			
			// Quantity write-back comes first; writeBackSuccessMalOrder then loads mal_order again
			// and sets return amounts.
			writeBackMalOrderAndPurOrder(needFailWriteBackDataMap);//回写退货数量和退货金额
			writeBackSuccessMalOrder(poentryReturnAmountMap);//回写商城退货金额 
		} catch (Exception e) {
			 
			log.error("@@afsServiceMap:" +afsServiceMap+"\r\n@@needFailWriteBackDataMap:"+needFailWriteBackDataMap
					+"\r\n@@afsServicebyCustomerPinMap:"+afsServicebyCustomerPinMap+
					"\n@@poentryReturnAmountMap:"+poentryReturnAmountMap+ResManager.loadKDString("\r\n@@通过京东售后查询更新退货申请单状态失败原因:", "AfterSaleUtil_0", "scm-common", new Object[0])+
					Arrays.toString(e.getStackTrace()));
		}
	}

	
	/**
	 * 同步和更新通过京东原售后服务单编号, 更新退货申请单和本地的京东售后服务单
	 * @param needUpdateReturnReqDyns
	 * @param afterSaleEntryMap
	 * @param afsServicebyCustomerPinMap
	 * @param jdAsServiceBillMap
	 */
	public static void synAndUpdateReturnReqAndEAfs(DynamicObject [] needUpdateReturnReqDyns, Map<Integer, DynamicObject> afterSaleEntryMap,Map<Integer, AfsServicebyCustomerPin> afsServicebyCustomerPinMap,
			Map<Integer, DynamicObject>jdAsServiceBillMap) { 
		
		// With no requests nothing is created, even if services were collected.
		if(needUpdateReturnReqDyns.length>0) {
			// Only the entry type of this collection is used, to build new entries for any
			// request.
			DynamicObjectCollection afterSaleEntryCol= needUpdateReturnReqDyns[0].getDynamicObjectCollection("aftersaleentry");//所有的aftersaleentry一致, 共用
			// One id is reserved per collected service, though only services without a local entry
			// use one; index counts the ids taken.
			long [] pks=DBServiceHelper.genLongIds("", afsServicebyCustomerPinMap.size());
			List<DynamicObject> newAfsServiceBills=new ArrayList<>(afsServicebyCustomerPinMap.size());
			// A one-element array lets the lambda below advance the counter.
			final int [] index= {0};
			afsServicebyCustomerPinMap.forEach((afsServiceId,afs)->{//更新京东售后服务单和退货申请单
				// afterSaleEntryMap is keyed by service id, so a missing key means no request has
				// an entry for this service yet.
				DynamicObject afterSaleEntry=afterSaleEntryMap.get(afsServiceId);
				if(afterSaleEntry==null) {//新增京东售后服务单
					afterSaleEntry=new DynamicObject(afterSaleEntryCol.getDynamicObjectType());  
					// Placeholder only; adjustData renumbers every entry right after.
					afterSaleEntry.set("seq", 0);//先填占位符
					DynamicObject afServiceBillDyn=createAfServiceBill(afs,pks[index[0]++]);
					newAfsServiceBills.add(afServiceBillDyn);
					// A non-zero bill id keeps this entry from being removed by adjustData.
					afterSaleEntry.set("afservicebill_id", afServiceBillDyn.getPkValue());  
					 
					for(DynamicObject needUpdateReturnReqDyn: needUpdateReturnReqDyns) { //申请单扩展售后服务单明细 
						DynamicObjectCollection aftersaleEntrys=needUpdateReturnReqDyn.getDynamicObjectCollection("aftersaleentry");
						 // getReturnReqBillNo was set to the claiming request's billno during
						 // collection, so the new entry is attached only to that request.
						 if(needUpdateReturnReqDyn.getString("billno").equals(afs.getReturnReqBillNo())) {
								aftersaleEntrys.add(afterSaleEntry);
						 }
					}  
				}else {//更新京东售后服务单
					// Existing local bills get the latest JD step, cancel flag, contact data and
					// amount; their entries are left as they are.
					updateAfServiceBill(afs,jdAsServiceBillMap);
				}
				// Runs once per service, so every request is cleaned and renumbered after each
				// one; the result after the last pass is what gets saved.
				adjustData(needUpdateReturnReqDyns);//处理脏数据
			});  
			
			if(!newAfsServiceBills.isEmpty()) { 
				// Save failure throws KDBizException, which aborts the whole pass before any
				// request is saved.
				saveNewAsServiceBill(newAfsServiceBills.toArray(new DynamicObject[0]));
			}
		} 
	}

	/**
	 * 处理脏数据:移除没有售后服务单的分录，并按申请日期重排序号
	 * @param needUpdateReturnReqDyns
	 */
	public static void adjustData(DynamicObject[] needUpdateReturnReqDyns) {
		// Each request is handled on its own: its entries are filtered, sorted newest first by the
		// linked bill's apply date, then numbered from 1.
		for(DynamicObject needUpdateReturnReqDyn: needUpdateReturnReqDyns) {
			DynamicObjectCollection afterSaleEntrys=needUpdateReturnReqDyn.getDynamicObjectCollection("aftersaleentry");
			// Entries whose bill id is 0 point at no service bill and are dropped before
			// numbering.
			afterSaleEntrys.removeIf(entry-> 0L==entry.getLong("afservicebill_id"));
			afterSaleEntrys.sort((entry1,entry2)->{ //根据申请日期倒排
				Date date1=entry1.getDate("afservicebill.applydate");
				Date date2=entry2.getDate("afservicebill.applydate"); 
				if(date1!=null && date2!=null) { 
					// Newest first: an entry applied on a later date sorts ahead of an earlier
					// one.
					return date2.compareTo(date1);   //倒序
				}else {
					// Any pair with a missing date compares as 1, so such entries are not placed
					// by date.
					return 1;//任一个日期为空，返回1
				} 
			});
			
			// A one-element counter array lets the lambda write increasing sequence numbers; three
			// entries end with seq 1, 2, 3.
			final int [] i= {1};
			afterSaleEntrys.forEach(entry->{//序号从1开始，1-n
				entry.set("seq", i[0]++);
			});
		}
	}

	
	/**
	 * 根据售后服务编号循环查询京东退货申请单状态和收集退货申请单map
	 * @param needUpdateReturnReqDyns
	 * @param afterSaleEntryMap:京东售后服务单分录
	 * @param afsServiceMap:根据京东的子订单号查询详情，获得多个售后单
	 * @param afsServicebyCustomerPinMap:根据京东的售后服务单id查询服务单的详情和售站点信息
	 * @param needFailWriteBackDataMap:退货失败的回写退货数量map
	 * @param poentryReturnAmountMap:订单分录的退货金额map
	 */
	public static void queryAndCollectForUpdateByAfsList(DynamicObject [] needUpdateReturnReqDyns, Map<Integer, DynamicObject> afterSaleEntryMap,Map<String, List<AfsServicebyCustomerPin>> afsServiceMap,Map<Integer,AfsServicebyCustomerPin> afsServicebyCustomerPinMap,
			Map<String, BigDecimal> needFailWriteBackDataMap,Map<String, BigDecimal> poentryReturnAmountMap) {
		// Lets an amount be credited only to the order line whose entry claimed the service.
		Map<Integer, String> afsidPoentryidMap=new HashMap<>();//售后服务id:订单分录id
		for(int i=0;i<needUpdateReturnReqDyns.length;i++) { 
			DynamicObjectCollection afterSaleEntryCol= needUpdateReturnReqDyns[i].getDynamicObjectCollection("aftersaleentry");
			for(DynamicObject afterSaleEntry: afterSaleEntryCol) {
				// The key is the service bill number read as int, i.e. the JD service id, so
				// synAndUpdateReturnReqAndEAfs can tell known services from new ones.
				afterSaleEntryMap.put(afterSaleEntry.getInt("afservicebill.number"), afterSaleEntry);
			}
			 
			// Both lists are per request and grow across all of the request's entries; they stay
			// null until a matching service is found.
			List<Integer> normalAfsIds = null;//统计状态为非取消和拒绝的id，查询详细信息
			List<Integer> successServiceIds = null;//成功的售后服务单id
			// Captured before any entry is processed, so the status change below is judged against
			// the value loaded from the database.
			String oldCfmStatus=needUpdateReturnReqDyns[i].getString("cfmstatus");
			DynamicObjectCollection entryCol = needUpdateReturnReqDyns[i].getDynamicObjectCollection("entryentity"); 
			// The JD order is found from the first entry only; when no pbd_jdorder row matches,
			// the child order id starts empty.
			Long ecPorderPk = entryCol.get(0).getLong("ecorder.id");	
			DynamicObject jdOrderDyn = QueryServiceHelper.queryOne("pbd_jdorder", "number", new QFilter[] {new QFilter("id","=",ecPorderPk)});
			String jdChildOrderId=jdOrderDyn==null?"":jdOrderDyn.getString("number");
		    // Once jdChildOrderId is non-empty it is kept for the request's later entries; only an
		    // empty value is replaced from an entry's jdchildorderid.
		    for(DynamicObject  dyn: entryCol) { 
		    	//京东子订单号,先用京东订单编号，若空，取分录的京东子订单号
		    	if(StringUtils.isEmpty(jdChildOrderId)) {
		    		jdChildOrderId=dyn.getString("jdchildorderid");
		    	}
		    		if(!afsServiceMap.containsKey(jdChildOrderId)) {
		    			// Each child order id is queried once per run; requests sharing it reuse
		    			// the cached list in afsServiceMap.
		    			List<AfsServicebyCustomerPin>  afsServicebyCustomerPinList=JdApiUtil.getServiceListPage(jdChildOrderId, "1", "20", null);
		    			afsServiceMap.put(jdChildOrderId, afsServicebyCustomerPinList);
		    			log.info("@@afsServiceMap:"+afsServiceMap); 
		    		}
		    		List<AfsServicebyCustomerPin> afsServicebyCustomerPins=afsServiceMap.get(jdChildOrderId);
		    		for(AfsServicebyCustomerPin afs: afsServicebyCustomerPins) {
		    			log.info("@@jdchildorderid:"+jdChildOrderId); 
		    			log.info("@@goods.number:"+dyn.getString("goods.number")); 
		    			// A service is claimed only while it has no request bill number and its
		    			// ware id equals the entry's goods number. Setting the bill number below
		    			// means the first matching entry in this run claims it and later matches
		    			// skip it.
		    			if(StringUtils.isBlank(afs.getReturnReqBillNo())&&StringUtils.equals(String.valueOf(afs.getWareId()), dyn.getString("goods.number"))) {
		    				// The request status is overwritten by each matched service, so the
		    				// last match in iteration order decides cfmstatus.
		    				String cfmStatus=jdStatusMapping.get(afs.getAfsServiceStep()).getVal();
		    				needUpdateReturnReqDyns[i].set("cfmstatus", cfmStatus);
		    				log.info("@@cfmstatus:"+cfmStatus); 
		    				needUpdateReturnReqDyns[i].set("jdserviceid", afs.getAfsServiceId());
		    				// Refused and cancelled services get no detail lookup, so they keep no
		    				// return amount or address from JD.
		    				if(!(StringUtils.equals(cfmStatus, ReturnStatusEnum.CANCEL.getVal())||StringUtils.equals(cfmStatus, ReturnStatusEnum.REFUSE.getVal()))) {//已取消/拒绝, 无需要更新京东售后服务详情
		    					if(normalAfsIds==null) {
		    						normalAfsIds=new ArrayList<>(afsServicebyCustomerPins.size()*entryCol.size());
		    					}
		    					normalAfsIds.add(afs.getAfsServiceId());
		    				}
		    				if(StringUtils.equals(cfmStatus, ReturnStatusEnum.FINISH.getVal())||40==afs.getAfsServiceStep()) {//退货成功的回写退货金额:状态为完成或服务步骤为40
		    					if(successServiceIds==null) {
		    						successServiceIds=new ArrayList<>(afsServicebyCustomerPins.size()*entryCol.size());
		    					}
		    					successServiceIds.add(afs.getAfsServiceId());
		    				}
		    				// Shared with the later steps: it feeds detail filling, bill creation
		    				// and update, and amount totals.
		    				afsServicebyCustomerPinMap.put(afs.getAfsServiceId(),afs);//冗余一份，用于后期查询服务详情填充退货金额和地址信息
		    				afs.setReturnReqBillNo(needUpdateReturnReqDyns[i].getString("billno"));//设置申请单
		    				afsidPoentryidMap.put(afs.getAfsServiceId(), dyn.getString("poentryid"));//售后服务id
		    			} 
		    		}
		    	 
		    		
		    	// Read again because the match loop above may have just changed it.
		    	String newCfmStatus=needUpdateReturnReqDyns[i].getString("cfmstatus");//取最新的售后服务单申请状态
		    	// 待确认 -》拒绝/取消（需要回写退货数量）
				boolean isWriteBackFailQty = ((ReturnStatusEnum.REFUSE.getVal().equals(newCfmStatus))
							|| (ReturnStatusEnum.CANCEL.getVal().equals(newCfmStatus))) &&
							 (!oldCfmStatus.equals(needUpdateReturnReqDyns[i].getString("cfmstatus")));
				// The test is made per entry against the request's current status, so an entry
				// adds its qty only once the request has moved to REFUSE or CANCEL from a
				// different loaded status.
				if (isWriteBackFailQty) {
					// Several entries of one order line add up; two entries of 2 and 3 on the same
					// poentryid give 5.
					needFailWriteBackDataMap.merge(dyn.getString("poentryid"), dyn.getBigDecimal("qty"), BigDecimal::add);//更新退货数量,合并逻辑
					// Only a status value equal to "E" also closes the bill with billstatus Z.
					if("E".equals(newCfmStatus)) {
						needUpdateReturnReqDyns[i].set("billstatus", "Z");//单据状态置为Z
					}
				}  				
				
				
				// The list holds every non-cancelled, non-refused service matched so far in this
				// request, so each call covers all of them.
				if(null!=normalAfsIds) {
					queryServiceDetailAndCompleteAfs(normalAfsIds,afsServicebyCustomerPinMap);//循环查询和填充服务单详情
				} 
				
				BigDecimal totalReturnAmount = BigDecimal.ZERO; 
				// The entry's order line keeps what earlier entries or requests of this run gave it.
				BigDecimal oldTotalReturnAmount = poentryReturnAmountMap.get(dyn.getString("poentryid"));
				if(oldTotalReturnAmount != null && oldTotalReturnAmount.compareTo(BigDecimal.ZERO)>0) {
					totalReturnAmount = oldTotalReturnAmount;
				}
				if(null!=successServiceIds) {
					// Only the successful services claimed by this entry count, and their amounts
					// are added up onto what the entry's order line already has.
					for(Integer successServiceId: successServiceIds) {//根据成功的售后服务单计算退货金额
						// The amount comes from setReturnAmount during the detail lookup and is
						// null when JD returned no finance data.
						BigDecimal returnAmount=afsServicebyCustomerPinMap.get(successServiceId).getReturnAmount();
						if(returnAmount!=null && StringUtils.equals(afsidPoentryidMap.get(successServiceId), dyn.getString("poentryid"))) {
							//总退货金额=售后服务单退货金额+该分录已有的退货金额
							totalReturnAmount =  returnAmount.add(totalReturnAmount);
						}
						 
					}
				}
				
				// Every entry gets an amount, ZERO when no successful service of this run is
				// found for its order line. writeBackSuccessMalOrder therefore also writes ZERO
				// to matching mall order entries.
				poentryReturnAmountMap.put(dyn.getString("poentryid"), totalReturnAmount); 
		    }
		}
	}
	
	
	/**
	 * 保存新的京东售后服务单对象
	 * @param newAfsServiceBills
	 */
	public static void saveNewAsServiceBill(DynamicObject [] newAfsServiceBills) {
		// Goes through the save operation with these two option variables set, instead of a direct
		// save.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pbd_eafservicebill",newAfsServiceBills, option);
		// Failure is logged with all error and validation messages, then thrown so the caller's
		// pass stops.
		if (!saveResult.isSuccess()) {
			log.error("保存京东服务单失败："+ ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
			throw new KDBizException(ResManager.loadKDString("保存京东服务单失败，请联系管理员", "AfterSaleUtil_1", "scm-common", new Object[0]));
		}
		
	}

	
	/**
	 * 通过<京东售后服务编号,AfsServicebyCustomerPin object>查询服务单更详细信息并更新服务单getServiceDetailInfo
	 * @param normalAfsId
	 * @param afsServicebyCustomerPinMap
	 */
	public static void queryServiceDetailAndCompleteAfs(List<Integer> normalAfsId,Map<Integer,AfsServicebyCustomerPin> afsServicebyCustomerPinMap) {
		// An empty list makes no JD calls.
		if(normalAfsId.isEmpty()) {
			return;
		}
		normalAfsId.forEach(serviceId->{  
			AfsServicebyCustomerPin afsServicebyCustomerPin=afsServicebyCustomerPinMap.get(serviceId);
			// The same fixed step list is sent with every detail request.
			JSONArray appendInfoSteps=JSONArray.fromObject("[1,2,3,4,5]");
			JSONObject  compatibleServiceDetailJo=JdApiUtil.getServiceDetailInfo(String.valueOf(serviceId),appendInfoSteps);//服务单详情
			// A parse failure for one service is logged with the raw JSON and the loop goes on to
			// the next id.
			try {
				setReturnAmount(compatibleServiceDetailJo, afsServicebyCustomerPin);//京东退款金额退货金额=refundPrice
				setReturnAddressInfo(compatibleServiceDetailJo, afsServicebyCustomerPin);//设置退货联系人，地址等
			} catch (Exception e) {
				log.error("更新售后服务单详细失败："+ExceptionUtil.getStackTrace(e)+"||compatibleServiceDetailJo:"+compatibleServiceDetailJo);
			}
		});
	}
	

	/**
	 * 设置退货单地址信息
	 * @param compatibleServiceDetailJo
	 * @param afsServicebyCustomerPin
	 */
	public static void setReturnAddressInfo(JSONObject compatibleServiceDetailJo, AfsServicebyCustomerPin afsServicebyCustomerPin) {
		// Leaves contact, phone and address unchanged when the DTO is absent, a JSON null or
		// blank; each field is copied only if its key exists.
		if(compatibleServiceDetailJo.containsKey("serviceAftersalesAddressInfoDTO") ) {
			if(StringUtils.equals(NULL, compatibleServiceDetailJo.getString("serviceAftersalesAddressInfoDTO"))) {
				return;
			}
			if(StringUtils.isBlank(compatibleServiceDetailJo.getString("serviceAftersalesAddressInfoDTO"))){
				return;
			}
			JSONObject serviceAftersalesAddressInfoJo=compatibleServiceDetailJo.getJSONObject("serviceAftersalesAddressInfoDTO");
			if(serviceAftersalesAddressInfoJo.containsKey("address")) {
				afsServicebyCustomerPin.setReturnAddress(serviceAftersalesAddressInfoJo.getString("address"));
			}
			if(serviceAftersalesAddressInfoJo.containsKey("tel")) {
				afsServicebyCustomerPin.setReturnPhone(serviceAftersalesAddressInfoJo.getString("tel"));
			}
			if(serviceAftersalesAddressInfoJo.containsKey("linkMan")) {
				afsServicebyCustomerPin.setReturnContact(serviceAftersalesAddressInfoJo.getString("linkMan"));
			}
		}
	}

	/**
	 * 设置退货退款金额
	 * @param compatibleServiceDetailJo
	 * @param afsServicebyCustomerPin
	 */
	public static void setReturnAmount(JSONObject compatibleServiceDetailJo, AfsServicebyCustomerPin afsServicebyCustomerPin) {
		// Leaves the amount unchanged when the DTO list is absent, a JSON null or blank.
		if(compatibleServiceDetailJo.containsKey("serviceFinanceDetailInfoDTOs") ) {
			if(StringUtils.equals(NULL, compatibleServiceDetailJo.getString("serviceFinanceDetailInfoDTOs"))) {
				return;
			}
			if(StringUtils.isBlank(compatibleServiceDetailJo.getString("serviceFinanceDetailInfoDTOs"))){
				return;
			}
			// Sums refundPrice over all finance items; items with refundPrice "12.50" and "7.50"
			// give 20.00. An empty list sets ZERO.
			JSONArray serviceFinanceDetailInfoJa=compatibleServiceDetailJo.getJSONArray("serviceFinanceDetailInfoDTOs");
			BigDecimal returnAmount=BigDecimal.ZERO;
			for(Object serviceFinanceDetailInfoObj:serviceFinanceDetailInfoJa) {
				JSONObject serviceFinanceDetailInfoJo=(JSONObject)serviceFinanceDetailInfoObj;
					if(serviceFinanceDetailInfoJo.containsKey("refundPrice")) {	 
						// A refundPrice that is not numeric throws NumberFormatException, which
						// the caller logs.
						BigDecimal refundPrice = new BigDecimal(serviceFinanceDetailInfoJo.getString("refundPrice"));
						returnAmount=returnAmount.add(refundPrice);
				}
			} 
			afsServicebyCustomerPin.setReturnAmount(returnAmount); 
		}
	}

	/**
	 * 根据京东服务单编号集合查询京东售后服务单单据
	 * @param afsServicebyCustomerPinMap
	 * @return
	 */
	public static DynamicObject[] loadJdAsServiceBillDynCol(Map<Integer,AfsServicebyCustomerPin> afsServicebyCustomerPinMap) {
		Set<String> afServiceIdSet=new HashSet<>();
		afsServicebyCustomerPinMap.keySet().forEach(afServiceId->{
			afServiceIdSet.add(String.valueOf(afServiceId));
		});
		// Bill numbers are stored as text, so the int service ids are converted before filtering,
		// and only JD-source bills are loaded.
		QFilter numberFilter=new QFilter("number","in",afServiceIdSet);
		QFilter sourceFilter=new QFilter("source","=",ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
		String selectField="number,afsservicestep,afsservicestepnum,afsservicestepdate,returncontact,returnphone,returnaddress,returnamount,cancelstatus";
		return BusinessDataServiceHelper.load("pbd_eafservicebill",selectField , new QFilter [] {numberFilter,sourceFilter});
	}

	/**
	 * 更新京东售后服务单:服务单状态、状态编号、退货人、退货电话、退货地址、退总金额、是否取消
	 * @param afs
	 * @param jdAsServiceBillMap
	 */
	private static void updateAfServiceBill(AfsServicebyCustomerPin afs,Map<Integer, DynamicObject> jdAsServiceBillMap) {
		// Looked up by service id, which matches the number key built in
		// updateJdAfterSaleStateInPurOder.
		DynamicObject jdAsServiceDyn=jdAsServiceBillMap.get(afs.getAfsServiceId());
		if(null !=jdAsServiceDyn) {
			jdAsServiceDyn.set("afsservicestepnum", afs.getAfsServiceStep());
			jdAsServiceDyn.set("afsservicestep", afs.getAfsServiceStepName());
			jdAsServiceDyn.set("cancelstatus", afs.getCancel());
			jdAsServiceDyn.set("returncontact", afs.getReturnContact());
			jdAsServiceDyn.set("returnphone", afs.getReturnPhone());
			jdAsServiceDyn.set("returnaddress", afs.getReturnAddress());
			jdAsServiceDyn.set("returnamount", afs.getReturnAmount());
		}else {
			// A service with an after-sale entry but no loaded local bill is only logged and its
			// data is not stored.
			log.info("jdAsServiceBillMap:"+jdAsServiceBillMap+"\r\nafs:"+afs);
		}
	}
	
	
	/**
	 * 根据售后服务信息创建京东售后服务单
	 * @param afs
	 * @param pk
	 * @return
	 */ 
	public static DynamicObject createAfServiceBill(AfsServicebyCustomerPin afs,long pk) {
		// The id is set in advance so the caller can link the new after-sale entry to this bill
		// before it is saved.
		DynamicObject	afServiceBillDyn=BusinessDataServiceHelper.newDynamicObject("pbd_eafservicebill");
		afServiceBillDyn.set("id",pk); 
		afServiceBillDyn.set("number", afs.getAfsServiceId());
		String applytime = afs.getAfsApplyTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		try {
			// Expects text such as 2023-01-05 14:30:00; on a ParseException applydate stays empty
			// and adjustData cannot sort the entry by date.
			Date date = df.parse(applytime);
			afServiceBillDyn.set("applydate",date);
		} catch (ParseException e) { 
			log.error(ExceptionUtil.getStackTrace(e));
		}
		 
		afServiceBillDyn.set("orderid", afs.getOrderId());
		afServiceBillDyn.set("porderid", afs.getPorderId());
		afServiceBillDyn.set("returntype", afs.getCustomerExpect());
		afServiceBillDyn.set("afsservicestepnum", afs.getAfsServiceStep());
		afServiceBillDyn.set("afsservicestep", afs.getAfsServiceStepName());
		afServiceBillDyn.set("cancelstatus", afs.getCancel());
		afServiceBillDyn.set("source", ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
		// These four values are only filled when a detail lookup ran for the service; refused and
		// cancelled ones keep whatever the list call gave.
		afServiceBillDyn.set("returncontact", afs.getReturnContact());//由getServiceDetailInfo查询结果赋值
		afServiceBillDyn.set("returnphone", afs.getReturnPhone());
		afServiceBillDyn.set("returnaddress", afs.getReturnAddress());
		afServiceBillDyn.set("returnamount", afs.getReturnAmount());
		DynamicObjectCollection entryentity=afServiceBillDyn.getDynamicObjectCollection("entryentity");
		DynamicObject entry= new DynamicObject(entryentity.getDynamicObjectType());
		entry.set("sku", afs.getWareId());
		// Every new bill gets a single entry for the service's ware id with quantity 1.
		entry.set("returnqty", 1);//京东的售后申请数，默认1
		entryentity.add(entry);
		return afServiceBillDyn;
	}
	
	
	
	/**
	 * 通过订单分录中已经收集的map更新商城订单的退货金额
	 * @param poentryReturnAmountMap
	 */
	public static void writeBackSuccessMalOrder(Map<String, BigDecimal> poentryReturnAmountMap) {
		String selectMalOrderField="entryentity,entryentity.sumreturnreqqty,entryentity.returnamount,entryentity.taxprice,entryentity.goods.number";
		// Finds each requested order line in pur_order to learn its source mall order entry
		// (srcentryid).
		DynamicObjectCollection purOrderCol =QueryServiceHelper.query("pur_order", "id,materialentry.srcentryid,materialentry.poentryid", 
				new QFilter [] {new QFilter("materialentry.poentryid","in",poentryReturnAmountMap.keySet())});
		// Maps a mall order entry id to the order line key used in poentryReturnAmountMap; lines
		// with an empty srcentryid are skipped.
		Map<Long,String> malOrderEntryIdPoEntryIdSet=new HashMap<>(purOrderCol.size()*2);
		for(DynamicObject purOrderDyn:purOrderCol) {
			//商城订单分录id->订单分录poentryid
			String malOrderEntryId=purOrderDyn.getString("materialentry.srcentryid");
			if(StringUtils.isNotEmpty(malOrderEntryId)) {
				malOrderEntryIdPoEntryIdSet.put(Long.valueOf(malOrderEntryId), purOrderDyn.getString("materialentry.poentryid"));
			}
		}
		
		DynamicObject  [] malOrderCol=BusinessDataServiceHelper.load("mal_order", selectMalOrderField, new QFilter [] {new QFilter("entryentity.id", "in", malOrderEntryIdPoEntryIdSet.keySet())});
		for(int i=0;i<malOrderCol.length;i++) {
			DynamicObjectCollection entryCol=malOrderCol[i].getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entryCol) {
				// An entry is set only if its id maps to an order line that has a total; the total
				// replaces the stored value instead of adding to it.
				if(poentryReturnAmountMap.containsKey(malOrderEntryIdPoEntryIdSet.get(entry.getLong("id")))) {
					entry.set("returnamount", poentryReturnAmountMap.get(malOrderEntryIdPoEntryIdSet.get(entry.getLong("id"))));
				}
			} 
		}
		// Loaded mall orders are saved even when no entry changed.
		SaveServiceHelper.save(malOrderCol);
		 
			log.info("@@反写商城jd订单退货金额成功!数量：" + malOrderCol.length); 
			
	}
	
	
	

	/**
	 * 反写商城订单/采购订单的退货申请数量
	 * @param needWriteBackDataMap
	 */
	public static void writeBackMalOrderAndPurOrder(Map<String, BigDecimal> needWriteBackDataMap) {
		// Holds the new requested-return quantity per mall order entry id (srcentryid) for the
		// second pass over mal_order.
		Map<String,BigDecimal> malOrderMap=new HashMap<>();
		String selectPurOrderField="id,"+"materialentry,materialentry.sumreturnreqqty,materialentry.srcentryid,materialentry.poentryid,materialentry.pobillid";
		String filterEntryField="poentryid";
		// Loads only pur_order records having a line whose poentryid is in the map.
		DynamicObject  [] purOrderCol=BusinessDataServiceHelper.load("pur_order", selectPurOrderField, new QFilter [] {new QFilter("materialentry."+filterEntryField, "in", needWriteBackDataMap.keySet())});
		for(int i=0;i<purOrderCol.length;i++) {
			DynamicObjectCollection entryCol=purOrderCol[i].getDynamicObjectCollection("materialentry");
			for(DynamicObject entry:entryCol) {
				if(needWriteBackDataMap.containsKey(entry.getString(filterEntryField))) {
					BigDecimal returnQty = needWriteBackDataMap.get(entry.getString(filterEntryField));
					BigDecimal oldSumReturnReqQty = entry.getBigDecimal("sumreturnreqqty");
					// The failed quantity is taken back off the line's sum and floored at zero;
					// sum 5 minus 2 gives 3, sum 5 minus 7 gives 0.
					BigDecimal newSumReturnReqQty = oldSumReturnReqQty.subtract(returnQty);
					if(newSumReturnReqQty.compareTo(BigDecimal.ZERO)<0) {
						newSumReturnReqQty=BigDecimal.ZERO;
					}
					entry.set("sumreturnreqqty", newSumReturnReqQty);  
					String srcEntryId=entry.getString("srcentryid");
					// Only lines that came from a mall order entry pass their new sum on to
					// mal_order.
					if(StringUtils.isNotEmpty(srcEntryId)) {
						malOrderMap.put(srcEntryId, newSumReturnReqQty);
					}
					
					if (BigDecimal.ZERO.compareTo(newSumReturnReqQty)>0) {
		    			log.info("@@needWriteBackDataMap:"+needWriteBackDataMap+";oldSumReturnReqQty:"+oldSumReturnReqQty);
		    		} 
				}
			} 
		}
		
		// The purchase orders are saved before mal_order is loaded, so a failure here leaves mall
		// orders unchanged.
		SaveServiceHelper.save(purOrderCol);
		
		String selectMalOrderField="entryentity,entryentity.sumreturnreqqty,entryentity.returnamount,entryentity.taxprice,platform";
		Set<Long>malOrderEntryIdSet=new HashSet<>();
		// Mall entry ids are held as text in srcentryid but filtered as Long; a non-numeric id
		// throws NumberFormatException here.
		malOrderMap.keySet().forEach(id->{//转为Long类型id
			malOrderEntryIdSet.add(Long.valueOf(id));
		});
		DynamicObject  [] malOrderCol=BusinessDataServiceHelper.load("mal_order", selectMalOrderField, new QFilter [] {new QFilter("entryentity.id", "in", malOrderEntryIdSet)});
		for(int i=0;i<malOrderCol.length;i++) {
			DynamicObjectCollection entryCol=malOrderCol[i].getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entryCol) {
				// The mall entry gets the same clamped sum that was stored on its purchase order
				// line, not its own value minus the failed qty.
				if(malOrderMap.containsKey(entry.getString("id"))) {
					BigDecimal newSumReturnReqQty=malOrderMap.get(entry.getString("id"));
					entry.set("sumreturnreqqty", newSumReturnReqQty);
					// For self-operated platform orders the amount is recomputed as quantity times
					// tax price; 3 × 10.00 gives 30.00. Other platforms keep their amount.
					if(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malOrderCol[i].getString("platform"))) {//自营的再回填退货金额
						BigDecimal returnAmount=newSumReturnReqQty.multiply(entry.getBigDecimal("taxprice"));
						entry.set("returnamount", returnAmount);
					}
				}
			} 
		}
		SaveServiceHelper.save(malOrderCol);
	}

	
	/**
	 * 查询本地需要更新售后的退货单
	 * @return
	 */
	public static DynamicObject[] getNeedUpdateReturnReq() {
		// Fields cover what the sync reads: entry data for matching, after-sale entries with their
		// bill number, and the ecorder link used to find the JD order.
		String selectFields = "billno,billstatus,cfmstatus,entryentity.jdchildorderid,entryentity.goods.number,entryentity.seq,entryentity.qty,entryentity.amount,entryentity.poentryid,jdserviceid,entryentity.goods"+
				","+"aftersaleentry,aftersaleentry.afservicebill,aftersaleentry.afservicebill.number,aftersaleentry.seq,ecsource,entryentity.ecorder,entryentity.ecorder.id";
		List<String> statusList = new ArrayList<>();
		statusList.add(ReturnStatusEnum.TO_BE_CONFIRM.getVal());
		statusList.add(ReturnStatusEnum.CONFIRMED.getVal());
		statusList.add(ReturnStatusEnum.CANCEL.getVal());
		// Only audited (C) JD requests that are awaiting confirmation, confirmed or cancelled, and
		// dated within the last two weeks, are picked up.
		QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
		QFilter cfmstatusFilter = new QFilter("cfmstatus", "in", statusList);//待确认,已取消,已确认
		QFilter platformFilter = new QFilter("platform", "=", PlatformEnums.JD.getValue());
		Date dateBeforeMonth = DateUtil.addWeek(TimeServiceHelper.now(), -2);//最近2周
		QFilter billdateFilter = new QFilter("billdate", ">", dateBeforeMonth);
		QFilter[] filters = new QFilter[] { billstatusFilter, cfmstatusFilter, platformFilter, billdateFilter };
		return BusinessDataServiceHelper.load("mal_returnreq", selectFields, filters);
	}
	 
	
	/**
	 * Builds order line key to failed quantity for the write-back; lines with an empty poentryid
	 * are skipped.
	 */
	public static Map<String,BigDecimal> collectFailWriteBackDataMap(DynamicObjectCollection returnReqDyns) {
		Map<String,BigDecimal> needFailWriteBackDataMap=new HashMap<>();
		String entryentity="entryentity";
		for(DynamicObject returnReqDyn:returnReqDyns) {
			// Once a scp_request record is met, materialentry is read for it and for every later
			// record, since the variable is not set back.
			if("scp_request".equals(returnReqDyn.getDataEntityType().getName())){//scp的单据字段特别处理				
				entryentity="materialentry";
			} 
			DynamicObjectCollection aftersaleEntryCol= returnReqDyn.getDynamicObjectCollection(entryentity);
			for(DynamicObject dyn:aftersaleEntryCol) {
				String poentryId = dyn.getString("poentryid");
				if (StringUtils.isNotEmpty(poentryId)) {
					// The quantities of a repeated purchase entry id are added together.
					needFailWriteBackDataMap.merge(dyn.getString("poentryid"), dyn.getBigDecimal("qty"), BigDecimal::add);//作废的退货数量merge处理
				} 
			} 
		}

		return needFailWriteBackDataMap;
	}
	
	
	/**
	 * 通过京东售后失败的退货申请收集的map回写商城
	 * @param returnReqDyns
	 */
	public static void writeBackMalOrderAndPurOrder(DynamicObjectCollection returnReqDyns) {
		// Entry point for requests failed outside the JD sync; it reuses the same pur_order and
		// mal_order quantity write-back.
		Map<String,BigDecimal> needWriteBackDataMap=collectFailWriteBackDataMap(returnReqDyns);
		writeBackMalOrderAndPurOrder(needWriteBackDataMap);
	} 
	
}
