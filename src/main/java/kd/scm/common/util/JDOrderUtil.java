/*
 * Wraps the remote e-commerce order and invoice HTTP API and mirrors its answers into local
 * records: mall-order records (pbd_jdorder), mall orders (mal_order), purchase orders and invoice
 * sign-off bills (pur_invoice). Query methods post form-encoded token and id bodies through
 * JDHttpsUtil and parse the JSON reply, turning orders into JdOrderInfo values and invoices into
 * lists of JdInvoiceInfo keyed by mark id. The scheduled update methods load local records, fetch
 * fresh data with a token for the current tenant, write states and amounts back, and then save,
 * submit and audit matching invoice bills or delete rejected ones. saveJdParentOrder stores the
 * parent record first; updateJdChildOrder later clones it once per child order and re-points
 * mall-order and purchase-order lines at the new records. Message-driven invalidation cancels
 * orders downstream, notifies creators and deletes the consumed messages.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdInvoiceInfo;
import kd.scm.common.ecapi.jd.entity.JdInvoiceSkuDetail;
import kd.scm.common.ecapi.jd.entity.JdOrderInfo;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.operation.message.base.SendMsgCommonService;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 京东订单接口 Util
 */
public class JDOrderUtil {
	private static Log log = LogFactory.getLog(JDOrderUtil.class);
	/**
	 * One shared message service; orderInvalidSendMessage uses it to find bill creators, drop
	 * disabled users and build the base parameter map for each notice.
	 */
	public static final SendMsgCommonService SEND_MSG_COMMON_SERVICE = new SendMsgCommonService();
	/** The setting that points the JD VOP calls at another host (e.g. a local replacement of the API). */
	public static final String JD_HOST_SETTING = "kd.scm.ecapi.jd.url";

	/** The JD VOP API host: https://bizapi.jd.com unless the setting kd.scm.ecapi.jd.url names another. */
	public static String getJdHost() {
		return System.getProperty(JD_HOST_SETTING, "https://bizapi.jd.com");
	}

	/**
	 * Posts the order id to confirmOrder and returns the reply's success flag. A reply without a
	 * "success" key makes getBoolean throw a JSONException rather than return false.
	 */
	public static boolean confirmJDOrder(String token, String jdOrderID) {
		String url = getJdHost() + "/api/order/confirmOrder";
		String body = "token=" + token + "&jdOrderId=" + jdOrderID;
		String json = JDHttpsUtil.httpsJDPost(url, body);
		JSONObject node = JSONObject.fromObject(json);
		if (node.getBoolean("success")) {
			return true;
		}
		return false;

	}

	/**
	 * 获取子订单号
	 *
	 */
	public static Map<String, Object> getJdChildOrderIdMap(String token, String jdOrderID) {
		// queryExts=jdOrderState asks for the extra per-order state field, which setJdOrderInfo
		// copies when present; parsing is left to parseJdChildOrderIdMap.
		String url = getJdHost() + "/api/order/selectJdOrder";
		String body = "token=" + token + "&jdOrderId=" + jdOrderID + "&queryExts=jdOrderState";
		String json = JDHttpsUtil.httpsJDPost(url, body);
		log.info("@@@getJdChildOrderIdMap调用接口获取json：" + json);
		return JDOrderUtil.parseJdChildOrderIdMap(json);
	}

	/**
	 * 解析子订单
	 */
	public static Map<String, Object> parseJdChildOrderIdMap(Object orderJson) {
		// The map mixes two value types: key "isHasChildOrder" holds "true" or "false" as a
		// String, and every other key is a child order id mapped to its JdOrderInfo. Callers must
		// skip the flag key, as saveChildOrder does. On a failed reply the map stays empty, so the
		// flag is absent and Boolean.parseBoolean on the missing value reads as false downstream.
		Map<String, Object> resultMap = new HashMap<>();
		JSONObject node = JSONObject.fromObject(orderJson);
		JSONArray corders = null;
		JSONObject porder = null;
		JdOrderInfo jdOrderInfo = null;
		if (node.getBoolean("success")) {
			// A missing cOrder key gives null, and a JSON null value compares equal to the text
			// "null", so both count as an order with no child orders.
			if (node.getJSONObject("result").get("cOrder") == null
					|| node.getJSONObject("result").get("cOrder").equals("null")) {
				resultMap.put("isHasChildOrder", String.valueOf(false));
			} else {
				resultMap.put("isHasChildOrder", String.valueOf(true));
				corders = node.getJSONObject("result").getJSONArray("cOrder");
				int size = corders.size();
				for (int i = 0; i < size; i++) {
					jdOrderInfo = new JdOrderInfo();
					porder = corders.getJSONObject(i);
					setJdOrderInfo(porder, jdOrderInfo);
					log.info("@@@getJdChildOrderIdMap京东单Info："+jdOrderInfo);
					// Keyed by each child's own id; a repeated id in the array overwrites the
					// earlier entry.
					resultMap.put(jdOrderInfo.getJdOrderId(), jdOrderInfo);
				}
			}

		}
		return resultMap;
	}

	/**
	 * 将订单JSON中的信息设置到JdOrderInfo
	 */
	private static void setJdOrderInfo(JSONObject order, JdOrderInfo jdOrderInfo) {
		// Every order object must carry a "sku" array; getJSONArray throws if the key is absent.
		JSONArray skus = order.getJSONArray("sku");
		List<String> skuList = new ArrayList<>(skus.size());
		String childJdOrderId = order.optString("jdOrderId");
		// 存在父单号则赋值，不存在则设置为子单号,防止父单号为空
		if (order.get("pOrder") != null && order.optString("pOrder").length() > 5) {
			jdOrderInfo.setpOrder(order.optString("pOrder"));
		} else {
			jdOrderInfo.setpOrder(order.optString("jdOrderId"));
		}
		jdOrderInfo.setJdOrderId(childJdOrderId);
		jdOrderInfo.setType(order.optString("type"));
		jdOrderInfo.setState(order.optString("state"));
		jdOrderInfo.setSubmitState(order.optString("submitState"));
		jdOrderInfo.setOrderState(order.optString("orderState"));
		// 获取返回字段jdOrderState进行赋值
		if (order.get("jdOrderState") != null) {
			jdOrderInfo.setJdOrderState(order.optString("jdOrderState"));
		}
		jdOrderInfo.setOrderPrice(order.optString("orderPrice"));
		jdOrderInfo.setFreight(order.optString("freight"));
		jdOrderInfo.setOrderNakedPrice(order.optString("orderNakedPrice"));
		jdOrderInfo.setOrderTaxPrice(order.optString("orderTaxPrice"));
		// Keeps SKU ids in reply order, duplicates included; these drive which cloned entry lines
		// each child order keeps.
		for (int j = 0; j < skus.size(); j++) {
			String skuId = skus.getJSONObject(j).optString("skuId");
			skuList.add(skuId);
		}
		jdOrderInfo.setSkuList(skuList);
	}

	/**
	 * 校验京东点的订单状态
	 *
	 */

	public static List<String> checkJdOrderStatus(String token, List<String> jdOrderList) {
		// Queries each id one after another and collects those whose orderState is 0. Failed
		// replies are skipped, so an id that could not be read never lands in the returned list.
		List<String> cancelOrderList = new ArrayList<>();
		jdOrderList.forEach(jdOrderID -> {
			String url = getJdHost() + "/api/order/selectJdOrder";
			String body = "token=" + token + "&jdOrderId=" + jdOrderID;
			String json = JDHttpsUtil.httpsJDPost(url, body);
			JSONObject node = JSONObject.fromObject(json);
			if (node.getBoolean("success")) {
				JSONObject jsons = JSONObject.fromObject(node.get("result"));
				int orderState = jsons.getInt("orderState");
				if (orderState == 0) {
					cancelOrderList.add(jdOrderID);
				}
			}
		});
		return cancelOrderList;
	}

