package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Turns JD product answers into GoodsInfo/SkuGoodsInfo and builds the JSON parameters of the JD product calls.
 */
public class JdProdUtil {

	/**
	 * Only static helpers; no instances are made.
	 */
	private JdProdUtil() {
	}

	/** A product from a search hit: {wareId, wareName, brand, imageUrl, catId}. */
	public static GoodsInfo getJdProductInfo(JSONObject hit) {
		GoodsInfo goods = new GoodsInfo();
		goods.setProductId(hit.optString("wareId"));
		goods.setName(hit.optString("wareName"));
		goods.setBrand(hit.optString("brand"));
		goods.setImagePath(hit.optString("imageUrl"));
		goods.setCategory(hit.optString("catId"));
		return goods;
	}

	/** Puts each product's prices (looked up by its SKU) on it; products without prices keep none. */
	public static void setJdProductInfoPrice(List<GoodsInfo> goodsList, Map<String, PriceInfo> priceMap) {
		for (GoodsInfo goods : goodsList) {
			// Looked up by product ID, which for search hits is the wareId. A product missing from
			// the map gets null passed to setPriceInfo.
			goods.setPriceInfo(priceMap.get(goods.getProductId()));
		}
	}

	/** The brief product data of a getDetail answer: SKU, name, brand, picture, category, unit and state. */
	public static GoodsInfo getJdProductInfo4Detail(JSONObject detail) {
		GoodsInfo goods = new GoodsInfo();
		goods.setProductId(detail.optString("sku"));
		goods.setName(detail.optString("name"));
		goods.setBrand(detail.optString("brandName"));
		goods.setImagePath(detail.optString("imagePath"));
		goods.setCategory(detail.optString("category"));
		goods.setUnit(detail.optString("saleUnit"));
		goods.setState(detail.optString("state"));
		return goods;
	}

	/** The full product data of a getDetail answer (text): the brief data plus model, weight, origin, packing list,
	 * introduction, specification and whether JD delivers it. */
	public static GoodsInfo getJdProdInfo4Detail(String detailStr) {
		JSONObject detail = JSONObject.fromObject(detailStr);
		GoodsInfo goods = getJdProductInfo4Detail(detail);
		goods.setModel(detail.optString("model"));
		goods.setWeight(detail.optString("weight"));
		goods.setProductArea(detail.optString("productArea"));
		goods.setWareQD(detail.optString("wareQD"));
		goods.setIntroduction(detail.optString("introduction"));
		goods.setParam(detail.optString("param"));
		// optInt gives 0 for a missing or non-numeric flag, so only an explicit 1 counts as JD
		// logistics.
		goods.setJdLogistics(detail.optInt("isJDLogistics") == 1);
		return goods;
	}

	/**
	 * The sale attributes of a getSimilarSku answer: [{dim, saleName, saleAttrList:[{imagePath, saleValue, skuIds}]}],
	 * one SkuGoodsInfo per attribute value.
	 */
	public static List<SkuGoodsInfo> getJdInfoSimilarSku(String similarStr) {
		List<SkuGoodsInfo> result = new ArrayList<>();
		// A null answer yields an empty list rather than an exception.
		if (similarStr == null) {
			return result;
		}
		JSONArray dims = JSONArray.fromObject(similarStr);
		for (int i = 0; i < dims.size(); i++) {
			JSONObject dim = dims.getJSONObject(i);
			JSONArray attrs = dim.optJSONArray("saleAttrList");
			// A dimension without saleAttrList adds nothing. Each attribute value becomes its own
			// entry carrying its dimension's dim and saleName.
			for (int j = 0; attrs != null && j < attrs.size(); j++) {
				JSONObject attr = attrs.getJSONObject(j);
				SkuGoodsInfo info = new SkuGoodsInfo();
				info.setDim(dim.optInt("dim"));
				info.setSaleName(dim.optString("saleName"));
				info.setSaleValue(attr.optString("saleValue"));
				info.setImagePath(attr.optString("imagePath"));
				JSONArray skuIds = attr.optJSONArray("skuIds");
				for (int k = 0; skuIds != null && k < skuIds.size(); k++) {
					// Relies on getSkuIds() returning a list that can be added to. A value without
					// skuIds keeps that list empty.
					info.getSkuIds().add(skuIds.getString(k));
				}
				result.add(info);
			}
		}
		return result;
	}

	/** SKUs as JD's [{"skuId":..,"num":1}], one of each. */
	public static String convertList2JdJson(List<String> skus) {
		JSONArray array = new JSONArray();
		for (String sku : skus) {
			array.add(skuNum(sku, 1));
		}
		return array.toString();
	}

	/** SKUs and numbers as JD's [{"skuId":..,"num":..}]. */
	public static String convertMap2JdJson(Map<String, Integer> skuNumMap) {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, Integer> entry : skuNumMap.entrySet()) {
			// A null count is sent as 0.
			array.add(skuNum(entry.getKey(), entry.getValue() == null ? 0 : entry.getValue()));
		}
		return array.toString();
	}

	private static JSONObject skuNum(String sku, int num) {
		JSONObject node = new JSONObject();
		// The SKU is trimmed and sent as a number, not a string. A null or non-numeric SKU throws
		// here.
		node.put("skuId", Long.valueOf(sku.trim()));
		node.put("num", num);
		return node;
	}

	/**
	 * Longitude and latitude as JD takes them: 6 decimals, and swapped when they were given the wrong way round (a
	 * latitude beyond ±90 with a longitude within it).
	 */
	public static String[] adjustLngAndLat(double lng, double lat) {
		// Example: lng 39.9, lat 116.4 swap and return ["116.400000", "39.900000"]. If both are
		// beyond 90 or both are within it, nothing is swapped.
		if (Math.abs(lat) > 90 && Math.abs(lng) <= 90) {
			double swap = lat;
			lat = lng;
			lng = swap;
		}
		return new String[] { scale6(lng), scale6(lat) };
	}

	private static String scale6(double value) {
		// BigDecimal.valueOf rounds the decimal form of the double, so 116.3974285 gives
		// "116.397429". toPlainString keeps a tiny value like 1E-7 as "0.000000" rather than in
		// exponent form.
		return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).toPlainString();
	}
}
