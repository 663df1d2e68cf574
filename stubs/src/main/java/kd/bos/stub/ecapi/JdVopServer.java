// Replacement for the JD VOP e-commerce API server (bizapi.jd.com), not the real server: a loopback HTTP server
// that keeps the goods, orders, invoices, after-sale services and messages it is given and answers from them.
package kd.bos.stub.ecapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The JD side of the mall: its client account (OAuth tokens), goods with prices and stock, areas and categories,
 * orders (split into child orders by goods group), invoices of invoice requests (markId), after-sale services and
 * the message queue. Every {@code /api/...} call is a form POST that must carry a token this server issued; the
 * answer is JD's envelope {success, resultCode, resultMessage, result}. The public methods other than
 * start/stop/getUrl are what JD's own staff and systems do (add goods, ship, deliver, cancel, issue invoices, move
 * an after-sale service on); they are for examples and tests.
 */
public class JdVopServer {

	/** Answer code of an invoice request whose invoices are issued. */
	public static final String INVOICE_ISSUED = "0004";
	/** Answer code of an invoice request that JD is still working on. */
	public static final String INVOICE_PROCESSING = "3301";
	/** Answer code of a rejected invoice request. */
	public static final String INVOICE_REJECTED = "3302";

	private static final Map<Integer, String> STEP_NAMES = new HashMap<>();
	private static final Map<Integer, String> EXPECT_NAMES = new HashMap<>();
	private static final Map<Integer, String> PICKWARE_NAMES = new HashMap<>();

	static {
		// answers go out at once (no Nagle delay between the header and body segments); read when the JDK's
		// HTTP server is first used
		System.setProperty("sun.net.httpserver.nodelay", "true");
		String[] steps = { "10", "申请阶段", "20", "审核不通过", "21", "客服审核", "22", "商家审核", "31", "京东收货", "32", "商家收货",
				"33", "京东处理", "34", "商家处理", "40", "用户确认", "50", "完成", "60", "取消" };
		for (int i = 0; i < steps.length; i += 2) {
			STEP_NAMES.put(Integer.valueOf(steps[i]), steps[i + 1]);
		}
		EXPECT_NAMES.put(10, "退货");
		EXPECT_NAMES.put(20, "换货");
		EXPECT_NAMES.put(30, "维修");
		PICKWARE_NAMES.put(4, "上门取件");
		PICKWARE_NAMES.put(7, "客户送货");
		PICKWARE_NAMES.put(40, "客户发货");
	}

	/** A product JD sells. Prices are tax-inclusive; the naked price is worked out from the tax rate (percent). */
	public static class Goods {
		public String sku;
		public String name;
		public String brand = "";
		public String category = "";
		public String unit = "个";
		public BigDecimal price;
		public BigDecimal jdPrice;
		public BigDecimal taxRate = new BigDecimal("13");
		public int stock;
		public int state = 1;
		public String noReasonToReturn = "1";
		public boolean jdLogistics = true;
		/** Goods of different groups ship from different warehouses: an order holding several is split. */
		public String group = "";
		/** Goods of one series are the same product in other sale attributes (spec name and value). */
		public String series;
		public String specName = "规格";
		public String specValue = "";
		public List<String> images = new ArrayList<>();
		public String introduction = "";
		public List<Integer> afterSaleTypes = new ArrayList<>(Arrays.asList(10, 20));

		BigDecimal naked() {
			return price.multiply(new BigDecimal("100")).divide(taxRate.add(new BigDecimal("100")), 2,
					RoundingMode.HALF_UP);
		}
	}

	/** One line of an order. */
	public static class Line {
		public String sku;
		public int num;
		BigDecimal price;
		BigDecimal naked;
		BigDecimal taxRate;
		String name;

		BigDecimal amount() {
			return price.multiply(BigDecimal.valueOf(num));
		}

		BigDecimal nakedAmount() {
			return naked.multiply(BigDecimal.valueOf(num));
		}
	}

	/** An order: a parent (pOrder "0") with its child orders, or a child order. */
	public static class Order {
		public String id;
		public String parentId = "0";
		public String thirdOrder;
		public List<Line> lines = new ArrayList<>();
		public List<String> children = new ArrayList<>();
		public BigDecimal freight = BigDecimal.ZERO;
		/** 1 valid, 0 cancelled. */
		public int orderState = 1;
		/** 0 stock held (waiting for confirmation), 1 confirmed. */
		public int submitState;
		/** Delivery: 0 new, 1 delivered, 2 refused. */
		public int state;
		/** JD's detailed state: 1 new, 8 waiting to leave the warehouse, 15 on the way, 19 finished. */
		public int jdOrderState = 1;
		public List<JSONObject> track = new ArrayList<>();
	}

	/** An invoice request (markId) of some orders, and the invoices JD issued for it. */
	public static class InvoiceApply {
		public String markId;
		public List<String> orderIds = new ArrayList<>();
		public String code = INVOICE_PROCESSING;
		public String message = "开票中";
		public List<Invoice> invoices = new ArrayList<>();
	}

	/** An issued invoice and the order lines it covers. */
	public static class Invoice {
		public String invoiceId;
		public String invoiceCode;
		public String invoiceType;
		public Date invoiceDate = new Date();
		public List<JSONObject> skuDetails = new ArrayList<>();
		BigDecimal naked = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal taxRate = BigDecimal.ZERO;
	}

	/** One after-sale service: one unit of a product of an order. */
	public static class AfsService {
		public int id;
		public String orderId;
		public String sku;
		public int customerExpect;
		public int pickwareType;
		public int step = 10;
		public int cancel;
		public Date applyTime = new Date();
		public String questionDesc;
	}