	/**
	 * 校验京东点的订单状态
	 *
	 */
	public static boolean checkJdOrderStatus(String token, String jdOrderID) {
		// Returns true only for a successful reply whose orderState is 1; any other state, or a
		// failed reply, gives false.
		String url = getJdHost() + "/api/order/selectJdOrder";
		String body = "token=" + token + "&jdOrderId=" + jdOrderID;
		String json = JDHttpsUtil.httpsJDPost(url, body);
		JSONObject node = JSONObject.fromObject(json);
		if (node.getBoolean("success")) {
			JSONObject jsons = JSONObject.fromObject(node.get("result"));
			int orderState = jsons.getInt("orderState");
			if (orderState == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取京东点的订单信息 包括父子订单
	 *
	 */
	public static Map<String, JdOrderInfo> getJdOrderState(String token, Set<String> jdOrderIdSet) {
		// Keys differ by case: an unsplit order is stored under the queried id with data from the
		// result itself, while a split order stores each child under the child's jdOrderId and the
		// queried parent id is not a key. Querying parent P with children C1 and C2 yields keys C1
		// and C2 only, which is what updateJdStateInfo then matches against record numbers.
		Map<String, JdOrderInfo> jdStateMap = new HashMap<>();
		// A null or empty set returns an empty map without any remote call.
		if (null != jdOrderIdSet && jdOrderIdSet.size() > 0) {
			jdOrderIdSet.forEach(jdOrderId -> {
				String url = getJdHost() + "/api/order/selectJdOrder";
				String data = "token=" + token + "&jdOrderId=" + jdOrderId + "&queryExts=jdOrderState";
				String json = JDHttpsUtil.httpsJDPost(url, data);
				log.info("@@@调用京东订单查询接口返回json：" + json);
				JSONObject node = JSONObject.fromObject(json);
				JSONArray corders = null;
				if (node.getBoolean("success")) {
					if (node.getJSONObject("result").get("cOrder") == null
							|| node.getJSONObject("result").get("cOrder").equals("null")) {
						JdOrderInfo jdOrderInfo = new JdOrderInfo();
						JSONObject porder = node.getJSONObject("result");
						setJdOrderInfo(porder, jdOrderInfo);
						log.info("@@@获取到的京东订单信息（子订单）-->"+jdOrderInfo);
						jdStateMap.put(jdOrderId, jdOrderInfo);
					} else {
						corders = node.getJSONObject("result").getJSONArray("cOrder");
						JdOrderInfo jdOrderInfo = null;
						JSONObject corder = null;
						int size = corders.size();
						for (int i = 0; i < size; i++) {
							jdOrderInfo = new JdOrderInfo();
							corder = corders.getJSONObject(i);
							setJdOrderInfo(corder, jdOrderInfo);
							log.info("@@@获取到的京东订单信息(父订单)-->"+jdOrderInfo);
							jdStateMap.put(corder.optString("jdOrderId"), jdOrderInfo);
						}
					}
				}
			});
			return jdStateMap;
		}
		return jdStateMap;
	}

	/*
	 * 获取发票数据
	 */
	public static Map<String, List<JdInvoiceInfo>> getJdInvoiceState(String token, Set<String> markIdSet) {
		// For each mark id, calls invoice/select; every element of the result array becomes one
		// JdInvoiceInfo, and each of those triggers two more calls, getInvoiceList for the file
		// address and queryInvoiceItem for SKU lines. A failed select yields a one-element list
		// holding a failure marker with the reply's code and message.
		Map<String, List<JdInvoiceInfo>> jdInvoiceMap = new HashMap<>();
		if (null != markIdSet && markIdSet.size() > 0) {
			markIdSet.forEach(markId -> {
				String url = getJdHost() + "/api/invoice/select";
				String data = "token=" + token + "&markId=" + markId;
				log.info("@@@获取到的markID为："+markId);
				String json = JDHttpsUtil.httpsJDPost(url, data);
				log.info("@@@获取到的京东接口json为："+json);
				JSONObject node = JSONObject.fromObject(json);
				if (node.getBoolean("success")) {
					Object result = node.get("result");
					JSONArray ja = JSONArray.fromObject(result);
					for (int i = 0; i < ja.size(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						JdInvoiceInfo jdInvoiceInfo = new JdInvoiceInfo();
						jdInvoiceInfo.setMarkId(markId);
						// Code and message come from the outer reply, so every invoice under one
						// mark id shares them.
						jdInvoiceInfo.setResultCode(node.getString("resultCode"));
						// For result code 3302 whose message is the literal text "null", a
						// localized retry message is stored instead of that text.
						if ("3302".equals(node.getString("resultCode"))
								&& "null".equals(node.getString("resultMessage"))) {

							jdInvoiceInfo.setResultMessage(ResManager.loadKDString("开票失败，请重新开票", "JDOrderUtil_4", "scm-pur-formplugin", new Object[0]));
						} else {
							jdInvoiceInfo.setResultMessage(node.getString("resultMessage"));
						}

						jdInvoiceInfo.setInvoiceId(jo.getString("invoiceId"));
						jdInvoiceInfo.setInvoiceCode(jo.getString("invoiceCode"));
						jdInvoiceInfo.setInvoiceDate(DateUtil.string2date(jo.getString("invoiceDate"), null));
						// Amounts go through converStr2BigDecimal so the text "null" in the reply
						// becomes zero instead of failing to parse.
						jdInvoiceInfo.setInvoiceNakedAmount(converStr2BigDecimal(jo.getString("invoiceNakedAmount")));
						jdInvoiceInfo.setInvoiceTaxRate(converStr2BigDecimal(jo.getString("invoiceTaxRate")));
						jdInvoiceInfo.setInvoiceTaxAmount(converStr2BigDecimal(jo.getString("invoiceTaxAmount")));
						jdInvoiceInfo.setInvoiceAmount(converStr2BigDecimal(jo.getString("invoiceAmount")));
						jdInvoiceInfo.setInvoiceType(jo.getString("invoiceType"));
						String url3 = getJdHost() + "/api/invoice/getInvoiceList";
						// The mark id must contain a hyphen with the order id as its second part:
						// "A-123" sends 123. A mark id without a hyphen throws
						// ArrayIndexOutOfBoundsException here.
						String fileData = "token=" + token + "&jdOrderId=" + markId.split("-")[1] + "&ivcType="
								+ jdInvoiceInfo.getInvoiceType();
						String invoiceListJson = JDHttpsUtil.httpsJDPost(url3, fileData);
						JSONObject node3 = JSONObject.fromObject(invoiceListJson);
						// success is compared as text here; a failed file lookup simply leaves the
						// file address unset.
						if (node3.getString("success").equals("true")) {
							JSONArray fileResult = JSONArray.fromObject(node3.get("result"));
							// Takes only the first file URL. An empty result array leaves it unset.
							if (!fileResult.isEmpty()) {
								jdInvoiceInfo.setInvoiceFileUrl(fileResult.getJSONObject(0).getString("fileUrl"));
							}
						}
						// SKU details are fetched only when both invoice id and code are filled.
						// Each detail's jdOrderId goes into ecOrders, which updateJdorder later
						// uses to tell which local orders this invoice covers.
						if (StringUtils.isNotEmpty(jdInvoiceInfo.getInvoiceId())
								&& StringUtils.isNotEmpty(jdInvoiceInfo.getInvoiceCode())) {
							String itemParam = "token=" + token + "&invoiceId=" + jdInvoiceInfo.getInvoiceId()
									+ "&invoiceCode=" + jdInvoiceInfo.getInvoiceCode();
							String invoiceItemJson = JDHttpsUtil
									.httpsJDPost(getJdHost() + "/api/invoice/queryInvoiceItem", itemParam);
							JSONObject invoiceItemJo = JSONObject.fromObject(invoiceItemJson);
							if (invoiceItemJo.getBoolean("success")) {
								JSONObject invoiceItemRespJo = invoiceItemJo.getJSONObject("result");
								JSONArray invoiceSkuDetailJa = invoiceItemRespJo.getJSONArray("skuDetails");
								Set<String> ecOrders = jdInvoiceInfo.getEcOrders();
								List<JdInvoiceSkuDetail> jdInvoiceSkuDetails = jdInvoiceInfo.getInvoiceSkuDetails();
								for (int j = 0; j < invoiceSkuDetailJa.size(); j++) {
									JSONObject invoiceSkuDetailJo = invoiceSkuDetailJa.getJSONObject(j);
									ecOrders.add(invoiceSkuDetailJo.getString("jdOrderId"));
									jdInvoiceSkuDetails.add(new JdInvoiceSkuDetail(invoiceSkuDetailJo));
								}
							}
						}
						log.info("@@@发票接口成功查询发票信息："+jdInvoiceInfo);
						// Infos are grouped per mark id in reply order; the first one in each list
						// is what updateInvoiceBillValue and updateInvoiceBill read for header
						// values and the success decision.
						List<JdInvoiceInfo> jdInvoiceInfos = jdInvoiceMap.get(markId);
						if (jdInvoiceInfos == null) {
							jdInvoiceInfos = new ArrayList<>(ja.size());
							jdInvoiceInfos.add(jdInvoiceInfo);
						} else {
							jdInvoiceInfos.add(jdInvoiceInfo);
						}
						jdInvoiceMap.put(markId, jdInvoiceInfos);
						// Success is marked only after the info is stored. A successful reply with
						// an empty result array adds no entry for that mark id, so callers get
						// null for it.
						jdInvoiceInfo.setSuccess(true);
					}

				} else {
					// The failure marker carries no invoice fields or SKU details, only the mark
					// id, code and message, and success false.
					JdInvoiceInfo jdInvoiceInfo = new JdInvoiceInfo();
					jdInvoiceInfo.setSuccess(false);
					jdInvoiceInfo.setMarkId(markId);
					jdInvoiceInfo.setResultCode(node.getString("resultCode"));
					jdInvoiceInfo.setResultMessage(node.getString("resultMessage"));

					log.info("@@@发票接口失败查询时发票信息："+jdInvoiceInfo);
					List<JdInvoiceInfo> jdInvoiceInfos = new ArrayList<>(1);
					jdInvoiceInfos.add(jdInvoiceInfo);
					jdInvoiceMap.put(markId, jdInvoiceInfos);
				}
			});
			return jdInvoiceMap;
		}
		return jdInvoiceMap;
	}

	/**
	 * Any text ending in "null", ignoring case, becomes zero; every other value, including blank
	 * text, is left to CommonUtil.getBigDecimalPro.
	 */
	public static BigDecimal converStr2BigDecimal(String str) {
		if (StringUtils.endsWithIgnoreCase(str, "null")) {
			return BigDecimal.ZERO;
		}
		return CommonUtil.getBigDecimalPro(str);
	}

	/**
	 * 定时任务作业通过商城父订单找子订单号 然后使用子订单号查询京东订单的状态值
	 */
	public static void updateJdStateInfo(Set<String> jdChildIdSet) {

		// 未指定子订单时，查询需要更新状态的子订单
		if (null == jdChildIdSet || jdChildIdSet.size() <= 0) {
			// Reassigning the parameter only changes the local reference; the caller's set is not
			// touched.
			jdChildIdSet = getNeededChildOrderList();
		}
		log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdStateInfo()获取到的子订单个数：" + jdChildIdSet.size());
		if (jdChildIdSet.size() > 0) {
			// 调用接口获取京东订单状态
			String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
			log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdStateInfo()获取到的Token是否为空：" + StringUtils.isBlank(token));
			Map<String, JdOrderInfo> resultMap = JDOrderUtil.getJdOrderState(token, jdChildIdSet);
			// 更新京东单的状态
			QFilter filter = new QFilter("number", "in", resultMap.keySet());
			DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder",
					"number,jdchildorderstatus,jdstate", new QFilter[] { filter });
			if (null == dyos || dyos.length <= 0) {
				return;
			} 
			log.info("@@@获取京东单个数" + dyos.length);
			for (DynamicObject bill : dyos) {
				String childOrderId = bill.getString("number");
				JdOrderInfo jdOrderInfoValue = resultMap.get(childOrderId);
				// Records with no fetched state keep their values but are still written by the
				// save below.
				if (jdOrderInfoValue != null) {
					log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdStateInfo()子订单ID：" + childOrderId);
					bill.set("jdchildorderstatus", jdOrderInfoValue.getJdOrderState());
					bill.set("jdstate", jdOrderInfoValue.getState());
				}

			}
			// Saves all loaded records in one call using the first record's entity type, which the
			// length check above keeps safe from an empty array.
			BusinessDataWriter.save(dyos[0].getDataEntityType(), dyos);
			log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdStateInfo()状态更新成功！");
		}
	}

	/**
	 * 更新京东发票
	 */
	public static void updateJdInvoiceInfo() {
		// Passing null drops the order-number condition, so every record still awaiting an invoice
		// is checked.
		updateJdInvoiceInfo(null);
	}

	/**
	 * 更新指定子订单发票
	 */
	public static void updateJdInvoiceInfo(Set<String> jdChildOrderSet) {
		// Picks records whose invoice id and code are still a single space and whose invoicestate
		// is not "1", i.e. those not yet filled from an invoice.
		QFilter invoiceIdFilter = new QFilter("invoiceid", "=", " ");
		QFilter invoiceCodeFilter = new QFilter("invoicecode", "=", " ");
		QFilter invoicestateFilter = new QFilter("invoicestate", "!=", "1");
		QFilter jdFilter = invoiceIdFilter.and(invoiceCodeFilter).and(invoicestateFilter);
		if (jdChildOrderSet != null && jdChildOrderSet.size() > 0) {
			jdFilter.and(new QFilter("number", "in", jdChildOrderSet));
		}
		String selector = "markid,number,invoicestate,invoiceresult,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax,invoicetaxamount,invoicetype,invaddress";
		DynamicObject[] jdDyos = BusinessDataServiceHelper.load("pbd_jdorder", selector, new QFilter[] { jdFilter });
		Set<String> markIdSet = new HashSet<>();
		Map<String, String> markIdMap = new HashMap<>();
		for (DynamicObject dyo : jdDyos) {
			String markId = dyo.getString("markid");
			String number = dyo.getString("number");
			// Records without a mark id or number are left out of both collections but still go to
			// updateJdorder. Several numbers may share one mark id, so the set deduplicates and
			// each mark id is queried only once.
			if (StringUtils.isNotBlank(markId) && StringUtils.isNotBlank(number)) {
				markIdMap.put(dyo.getString("number"), markId);
				markIdSet.add(markId);
			}
			log.info("@@@获取到的markId：[" + dyo.getString("markid") + "]子订单id：" + dyo.getString("number"));

		}
		log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdInvoiceInfo()获取到的markId个数：" + markIdSet.size());
		if (markIdSet.size() > 0) {
			String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
			log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdInvoiceInfo()获取到的Token是否为空：" + StringUtils.isBlank(token));
			// The same invoice map feeds both steps: updateJdorder first writes the order records,
			// then updateInvoiceBill updates bills found through markIdMap.
			Map<String, List<JdInvoiceInfo>> invoiceMap = JDOrderUtil.getJdInvoiceState(token, markIdSet);
			updateJdorder(jdDyos, invoiceMap);
			updateInvoiceBill(markIdMap, invoiceMap);

		}
	}

	/**
	 * Each record takes every invoice under its mark id that lists its number among the invoice's
	 * orders, plus any failure marker; when several match, later ones overwrite the fields.
	 * Example: mark M with infos I1 covering C1 and I2 covering C2 applies only I1 to record C1.
	 */
	private static void updateJdorder(DynamicObject[] jdDyos, Map<String, List<JdInvoiceInfo>> invoiceMap) {
		for (DynamicObject jdOrder : jdDyos) {
			String markid = jdOrder.getString("markid");
			List<JdInvoiceInfo> jdInvoiceInfos = invoiceMap.get(markid);
			String ecOrder = jdOrder.getString("number");
			if (jdInvoiceInfos == null || jdInvoiceInfos.isEmpty()) {
				continue;
			}
			for (JdInvoiceInfo jdInvoiceInfoValue : jdInvoiceInfos) {
				if (jdInvoiceInfoValue.getEcOrders().contains(ecOrder) || !jdInvoiceInfoValue.isSuccess()) {
					updateJdorderByInv(jdOrder, jdInvoiceInfoValue);
				}
			}
		}

		// Writes every loaded record, changed or not, in one call; the caller only gets here when
		// at least one mark id was found, so the array is non-empty.
		BusinessDataWriter.save(jdDyos[0].getDataEntityType(), jdDyos);
		log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdStateInfo()商城订单开票状态更新成功！");
	}

	/**
	 * The state comes from the result code first, then the remaining fields are copied. Mapping to
	 * note: invoiceamount takes the naked amount, invoicetax the tax amount and invoicetaxamount
	 * the total amount.
	 */
	public static void updateJdorderByInv(DynamicObject jdOrder, JdInvoiceInfo jdInvoiceInfoValue) {
		log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdInvoiceInfo()发票唯一标志对应京东单："
				+ jdOrder.getString("number"));
		setInvoiceSate(jdInvoiceInfoValue, jdOrder);
		// A null message leaves invoiceresult as it was; longer messages are cut to 250
		// characters, so a 300-character message keeps its first 250.
		if (jdInvoiceInfoValue.getResultMessage() != null) {
			if (jdInvoiceInfoValue.getResultMessage().length() > 250) {
				jdOrder.set("invoiceresult", jdInvoiceInfoValue.getResultMessage().substring(0, 250));
			} else {
				jdOrder.set("invoiceresult", jdInvoiceInfoValue.getResultMessage());
			}
		}
		jdOrder.set("invoiceid", jdInvoiceInfoValue.getInvoiceId());
		jdOrder.set("invoicecode", jdInvoiceInfoValue.getInvoiceCode());
		jdOrder.set("invoicedate", jdInvoiceInfoValue.getInvoiceDate());
		jdOrder.set("invoiceamount", jdInvoiceInfoValue.getInvoiceNakedAmount());
		jdOrder.set("invoicetax", jdInvoiceInfoValue.getInvoiceTaxAmount());
		jdOrder.set("invoicetaxamount", jdInvoiceInfoValue.getInvoiceAmount());
		jdOrder.set("invoicetype", jdInvoiceInfoValue.getInvoiceType());
		jdOrder.set("invaddress", jdInvoiceInfoValue.getInvoiceFileUrl());
	}

	/**
	 * Loads bills with any material line linked to one of the orders being refreshed. Each bill is
	 * matched through the order on its first material line, updated in memory, then sorted by its
	 * first invoice's code: success codes other than 3301 and 0010 go to save, submit and audit,
	 * and failures go to delete. Bills with code 3301 or 0010 get their values set in memory but
	 * are neither saved nor deleted here.
	 */
	private static void updateInvoiceBill(Map<String, String> markIdMap, Map<String, List<JdInvoiceInfo>> invoiceMap) {
		QFilter filter = new QFilter("entryentity1.entryjdorder.number", "in", markIdMap.keySet());
		DynamicObject[] dyos = BusinessDataServiceHelper.load("pur_invoice",
				"invoicecode,invoiceno,invoicedate,invoiceid,invaddress,"
						+ "entryentity1.entryjdorder,entryentity1.entryjdorder.number,entryentity,entryentity.invamount,"
						+ "entryentity.invtax,entryentity.invoiceamount,entryentity.invcode,entryentity.invno,"
						+ "entryentity.invdate,entryentity.invserialnum,entryentity.invaddr,entryentity.invid,"
						+ "entryentity.invremark,entryentity.invattachment,sumtaxamount,sumamount,sumtax,sumqty,"
						+ "entryentity1.taxamount1,entryentity1.amount1,entryentity1.tax1,entryentity1.qty1,"
						+ "entryentity1,entryentity1.goods1,entryentity1.goods1.number",
				new QFilter[] { filter });
		if (null == dyos || dyos.length == 0) {
			return;
		}
		log.info("@@@获取到京东子单对应的发票签收个数" + dyos.length);

		Set<DynamicObject> sucessBill = new HashSet<>();
		Set<String> sucesspks = new HashSet<>();
		Set<String> errorpks = new HashSet<>();
		for (DynamicObject bill : dyos) {
			// 发票唯一标志是子单号的情况下
			String childOrderId = getEcChildOrderIdFromInvoiceDyn(bill);
			String markid = markIdMap.get(childOrderId);
			log.info("@@@发票唯一标志，childOrderId：" + markid + ":" + childOrderId);
			List<JdInvoiceInfo> jdInvoiceInfos = invoiceMap.get(markid);
			if (jdInvoiceInfos == null || jdInvoiceInfos.isEmpty()) {
				continue;
			}
			updateInvoiceBillValue(bill, jdInvoiceInfos);
			// The decision reads only the first invoice of the list, even when a mark id returned
			// several.
			String resultCode = jdInvoiceInfos.get(0).getResultCode();
			if (isInvoiceSuccess(jdInvoiceInfos.get(0)) && !"3301".equals(resultCode) && !"0010".equals(resultCode)) {
				// 如果是成功的发票，在发票子集那边选择保存、然后提交、审核通过
				sucessBill.add(bill);
				sucesspks.add(bill.getPkValue().toString());
			}
			if (!isInvoiceSuccess(jdInvoiceInfos.get(0))) {
				// 删除被驳回的发票单
				errorpks.add(bill.getPkValue().toString());
				log.info("@@@kd.scm.common.util.JDOrderUtil.被驳回的发票签收单：" + bill.getPkValue());

			}

		}
		saveAndSubmitAuditInvBill(sucessBill, dyos, sucesspks, errorpks);

	}

	/**
	 * entryentity1 must hold at least one row, since get(0) on an empty collection throws. An
	 * empty string comes back when that row links no order, which then matches no mark id and the
	 * bill is skipped.
	 */
	private static String getEcChildOrderIdFromInvoiceDyn(DynamicObject invoiceDyn) {
		DynamicObject entryjdorder = invoiceDyn.getDynamicObjectCollection("entryentity1").get(0)
				.getDynamicObject("entryjdorder");
		if (entryjdorder == null) {
			return "";
		}
		return entryjdorder.getString("number");
	}

	/**
	 * Header fields come from the first invoice; invoiceno and invoiceid both receive the invoice
	 * id. Detail rows are refreshed before material lines are matched against the invoice SKUs.
	 */
	public static void updateInvoiceBillValue(DynamicObject bill, List<JdInvoiceInfo> jdInvoiceInfos) {
		JdInvoiceInfo jdInvoiceInfo = jdInvoiceInfos.get(0);
		bill.set("invoicecode", jdInvoiceInfo.getInvoiceCode());
		bill.set("invoiceno", jdInvoiceInfo.getInvoiceId());
		bill.set("invoiceid", jdInvoiceInfo.getInvoiceId());
		bill.set("invoicedate", jdInvoiceInfo.getInvoiceDate());
		bill.set("invaddress", jdInvoiceInfo.getInvoiceFileUrl());
		updateInvoiceDetailEntry(bill, jdInvoiceInfos);
		updateMaterialEntry(bill, jdInvoiceInfos);
	}

	/**
	 * Each material line is matched by order id and SKU against the SKU details of every invoice.
	 * A matched line with a different quantity is rescaled, an unmatched line is removed, and the
	 * header totals move by the same differences. A failure marker anywhere in the list ends the
	 * method without writing the header sums or flagging partial failures.
	 */
	private static void updateMaterialEntry(DynamicObject bill, List<JdInvoiceInfo> jdInvoiceInfos) {
		DynamicObjectCollection materialEntryCol = bill.getDynamicObjectCollection("entryentity1");
		Iterator<DynamicObject> itr = materialEntryCol.iterator();
		BigDecimal sumtaxamount = bill.getBigDecimal("sumtaxamount");
		BigDecimal sumamount = bill.getBigDecimal("sumamount");
		BigDecimal sumtax = bill.getBigDecimal("sumtax");
		// failEcOrderIdSet gathers orders that lost a line; ecOrderIdSet gathers every order id
		// any invoice SKU detail mentions, and the two are compared at the end.
		Set<String> failEcOrderIdSet = new HashSet<>(materialEntryCol.size());
		Set<String> ecOrderIdSet = new HashSet<>(materialEntryCol.size());
		while (itr.hasNext()) {
			DynamicObject materialEntry = itr.next();
			String ecOrderId = materialEntry.getString("entryjdorder.number");
			String sku = materialEntry.getString("goods1.number");
			BigDecimal qty = materialEntry.getBigDecimal("qty1");
			boolean isExist = false;
			for (JdInvoiceInfo jdInvoiceInfo : jdInvoiceInfos) {
				if (!jdInvoiceInfo.isSuccess()) {
					log.info("@@没有获取到发票信息。");
					return;
				}
				List<JdInvoiceSkuDetail> jdInvoiceSkuDetails = jdInvoiceInfo.getInvoiceSkuDetails();
				for (JdInvoiceSkuDetail jdInvoiceSkuDetail : jdInvoiceSkuDetails) {
					ecOrderIdSet.add(jdInvoiceSkuDetail.getJdOrderId());
					if (!StringUtils.equals(jdInvoiceSkuDetail.getJdOrderId(), ecOrderId)
							|| !StringUtils.equals(jdInvoiceSkuDetail.getSkuId(), sku)) {
						continue;
					}
					isExist = true;
					// compareTo ignores scale, so quantities 2 and 2.00 count as equal and trigger
					// no rescale.
					if (qty.compareTo(jdInvoiceSkuDetail.getNum()) != 0) {
						// 发票中的商品，相同商品数量不一致
						log.info("@@发现发票签收商品数量与电商发票商品数量不一致:" + jdInvoiceInfo);
						// The line's quantity becomes the invoiced one, while the divisions below
						// still use the old quantity held in qty.
						materialEntry.set("qty1", jdInvoiceSkuDetail.getNum());
						BigDecimal oldTaxamount1 = materialEntry.getBigDecimal("taxamount1");
						// Rescales the line by its unit value: 300 over qty 3 times an invoiced
						// qty of 2 gives 200, and the header total drops by the 100 difference.
						// Multiplied first and rounded to cents, so 100 / 3 * 2 gives 66.67.
						BigDecimal taxamount1 = oldTaxamount1.multiply(jdInvoiceSkuDetail.getNum()).divide(qty, 2, RoundingMode.HALF_UP);
						materialEntry.set("taxamount1", taxamount1);
						sumtaxamount = sumtaxamount.subtract(oldTaxamount1.subtract(taxamount1));

						BigDecimal oldAmount1 = materialEntry.getBigDecimal("amount1");
						// Net amount and tax are rescaled by the same ratio and rounding as the
						// tax-inclusive amount, each moving its own header total.
						BigDecimal amount1 = oldAmount1.multiply(jdInvoiceSkuDetail.getNum()).divide(qty, 2, RoundingMode.HALF_UP);
						materialEntry.set("amount1", amount1);
						sumamount = sumamount.subtract(oldAmount1.subtract(amount1));

						BigDecimal oldTax1 = materialEntry.getBigDecimal("tax1");
						BigDecimal tax1 = oldTax1.multiply(jdInvoiceSkuDetail.getNum()).divide(qty, 2, RoundingMode.HALF_UP);
						materialEntry.set("tax1", tax1);
						sumtax = sumtax.subtract(oldTax1.subtract(tax1));

					}
				}
			}
			if (!isExist) {
				// 发票中没有当前商品
				log.info("@@发现发票签收单中不存在订单商品" + ecOrderId + ":" + sku + ":" + qty);
				// The removed line's full amounts leave the header totals before the line itself
				// is dropped.
				sumtaxamount = sumtaxamount.subtract(materialEntry.getBigDecimal("taxamount1"));
				sumamount = sumamount.subtract(materialEntry.getBigDecimal("amount1"));
				sumtax = sumtax.subtract(materialEntry.getBigDecimal("tax1"));
				failEcOrderIdSet.add(ecOrderId);
				// Removing through the iterator keeps the ongoing loop over the bill's collection
				// valid; removing from the collection directly would throw
				// ConcurrentModificationException.
				itr.remove();
			}
		}
		bill.set("sumtaxamount", sumtaxamount);
		bill.set("sumamount", sumamount);
		bill.set("sumtax", sumtax);
		// Only orders the invoice never mentions stay flagged. Example: order C1 with SKUs A and B
		// where the invoice lists only C1/A loses line B but is not flagged, since C1 appears in
		// the details; an order with no invoiced SKU at all is flagged.
		failEcOrderIdSet.removeIf(ecOrderIdSet::contains);
		updateEcOrderForPartFail(failEcOrderIdSet);
	}

	/**
	 * A null or empty set does nothing. Otherwise the listed records get invoicestate "8" and a
	 * localized partial-failure message and are saved through SaveServiceHelper.
	 */
	public static void updateEcOrderForPartFail(Set<String> failEcOrderIdSet) {
		if (failEcOrderIdSet == null || failEcOrderIdSet.isEmpty()) {
			return;
		}
		// 京东返回发票部分商品，商品不全
		QFilter numberFilter = new QFilter("number", "in", failEcOrderIdSet);
		String selector = "markid,number,invoicestate,invoiceresult,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax,invoicetaxamount,invoicetype,invaddress";
		DynamicObject[] jdDyos = BusinessDataServiceHelper.load("pbd_jdorder", selector,
				new QFilter[] { numberFilter });
		for (DynamicObject jdDyo : jdDyos) {
			jdDyo.set("invoicestate", "8");
			jdDyo.set("invoiceresult",
					ResManager.loadKDString("开票失败部分", "JDOrderUtil_6", "scm-common", new Object[0]));
		}
		SaveServiceHelper.save(jdDyos);
	}

	/**
	 * Existing detail rows are indexed by invoice number; each successful invoice with an id
	 * updates its row or appends a new one. If two rows share a number, only the last one indexed
	 * gets updated.
	 */
	private static void updateInvoiceDetailEntry(DynamicObject bill, List<JdInvoiceInfo> jdInvoiceInfos) {
		DynamicObjectCollection invoiceDetailEntryCol = bill.getDynamicObjectCollection("entryentity");
		Map<String, DynamicObject> invIdInvDetailEntryMap = new HashMap<>();
		for (DynamicObject invoiceDetaiEntry : invoiceDetailEntryCol) {
			invIdInvDetailEntryMap.put(invoiceDetaiEntry.getString("invno"), invoiceDetaiEntry);
		}
		for (JdInvoiceInfo jdInvoiceInfo : jdInvoiceInfos) {
			if (!jdInvoiceInfo.isSuccess() || StringUtils.isEmpty(jdInvoiceInfo.getInvoiceId())) {
				continue;
			}
			DynamicObject invoiceDetailEntry = null;
			if (invIdInvDetailEntryMap.containsKey(jdInvoiceInfo.getInvoiceId())) {
				invoiceDetailEntry = invIdInvDetailEntryMap.get(jdInvoiceInfo.getInvoiceId());
			} else {
				invoiceDetailEntry = new DynamicObject(invoiceDetailEntryCol.getDynamicObjectType());
				invoiceDetailEntryCol.add(invoiceDetailEntry);
			}
			invoiceDetailEntry.set("invamount", jdInvoiceInfo.getInvoiceAmount());
			invoiceDetailEntry.set("invdate", jdInvoiceInfo.getInvoiceDate());
			invoiceDetailEntry.set("invcode", jdInvoiceInfo.getInvoiceCode());
			invoiceDetailEntry.set("invno", jdInvoiceInfo.getInvoiceId());
			invoiceDetailEntry.set("invaddr", jdInvoiceInfo.getInvoiceFileUrl());
			invoiceDetailEntry.set("invoiceamount", jdInvoiceInfo.getInvoiceNakedAmount());
			invoiceDetailEntry.set("invtax", jdInvoiceInfo.getInvoiceTaxAmount());
		}
		// Rows still without an invoice number are dropped, so a blank starter row disappears once
		// real invoices fill the collection. Example: rows "" and X with invoices X and Y leave
		// rows X and Y.
		invoiceDetailEntryCol.removeIf(enty -> StringUtils.isEmpty(enty.getString("invno")));
	}

	/**
	 * Saves the success bills with the first loaded bill's entity type, then submits and audits
	 * them by primary key with the same options. Failures of either step are only logged, and
	 * audit is tried even when submit failed. Rejected bills are deleted afterwards by primary
	 * key.
	 */
	public static void saveAndSubmitAuditInvBill(Set<DynamicObject> sucessBill, DynamicObject[] dyos,
			Set<String> sucesspks, Set<String> errorpks) {
		if (sucessBill.size() > 0) {
			BusinessDataWriter.save(dyos[0].getDataEntityType(), sucessBill.toArray());
			log.info("@@@保存发票签收单个数:" + sucessBill.size());

			// sucesspks is filled together with sucessBill, so it is non-empty whenever this block
			// runs.
			if (sucesspks.size() > 0) {
				String[] pks = sucesspks.toArray(new String[0]);
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				option.setVariableValue("WF", String.valueOf(false));
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pur_invoice", pks,
						option);
				if (!submitResult.isSuccess()) {
					log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:提交异常，异常原因："
							+ ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				}

				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pur_invoice", pks,
						option);
				if (!auditResult.isSuccess()) {
					log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:审核异常，异常原因："
							+ ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
				}

			}

		}
		if (errorpks.size() > 0) {
			BusinessDataWriter.delete(dyos[0].getDataEntityType(), errorpks.toArray());
			log.info("@@@删除发票签收单个数:" + errorpks.size());
		}
		log.info("@@@kd.scm.common.util.JDOrderUtil.autoUpdateJdInvoiceInfo()开票签收状态更新成功！");
	}

