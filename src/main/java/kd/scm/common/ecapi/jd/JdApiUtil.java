/*
 * Static helpers for calling the JD mall API and turning its JSON results into goods, price,
 * stock, picture, order, address, after-sale and message data. Nearly every public method fills a
 * string-keyed parameter map and passes it with an endpoint path to getJdApiResponse. That method
 * wraps both in a JD-platform EcConfigration and runs them through a new JDApiService, so the
 * calls share no state beyond the logger. Batch lookups (price, stock, pictures, shelf state)
 * return an empty map for an empty SKU list without calling out. Their single-SKU variants wrap
 * one SKU in a list and read it back from the batch result. Search chains keyword search, then a
 * detail lookup as fallback, then a batch price lookup.
 */
package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.IEcApiService;
import kd.scm.common.ecapi.config.EcConfigration;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.errorcode.EcApiErrorCode;
import kd.scm.common.ecapi.exception.EcApiException;
import kd.scm.common.ecapi.jd.dto.AfsServicebyCustomerPin;
import kd.scm.common.ecapi.jd.dto.AfterSaleDto;
import kd.scm.common.ecapi.jd.entity.JdApiResponse;
import kd.scm.common.ecapi.jd.entity.JdPictureInfo;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.enums.MalNoReasonToReturnEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JdApiUtil {

	

	/**
	 * Shared by every method here; most calls log their raw request or response text through it.
	 */
	private static Log logger = LogFactory.getLog(JdApiUtil.class);

	/**
	 * 封装公共请求
	 *
	 * @param jdApi 具体要调用的京东接口
	 * @param params 接口所需参数
	 * @param orgId 当前组织ID
	 * @return JdApiResponse 返回结果
	 */
	public static JdApiResponse getJdApiResponse(String jdApi,Map<String, String> params,String orgId) {
		//1.构造请求参数
		EcConfigration ecConfig = new EcConfigration(EcPlatformEnum.ECPLATFORM_JD.getVal(),
				params,jdApi,orgId);
		//2.调用API接口
		IEcApiService apiService = new JDApiService();
		// The cast assumes JDApiService returns a JdApiResponse. orgId is null for most read-only
		// calls; order submit, order confirm and most after-sale calls pass the caller's
		// organisation.
		JdApiResponse response = (JdApiResponse) apiService.executeEcApi(ecConfig.getContext());
		return response;
	}

	/**
	 * 搜索
	 * @param params
	 * @return 搜索结果json
	 */
	public static String searchFromJd(Map<String, String> params) {
		
		// Returns only the result part of the response as JSON text; searchGoodsFromJd parses it.
		return getJdApiResponse("/api/search/search",params,null).getResult();
	}
	
	/**
	 * 从京东商城搜索商品
	 * @param params
	 * @return 返回商品List
	 */
	public static List<GoodsInfo> searchGoodsFromJd(Map<String, String> params){
		// jdProductList and skuList are filled side by side so that one batch price call can later
		// cover every product found.
		List<GoodsInfo> jdProductList = new ArrayList<>();
		List<String> skuList=new ArrayList<>();
		try {
			Map<String, PriceInfo> priceMap=new HashMap<>();
			JSONObject node = null,sku = null;
			JSONArray skus = null;
			String resultJson = searchFromJd(params);
			node = JSONObject.fromObject(resultJson);
			// With json-lib, both a missing key and a JSON null fail this test, because JSONNull
			// compares equal to the text "null". An empty hit list is not treated as missing.
			if(null != node.get("hitResult") && !node.get("hitResult").equals("null")){
				skus = node.getJSONArray("hitResult");
				for (int i = 0; i < skus.size(); i++) {
					sku = skus.getJSONObject(i);
					GoodsInfo product = JdProdUtil.getJdProductInfo(sku);
					jdProductList.add(product);
					// wareId is used as the SKU for the batch price request.
					skuList.add(sku.getString("wareId"));
				}
			}else{
				//若查询不到则为sku或商品ID，调用商品详情接口
				String keyWord = params.get("keyword");
				//判定是否为商品ID
				if(StringUtils.isNotBlank(keyWord) && StringUtils.isNumeric(keyWord)) {
					GoodsInfo goodsInfo = getJdProdDetail(keyWord,true);
					jdProductList.add(goodsInfo);
					skuList.add(goodsInfo.getProductId());
				}
			}
			// Skips the price request when nothing was found, so the products stay unpriced and no
			// extra call is made.
			if(skuList.size()>0) {
				 priceMap=batchGetJdPriceMap(skuList);
				JdProdUtil.setJdProductInfoPrice(jdProductList, priceMap);
				
			}
		} catch (Exception e) {
			// Any non-business exception is rethrown as a KDException with SYS_ERROR and the stack
			// trace. A KDBizException is only logged, and the products gathered so far are
			// returned, possibly without prices.
			if(!(e instanceof KDBizException)) {
				throw new KDException(EcApiErrorCode.SYS_ERROR, new Object[]{ExceptionUtil.getStackTrace(e)});
			}else {
				logger.error("@@@kd.scm.common.ecapi.jd.JdApiUtil.searchGoodsFromJd--->"+ExceptionUtil.getStackTrace(e));
			}
		}
		return jdProductList;
	}
	
	/**
	 * 查询商品价格，无税商品价格，含税商品价格，京东商品price
	 * @param skus 商品编码
	 * @return 商品价格信息
	 */
	public static Map<String, PriceInfo> batchGetJdPriceMap(List<String> skus){
		// The returned map is keyed by the skuId the API sends back, not by the requested list, so
		// a SKU missing from the response has no entry.
		Map<String,PriceInfo> priceMap = new HashMap<>(skus.size());
		if(skus.isEmpty()) {
			return priceMap;
		}
		Map<String, String> params = new HashMap<>(3);
		// SKUs are sent comma-joined, e.g. ["1001","1002"] becomes "1001,1002".
		String data = String.join(",", skus);
		params.put("sku", data);
		// containsTax "1" asks for the tax fields, and queryExts adds the market price extension.
		params.put("containsTax", "1");
		params.put("queryExts", "marketPrice");

		String resuString = getJdApiResponse("/api/price/getSellPrice",params,null).getResult();
		logger.info("@@获取京东商品价格:"+resuString);
		// Read once per batch. It decides which price every entry shows: "1" selects the
		// tax-inclusive price, any other value the JD price.
		String priceParm = MalOrderUtil.getDefaultPrice();
		JSONArray jsons = JSONArray.fromObject(resuString);
		// The already parsed array is passed through fromObject a second time, which yields an
		// equivalent array to iterate.
		JSONArray jsonNode = JSONArray.fromObject(jsons);
		Iterator<JSONObject> iterator = jsonNode.iterator();
		while (iterator.hasNext()) {
			JSONObject jsonObject = iterator.next();
			PriceInfo price = new PriceInfo();
			// Response fields map as follows: price to taxPrice, jdPrice to ecPrice, tax to
			// taxRate, taxPrice to tax, and nakedPrice to price. The discount rate is fixed at 1.
			price.setTaxPrice(JDOrderUtil.converStr2BigDecimal(jsonObject.getString("price")));
			price.setEcPrice(JDOrderUtil.converStr2BigDecimal(jsonObject.getString("jdPrice")));
			price.setTaxRate(JDOrderUtil.converStr2BigDecimal(jsonObject.getString("tax")));
			price.setTax(JDOrderUtil.converStr2BigDecimal(jsonObject.getString("taxPrice")));
			price.setPrice(JDOrderUtil.converStr2BigDecimal(jsonObject.getString("nakedPrice")));
			price.setDiscountRate(BigDecimal.ONE);
			price.setPriceParm(priceParm);
			price.setSkuId(jsonObject.getString("skuId"));
			// The comparison ignores case, so "1" is the only value that selects the tax-inclusive
			// price.
			if("1".equalsIgnoreCase(priceParm))
				price.setShowprice(price.getTaxPrice());
			else 
				price.setShowprice(price.getEcPrice());
				
			// A skuId that appears twice in the response keeps only its last entry.
			priceMap.put(jsonObject.getString("skuId"), price);
		}
			
		return priceMap;
	}
	
	/**
	 * 根据商品的 sku号从京东平台获取获取价格数据
	 * @param sku
	 * @return 商品价格信息
	 */
	public static PriceInfo getJdPriceBySku(String sku){
		// A blank SKU returns this empty PriceInfo without any API call.
		PriceInfo priceInfo = new PriceInfo();

		if(StringUtils.isBlank(sku))
			return priceInfo;
		List<String> skus = new ArrayList<>(1);
		skus.add(sku);
		// May return null when the response holds no entry for this SKU.
		return batchGetJdPriceMap(skus).get(sku);
	}
	
	/**
	 * 查询商品详情
	* @param sku  商品编码
	* @param isSimple 是否为查SKU类的简要信息
	* @return 商品详细信息
	 */
	public static GoodsInfo getJdProdDetail(String sku,boolean isSimple) {
		// params is created with capacity 1 but receives two entries; HashMap grows as needed.
		Map<String, String> params = new HashMap<>(1);
		params.put("sku", sku);
		// Asks the detail API to also report the isJDLogistics extension.
		params.put("queryExts", "isJDLogistics");

		String detailStr = getJdApiResponse("/api/product/getDetail",params,null).getResult();
		//在不需要商品详细信息的情况下只获取商品的简要信息，如名称，sku等信息
		if(isSimple){
			JSONObject node = JSONObject.fromObject(detailStr);
			GoodsInfo goodsInfo = JdProdUtil.getJdProductInfo4Detail(node);
			return goodsInfo;
		}else{
			GoodsInfo goodsInfo = JdProdUtil.getJdProdInfo4Detail(detailStr);
			return goodsInfo;
		}
	}
	
	/**
	 * 查询同类商品
	 * @param sku 查询同类商品的商品编码
	 * @return List<SkuGoodsInfo>
	 */
	public static List<SkuGoodsInfo> getJdSimilarSku(String sku){
		Map<String, String> params = new HashMap<>(1);
		// This endpoint takes the key skuId, where getDetail uses sku.
		params.put("skuId", sku);

		String SkuStr = getJdApiResponse("/api/product/getSimilarSku",params,null).getResult();
		List<SkuGoodsInfo> goodsInfoList = JdProdUtil.getJdInfoSimilarSku(SkuStr);
		return goodsInfoList;
	} 
	
	/**
	 * 查询分类目录信息
	 * @param cid 分类ID
	 * @return
	 */
	public static String getJdCatogry(String cid) {
		Map<String, String> params = new HashMap<>();
		params.put("cid", cid);
		// Returns the raw category JSON without parsing it.
		return getJdApiResponse("/api/product/getCategory",params,null).getResult();
	}
	
	/**
	 * description:    查询商品库存
	 * @param skus
	 * @param area
	 * @return
	 */
	public static Map<String, JdStockInfo> batchGetJdStock(List<String> skus, String area){
		Map<String,JdStockInfo> jdStockMap = new HashMap<>();
		if(skus.isEmpty()) {
			return jdStockMap;
		}
		Map<String, String> params = new HashMap<>(2);
		// SKUs go through JdProdUtil.convertList2JdJson into skuNums, not a plain comma join as in
		// the price and picture calls.
		String skuNums = JdProdUtil.convertList2JdJson(skus);
		params.put("skuNums", skuNums);
		params.put("area", area);
		String stockStr = getJdApiResponse("/api/stock/getNewStockById",params,null).getResult();
		JSONArray jsons = JSONArray.fromObject(stockStr);
		Iterator<JSONObject> iterator = jsons.iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			JSONObject jsonObject = null;
			// Null entries in the stock array are skipped, so those SKUs get no map entry.
			if(obj != null && !obj.equals("null")){
				jsonObject = (JSONObject) obj;
				JdStockInfo stock = new JdStockInfo();
				String state = jsonObject.getString("stockStateId");
				int remainNum = jsonObject.getInt("remainNum");
				stock.setState(state);
				// The BOOK, SOLDOUT and SOLDOUTBOOK states all show the sold-out name. For other
				// states, remainNum -1 shows the on-sale name, and any other count is shown as the
				// number itself, e.g. remainNum 25 gives the description "25".
				if(state.equals(StockEnum.BOOK.getVal())||state.equals(StockEnum.SOLDOUT.getVal())||state.equals(StockEnum.SOLDOUTBOOK.getVal())){
					stock.setDesc(StockEnum.SOLDOUT.getName());
				}else{
					if(remainNum != -1){
						stock.setDesc(String.valueOf(remainNum));
					}else{
						stock.setDesc(StockEnum.SALE.getName());
					}
				}
				// The raw count is stored even when the description says sold out.
				stock.setRemainNum(remainNum);
				jdStockMap.put(jsonObject.getString("skuId"), stock);
			}
			
		}
		return jdStockMap;
	}
	
	/**
	 * 查询某个商品在某个地区的库存信息
	 * @param sku
	 * @param area
	 * @return
	 */
	public static JdStockInfo getJdStockBySku(String sku,String area){
		// A blank SKU returns this empty JdStockInfo without calling the API. Otherwise the result
		// may be null when the response lacks the SKU.
		JdStockInfo jdStockInfo = new JdStockInfo();
		
		if(StringUtils.isBlank(sku))
			return jdStockInfo;
		List<String> skus = new ArrayList<>(1);
		skus.add(sku);
		return batchGetJdStock(skus, area).get(sku);
	}
	
	
	/**
	para_sku	字段名称	字段类型	必填	描述
				sku	商品编码	String	是	商品sku编码

	返回参数				
	字段名称	字段类型	字段描述
			 ▪ result: Array[{</br>
			   ▪  path: String,</br>
				       主图或辅图的URL </br>
               ▪ isPrimary: int,</br>
				      是否为主图(不为1时，即表示不是主图) </br>
	 * @param skus
	 * @return 
	 */
	public static Map<String, List<JdPictureInfo>> getAllPicture(List<String> skus){
		Map<String, List<JdPictureInfo>> pictureMap = new HashMap<>();
		if(skus.isEmpty())
			return pictureMap;
		Map<String, String> params = new HashMap<>(1);
		// The same comma-joined string is passed to the parser below, which splits it again to
		// know which keys to read.
		String data = String.join(",", skus);
		params.put("sku", data);

		String picJson = getJdApiResponse("/api/product/skuImage",params,null).getResult();
		logger.info("@@picJson:"+picJson);
		// Parsing reads one array per requested SKU, so the response must hold an array under each
		// of them or parsing fails.
		pictureMap = getJSONObjectAssistImage(picJson, data);
		return pictureMap;
	}
	
	/**
	 * 根据sku 值获取图片
	 * @param sku
	 * @return  图片JdPictureInfo 集合
	 */
	public static List<JdPictureInfo> getJdPictureListBySku(String sku){
		// A blank SKU gives this empty list. Otherwise the result comes from the picture map and
		// may be null when the SKU is absent.
		List<JdPictureInfo> jdStockInfoList = new ArrayList<>();
		
		if(StringUtils.isBlank(sku))
			return jdStockInfoList;
		List<String> skus = new ArrayList<>(1);
		skus.add(sku);
		return getAllPicture(skus).get(sku);
	}
	
	/**
	 * Builds one picture list per requested SKU, in response order. An empty array gives an empty
	 * list rather than no entry.
	 */
	private static Map<String, List<JdPictureInfo>> getJSONObjectAssistImage(String picJson, String skus) {
		String[] sku = skus.split(",");
		JdPictureInfo picture;
		List<JdPictureInfo> pictures;
		Map<String, List<JdPictureInfo>> pictureMap = new HashMap<>(sku.length);
		JSONObject jsonObject;
		JSONObject picJo = JSONObject.fromObject(picJson);
		for (int i = 0; i < sku.length; i++) {
			pictures = new ArrayList<>();
			// getJSONArray requires the value under this SKU key to be an array.
			JSONArray jsonArray = picJo.getJSONArray(sku[i]);
			Iterator<JSONObject> iterator = jsonArray.iterator();
			while (iterator.hasNext()) {
				picture = new JdPictureInfo();
				jsonObject = iterator.next();
				picture.setPath(jsonObject.getString("path"));
				// isPrimary is kept as a number; by the API description above, any value other
				// than 1 means the picture is not the main one.
				picture.setPrimary(jsonObject.getInt("isPrimary"));
				// json-lib's getString gives the text "null" for a JSON null, so orderSort stays
				// unset in that case.
				if(!jsonObject.getString("orderSort").equals("null"))
					picture.setOrderSort(jsonObject.getString("orderSort"));
				pictures.add(picture);
			}
			pictureMap.put(sku[i], pictures);
		}
		return pictureMap;
	}
	
	/**
	 * 提交商品订单
	 *
	 * @param params 下单参数
	 * @param orgId 当前组织ID
	 * @return  商品订单提交的响应结果
	 */
	public static String submitJdOrder(Map<String, String> params,String orgId) {
		
		// Returns getResponseData, the whole response data rather than only the result part, so
		// the caller can read the submit outcome itself.
		return getJdApiResponse("/api/order/submit",params,orgId).getResponseData();
	}
	
	/**
	 * 根据京东订单号，确认收货
	 * @param jdOrderId 京东订单号
	 * @return 请求结果
	 */
	public static boolean confirmJdOrder(String jdOrderId, String orgId) {
		// This call passes orgId, so it runs under the caller's organisation.
		Map<String, String> params = new HashMap<>(1);
		params.put("jdOrderId", jdOrderId);

		String result = getJdApiResponse("/api/order/confirmOrder",params,orgId).getResult();
		logger.info("@@确认JD订单:"+result);
		// JD answers the result true when the order is confirmed.
		if("true".equals(result)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 同步获取京东订单信息
	 * @param jdOrderId 京东订单号
	 * @return 请求结果
	 */
	public static String getSelectJdOrder(String jdOrderId) {
		// Returns the raw order JSON. getJdChildOrderIdMap and getCanceldJdOrderList parse it,
		// each calling this method once per order.
		Map<String, String> params = new HashMap<>(1);
		params.put("jdOrderId", jdOrderId);

		String result = getJdApiResponse("/api/order/selectJdOrder",params,null).getResult();
		logger.info("@@获取JD订单详情:"+result);
		return result;
	}
	
	/**
	 * 拆单之后的父单查询子订单ID（一个京东SKU一个子订单ID），并返回是否有子订单
	 *
	 * @param jdOrderID 父单号
	 * @return 键值对格式：商品编码 对应子订单ID
	 */
	public static Map<String, String> getJdChildOrderIdMap(String jdOrderID) {
		Map<String, String> resultMap = new HashMap<>();
		String json=getSelectJdOrder(jdOrderID);
		logger.info("@@根据京东订单获取子订单ID:"+json);
		JSONObject node = JSONObject.fromObject(json);
		JSONArray corders = null,skus = null;
		JSONObject corder = null;
		// A non-null cOrder array means the parent order was split. The flag isHasChildOrder
		// shares the map with the SKU keys. Example: children A (SKUs 1, 2) and B (SKU 3) give
		// {isHasChildOrder:"true", 1:A, 2:A, 3:B}, so callers iterating SKUs must skip the flag
		// key.
		if(null != node.get("cOrder") && !node.get("cOrder").equals("null")){
			resultMap.put("isHasChildOrder", String.valueOf(true));
			corders = node.getJSONArray("cOrder");
			int size = corders.size();
			for (int i = 0; i < size; i++) {
				corder = corders.getJSONObject(i);
				skus = corder.getJSONArray("sku");
				// optString yields an empty string rather than throwing when jdOrderId or skuId is
				// absent.
				String childJdOrderId = corder.optString("jdOrderId");
				for (int j = 0; j < skus.size(); j++) {
					String skuId = skus.getJSONObject(j).optString("skuId");
					// If a SKU appears in several child orders, the last one wins.
					resultMap.put(skuId, childJdOrderId);
				}
			}
		}else{
			resultMap.put("isHasChildOrder", String.valueOf(false));
		}
		return resultMap;
	}
	
	/**
	 * 根据京东订单号，获取订单状态为 0 的订单列表
	 * @param jdOrderList 京东订单号列表
	 * @return 订单状态为 0 的订单列表
	 */
	public static List<String> getCanceldJdOrderList(List<String> jdOrderList){
		List<String> cancelOrderList = new ArrayList<>();
		// Makes one order-detail call per order id, one after another, so the cost grows with the
		// list length.
		jdOrderList.forEach(jdOrderID -> {
			String json=getSelectJdOrder(jdOrderID);
			JSONObject node = JSONObject.fromObject(json);
			// getInt requires orderState to be present. Only state 0 puts the order in the result
			// list.
			int orderState = node.getInt("orderState");
			if(orderState ==0){
				cancelOrderList.add(jdOrderID);
			}
		});
		return cancelOrderList;
	}
	
	/**
	 * 根据京东订单号，检查订单状态<br/>
	 * 订单状态不为 0 时返回true
	 * @param jdOrderID
	 * @return 订单状态是否不为 0
	 */
	public static boolean checkJdOrderStatus(String jdOrderID) {
		List<String> jdOrderList = new ArrayList<>(1);
		jdOrderList.add(jdOrderID);
		// True when the order's state is not 0, since the list is then empty.
		return getCanceldJdOrderList(jdOrderList).size()==0;
	}

	
	
	/**
	 * 商品所需的运费
	 * @param skuNumMap 商品编码及数量
	 * @param area 收货地区
	 * @param paymentType 支付方式
	 * @return 返回运费信息
	 */
	public static BigDecimal getFreight(Map<String, Integer> skuNumMap, String[] area, String paymentType) {
		// area must hold exactly four codes (province, city, county, town). Otherwise, or with no
		// SKUs, the result is 0.00 (scale 2) and no API call is made.
		if (skuNumMap.isEmpty() || area.length != 4) {
			return BigDecimal.ZERO.setScale(2);
		}
		// SKU-to-quantity pairs are serialised by JdProdUtil.convertMap2JdJson for the sku
		// parameter.
		String tempSku = JdProdUtil.convertMap2JdJson(skuNumMap);
		Map<String, String> params = new HashMap<>(20);
		params.put("sku", tempSku);
		params.put("province", area[0]);
		params.put("city", area[1]);
		params.put("county", area[2]);
		params.put("town", area[3]);
		params.put("paymentType", paymentType);
		String resultJson = getJdApiResponse("/api/order/getFreight",params,null).getResult();
		logger.info("@@获取当前下单商品需要的运费:" + resultJson);
		JSONObject node = JSONObject.fromObject(resultJson);
		// String.valueOf turns a missing freight value into the text "null" before CommonUtil
		// converts it.
		String freightstr = String.valueOf(node.get("freight"));
		return CommonUtil.getBigDecimalPro(freightstr);

	}
	
	/**
	 * 获得京东地址的一级地址
	  * @return
	 */
	public static String getJdAddressProvince(){
		// Province lookup sends no parameters, so a null map is passed.
		return getJdApiResponse("/api/area/getProvince",null,null).getResult();
	}
	
	/**
	 * City, county and town lookups all send the parent area id under the same key, ID.
	 */
	private static Map<String, String> getAddressParam(String id){
		Map<String, String> params = new HashMap<>(1);
		params.put("ID", id);
		return params;
	}
	/**
	 * 根据地址id获得./api/area/getCity的市
	 * @param id
	 * @return
	 */
	public static String getJdAddressCity(String id){
		return getJdApiResponse("/api/area/getCity", getAddressParam(id),null).getResult();
	}
	/**
	 * 获得./api/area/getCounty的县
	 * @param id
	 * @return
	 */
	public static String getJdAddressCounty(String id){
		return getJdApiResponse("/api/area/getCounty", getAddressParam(id),null).getResult();
	}
	/**
	 * 获得./api/area/getTown的乡镇
	 * @param id
	 * @return
	 */
	public static String getAddressTown(String id){
		return getJdApiResponse("/api/area/getTown", getAddressParam(id),null).getResult();
	}
	
	
	
	/**
	 * 根据具体地址获得京东地址编码json字符串
	 * @param adress
	 * @return
	 */
	public static String getAddressJonString(String adress) {
		// An empty address returns an empty string without calling the API.
		if(adress.isEmpty())
			return "";
		Map<String, String> params = new HashMap<>(1);
		params.put("address", adress);
		logger.info("@@根据地址查询京东地址编码参数："+params);
		String addrJson = getJdApiResponse("/api/area/getJDAddressFromAddress", params,null).getResult();
		logger.info("@@根据地址查询京东地址编码:"+addrJson);
		return addrJson;
	}
	
	/**
	 * 根据经纬度查询京东地址编码
	 * @param lng
	 * @param lat
	 * @return
	 */
	public static String getAddressByLngLat(double lng, double lat){
		// JdProdUtil adjusts the coordinates and returns text. Index 0 is used as longitude and
		// index 1 as latitude.
		String[] data = JdProdUtil.adjustLngAndLat(lng, lat);
		Map<String, String> params = new HashMap<>(20);
		params.put("lng", data[0]);
		params.put("lat", data[1]);
		String addrJson = getJdApiResponse("/api/area/getJDAddressFromLatLng", params,null).getResult();
		logger.info("@@根据经纬度查询京东地址编码返回："+addrJson);
		return addrJson;
	}

	/**
	 * 获取商品的上下架状态
	 * @param skus 商品编码
	 * @return 包含商品的上下架状态的Map
	 */
	public static Map<String, String> getSkuStateMap(List<String> skus){
		Map<String,String> resultMap = new HashMap<>();
		if(skus.isEmpty()) {
			return resultMap;
		}
		Map<String, String> params = new HashMap<>(1);
		String data = String.join(",", skus);
		params.put("sku", data);

		// The result array is keyed by its sku field. A SKU absent from the response has no entry,
		// and a repeated SKU keeps its last state.
		String str = getJdApiResponse("/api/product/skuState",params,null).getResult();
		logger.info("@@批量获取商品的上下架状态 ："+str);
		JSONArray jsons = JSONArray.fromObject(str);
		Iterator<JSONObject> iterator = jsons.iterator();
		while (iterator.hasNext()) {
			JSONObject jsonObject = iterator.next();
			String state = jsonObject.getString("state");
			String sku = jsonObject.getString("sku");
			resultMap.put(sku, state);
		}
		return resultMap;
	}

	/**
	 *   功能描述: <br>
	 * 10.1	售后申请单申请
	 * @param afterSaleDto
	 * @param orgId
	 * @return JdApiResponse
	 */

	public static JdApiResponse createAfsApply(AfterSaleDto afterSaleDto,String orgId){
		// A null request returns null without calling the API; callers must handle that.
		if (afterSaleDto == null) {
			return null;
		}
		Map<String,String> params = new HashMap<>();
		// The whole DTO is sent as one JSON text under the key param, built from its toString.
		params.put("param",afterSaleDto.toString());
		logger.info("@@售后申请单申请参数afterSaleDto:"+afterSaleDto.toString());
		JdApiResponse rs = getJdApiResponse("/api/afterSale/createAfsApply", params,orgId);
		logger.info("@@售后申请单申请返回结果:"+rs);
		return rs;
	}

	    /**
	    * 功能描述: <br>
	    * @Description: 校验某订单中某商品是否可以提交售后服务
	    * @Param: [jdCOrderId子订单号, skuId商品编号]
	    * @Return: BigDecimal
	    */

	    public static BigDecimal getAvailableNumberComp(String jdCOrderId,String skuId,String orgId){
	    	Map<String,String> params = new HashMap<>();
	    	// The ids are inserted without quotes, so they must be numeric text, e.g. "123" and
	    	// "456" give {"jdOrderId":123,"skuId":456}.
	    	String param = "{\"jdOrderId\":" + jdCOrderId + ",\"skuId\":" + skuId + '}';
			params.put("param", param);
	    	logger.info( "10.3 校验某订单中某商品是否可以提交售后服务param:"
					+ param);
			BigDecimal canReturnQty = BigDecimal.ZERO;
			JdApiResponse response = null;
			try {
				response = getJdApiResponse("/api/afterSale/getAvailableNumberComp",params,orgId);
				logger.info("10.3 校验某订单中某商品是否可以提交售后服务result:" +  response.getResult());
				// Only a successful response is parsed as a quantity, so an unsuccessful one
				// returns zero. Any exception, including a non-numeric result, is logged and
				// rethrown as a KDBizException carrying the original message.
				if (response.isSuccess()) {
					canReturnQty = new BigDecimal(response.getResult());
				}
			}catch (Exception e){
				logger.error("10.3 校验某订单中某商品是否可以提交售后服务param:" +param + "\r\nres:"+ response + ResManager.loadKDString("\r\n错误堆栈信息:","JdApiUtil_0","scm-common" ) + ExceptionUtil.getStackTrace(e));
				throw new KDBizException(e.getMessage());
			}
			return canReturnQty;

		}


	/**
	 * 功能描述: <br>
	 * 10.4 根据订单号、商品编号查询支持的服务类型
	 * @param jdCOrderId
	 * @param skuId
	 * @param orgId
	 * @return java.util.List<AfterSaleServiceTypeEnum>
	 */

	public static List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String jdCOrderId, String skuId, String orgId) {
		Map<String,String> params = new HashMap<>();
		String param = "{\"jdOrderId\":" + jdCOrderId + ",\"skuId\":" + skuId + '}';
		params.put("param", param);
		logger.info("10.4 根据订单号、商品编号查询支持的服务类型param:"
				+ param);
		JdApiResponse response = null;
		try {
			response = getJdApiResponse("/api/afterSale/getCustomerExpectComp", params, orgId);
			logger.info("10.4 根据订单号、商品编号查询支持的服务类型res:" + response);
			// A blank result means no service types, so an empty list is returned. Otherwise each
			// element's code is mapped through AfterSaleServiceTypeEnum.fromVal, keeping response
			// order.
			if(StringUtils.isBlank(response.getResult())) {
				logger.info("10.4 根据订单号、商品编号查询支持的服务类型param:" + param + "\r\nres:" + response);
				return new ArrayList<>();
			}else {
				JSONArray ja = JSONArray.fromObject(response.getResult());
				return (List<AfterSaleServiceTypeEnum>) ja.stream().map(jo ->
						AfterSaleServiceTypeEnum.fromVal(((JSONObject)jo).getInt("code"))).collect(Collectors.toList());
			}
		}catch (Exception e){
			logger.error("10.4 根据订单号、商品编号查询支持的服务类型param:" + param + "\r\nres;" + response+ ResManager.loadKDString("\r\n错误堆栈信息:","JdApiUtil_0","scm-common" ) + ExceptionUtil.getStackTrace(e));
			// Every failure, including a response that is not an array or lacks a code, becomes
			// this one localised message. The details go only to the log.
			throw new KDBizException(ResManager.loadKDString("根据订单号、商品编号查询支持的服务类型接口失败，请联系管理员","JdApiUtil_1","scm-common" ));
		}

	}


	/**
	 * 功能描述: <br>
	 * 10.5 商品返回京东方式
	 * @param jdCOrderId
	 * @param skuId
	 * @param orgId
	 * @return java.util.List<ComponentExportEnum>
	 */
	public static List<ComponentExportEnum> getWareReturnJdComp(String jdCOrderId, String skuId, String orgId) {
		Map<String,String> params = new HashMap<>();
		String param = "{\"jdOrderId\":" + jdCOrderId + ",\"skuId\":" + skuId + '}';
		params.put("param", param);
		logger.info("10.5 商品返回京东方式param:" + param);
		JdApiResponse response = null;
		try {
			response = getJdApiResponse("/api/afterSale/getWareReturnJdComp", params, orgId);
			logger.info("10.5 商品返回京东方式res:" + response);
			// Unlike the 10.4 call, there is no blank-result check; anything that fails to parse
			// ends in the catch below.
			JSONArray ja = JSONArray.fromObject(response.getResult());
			return (List<ComponentExportEnum>) ja.stream().map(jo ->
					ComponentExportEnum.fromVal(((JSONObject)jo).getInt("code"))).collect(Collectors.toList());
		}catch (Exception e){
			logger.error("10.5 根据订单号、商品编号查询支持的商品返回京东方式param:" + param + "\r\nres:" + response + ResManager.loadKDString("\r\n错误堆栈信息:","JdApiUtil_0","scm-common" ) + ExceptionUtil.getStackTrace(e));
			throw new KDBizException(ResManager.loadKDString("根据订单号、商品编号查询支持的商品返回京东方式接口失败，请联系管理员","JdApiUtil_2","scm-common" ));
		}
	}


	/**
	 * 功能描述: <br>
	 * 10.6 根据客户账号和订单号分页查询服务单概要信息
	 * @param jdCOrderId
	 * @param pageIndex
	 * @param pageSize
	 * @param orgId
	 * @return java.util.List<kd.scm.common.ecapi.jd.dto.AfsServicebyCustomerPin>
	 */
	public static List<AfsServicebyCustomerPin>  getServiceListPage(String jdCOrderId, String pageIndex, String pageSize, String orgId) {
		List<AfsServicebyCustomerPin> afsSerList = new ArrayList<>();
		Map<String,String> params = new HashMap<>();
		// pageIndex and pageSize are also inserted unquoted, so they must be numeric text like the
		// order id.
		String param = "{\"jdOrderId\":" + jdCOrderId +",\"pageIndex\":" + pageIndex +",\"pageSize\":" + pageSize + '}';
		logger.info("@@查询参数："+param);
		params.put("param", param);
		JdApiResponse response = null;
		try {
			response = getJdApiResponse("/api/afterSale/getServiceListPage", params, orgId);
			logger.info("@@10.6 根据客户账号和订单号分页查询服务单概要信息:" + response);
			JSONObject jo = JSONObject.fromObject(response.getResult());
			JSONArray ja = jo.getJSONArray("serviceInfoList");
			AfsServicebyCustomerPin afsServicebyCustomerPin;
			JSONObject jsonObject;
			// Walks the array from the end, so the returned list is in reverse response order.
			for (int i=ja.size()-1;i >= 0;i--) {
				Object object = ja.get(i);
				if (object != null) {
					afsServicebyCustomerPin = new AfsServicebyCustomerPin();
					jsonObject = JSONObject.fromObject(object);
					afsServicebyCustomerPin.setAfsApplyTime(jsonObject.getString("afsApplyTime"));
					// getInt and getLong require these fields; any missing one sends the whole
					// page to the catch, and no partial list is returned.
					afsServicebyCustomerPin.setAfsServiceId(jsonObject.getInt("afsServiceId"));
					afsServicebyCustomerPin.setAfsServiceStep(jsonObject.getInt("afsServiceStep"));
					afsServicebyCustomerPin.setAfsServiceStepName(jsonObject.getString("afsServiceStepName"));
					afsServicebyCustomerPin.setCancel(jsonObject.getInt("cancel"));
					afsServicebyCustomerPin.setCustomerExpect(jsonObject.getInt("customerExpect"));
					afsServicebyCustomerPin.setCustomerExpectName(jsonObject.getString("customerExpectName"));
					afsServicebyCustomerPin.setOrderId(jsonObject.getLong("orderId"));
					afsServicebyCustomerPin.setWareId(jsonObject.getLong("wareId"));
					afsServicebyCustomerPin.setWareName(jsonObject.getString("wareName"));
					afsSerList.add(afsServicebyCustomerPin);
				}
			}
		} catch (Exception e) {
			logger.error("10.6 根据客户账号和订单号分页查询服务单概要信息param:" + param + "\r\nres:" + response + ResManager.loadKDString("\r\n错误堆栈信息:","JdApiUtil_0","scm-common" ) + ExceptionUtil.getStackTrace(e));
			throw new KDBizException(ResManager.loadKDString("根据客户账号和订单号分页查询服务单概要信息接口失败，请联系管理员","JdApiUtil_3","scm-common" ));
		}
		return afsSerList;
	}

	/**
	 * 功能描述: <br>
	 * 10.7 根据服务单号查询服务单明细信息
	 * @param afsServiceId
	 * @param appendInfoSteps
	 * @return net.sf.json.JSONObject
	 */
	public static JSONObject getServiceDetailInfo(String afsServiceId, JSONArray appendInfoSteps) {
		Map<String,String> params = new HashMap<>();
		// The appendInfoSteps array is inserted as its JSON text. The call below uses no
		// organisation id.
		String param = "{\"afsServiceId\":" + afsServiceId + ",\"appendInfoSteps\":" + appendInfoSteps +'}';
		logger.info("@@10.7 根据服务单号查询服务单明细信息查询参数："+param);
		JdApiResponse response = null;
		params.put("param", param);
		try {
			response = getJdApiResponse("/api/afterSale/getServiceDetailInfo",params,null);
			logger.info("@@10.7 根据服务单号查询服务单明细信息:"+response);
			JSONObject jo = JSONObject.fromObject(response.getResult());
			return jo;
		} catch (Exception e) {
			logger.error("10.7 根据服务单号查询服务单明细信息param:" +param + "\r\nres:" + response + ResManager.loadKDString("\r\n错误堆栈信息:","JdApiUtil_0","scm-common" ) + ExceptionUtil.getStackTrace(e));
			throw new KDBizException(ResManager.loadKDString("根据服务单号查询服务单明细信息接口失败，请联系管理员","JdApiUtil_4","scm-common" ));
		}
	}


	/**
	 * 
	 * 功能描述: <br>
	 * 取消服务单/客户放弃
	 * @param serviceIdList
	 * @param approveNotes
	 * @param orgId
	 * @return java.lang.String
	 */
	public static String auditCancel(List<Long> serviceIdList, String approveNotes, String orgId) {
		Map<String,String> params = new HashMap<>();
		// Entries equal to 0 are removed in place, so the caller's list is modified. If none
		// remain, the API is not called and an empty string is returned.
		serviceIdList.removeIf(serviceId ->serviceId == 0);
		if(serviceIdList.isEmpty()) {
			logger.info("没有有效服务单");
			return "";
		}
		// The ids become a JSON array, and approveNotes is inserted between quotes as given.
		String param = "{\"serviceIdList\":" + JSONArray.fromObject(serviceIdList) + ",\"approveNotes\":\"" + approveNotes + "\"}";
		logger.info("@@取消服务单/客户放弃param:" + param);
		params.put("param", param);
		JdApiResponse response = null;
		try {
			response = getJdApiResponse("/api/afterSale/auditCancel", params, orgId);
			// The failure thrown here is caught by the catch below and replaced with the generic
			// message, with the response text appended.
			if (!response.isSuccess()) {
				logger.info("@@取消服务单/客户放弃param:" + param + "\r\nres:" + response);
				throw new KDBizException(ResManager.loadKDString("取消京东服务单失败：","JdApiUtil_5","scm-common" ) + response.getResultMessage());
			} else {
				logger.info("@@取消服务单/客户放弃result" + response);
			}
			return response.getResult();
		} catch (Exception e) {
			logger.error("@@取消服务单/客户放弃param:" + param + "\r\nres:" + response + ResManager.loadKDString("\r\n错误堆栈信息:","JdApiUtil_0","scm-common" ) + ExceptionUtil.getStackTrace(e));
			// Callers therefore see this message for both API failures and parsing errors.
			throw new KDBizException(ResManager.loadKDString("取消服务单/客户放弃接口失败，请联系管理员:","JdApiUtil_6","scm-common" ) + response);
		}
	}
	/**
	 * 根据京东订单号，查询配送信息
	 * @param jdOrderId 京东订单号
	 * @return 配送信息
	 */
	public static JSONArray getOrderTrack(String jdOrderId) {
		Map<String, String> params = new HashMap<>();
		params.put("jdOrderId", jdOrderId);
		JdApiResponse response = getJdApiResponse("/api/order/orderTrack",params,null);
		logger.info("7.15 查询配送信息接口res:" + response);
		// Expects the result to be an object holding the orderTrack array; exceptions are not
		// caught here.
		JSONObject jo = JSONObject.fromObject(response.getResult());
		return jo.getJSONArray("orderTrack");
	}


	/**
	 * @Description:11.8 订单号查询发票物流信息
	 * @Param: [jdOrderId订单号]
	 * @return: net.sf.json.JSONArray
	 */

	public static JSONArray queryDeliveryNo(String jdOrderId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("jdOrderId", jdOrderId);
		logger.info("11.8 订单号查询发票物流信息param:" +params);
		JdApiResponse response = getJdApiResponse("/api/invoice/queryDeliveryNo", params,null);
		logger.info("11.8 订单号查询发票物流信息res:" + response);
		// The result is parsed directly as an array. Failures propagate to the caller.
		JSONArray ja = JSONArray.fromObject(response.getResult());
		return ja;
	}

	/**
	 * 功能描述: <br>
	 * 12.5 查询银行汇款识别码页面地址
	 */

	public static String selectRemittanceCode(int payMethod,int cardType,String businessId,int mergeType,int payChannelType,String phone,int virtualType,BigDecimal amount) {
		// Every numeric argument is sent as decimal text, and amount uses BigDecimal's string
		// form.
		Map<String,String> params = new HashMap<>();
		params.put("payMethod",String.valueOf(payMethod));
		params.put("cardType",String.valueOf(cardType));
		params.put("businessId",businessId);
		params.put("mergeType",String.valueOf(mergeType));
		params.put("payChannelType",String.valueOf(payChannelType));
		params.put("phone",phone);
		params.put("virtualType",String.valueOf(virtualType));
		params.put("amount",String.valueOf(amount));

		logger.info("12.5 获取汇款识别码参数:" + JSONObject.fromObject(params));
		try {
			JdApiResponse response = getJdApiResponse("/api/price/selectRemittanceCode", params,null);
			logger.info("12.5 获取汇款识别码res:"+response);
			JSONObject jo = JSONObject.fromObject(response.getResult());
			// A response without httpURL gives an empty string, the same value returned on an
			// EcApiException.
			if(!jo.containsKey("httpURL")) {
				return "";
			}else {
				return jo.getString("httpURL");
			}
		} catch (EcApiException e) {
			logger.info("12.5 获取汇款识别码失败，" + ExceptionUtil.getStackTrace(e));
			return "";
		}
	}


	/**
	 * 功能描述: <br>
	 * 7.15 查询配送预计送达时间
	 */

	public static String getPromiseTips(String skuId, String province, String city, String county, String town) {
		Map<String, String> params = new HashMap<>(1024);
		params.put("skuId", skuId);
		// The quantity is fixed at 1. String.valueOf turns a null area part into the text "null".
		params.put("num", "1");
		params.put("province", String.valueOf(province));
		params.put("city", String.valueOf(city));
		params.put("county", String.valueOf(county));
		params.put("town", String.valueOf(town));
		logger.info("7.15 查询配送预计送达时间参数:" + JSONObject.fromObject(params));
		try {
			JdApiResponse response = getJdApiResponse("/api/order/getPromiseTips", params, null);
			logger.info("7.15 查询配送预计送达时间res:" + response);
			// A null result is returned as an empty string, so callers can rely on a non-null
			// value.
			if (response.getResult() == null) {
				return "";
			} else {
				return response.getResult();
			}
		} catch (EcApiException e) {
			logger.error("7.15 查询配送预计送达时间失败，" + ExceptionUtil.getStackTrace(e));
			return "";
		}
	}
	/*
	功能:获取商品无理由退货类型
	入参：商品编码
	返回：商品编码对应的无理由退货类型名称
	 */
	public static Map<String, String> getNoReasonToReturnType(String skuIds) {
		Map<String, String> resultMap = new HashMap<>(1024);

		// skuIds is passed through unchanged. The noReasonToReturn extension asks the check API
		// for each SKU's return type.
		Map<String, String> params = new HashMap<>(2);
		params.put("skuIds",skuIds);
		params.put("queryExts","noReasonToReturn");
		logger.info("4.6 验证商品可售性-无理由退货类型" + JSONObject.fromObject(params));
		String result = null;
		try {
			result = getJdApiResponse("/api/product/check", params, null).getResult();
			logger.info("4.6 验证商品可售性-无理由退货类型res:"+result);
			if (result != null) {
				JSONArray jsonArr = JSONArray.fromObject(result);
				for(Object item : jsonArr){
					JSONObject jsonObject = (JSONObject) item;
					String sku = jsonObject.getString("skuId");
					String noReasonToReturn = jsonObject.getString("noReasonToReturn");//无理由退货类型
					// Each code is turned into its display name through MalNoReasonToReturnEnum.
					// On an EcApiException, the map keeps whatever entries were added before the
					// failure.
					resultMap.put(sku, MalNoReasonToReturnEnum.fromVal(noReasonToReturn).getName());
				}
			}
		}catch(EcApiException e){
			logger.error("4.6 验证商品可售性-无理由退货类型查询失败，" + ExceptionUtil.getStackTrace(e));
		}
		return resultMap;
	}
	//9.1	获取消息
	public static Map<String, String> getMessage(String type) {
		Map<String,String> resultMap = new HashMap<>(1024);
		Map<String,String> params = new HashMap<>(1);
		params.put("type",type);
		logger.info("消息Type类型："+type);
		try{
			// Any exception is logged and swallowed, so a failure returns an empty or partially
			// filled map of message id to content.
			String result = getJdApiResponse("/api/message/get",params,null).getResult();
			if(StringUtils.isNotBlank(result)){
				JSONArray jsonArr = JSONArray.fromObject(result);
				for(Object item : jsonArr){
					JSONObject jsonObject = (JSONObject) item;
					String id = jsonObject.getString("id");//消息唯一标示
					String info = jsonObject.getString("result");//消息内容
					resultMap.put(id,info);
				}
			}
		}catch (Exception e){
			logger.info("本次消费消息异常："+ExceptionUtil.getStackTrace(e));
		}
		logger.info("本次更新的信息："+resultMap);
		return resultMap;
	}

	//9.2	删除消息
	public static boolean delMessage(String idStr) {
		Map<String,String> params = new HashMap<>(1);
		params.put("id",idStr);
		logger.info("本次删除的信息参数："+idStr);
		// Failures are not caught here. The method returns true only when the result is exactly
		// "true"; a blank or any other result gives false.
		String result = getJdApiResponse("/api/message/del",params,null).getResult();
		logger.info("本次删除的信息结果："+result);
		if(StringUtils.isNotBlank(result) && StringUtils.equals("true",result)){
			return true;
		}
		return false;
	}

}