	private final String clientId;
	private final String clientSecret;
	private final HttpServer server;
	private final Set<String> tokens = new HashSet<>();
	private final Map<String, Goods> goods = new LinkedHashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final Map<String, InvoiceApply> invoiceApplies = new LinkedHashMap<>();
	private final Map<Integer, AfsService> services = new LinkedHashMap<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final Map<Integer, Object[]> areas = new LinkedHashMap<>();
	private final Map<Integer, Object[]> categories = new HashMap<>();
	private final AtomicLong ids = new AtomicLong(230000000000L);
	/** Orders below this amount pay the freight. */
	public BigDecimal freeFreightFrom = new BigDecimal("99");
	public BigDecimal freight = new BigDecimal("6");
	public String returnAddress = "北京市大兴区京东售后中心";
	public String returnTel = "400-606-5500";
	public String returnContact = "京东售后";

	private JdVopServer(String clientId, String clientSecret) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this::handle);
	}

	/** Starts a server on a free loopback port that gives tokens to the given client account. */
	public static JdVopServer start(String clientId, String clientSecret) {
		try {
			JdVopServer jd = new JdVopServer(clientId, clientSecret);
			jd.server.start();
			return jd;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, in place of https://bizapi.jd.com. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// ---------------------------------------------------------------- JD's side

	public synchronized Goods addGoods(String sku, String name, String price, int stock) {
		Goods g = new Goods();
		g.sku = sku;
		g.name = name;
		g.price = new BigDecimal(price);
		g.jdPrice = g.price;
		g.stock = stock;
		g.images.add("jfs/t1/" + sku + "/main.jpg");
		goods.put(sku, g);
		return g;
	}

	public synchronized void addArea(int id, int parentId, String name) {
		areas.put(id, new Object[] { parentId, name });
	}

	public synchronized void addArea(int id, int parentId, String name, double lng, double lat) {
		areas.put(id, new Object[] { parentId, name, lng, lat });
	}

	public synchronized void addCategory(int cid, int parentId, String name, int catClass) {
		categories.put(cid, new Object[] { parentId, name, catClass });
	}

	public synchronized Order getOrder(String jdOrderId) {
		return orders.get(jdOrderId);
	}

	public synchronized void ship(String jdOrderId) {
		for (Order o : withChildren(jdOrderId)) {
			o.jdOrderState = 15;
			track(o, "您的订单已出库，正在配送途中");
		}
	}

	public synchronized void deliver(String jdOrderId) {
		for (Order o : withChildren(jdOrderId)) {
			o.state = 1;
			o.jdOrderState = 19;
			track(o, "您的订单已妥投");
		}
	}

	/** JD cancels the order (and its child orders) and puts a type-10 message for it. */
	public synchronized void cancel(String jdOrderId) {
		for (Order o : withChildren(jdOrderId)) {
			o.orderState = 0;
			track(o, "订单已取消");
		}
		JSONObject result = new JSONObject();
		result.put("orderId", Long.valueOf(jdOrderId));
		addMessage(10, result);
	}

	/** The buyer's invoice request for the orders (what the invoice submit call would register). */
	public synchronized InvoiceApply applyInvoice(String markId, String... jdOrderIds) {
		InvoiceApply apply = new InvoiceApply();
		apply.markId = markId;
		apply.orderIds.addAll(Arrays.asList(jdOrderIds));
		invoiceApplies.put(markId, apply);
		return apply;
	}

	/**
	 * JD issues one invoice of the request's orders: every line in full when skuNums is null, else only the listed
	 * SKUs with the given numbers.
	 */
	public synchronized Invoice issueInvoice(String markId, String invoiceType, Map<String, Integer> skuNums) {
		InvoiceApply apply = invoiceApplies.get(markId);
		Invoice inv = new Invoice();
		inv.invoiceId = String.valueOf(ids.incrementAndGet() % 100000000L);
		inv.invoiceCode = "0110" + (ids.get() % 100000000L);
		inv.invoiceType = invoiceType;
		for (String orderId : apply.orderIds) {
			for (Order o : leaves(orders.get(orderId))) {
				for (Line line : o.lines) {
					if (skuNums != null && !skuNums.containsKey(line.sku)) {
						continue;
					}
					int num = skuNums == null ? line.num : Math.min(line.num, skuNums.get(line.sku));
					JSONObject d = new JSONObject();
					d.put("jdOrderId", Long.valueOf(o.id));
					d.put("skuId", Long.valueOf(line.sku));
					d.put("skuName", line.name);
					d.put("num", num);
					d.put("price", line.price);
					d.put("amount", line.price.multiply(BigDecimal.valueOf(num)));
					inv.skuDetails.add(d);
					inv.amount = inv.amount.add(line.price.multiply(BigDecimal.valueOf(num)));
					inv.naked = inv.naked.add(line.naked.multiply(BigDecimal.valueOf(num)));
					inv.taxRate = line.taxRate;
				}
			}
		}
		apply.invoices.add(inv);
		apply.code = INVOICE_ISSUED;
		apply.message = "开票完成";
		return inv;
	}

	public synchronized void rejectInvoice(String markId, String reason) {
		InvoiceApply apply = invoiceApplies.get(markId);
		apply.code = INVOICE_REJECTED;
		apply.message = reason;
	}

	/** JD moves an after-sale service on (20 refused, 40 waiting for the customer, 50 finished, ...). */
	public synchronized void setServiceStep(int afsServiceId, int step) {
		services.get(afsServiceId).step = step;
	}

	public synchronized List<JSONObject> getMessages() {
		return new ArrayList<>(messages);
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		String contentType = "application/json;charset=UTF-8";
		try {
			if (path.startsWith("/file/invoice/")) {
				answer = invoiceFile(path.substring("/file/invoice/".length()).replace(".pdf", ""));
				contentType = "application/pdf";
			} else {
				Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
				JSONObject body;
				if ("/oauth2/accessToken".equals(path)) {
					body = accessToken(form);
				} else if (!tokens.contains(form.get("token"))) {
					body = fail("1004", "token已过期或不存在");
				} else {
					body = api(path, form);
				}
				answer = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		} catch (RuntimeException e) {
			answer = JSON.toJSONString(fail("5001", "服务异常：" + e)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
		}
		if (answer != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}

	private JSONObject api(String path, Map<String, String> f) {
		switch (path) {
		case "/api/search/search":
			return search(f.get("keyword"));
		case "/api/price/getSellPrice":
			return sellPrice(f.get("sku"));
		case "/api/product/getDetail":
			return detail(f.get("sku"));
		case "/api/product/getSimilarSku":
			return similar(f.get("skuId"));
		case "/api/product/getCategory":
			return category(f.get("cid"));
		case "/api/stock/getNewStockById":
			return stock(f.get("skuNums"), f.get("area"));
		case "/api/product/skuImage":
			return images(f.get("sku"));
		case "/api/product/skuState":
		case "/api/product/check":
			return skuStates(f.containsKey("skuIds") ? f.get("skuIds") : f.get("sku"));
		case "/api/area/getProvince":
			return areaChildren(0);
		case "/api/area/getCity":
		case "/api/area/getCounty":
		case "/api/area/getTown":
			return areaChildren(Integer.parseInt(f.get("ID")));
		case "/api/area/getJDAddressFromAddress":
			return addressOf(f.get("address"));
		case "/api/area/getJDAddressFromLatLng":
			return addressAt(Double.parseDouble(f.get("lng")), Double.parseDouble(f.get("lat")));
		case "/api/order/getFreight":
			return ok(freightOf(JSON.parseArray(f.get("sku"))));
		case "/api/order/getPromiseTips":
			return promiseTips(f.get("skuId"), Integer.parseInt(f.getOrDefault("num", "1")));
		case "/api/order/submit":
			return submit(f);
		case "/api/order/confirmOrder":
			return confirm(f.get("jdOrderId"));
		case "/api/order/selectJdOrder":
			return selectOrder(f.get("jdOrderId"), String.valueOf(f.get("queryExts")).contains("jdOrderState"));
		case "/api/order/orderTrack":
			return orderTrack(f.get("jdOrderId"));
		case "/api/order/confirmReceived":
			return confirmReceived(f.get("jdOrderId"));
		case "/api/price/selectRemittanceCode":
			return remittanceCode(f.get("businessId"));
		case "/api/invoice/select":
			return invoiceSelect(f.get("markId"));
		case "/api/invoice/getInvoiceList":
			return invoiceList(f.get("jdOrderId"), f.get("ivcType"));
		case "/api/invoice/queryInvoiceItem":
			return invoiceItems(f.get("invoiceId"), f.get("invoiceCode"));
		case "/api/invoice/queryDeliveryNo":
			return invoiceDelivery(f.get("jdOrderId"));
		case "/api/afterSale/createAfsApply":
			return afsApply(JSON.parseObject(f.get("param")));
		case "/api/afterSale/getAvailableNumberComp":
		case "/api/afterSale/getCustomerExpectComp":
		case "/api/afterSale/getWareReturnJdComp":
			return afsComp(path, JSON.parseObject(f.get("param")));
		case "/api/afterSale/getServiceListPage":
			return afsList(JSON.parseObject(f.get("param")));
		case "/api/afterSale/getServiceDetailInfo":
			return afsDetail(JSON.parseObject(f.get("param")).getIntValue("afsServiceId"));
		case "/api/afterSale/auditCancel":
			return afsCancel(JSON.parseObject(f.get("param")).getJSONArray("serviceIdList"));
		case "/api/message/get":
			return messagesOf(Integer.parseInt(f.get("type")));
		case "/api/message/del":
			return delMessages(f.get("id"));
		default:
			return fail("0404", "接口不存在：" + path);
		}
	}

	private JSONObject accessToken(Map<String, String> f) {
		if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) {
			return fail("2011", "client_id或client_secret不正确");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		// Issued tokens stay accepted until the server stops, so the expires_in of 86400 seconds
		// answered below is never enforced here. Only /oauth2/accessToken issues a token; any
		// other path without a listed token gets the 1004 failure.
		tokens.add(token);
		JSONObject result = new JSONObject();
		result.put("access_token", token);
		result.put("expires_in", 86400);
		result.put("uid", f.get("username"));
		return ok(result);
	}

	// ---------------------------------------------------------------- catalogue

	private JSONObject search(String keyword) {
		JSONArray hits = new JSONArray();
		for (Goods g : goods.values()) {
			if (g.state == 1 && keyword != null && (g.name.contains(keyword) || g.brand.contains(keyword))) {
				JSONObject hit = new JSONObject();
				hit.put("wareId", g.sku);
				hit.put("wareName", g.name);
				hit.put("brand", g.brand);
				hit.put("imageUrl", g.images.isEmpty() ? "" : g.images.get(0));
				hit.put("catId", g.category);
				hits.add(hit);
			}
		}
		JSONObject result = new JSONObject();
		result.put("resultCount", hits.size());
		result.put("hitResult", hits.isEmpty() ? null : hits);
		return ok(result);
	}

	private JSONObject sellPrice(String skus) {
		JSONArray prices = new JSONArray();
		for (String sku : skus.split(",")) {
			Goods g = goods.get(sku.trim());
			if (g != null) {
				JSONObject p = new JSONObject();
				p.put("skuId", Long.valueOf(g.sku));
				p.put("price", g.price);
				p.put("jdPrice", g.jdPrice);
				p.put("tax", g.taxRate);
				p.put("nakedPrice", g.naked());
				p.put("taxPrice", g.price.subtract(g.naked()));
				prices.add(p);
			}
		}
		return ok(prices);
	}

	private JSONObject detail(String sku) {
		Goods g = goods.get(sku);
		if (g == null) {
			return fail("3405", "商品" + sku + "不存在");
		}
		JSONObject d = new JSONObject();
		d.put("sku", Long.valueOf(g.sku));
		d.put("name", g.name);
		d.put("brandName", g.brand);
		d.put("imagePath", g.images.isEmpty() ? "" : g.images.get(0));
		d.put("category", g.category);
		d.put("saleUnit", g.unit);
		d.put("state", g.state);
		d.put("model", g.specValue);
		d.put("introduction", g.introduction);
		d.put("param", g.specName + ":" + g.specValue);
		d.put("isJDLogistics", g.jdLogistics ? 1 : 0);
		return ok(d);
	}

	private JSONObject similar(String sku) {
		Goods g = goods.get(sku);
		JSONArray dims = new JSONArray();
		if (g != null && g.series != null) {
			Map<String, JSONObject> values = new LinkedHashMap<>();
			for (Goods other : goods.values()) {
				if (g.series.equals(other.series)) {
					JSONObject attr = values.computeIfAbsent(other.specValue, v -> {
						JSONObject a = new JSONObject();
						a.put("saleValue", v);
						a.put("imagePath", other.images.isEmpty() ? "" : other.images.get(0));
						a.put("skuIds", new JSONArray());
						return a;
					});
					attr.getJSONArray("skuIds").add(Long.valueOf(other.sku));
				}
			}
			JSONObject dim = new JSONObject();
			dim.put("dim", 1);
			dim.put("saleName", g.specName);
			dim.put("saleAttrList", new ArrayList<>(values.values()));
			dims.add(dim);
		}
		return ok(dims);
	}

	private JSONObject category(String cid) {
		Object[] c = categories.get(Integer.valueOf(cid));
		if (c == null) {
			return fail("3406", "分类" + cid + "不存在");
		}
		JSONObject result = new JSONObject();
		result.put("catId", Integer.valueOf(cid));
		result.put("parentId", c[0]);
		result.put("name", c[1]);
		result.put("catClass", c[2]);
		result.put("state", 1);
		return ok(result);
	}

	private JSONObject stock(String skuNums, String area) {
		JSONArray result = new JSONArray();
		for (Object o : JSON.parseArray(skuNums)) {
			JSONObject skuNum = (JSONObject) o;
			Goods g = goods.get(skuNum.getString("skuId"));
			if (g == null) {
				result.add(null);
				continue;
			}
			int num = skuNum.getIntValue("num");
			String state = g.stock <= 0 ? "34" : (g.stock < num ? "36" : "33");
			JSONObject s = new JSONObject();
			s.put("skuId", Long.valueOf(g.sku));
			// The area is only echoed back: each product has a single stock count for every area,
			// so the state comes from that count and the wanted number alone.
			s.put("areaId", area);
			s.put("stockStateId", Integer.valueOf(state));
			s.put("stockStateDesc", "33".equals(state) ? "有货" : ("34".equals(state) ? "无货" : "预订"));
			s.put("remainNum", Math.max(g.stock, 0));
			result.add(s);
		}
		return ok(result);
	}

	private JSONObject images(String skus) {
		JSONObject result = new JSONObject();
		for (String sku : skus.split(",")) {
			JSONArray pics = new JSONArray();
			Goods g = goods.get(sku.trim());
			for (int i = 0; g != null && i < g.images.size(); i++) {
				JSONObject pic = new JSONObject();
				pic.put("path", g.images.get(i));
				pic.put("isPrimary", i == 0 ? 1 : 0);
				pic.put("orderSort", String.valueOf(i + 1));
				pics.add(pic);
			}
			result.put(sku.trim(), pics);
		}
		return ok(result);
	}

	private JSONObject skuStates(String skus) {
		JSONArray result = new JSONArray();
		for (String sku : skus.split(",")) {
			Goods g = goods.get(sku.trim());
			if (g != null) {
				JSONObject s = new JSONObject();
				s.put("sku", Long.valueOf(g.sku));
				s.put("skuId", Long.valueOf(g.sku));
				s.put("name", g.name);
				s.put("state", g.state);
				s.put("saleState", g.state);
				s.put("noReasonToReturn", Integer.valueOf(g.noReasonToReturn));
				result.add(s);
			}
		}
		return ok(result);
	}

	private JSONObject areaChildren(int parentId) {
		JSONObject result = new JSONObject(true);
		for (Map.Entry<Integer, Object[]> a : areas.entrySet()) {
			if (((Integer) a.getValue()[0]) == parentId) {
				result.put((String) a.getValue()[1], a.getKey());
			}
		}
		return parentId != 0 && !areas.containsKey(parentId) ? fail("3501", "地址" + parentId + "不存在") : ok(result);
	}

	private JSONObject addressOf(String address) {
		int parent = 0;
		List<Integer> path = new ArrayList<>();
		boolean found = true;
		while (found) {
			found = false;
			for (Map.Entry<Integer, Object[]> a : areas.entrySet()) {
				if (((Integer) a.getValue()[0]) == parent && address.contains((String) a.getValue()[1])) {
					parent = a.getKey();
					path.add(parent);
					found = true;
					break;
				}
			}
		}
		return path.isEmpty() ? fail("3502", "地址无法解析：" + address) : ok(addressJson(path));
	}

	private JSONObject addressAt(double lng, double lat) {
		Integer nearest = null;
		double best = Double.MAX_VALUE;
		for (Map.Entry<Integer, Object[]> a : areas.entrySet()) {
			Object[] v = a.getValue();
			if (v.length > 2) {
				double d = Math.pow((Double) v[2] - lng, 2) + Math.pow((Double) v[3] - lat, 2);
				if (d < best) {
					best = d;
					nearest = a.getKey();
				}
			}
		}
		if (nearest == null) {
			return fail("3502", "经纬度无法解析");
		}
		List<Integer> path = new ArrayList<>();
		for (Integer id = nearest; id != null && id != 0; id = (Integer) areas.get(id)[0]) {
			path.add(0, id);
		}
		return ok(addressJson(path));
	}

	private JSONObject addressJson(List<Integer> path) {
		String[] levels = { "province", "city", "county", "town" };
		JSONObject result = new JSONObject(true);
		for (int i = 0; i < levels.length; i++) {
			result.put(levels[i] + "Id", i < path.size() ? path.get(i) : 0);
			result.put(levels[i] + "Name", i < path.size() ? areas.get(path.get(i))[1] : "");
		}
		return result;
	}

	private JSONObject freightOf(JSONArray skuNums) {
		BigDecimal total = BigDecimal.ZERO;
		for (Object o : skuNums) {
			JSONObject skuNum = (JSONObject) o;
			Goods g = goods.get(skuNum.getString("skuId"));
			if (g != null) {
				total = total.add(g.price.multiply(BigDecimal.valueOf(skuNum.getIntValue("num"))));
			}
		}
		JSONObject result = new JSONObject();
		// Freight is a flat fee when the tax-inclusive total of the known products is below
		// freeFreightFrom, else zero. Only the sku list of the form is read, so no delivery
		// address is taken into account and remote-area freight is always 0.
		BigDecimal f = total.compareTo(freeFreightFrom) < 0 ? freight : BigDecimal.ZERO;
		result.put("freight", f);
		result.put("baseFreight", f);
		result.put("remoteRegionFreight", 0);
		return result;
	}

	private JSONObject promiseTips(String sku, int num) {
		Goods g = goods.get(sku);
		if (g == null) {
			return fail("3405", "商品" + sku + "不存在");
		}
		// Only two fixed texts are given: one day when the stock covers the number, seven days
		// otherwise. Nothing else in the form is read.
		return ok(g.stock >= num ? "预计1天内送达" : "预计7天内送达");
	}

	// ---------------------------------------------------------------- orders

	private JSONObject submit(Map<String, String> f) {
		for (Order o : orders.values()) {
			if (f.get("thirdOrder") != null && f.get("thirdOrder").equals(o.thirdOrder)) {
				JSONObject result = new JSONObject();
				result.put("jdOrderId", Long.valueOf(o.id));
				JSONObject answer = fail("0008", "重复下单");
				answer.put("result", result);
				return answer;
			}
		}
		JSONArray skuNums = JSON.parseArray(f.get("sku"));
		List<Line> lines = new ArrayList<>();
		for (Object item : skuNums) {
			JSONObject skuNum = (JSONObject) item;
			Goods g = goods.get(skuNum.getString("skuId"));
			int num = skuNum.getIntValue("num");
			if (g == null) {
				return fail("3405", "商品" + skuNum.getString("skuId") + "不存在");
			}
			if (g.state != 1) {
				return fail("3017", "商品" + g.sku + "已下架");
			}
			if (num <= 0 || g.stock < num) {
				return fail("3019", "商品" + g.sku + "库存不足");
			}
			Line line = new Line();
			line.sku = g.sku;
			line.num = num;
			line.price = g.price;
			line.naked = g.naked();
			line.taxRate = g.taxRate;
			line.name = g.name;
			lines.add(line);
		}
		Order parent = newOrder("0", lines);
		parent.thirdOrder = f.get("thirdOrder");
		parent.freight = freightOf(skuNums).getBigDecimal("freight");
		parent.submitState = "1".equals(f.get("submitState")) ? 1 : 0;
		for (Line line : lines) {
			goods.get(line.sku).stock -= line.num;
		}
		Map<String, List<Line>> groups = new LinkedHashMap<>();
		for (Line line : lines) {
			groups.computeIfAbsent(goods.get(line.sku).group, k -> new ArrayList<>()).add(line);
		}
		if (groups.size() > 1) {
			boolean first = true;
			for (List<Line> groupLines : groups.values()) {
				Order child = newOrder(parent.id, groupLines);
				child.submitState = parent.submitState;
				child.freight = first ? parent.freight : BigDecimal.ZERO;
				first = false;
				parent.children.add(child.id);
			}
		}
		track(parent, "您提交了订单，请等待确认");
		return ok(orderJson(parent, false));
	}

	private Order newOrder(String parentId, List<Line> lines) {
		Order o = new Order();
		o.id = String.valueOf(ids.incrementAndGet());
		o.parentId = parentId;
		o.lines.addAll(lines);
		orders.put(o.id, o);
		return o;
	}

	private JSONObject confirm(String jdOrderId) {
		Order o = orders.get(jdOrderId);
		if (o == null) {
			return fail("3103", "订单" + jdOrderId + "不存在");
		}
		if (o.orderState == 0) {
			return fail("3204", "订单已取消，不能确认");
		}
		if (o.submitState == 1) {
			return fail("3203", "订单已确认");
		}
		for (Order each : withChildren(jdOrderId)) {
			each.submitState = 1;
			each.jdOrderState = 8;
			track(each, "订单已确认，等待出库");
		}
		return ok(true);
	}

	private JSONObject selectOrder(String jdOrderId, boolean withJdOrderState) {
		Order o = orders.get(jdOrderId);
		if (o == null) {
			return fail("3103", "订单" + jdOrderId + "不存在");
		}
		JSONObject result = orderJson(o, withJdOrderState);
		if (!o.children.isEmpty()) {
			JSONArray children = new JSONArray();
			for (String childId : o.children) {
				children.add(orderJson(orders.get(childId), withJdOrderState));
			}
			result.put("cOrder", children);
		}
		return ok(result);
	}

	private JSONObject orderJson(Order o, boolean withJdOrderState) {
		JSONObject json = new JSONObject(true);
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal naked = BigDecimal.ZERO;
		JSONArray skus = new JSONArray();
		for (Line line : o.lines) {
			amount = amount.add(line.amount());
			naked = naked.add(line.nakedAmount());
			JSONObject sku = new JSONObject(true);
			sku.put("skuId", Long.valueOf(line.sku));
			sku.put("num", line.num);
			sku.put("name", line.name);
			sku.put("price", line.price);
			sku.put("nakedPrice", line.naked);
			sku.put("tax", line.taxRate);
			skus.add(sku);
		}
		json.put("pOrder", Long.valueOf(o.parentId));
		json.put("jdOrderId", Long.valueOf(o.id));
		json.put("type", o.children.isEmpty() ? 2 : 1);
		json.put("orderState", o.orderState);
		json.put("submitState", o.submitState);
		json.put("state", o.state);
		if (withJdOrderState) {
			json.put("jdOrderState", o.jdOrderState);
		}
		json.put("freight", o.freight);
		json.put("orderPrice", amount.add(o.freight));
		json.put("orderNakedPrice", naked);
		json.put("orderTaxPrice", amount.subtract(naked));
		json.put("sku", skus);
		return json;
	}

	private JSONObject orderTrack(String jdOrderId) {
		Order o = orders.get(jdOrderId);
		if (o == null) {
			return fail("3103", "订单" + jdOrderId + "不存在");
		}
		JSONObject result = new JSONObject();
		result.put("jdOrderId", Long.valueOf(o.id));
		result.put("orderTrack", o.track);
		return ok(result);
	}

	private JSONObject confirmReceived(String jdOrderId) {
		Order o = orders.get(jdOrderId);
		if (o == null || o.orderState == 0) {
			return fail("3103", "订单" + jdOrderId + (o == null ? "不存在" : "已取消"));
		}
		for (Order each : withChildren(jdOrderId)) {
			each.state = 1;
			each.jdOrderState = 19;
			track(each, "客户已确认收货");
		}
		return ok(true);
	}

	private JSONObject remittanceCode(String jdOrderId) {
		if (!orders.containsKey(jdOrderId)) {
			return fail("3103", "订单" + jdOrderId + "不存在");
		}
		JSONObject result = new JSONObject();
		// This URL points back at this server, but handle serves no page under /remit/. A request
		// there goes through the form and token check and gets the 1004 failure envelope.
		result.put("httpURL", getUrl() + "/remit/" + jdOrderId);
		return ok(result);
	}

	private List<Order> withChildren(String jdOrderId) {
		List<Order> list = new ArrayList<>();
		Order o = orders.get(jdOrderId);
		list.add(o);
		for (String childId : o.children) {
			list.add(orders.get(childId));
		}
		return list;
	}

	/** The orders that hold lines: the child orders of a split order, else the order itself. */
	private List<Order> leaves(Order o) {
		if (o.children.isEmpty()) {
			return new ArrayList<>(Arrays.asList(o));
		}
		List<Order> list = new ArrayList<>();
		for (String childId : o.children) {
			list.add(orders.get(childId));
		}
		return list;
	}

	private void track(Order o, String content) {
		JSONObject event = new JSONObject(true);
		event.put("msgTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		event.put("content", content);
		event.put("operator", "系统");
		o.track.add(event);
	}

	// ---------------------------------------------------------------- invoices

	private JSONObject invoiceSelect(String markId) {
		InvoiceApply apply = invoiceApplies.get(markId);
		if (apply == null) {
			return fail("3304", "发票申请" + markId + "不存在");
		}
		if (INVOICE_REJECTED.equals(apply.code)) {
			return fail(apply.code, apply.message);
		}
		JSONArray result = new JSONArray();
		for (Invoice inv : apply.invoices) {
			JSONObject json = new JSONObject(true);
			json.put("markId", markId);
			json.put("invoiceId", inv.invoiceId);
			json.put("invoiceCode", inv.invoiceCode);
			json.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(inv.invoiceDate));
			json.put("invoiceNakedAmount", inv.naked);
			json.put("invoiceTaxRate", inv.taxRate);
			json.put("invoiceTaxAmount", inv.amount.subtract(inv.naked));
			json.put("invoiceAmount", inv.amount);
			json.put("invoiceType", inv.invoiceType);
			result.add(json);
		}
		JSONObject answer = ok(result);
		answer.put("resultCode", apply.code);
		answer.put("resultMessage", apply.message);
		return answer;
	}

	private JSONObject invoiceList(String jdOrderId, String ivcType) {
		JSONArray result = new JSONArray();
		for (Invoice inv : invoicesOf(jdOrderId)) {
			if (ivcType == null || ivcType.equals(inv.invoiceType)) {
				JSONObject json = new JSONObject(true);
				json.put("ivcType", inv.invoiceType);
				json.put("ivcCode", inv.invoiceCode);
				json.put("ivcNo", inv.invoiceId);
				json.put("fileUrl", getUrl() + "/file/invoice/" + inv.invoiceId + ".pdf");
				result.add(json);
			}
		}
		return result.isEmpty() ? fail("3305", "订单" + jdOrderId + "没有发票") : ok(result);
	}

	private JSONObject invoiceItems(String invoiceId, String invoiceCode) {
		Invoice inv = invoice(invoiceId);
		if (inv == null || !inv.invoiceCode.equals(invoiceCode)) {
			return fail("3306", "发票" + invoiceId + "不存在");
		}
		JSONObject result = new JSONObject();
		result.put("invoiceId", inv.invoiceId);
		result.put("invoiceCode", inv.invoiceCode);
		result.put("skuDetails", inv.skuDetails);
		return ok(result);
	}

	private JSONObject invoiceDelivery(String jdOrderId) {
		JSONArray result = new JSONArray();
		for (Invoice inv : invoicesOf(jdOrderId)) {
			JSONObject json = new JSONObject(true);
			json.put("jdOrderId", jdOrderId);
			json.put("invoiceId", inv.invoiceId);
			json.put("invoiceCode", inv.invoiceCode);
			json.put("deliveryName", "电子发票");
			json.put("deliveryOrder", "");
			result.add(json);
		}
		return ok(result);
	}

	private List<Invoice> invoicesOf(String jdOrderId) {
		List<Invoice> list = new ArrayList<>();
		for (InvoiceApply apply : invoiceApplies.values()) {
			for (Invoice inv : apply.invoices) {
				for (JSONObject d : inv.skuDetails) {
					Order o = orders.get(d.getString("jdOrderId"));
					if ((d.getString("jdOrderId").equals(jdOrderId) || o.parentId.equals(jdOrderId))
							&& !list.contains(inv)) {
						list.add(inv);
					}
				}
			}
		}
		return list;
	}

	private Invoice invoice(String invoiceId) {
		for (InvoiceApply apply : invoiceApplies.values()) {
			for (Invoice inv : apply.invoices) {
				if (inv.invoiceId.equals(invoiceId)) {
					return inv;
				}
			}
		}
		return null;
	}

	private byte[] invoiceFile(String invoiceId) {
		Invoice inv = invoice(invoiceId);
		if (inv == null) {
			return null;
		}
		// The file sent as application/pdf is plain text under a PDF header line: the invoice
		// code, number and amount, then one JSON line per covered order line. It is not a document
		// a PDF reader can open.
		StringBuilder text = new StringBuilder("%PDF-1.4\n% JD invoice ").append(inv.invoiceCode).append(' ')
				.append(inv.invoiceId).append(" amount ").append(inv.amount).append('\n');
		for (JSONObject d : inv.skuDetails) {
			text.append(d.toJSONString()).append('\n');
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- after-sale

	private int available(Order o, String sku) {
		int num = 0;
		for (Line line : o.lines) {
			if (line.sku.equals(sku)) {
				num += line.num;
			}
		}
		for (AfsService s : services.values()) {
			if (s.orderId.equals(o.id) && s.sku.equals(sku) && s.step != 20 && s.step != 60) {
				num--;
			}
		}
		return num;
	}

	private JSONObject afsApply(JSONObject param) {
		Order o = orders.get(param.getString("jdOrderId"));
		JSONObject detail = param.getJSONObject("asDetailDto");
		String sku = detail == null ? null : detail.getString("skuId");
		int num = detail == null ? 0 : detail.getIntValue("skuNum");
		if (o == null || !o.children.isEmpty()) {
			return fail("6001", "订单" + param.getString("jdOrderId") + "不存在或不是子订单");
		}
		if (o.state != 1) {
			return fail("6002", "订单未妥投，不能申请售后");
		}
		if (num <= 0 || num > available(o, sku)) {
			return fail("6003", "商品" + sku + "可申请售后数量不足");
		}
		if (!goods.get(sku).afterSaleTypes.contains(param.getInteger("customerExpect"))) {
			return fail("6004", "商品" + sku + "不支持该售后类型");
		}
		JSONArray ids = new JSONArray();
		for (int i = 0; i < num; i++) {
			AfsService s = new AfsService();
			s.id = services.size() + 1001;
			s.orderId = o.id;
			s.sku = sku;
			s.customerExpect = param.getIntValue("customerExpect");
			JSONObject pickware = param.getJSONObject("asPickwareDto");
			s.pickwareType = pickware == null ? 40 : pickware.getIntValue("pickwareType");
			s.questionDesc = param.getString("questionDesc");
			services.put(s.id, s);
			ids.add(s.id);
		}
		return ok(ids);
	}

	private JSONObject afsComp(String path, JSONObject param) {
		Order o = orders.get(param.getString("jdOrderId"));
		String sku = param.getString("skuId");
		Goods g = goods.get(sku);
		if (o == null || g == null || o.lines.stream().noneMatch(line -> line.sku.equals(sku))) {
			return fail("6001", "订单" + param.getString("jdOrderId") + "没有商品" + sku);
		}
		if (path.endsWith("getAvailableNumberComp")) {
			return ok(o.state == 1 ? available(o, sku) : 0);
		}
		JSONArray result = new JSONArray();
		List<Integer> codes = path.endsWith("getCustomerExpectComp") ? g.afterSaleTypes
				: (g.jdLogistics ? Arrays.asList(4, 40, 7) : Arrays.asList(40));
		for (Integer code : codes) {
			JSONObject c = new JSONObject(true);
			c.put("code", code);
			c.put("name", path.endsWith("getCustomerExpectComp") ? EXPECT_NAMES.get(code) : PICKWARE_NAMES.get(code));
			result.add(c);
		}
		return ok(result);
	}

	private JSONObject afsList(JSONObject param) {
		String orderId = param.getString("jdOrderId");
		if (!orders.containsKey(orderId)) {
			return fail("6001", "订单" + orderId + "不存在");
		}
		int pageIndex = Math.max(param.getIntValue("pageIndex"), 1);
		int pageSize = Math.max(param.getIntValue("pageSize"), 1);
		List<JSONObject> all = new ArrayList<>();
		for (AfsService s : services.values()) {
			if (s.orderId.equals(orderId)) {
				JSONObject json = new JSONObject(true);
				json.put("afsServiceId", s.id);
				json.put("afsApplyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(s.applyTime));
				json.put("afsServiceStep", s.step);
				json.put("afsServiceStepName", STEP_NAMES.get(s.step));
				json.put("cancel", s.cancel);
				json.put("customerExpect", s.customerExpect);
				json.put("customerExpectName", EXPECT_NAMES.get(s.customerExpect));
				json.put("orderId", Long.valueOf(s.orderId));
				json.put("wareId", Long.valueOf(s.sku));
				json.put("wareName", goods.get(s.sku).name);
				all.add(json);
			}
		}
		JSONObject result = new JSONObject();
		result.put("totalNum", all.size());
		result.put("pageIndex", pageIndex);
		result.put("pageSize", pageSize);
		result.put("serviceInfoList",
				all.subList(Math.min((pageIndex - 1) * pageSize, all.size()), Math.min(pageIndex * pageSize, all.size())));
		return ok(result);
	}

	private JSONObject afsDetail(int afsServiceId) {
		AfsService s = services.get(afsServiceId);
		if (s == null) {
			return fail("6005", "服务单" + afsServiceId + "不存在");
		}
		boolean open = s.step != 20 && s.step != 60;
		JSONObject result = new JSONObject(true);
		result.put("afsServiceId", s.id);
		result.put("afsServiceStep", s.step);
		result.put("afsServiceStepName", STEP_NAMES.get(s.step));
		JSONArray finance = null;
		if (open && s.step >= 40 && s.customerExpect == 10) {
			finance = new JSONArray();
			JSONObject refund = new JSONObject();
			refund.put("refundWay", 1);
			refund.put("refundPrice", priceOf(s));
			finance.add(refund);
		}
		result.put("serviceFinanceDetailInfoDTOs", finance);
		JSONObject address = null;
		if (open && s.step >= 21) {
			address = new JSONObject(true);
			address.put("address", returnAddress);
			address.put("tel", returnTel);
			address.put("linkMan", returnContact);
		}
		result.put("serviceAftersalesAddressInfoDTO", address);
		return ok(result);
	}

	private BigDecimal priceOf(AfsService s) {
		for (Line line : orders.get(s.orderId).lines) {
			if (line.sku.equals(s.sku)) {
				return line.price;
			}
		}
		return BigDecimal.ZERO;
	}

	private JSONObject afsCancel(JSONArray serviceIds) {
		for (Object id : serviceIds) {
			AfsService s = services.get(((Number) id).intValue());
			if (s == null || (s.step != 10 && s.step != 21 && s.step != 22)) {
				return fail("6006", "服务单" + id + "当前状态不可取消");
			}
		}
		for (Object id : serviceIds) {
			AfsService s = services.get(((Number) id).intValue());
			s.step = 60;
			s.cancel = 1;
		}
		return ok(true);
	}

	// ---------------------------------------------------------------- messages

	private void addMessage(int type, JSONObject result) {
		JSONObject message = new JSONObject(true);
		message.put("id", String.valueOf(ids.incrementAndGet()));
		message.put("type", type);
		message.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		message.put("result", result);
		messages.add(message);
	}

	private JSONObject messagesOf(int type) {
		JSONArray result = new JSONArray();
		for (JSONObject message : messages) {
			if (message.getIntValue("type") == type) {
				result.add(message);
			}
		}
		return ok(result);
	}

	private JSONObject delMessages(String idStr) {
		Set<String> idSet = new HashSet<>(Arrays.asList(idStr.split(",")));
		messages.removeIf(m -> idSet.contains(m.getString("id")));
		return ok(true);
	}

	// ---------------------------------------------------------------- envelope

	private static JSONObject ok(Object result) {
		JSONObject answer = new JSONObject(true);
		answer.put("success", true);
		answer.put("resultCode", "0000");
		answer.put("resultMessage", "操作成功");
		answer.put("result", result);
		return answer;
	}

	private static JSONObject fail(String code, String message) {
		JSONObject answer = new JSONObject(true);
		answer.put("success", false);
		answer.put("resultCode", code);
		answer.put("resultMessage", message);
		answer.put("result", null);
		return answer;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int len;
		while ((len = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, len);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