	/**
	 * A blank code counts as success; each listed code returns its fixed value and any unlisted
	 * code returns false. For example "0001" is not listed, so it returns false.
	 */
	public static boolean isInvoiceSuccess(JdInvoiceInfo jdInvoiceInfoValue) {
		boolean isSucess = true;
		String code = jdInvoiceInfoValue.getResultCode();
		if (StringUtils.isNotBlank(code)) {
			switch (code) {
			case "0004":
				isSucess = true;
				break;
			case "0005":
				isSucess = true;
				break;
			case "0006":
				isSucess = true;
				break;
			case "3301":
				isSucess = true;
				break;
			case "3303":
				isSucess = true;
				break;
			case "0010":
				isSucess = true;
				break;
			case "3302":
				isSucess = false;
				break;
			case "3304":
				isSucess = false;
				break;
			case "5002":
				isSucess = false;
				break;
			case "5001":
				isSucess = false;
				break;
			default:
				isSucess = false;
			}
		}

		return isSucess;
	}

	/**
	 * Selects records whose jdchildorderstatus is not "19", whose jdorderstate is "1" and whose
	 * jdstate is not "1"; blank numbers are dropped.
	 */
	private static Set<String> getNeededChildOrderList() {
		Set<String> idSet = new HashSet<>();
		QFilter cStatusFilter = new QFilter("jdchildorderstatus", "!=", "19");
		// 京东父节点成功开单
		QFilter pStatusFilter = new QFilter("jdorderstate", "=", "1");
		QFilter stateFilter = new QFilter("jdstate", "!=", "1");
		QFilter filter = stateFilter.and(cStatusFilter).and(pStatusFilter);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pbd_jdorder", "number", new QFilter[] { filter });
		dyoCol.forEach(dyo -> {
			String childOrderId = dyo.getString("number");
			if (StringUtils.isNotBlank(childOrderId)) {
				idSet.add(dyo.getString("number"));
				log.info("@@@获取到的JdChildOrderID：[" + childOrderId + "]");
			}
		});
		return idSet;
	}

	/**
	 * A blank code leaves invoicestate unchanged; any unlisted code becomes "8", the same value
	 * updateEcOrderForPartFail writes.
	 */
	private static void setInvoiceSate(JdInvoiceInfo info, DynamicObject bill) {
		String code = info.getResultCode();
		if (StringUtils.isNotBlank(code)) {
			switch (code) {
			case "0001":
				bill.set("invoicestate", "1");
				break;
			case "3301":
				bill.set("invoicestate", "2");
				break;
			case "3302":
				bill.set("invoicestate", "3");
				break;
			case "0005":
				bill.set("invoicestate", "4");
				break;
			case "3303":
				bill.set("invoicestate", "5");
				break;
			case "0004":
				bill.set("invoicestate", "6");
				break;
			case "0007":
				bill.set("invoicestate", "9");
				break;
			case "0010":
				bill.set("invoicestate", "7");
				break;
			default:
				bill.set("invoicestate", "8");
			}
		}
	}

	/**
	 * 确认收货
	 */
	public static String confirmRecieve(Set<String> childOrderIdSet) {
		StringBuilder result = new StringBuilder();
		String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());

		for (String jdOrderID : childOrderIdSet) {

			String url = getJdHost() + "/api/order/confirmReceived";
			String data = "token=" + token + "&jdOrderId=" + jdOrderID;
			log.info("$$$$$$$京东确认收货：" + jdOrderID);
			String json = JDHttpsUtil.httpsJDPost(url, data);
			log.info("$$$$$$$京东确认收货返回结果：" + json);
			JSONObject node = JSONObject.fromObject(json);
			if (!node.getBoolean("success")) {
				result.append(MessageFormat.format(
						ResManager.loadKDString("以下电商子订单{0}确认收货失败：{1}。", "JDOrderUtil_5", "scm-common", new Object[0]),
						jdOrderID, node.get("resultMessage"))).append('\n');

			}

		}
		return result.toString();
	}

	/**
	 * 生成京东父单
	 */
	public static void saveJdParentOrder(Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap,
			Map<String, Integer> qtyMap,String jsonStr) {
		DynamicObject jdOrder = BusinessDataServiceHelper.newDynamicObject("pbd_jdorder");
		setJdOrderHeadInfo(jdOrder,jsonStr);
		setJdOrderEntryInfo(jdOrder,skuIdMap,priceMap,qtyMap);
		SaveServiceHelper.save(new DynamicObject[] { jdOrder });
	}

	/**
	 * 保存子订单
	 */
	public static Map<String, Long> saveChildOrder(Map<String, Object> childJdOrderIdMap,String remittanceCode,DynamicObject jdOrder) {
		Map<String, Long> resultMap = new HashMap<>();
		List<String> goodsNumList = new ArrayList<>();
		DynamicObjectCollection dyos = new DynamicObjectCollection();
		for(Map.Entry<String,Object> entryMap : childJdOrderIdMap.entrySet()){
			if(StringUtils.equalsIgnoreCase(entryMap.getKey(), "isHasChildOrder")){
				continue;
			}
			JdOrderInfo jdOrderInfo = (JdOrderInfo)entryMap.getValue();
			goodsNumList.addAll(jdOrderInfo.getSkuList());
			if(QueryServiceHelper.exists("pbd_jdorder", new QFilter[]{new QFilter("number","=",jdOrderInfo.getJdOrderId())})){
				continue;
			}
			// The clone starts as a copy of the parent; its header and entry lines are then
			// narrowed to this child.
			DynamicObject childOrder = (DynamicObject)OrmUtils.clone(jdOrder, false, true);
			setJdChildOrderHeadInfo(childOrder,remittanceCode,jdOrderInfo);
			setJdChildOrderEntryInfo(childOrder,jdOrderInfo.getSkuList());			
			dyos.add(childOrder);
		}
		if(!dyos.isEmpty()){
			SaveServiceHelper.save(dyos.toArray(new DynamicObject[dyos.size()]));
		}
		// The lookup matches any stored order whose number is a key of the child map and that
		// carries one of the SKUs; a SKU found in several rows keeps the last id returned.
		QFilter filter = new QFilter("entryentity.goods.number","in",goodsNumList).and(new QFilter("number","in",childJdOrderIdMap.keySet()));
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pbd_jdorder","entryentity.goods.number,id",new QFilter[]{filter});
		if(null != dyoCol && dyoCol.size() > 0){
			for(DynamicObject dyo : dyoCol){
				resultMap.put(dyo.getString("entryentity.goods.number"), dyo.getLong("id"));				
			}
		}
		return resultMap;
	}
	
	/**
	 * Number takes the child id and jdorderid the parent id, so the two differ on a child record;
	 * updateJdChildOrder uses their equality to recognize parents.
	 */
	private static void setJdChildOrderHeadInfo(DynamicObject childOrder,String remittanceCode,JdOrderInfo jdOrderInfo){
		Date currentDate = new Date();
		String personId = RequestContext.get().getUserId();		
		childOrder.set("number", jdOrderInfo.getJdOrderId());
		childOrder.set("jdorderid", jdOrderInfo.getpOrder());
		childOrder.set("jdorderstate", jdOrderInfo.getOrderState());
		childOrder.set("jdstate", jdOrderInfo.getState());
		childOrder.set("jdchildorderstatus", jdOrderInfo.getJdOrderState());
		childOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());	
		childOrder.set("paycode", remittanceCode);
		childOrder.set("amount", CommonUtil.getBigDecimalPro(jdOrderInfo.getOrderNakedPrice()));
		childOrder.set("tax", CommonUtil.getBigDecimalPro(jdOrderInfo.getOrderTaxPrice()));
		childOrder.set("freight", CommonUtil.getBigDecimalPro(jdOrderInfo.getFreight()));
		childOrder.set("taxamount", CommonUtil.getBigDecimalPro(jdOrderInfo.getOrderPrice()));
		//所有者中的信息
		childOrder.set("creator", personId);
		childOrder.set("createtime", currentDate);
		childOrder.set("modifier", personId);
		childOrder.set("modifytime", currentDate);
		childOrder.set("auditor", personId);
		childOrder.set("auditdate", currentDate);
	}
	
	/**
	 * Keeps only cloned lines whose goods number is in the child's SKU list; the entry collection
	 * is replaced, not edited in place.
	 */
	private static void setJdChildOrderEntryInfo(DynamicObject childOrder,List<String> skuList){
		DynamicObjectCollection oldEntryDyoCol = childOrder.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection newEntryDynCol = new DynamicObjectCollection();
		for (DynamicObject dyo : oldEntryDyoCol) {
			String goodsNum = dyo.getString("goods.number");
			if (skuList.contains(goodsNum)) {
				newEntryDynCol.add(dyo);
			}
		}
		childOrder.set("entryentity", newEntryDynCol);
	}
	
	/**
	 * 设置京东父单信息
	 * @param jdOrder
	 * @param jsonStr
	 */
	public static void setJdOrderHeadInfo(DynamicObject jdOrder,String jsonStr){
		String currency = MalOrderUtil.getDefaultCurrency();
		Date currentDate = new Date();
		String personId = RequestContext.get().getUserId();		
		JSONObject node = JSONObject.fromObject(jsonStr).getJSONObject("result");
		String jdOrderId = node.getString("jdOrderId");
		jdOrder.set("number", jdOrderId);
		jdOrder.set("jdorderid", jdOrderId);
		jdOrder.set("jdorderstate", "1");
		jdOrder.set("jdstate", "0");
		jdOrder.set("jdchildorderstatus", "1");
		jdOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
		jdOrder.set("amount", BigDecimal.valueOf(node.getDouble("orderNakedPrice")));
		jdOrder.set("tax", BigDecimal.valueOf(node.getDouble("orderTaxPrice")));
		// Freight is optional in the reply; when absent it is stored as zero.
		jdOrder.set("freight", BigDecimal.valueOf(node.containsKey("freight") ? node.getDouble("freight"):0));
		jdOrder.set("taxamount", BigDecimal.valueOf(node.getDouble("orderPrice")));
		// A blank default currency falls back to the value "1".
		if(StringUtils.isNotBlank(currency)){
			jdOrder.set("currency",currency);
		}
		else{
			jdOrder.set("currency", "1");
		}
		//单据状态中的信息		
		jdOrder.set("status", "C");		
		jdOrder.set("enable", "1");
		//所有者中的信息
		jdOrder.set("creator", personId);
		jdOrder.set("createtime", currentDate);
		jdOrder.set("modifier", personId);
		jdOrder.set("modifytime", currentDate);
		jdOrder.set("auditor", personId);
		jdOrder.set("auditdate", currentDate);
	}
	
	/**
	 * 设置京东父单明细信息
	 */
	private static void setJdOrderEntryInfo(DynamicObject jdOrder,Map<String, String> skuIdMap,Map<String, PriceInfo> priceMap,Map<String, Integer> qtyMap){
		DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) jdOrder.get("entryentity");
		for(Map.Entry<String, Integer> skuMap : qtyMap.entrySet()){
			DynamicObject entryDyo = entryDyoCol.addNew();
			entryDyo.set("goods", skuIdMap.get(skuMap.getKey()));
			entryDyo.set("qty", skuMap.getValue());
			entryDyo.set("taxprice", priceMap.get(skuMap.getKey()).getTaxPrice());
			entryDyo.set("jdprice", priceMap.get(skuMap.getKey()).getEcPrice());
		}
	}
	
	/**
	 * 更新京东子订单
	 */
	public static void updateJdChildOrder(){
		// Only mall orders whose lines still point at the parent record are handled, so orders
		// already split are not fetched again.
		Map<String,DynamicObject> needHandleDyoMap = getNeedHadleDyoMap();
		if(needHandleDyoMap.isEmpty()){
			return;
		}
		log.info("本次需要更新的京东父订单为："+needHandleDyoMap.keySet());
		DynamicObject malOrderDyo = null;
		String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
		for(Map.Entry<String,DynamicObject> jdOrderIdMap : needHandleDyoMap.entrySet()){
			malOrderDyo = jdOrderIdMap.getValue();
			if(StringUtils.isNotBlank(jdOrderIdMap.getKey())){
				//先从本地找记录，是父单时再到api查询子订单
				DynamicObject dynamicObject = JDOrderUtil.getJdOrder(jdOrderIdMap.getKey());
				// Continues only for a stored record whose number equals its jdorderid, i.e. a
				// parent; child records and unknown ids are skipped.
				if(null != dynamicObject && dynamicObject.getString("number").equals(dynamicObject.getString("jdorderid"))){	
					Map<String, Object> childJdOrderIdMap = JDOrderUtil.getJdChildOrderIdMap(token, jdOrderIdMap.getKey());					
					// Fetches a remittance code for the parent id and its tax-inclusive amount; it
					// is stored as paycode on the child records, or on the parent when there are
					// none.
					String remittanceCode = JdApiUtil.selectRemittanceCode(2, 0, jdOrderIdMap.getKey(), 0, 1, "", 0, dynamicObject.getBigDecimal("taxamount"));	
					Map<String, Long> numberJdOrderIdMap = JDOrderUtil.getNumberJdOrderIdMap(childJdOrderIdMap, remittanceCode, dynamicObject);
					DynamicObjectCollection maColl = malOrderDyo.getDynamicObjectCollection("entryentity");
					// With child orders each line takes the record id found by its goods number,
					// otherwise the parent's id under key "jdorder"; a goods number with no match
					// sets the link to null.
					for(DynamicObject coll : maColl){
						if(childJdOrderIdMap != null){
							if(Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))){
								coll.set("jdorder", numberJdOrderIdMap.get(((DynamicObject)coll.get("goods")).get("number")));
							}else{
								coll.set("jdorder", numberJdOrderIdMap.get("jdorder"));
							}
						}
					}
					SaveServiceHelper.save(new DynamicObject[]{malOrderDyo});
					//同时更新采购订单明细京东子订单
					QFilter filter = new QFilter("jdorderid", "=", jdOrderIdMap.getKey());
					DynamicObject purOrder = BusinessDataServiceHelper.loadSingle("pur_order","materialentry,materialentry.goods,materialentry.jdorder", new QFilter[]{filter});
					if(purOrder != null){
						DynamicObjectCollection purColl = purOrder.getDynamicObjectCollection("materialentry");
						for(DynamicObject coll : purColl){
							if(childJdOrderIdMap != null){
								if(Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))){
									coll.set("jdorder", numberJdOrderIdMap.get(((DynamicObject)coll.get("goods")).get("number")));
								}else{
									coll.set("jdorder", numberJdOrderIdMap.get("jdorder"));
								}
							}
						}
						SaveServiceHelper.save(new DynamicObject[]{purOrder});
					}else{
						log.info("@@not found purOrder:"+filter);
					}
				
				}
			}
		}
	}
	
	/**
	 * With children, the clones are saved through saveChildOrder; without, the parent record gets
	 * the remittance code, is saved, and its id is returned under the single key "jdorder".
	 */
	public static Map<String, Long> getNumberJdOrderIdMap(Map<String, Object> childJdOrderIdMap,String remittanceCode,DynamicObject jdOrder){
		Map<String, Long> resultMap = new HashMap<>();
		if(Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))){
			resultMap = JDOrderUtil.saveChildOrder(childJdOrderIdMap,remittanceCode,jdOrder);
		}		
		else{
			jdOrder.set("paycode", remittanceCode);
			SaveServiceHelper.save(new DynamicObject[]{jdOrder});
			resultMap.put("jdorder", jdOrder.getLong("id"));
		}
		return resultMap;
	}
	
	/**
	 * Loads every header and entryentity field of the first record with the given number, or
	 * returns null when there is none.
	 */
	public static DynamicObject getJdOrder(String jdOrderId){
		QFilter filter = new QFilter("number", "=", jdOrderId);
		String selectFields = DynamicObjectUtil.getSelectfields("pbd_jdorder", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pbd_jdorder", "entryentity", false);

		DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder",selectFields,new QFilter[]{filter});
		if(dyos != null && dyos.length > 0 ){
			return dyos[0];
		}
		return null;
	}
	
	/**
	 * 
	 * @return Key：京东父订单ID；Value：商城订单主表DYO
	 */
	public static Map<String,DynamicObject> getNeedHadleDyoMap(){
		Map<String,DynamicObject> needHandleDyoMap = new HashMap<>();	
		//电商平台：京东、已确认
		QFilter platFilter = new QFilter("platform","=","2");
		QFilter jdOrderFilter = new QFilter("jdorderid", "!=", " ");
		// The status is compared with the localized text, so the match depends on the resource
		// string loaded for the current language.
		QFilter statusFilter = new QFilter("jdorderstatus", "=", ResManager.loadKDString("已确认", "JDOrderUtil_1", "scm-common", new Object[]{}));
		QFilter timeFilter = new QFilter("auditdate", ">=", DateUtil.getDateByOffsetDay(new Date(), -15));
		DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order","jdorderid,entryentity,entryentity.goods,entryentity.jdorder", new QFilter[]{platFilter,jdOrderFilter,statusFilter,timeFilter});
		if(null != dyos && dyos.length > 0){
			String jdorderId = "";
			for(DynamicObject dyo : dyos){
				jdorderId = dyo.getString("jdorderid");
				DynamicObjectCollection maColl = dyo.getDynamicObjectCollection("entryentity");
				for(DynamicObject entryDyo : maColl){
					if(StringUtils.equals(jdorderId, entryDyo.getString("jdorder.number"))){
						needHandleDyoMap.put(jdorderId, dyo);
					}
				}				
			}
		}
		
		return needHandleDyoMap;
	}
	/**
	 * Reads pending messages of type "10", marks the named records with jdorderstate "0", cancels
	 * the mall orders under their parent ids and the purchase orders below them, notifies creators
	 * and deletes the processed messages. Each early return, and any exception in the cancel
	 * block, ends the run before deletion, so those messages stay for the next run.
	 */
	public static void updateJdValidStatus(){
		//更新京东订单的状态信息
		Map<String, String> resultMap = JdApiUtil.getMessage("10");
		// 获取京东订单的订单号
		List<String> idList = new ArrayList<>(resultMap.size());
		if (!CollectionUtils.isEmpty(resultMap)) {
			for (Map.Entry<String, String> entry : resultMap.entrySet()) {
				JSONObject jsonob = JSONObject.fromObject(entry.getValue());
				// Every message value must be JSON carrying orderId; getString throws otherwise.
				String orderId = jsonob.getString("orderId");
				idList.add(orderId);
			}
		}
		// 去判断京东的父订单是否已取消
		if (idList.size() > 0) {
			QFilter filter = new QFilter("number", "in", idList);
			Set<String> pNumberSet = new HashSet<>(idList.size());
			log.info("本次消息更新的京东订单号："+idList.toString());
			DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,jdorderstate,jdorderid",
					new QFilter[] { filter });
			if (null == dyos || dyos.length <= 0) {
				return;
			}
			log.info("@@@获取京东单个数" + dyos.length);
			for (DynamicObject bill : dyos) {
				bill.set("jdorderstate", "0");
				// 父订单已失效，自动关闭商城订单
				pNumberSet.add(bill.getString("jdorderid"));
			}
			SaveServiceHelper.save(dyos);
			QFilter orderfilter = new QFilter("jdorderid", "in", pNumberSet);
			DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order", "id,jdorderstatus,creator,billno,billstatus,entryentity.erpbillstatus,entryentity.erplogstatus",
					new QFilter[] { orderfilter });
			if (null == orders || orders.length <= 0) {
				return;
			}
			log.info("@@@获取商城订单个数" + orders.length);
			//作废进行中审批流
			try {
				// Mall orders are cancelled by field update with flow "1"; entries get their ERP
				// status reset there too.
				cancelOrder(orders, "jdorderstatus", JDOrderStatusEnum.JDCANCEL.getName(), false, "1");
				log.info("京东订单已失效，更新商城订单的下游订单状态开始");
				//更新商城的采购订单
				Set<String> malOrderIds = new HashSet<>(orders.length);
				for(DynamicObject malOrder : orders){
					if(StringUtils.isNotBlank(malOrder.getString("id"))){
						malOrderIds.add(malOrder.getString("id"));
					}
				}
				QFilter mainBillfilter = new QFilter("billentry.srcbillid", "in", malOrderIds);
				Set<String> pmOrderNumbers = new HashSet<>(orders.length);
				// Brand purchase orders are closed only when that configuration exists and the
				// business-flow parameter is "2"; their numbers then serve as fallback keys for
				// the purchase-order lookup.
				if(ApiConfigUtil.hasCQScmConfig() && StringUtils.equalsIgnoreCase("2", MalOrderUtil.getBizFlowParam())){
					//处理品牌采购订单
					DynamicObject[] purOrderBills =BusinessDataServiceHelper.load("pm_purorderbill", "id,cancelstatus,billno,billentry.srcbillid",
							new QFilter[] { mainBillfilter });
					log.info("京东订单已失效，更新商城下游采购订单数量: "+purOrderBills.length);
					for(DynamicObject order : purOrderBills){
						if(StringUtils.isNotBlank(order.getString("billno"))){
							pmOrderNumbers.add(order.getString("billno"));
						}
					}
					cancelOrder(purOrderBills, "cancelstatus", "B", true, "2");
				}
				
				// 处理供应协同采购订单
				DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order","id,billno,entryentity.erpbillnumber",new QFilter[]{orderfilter});
				Set<String> noSet = new HashSet<>(malOrders.size());
				for(DynamicObject malOrder : malOrders){
					if(StringUtils.isNotBlank(malOrder.getString("entryentity.erpbillnumber"))){
						noSet.add(malOrder.getString("entryentity.erpbillnumber"));
					}
				}
				// ERP numbers from mall-order lines take priority, then brand purchase-order
				// numbers; with neither, the query uses billno "0".
				QFilter erpFilter = noSet.size() > 0 ? new QFilter("billno", "in", noSet) : (pmOrderNumbers.size() > 0 ? new QFilter("billno", "in", pmOrderNumbers) : new QFilter("billno", "=", "0"));
				DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order", "id,billstatus,billno,cfmstatus,logstatus",
						new QFilter[] { erpFilter });
				log.info("京东订单已失效，更新商城下游供应协同采购订单数量: "+purOrders.length);
				for (DynamicObject purOrder : purOrders) {
					// Each purchase order is marked cancelled with its confirm and logistics
					// status cleared.
					purOrder.set("billstatus", BillStatusEnum.CANCELED.getVal());
					purOrder.set("cfmstatus","");
					purOrder.set("logstatus","");
					log.info("京东订单已失效，更新商城订单的下游订单状态结束");
					SaveServiceHelper.save(purOrders);
				}
				
			} catch (Exception exception) {
				log.info("废弃进行中的审批流程失败--->"+ExceptionUtil.getStackTrace(exception));
				return;
			}
			//订单关闭发送下游消息
			orderInvalidSendMessage(orders);
			// 根据每批条消息再删除对应的消息
			int count = resultMap.size() % 100 > 0 ? (resultMap.size() / 100 + 1) : (resultMap.size() / 100);
			String[] strs = resultMap.keySet().toArray(new String[0]);
			if (count > 1) {
				delMessage(strs, 0, 100);
				delMessage(strs, 100, resultMap.size());
			} else {
				delMessage(strs, 0, resultMap.size());
			}
		}
	}
	
	/**
	 * For each bill, when bizFlow equals the current business-flow parameter and a workflow is
	 * running for its id, the process instance is abandoned before the status changes. With useOp
	 * the bills are closed through the bizclose operation on pm_purorderbill; otherwise bill
	 * status and every entry's ERP status are set directly and the bills saved.
	 */
	public static void cancelOrder(DynamicObject[] orders,String statusKey,String status,boolean useOp, String bizFlow){		
		for (DynamicObject bill : orders) {
			String orderId = bill.getString("id");
			if(StringUtils.equalsIgnoreCase(bizFlow, MalOrderUtil.getBizFlowParam())){
				if (WorkflowServiceHelper.inProcess(orderId)) {
					// 中断审批流程
					log.info("京东订单已失效，存在单据对应的处理中的审批流，开始中断审批流");
					Long procInstId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(orderId);
					if (null != procInstId) {
						WorkflowServiceHelper.abandon(procInstId);
						log.info("京东订单已失效，存在单据对应的处理中的审批流，成功中断审批流");
					}
				}
			}
			bill.set(statusKey, status);
			// Entries are read only on the direct-save path; brand purchase orders, loaded without
			// entryentity, go through the operation path instead.
			if(!useOp){
				bill.set("billstatus", BillStatusEnum.CANCELED.getVal());
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
				for (DynamicObject  entry: entrys) {
					entry.set("erpbillstatus", "Z");
					entry.set("erplogstatus", "");
				}
			}
		}	
		if(useOp){
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationServiceHelper.executeOperate("bizclose", "pm_purorderbill", orders, option);
		}
		else{
			SaveServiceHelper.save(orders);
		}
	}
	/**
	 * Sends one notice per order whose creator is an enabled user; the creator value is cast to
	 * Long, so it must be a Long or null.
	 */
	public static void orderInvalidSendMessage(DynamicObject[] orders){
		log.info("@@@订单失效，发送通知消息开始。失效订单数："+orders.length);
		List<Long> userIds = SEND_MSG_COMMON_SERVICE.getBillCreators(Arrays.asList(orders));
		Set<Long> enableUserId = SEND_MSG_COMMON_SERVICE.filterUnableUser(userIds);
		for (DynamicObject obj : orders) {
			Map<String, Object> msgParam = SEND_MSG_COMMON_SERVICE.toCreatorMap(obj);
			Object creator = obj.get("creator.id");
			Object billno = obj.get("billno");
			if (enableUserId.contains((Long) creator)) {
				// 拼消息内容
				msgParam.put("title",ResManager.loadKDString("订单失效通知", "JDOrderUtil_2", "scm-common", new Object[]{}));
				msgParam.put("entityNumber", "mal_order");
				msgParam.put("formId", "mal_order");
				msgParam.put("tplScene", "mal_order_invalid_notice");
				msgParam.put("content", MessageFormat.format(ResManager.loadKDString("您申请的商城订单（编号：{0}）已失效，请知悉。", "JDOrderUtil_3", "scm-common", new Object[]{}), billno));
				MessageUtil.sendMessage(msgParam, true);		
				log.info("@@@订单失效，发送通知消息。失效订单号："+billno);
			}
		}
	}
	
	/**
	 * Sends the ids from index from up to, but not including, to as one comma-joined delete
	 * request; to must not exceed the array length.
	 */
	private static void delMessage(String[] strs, int from, int to) {
		List<String> temp = new ArrayList<>(100);

		for (int j = from; j < to; j++) {
			temp.add(strs[j]);
		}
		JdApiUtil.delMessage(String.join(",", temp));
	}
}
