/*
 * Drives JdApiUtil, JDOrderUtil, AfterSaleUtil and AttachmentUtil end to end against an in-process
 * JdVopServer and the in-memory Store, checking both JD's answers and the bills the helpers write
 * locally. Each test starts from a cleared Store and a fresh server seeded with three SKUs, and
 * the server's URL and credentials reach the code under test only through system properties. Most
 * order tests follow one chain: submitAndRecord places and records a parent order, mallOrder adds
 * a mall order and a purchase order on it, and updateJdChildOrder must run before child ids
 * resolve to local records. A server-side move such as deliver, cancel, issueInvoice or
 * setServiceStep is then followed by the sync call under test and asserts on the reloaded bills.
 */
package kd.scm.common.ecapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.ecapi.JdVopServer;
import kd.bos.stub.eip.EipPortalServer;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.dto.AfterSaleDto;
import kd.scm.common.ecapi.exception.EcApiException;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.util.AfterSaleUtil;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.JDOrderUtil;

/** Jobs V8-V15: the JD mall helpers against the local JD VOP replacement and the stand-in store. */
class JdMallTest {

	/**
	 * Recreated for every test in start and stopped in stop, so orders, invoices and after-sale
	 * services placed on it never carry over into another test.
	 */
	private JdVopServer jd;

	/**
	 * Runs before each test; the Store is cleared first so counts such as entry sizes and message
	 * lists only see rows created by the current test.
	 */
	@BeforeEach
	void start() {
		Store.clear();
		// The id and secret passed here must match the two properties set below, otherwise the
		// token call is refused, which is exactly what apiErrorAnswersAndUnknownOrders provokes by
		// changing the secret.
		jd = JdVopServer.start("kd-client", "kd-secret");
		System.setProperty(JDOrderUtil.JD_HOST_SETTING, jd.getUrl());
		System.setProperty(JDAccessTokenUtil.CLIENT_ID, "kd-client");
		System.setProperty(JDAccessTokenUtil.CLIENT_SECRET, "kd-secret");
		// Seeds the catalogue by SKU, name, show price and stock: the notebook and mouse are
		// ordered in every order test, while 100003 has zero stock so the stock lookup in v8
		// reports it as out of stock. The two ordered SKUs carry different groups, A and B.
		jd.addGoods("100001", "联想笔记本电脑", "5650.00", 10).group = "A";
		jd.addGoods("100002", "罗技鼠标", "113.00", 50).group = "B";
		jd.addGoods("100003", "机械键盘", "59.00", 0).group = "A";
		// what the host's metadata declares: fields that refer to basedata
		Store.declareBasedata("pbd_jdorder", "entryentity.goods", "mal_goods");
		// The mall order rows point at the JD order through a basedata reference, which is what
		// lets tests read rows.get(0).getString("jdorder.number") after the child-order split.
		Store.declareBasedata("mal_order", "entryentity.jdorder", "pbd_jdorder");
		Store.declareBasedata("pur_order", "materialentry.jdorder", "pbd_jdorder");
		Store.declareBasedata("mal_returnreq", "aftersaleentry.afservicebill", "pbd_eafservicebill");
	}

	/**
	 * Undoes the process-wide system properties so a later test does not inherit an outdir or EIP
	 * portal settings pointing at a server that no longer runs.
	 */
	@AfterEach
	void stop() {
		jd.stop();
		System.clearProperty(JDOrderUtil.JD_HOST_SETTING);
		System.clearProperty("kd.scm.attachment.outdir");
		for (String key : List.of("host", "port", "user", "password")) {
			System.clearProperty("scm.eip." + key);
		}
	}

	/**
	 * Builds a new entity from alternating name and value arguments and saves it at once; the
	 * arguments must come in pairs, an odd count would index past the end of the array.
	 */
	private static DynamicObject save(String entity, Object... nameValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < nameValues.length; i += 2) {
			obj.set((String) nameValues[i], nameValues[i + 1]);
		}
		Store.save(new DynamicObject[] { obj });
		return obj;
	}

	/**
	 * Compares by BigDecimal.compareTo so scale is ignored: "6" matches 6.00 and "5650.00" matches
	 * 5650, where assertEquals on BigDecimal would fail on differing scale. The message shows both
	 * values.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}

	private static DynamicObject load(String entity, Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, entity);
	}

	/**
	 * Looks the goods up by number and creates it only when absent, so repeated calls for the same
	 * SKU, for example from mallOrder and invoiceBill, return the same record instead of
	 * duplicates.
	 */
	private static DynamicObject goods(String sku) {
		DynamicObject[] found = BusinessDataServiceHelper.load("mal_goods", "id",
				new QFilter[] { new QFilter("number", "=", sku) });
		return found.length > 0 ? found[0] : save("mal_goods", "number", sku, "name", "goods " + sku);
	}

	/** Submits an order of 1 notebook and 2 mice (split by JD into two child orders) and records it locally. */
	private String submitAndRecord() {
		Map<String, String> params = new HashMap<>();
		params.put("thirdOrder", "MAL-" + System.nanoTime());
		params.put("sku", "[{\"skuId\":100001,\"num\":1},{\"skuId\":100002,\"num\":2}]");
		params.put("submitState", "0");
		String answer = JdApiUtil.submitJdOrder(params, null);
		// Maps each JD SKU to the local goods primary key and to its ordered quantity, so the two
		// maps must agree with the SKU JSON above.
		Map<String, String> skuIdMap = new HashMap<>();
		Map<String, Integer> qtyMap = new HashMap<>();
		skuIdMap.put("100001", goods("100001").getPkValue().toString());
		skuIdMap.put("100002", goods("100002").getPkValue().toString());
		qtyMap.put("100001", 1);
		qtyMap.put("100002", 2);
		// Prices are fetched from the server instead of hard-coded, so the recorded parent amount
		// follows the seeded prices: 1 x 5650.00 + 2 x 113.00 = 5876.00, as v10 asserts.
		Map<String, PriceInfo> prices = JdApiUtil.batchGetJdPriceMap(Arrays.asList("100001", "100002"));
		JDOrderUtil.saveJdParentOrder(skuIdMap, prices, qtyMap, answer);
		// The parent JD order id sits under result.jdOrderId of JD's submit answer and is the key
		// every later lookup uses.
		return JSON.parseObject(answer).getJSONObject("result").getString("jdOrderId");
	}

	private static DynamicObject jdOrder(String number) {
		return JDOrderUtil.getJdOrder(number);
	}

	/** A confirmed mall order and its purchase order for the JD order, both still pointing at the parent. */
	private DynamicObject mallOrder(String parentId) {
		DynamicObject parent = jdOrder(parentId);
		// The creator has id 7, which v13 looks for among the recipients of the invalid-order
		// notice.
		DynamicObject user = save("bos_user", "id", 7L, "name", "buyer", "enable", "1");
		DynamicObject mal = BusinessDataServiceHelper.newDynamicObject("mal_order");
		mal.set("billno", "MO-1");
		mal.set("platform", "2");
		mal.set("jdorderid", parentId);
		mal.set("jdorderstatus", "已确认");
		mal.set("billstatus", "C");
		mal.set("auditdate", new Date());
		mal.set("creator", user);
		for (String sku : new String[] { "100001", "100002" }) {
			DynamicObject row = mal.getDynamicObjectCollection("entryentity").addNew();
			row.set("goods", goods(sku));
			row.set("jdorder", parent);
			row.set("erpbillnumber", "PO-1");
			row.set("taxprice", new BigDecimal("100"));
		}
		Store.save(new DynamicObject[] { mal });
		DynamicObject po = BusinessDataServiceHelper.newDynamicObject("pur_order");
		po.set("billno", "PO-1");
		po.set("billstatus", "C");
		po.set("jdorderid", parentId);
		// Each purchase-order row mirrors one mall row: srcentryid holds the mall row's key, and
		// poentryid is "PE-" plus the SKU, e.g. "PE-100002", the same id returnRequest puts on its
		// return row. Every line starts with a return-request quantity of 1.
		for (DynamicObject malRow : mal.getDynamicObjectCollection("entryentity")) {
			DynamicObject row = po.getDynamicObjectCollection("materialentry").addNew();
			row.set("goods", malRow.getDynamicObject("goods"));
			row.set("poentryid", "PE-" + malRow.getString("goods.number"));
			row.set("srcentryid", malRow.getPkValue().toString());
			row.set("sumreturnreqqty", new BigDecimal("1"));
		}
		Store.save(new DynamicObject[] { po });
		return mal;
	}

	/**
	 * Reads the child id from JD's live split for the parent; the map is keyed by SKU, so "100002"
	 * yields the mice child order.
	 */
	private String childOf(String parentId, String sku) {
		return JdApiUtil.getJdChildOrderIdMap(parentId).get(sku);
	}

	@Test
	void v8CatalogueLookups() {
		// The keyword matches the notebook's name, so the first hit is 100001 with its show price
		// and its separate price field both filled.
		List<GoodsInfo> found = JdApiUtil.searchGoodsFromJd(Map.of("keyword", "笔记本"));
		assertEquals("100001", found.get(0).getProductId());
		assertAmount("5650.00", found.get(0).getPriceInfo().getShowprice());
		assertAmount("5000.00", found.get(0).getPriceInfo().getPrice());
		// a SKU as keyword finds no hit and falls back to the product detail
		assertEquals("罗技鼠标", JdApiUtil.searchGoodsFromJd(Map.of("keyword", "100002")).get(0).getName());
		assertEquals("50", JdApiUtil.getJdStockBySku("100002", "1_72_2799").getDesc());
		assertEquals("无货", JdApiUtil.getJdStockBySku("100003", "1_72_2799").getDesc());
		assertEquals(1, JdApiUtil.getJdPictureListBySku("100001").get(0).getPrimary());
		assertEquals("支持7天无理由退货", JdApiUtil.getNoReasonToReturnType("100001").get("100001"));
		// Freight is asked for one unit of the zero-stock SKU with a four-part area address;
		// assertAmount lets the plain "6" match any scale.
		assertAmount("6", JdApiUtil.getFreight(Map.of("100003", 1), new String[] { "1", "72", "2799", "0" }, "4"));
		// Areas are registered by id and parent id, the second under the first, so the province
		// lookup and the address parse below can resolve them.
		jd.addArea(1, 0, "北京");
		jd.addArea(72, 1, "朝阳区");
		assertEquals(1, JSON.parseObject(JdApiUtil.getJdAddressProvince()).getIntValue("北京"));
		assertEquals(72, JSON.parseObject(JdApiUtil.getAddressJonString("北京朝阳区建国路")).getIntValue("cityId"));
	}

	@Test
	void v9OrderOperationsAndQueries() {
		String parentId = submitAndRecord();
		// Confirming is one-shot: the first call succeeds, the second on the same parent returns
		// false.
		assertTrue(JdApiUtil.confirmJdOrder(parentId, null));
		assertFalse(JdApiUtil.confirmJdOrder(parentId, null));
		Map<String, String> children = JdApiUtil.getJdChildOrderIdMap(parentId);
		// Besides SKU to child id entries, the map carries an isHasChildOrder flag as the string
		// "true".
		assertEquals("true", children.get("isHasChildOrder"));
		assertTrue(JdApiUtil.checkJdOrderStatus(children.get("100001")));
		assertFalse(JdApiUtil.selectRemittanceCode(2, 0, parentId, 0, 1, "", 0, BigDecimal.TEN).isEmpty());
		assertEquals(2, JdApiUtil.getOrderTrack(parentId).size());
		// After JD cancels the parent, the cancelled-list query returns it, and the status check
		// on the mice child now returns false while confirmRecieve still lists that child among
		// its results.
		jd.cancel(parentId);
		assertEquals(List.of(parentId), JdApiUtil.getCanceldJdOrderList(List.of(parentId)));
		String token = JDAccessTokenUtil.getAccessTokenByKD("tenant");
		assertFalse(JDOrderUtil.checkJdOrderStatus(token, children.get("100002")));
		assertTrue(JDOrderUtil.confirmRecieve(Set.of(children.get("100002"))).contains(children.get("100002")));
	}

	@Test
	void v10OrderRecordedAndSplitIntoChildOrders() {
		String parentId = submitAndRecord();
		DynamicObject parent = jdOrder(parentId);
		// 5650.00 for the notebook plus 2 x 113.00 for the mice gives the parent's 5876.00 tax
		// amount across two entry rows.
		assertAmount("5876.00", parent.getBigDecimal("taxamount"));
		assertEquals(2, parent.getDynamicObjectCollection("entryentity").size());
		DynamicObject mal = mallOrder(parentId);
		// Splits the recorded parent into local child orders and repoints the mall rows created
		// just before; the notebook child then holds one row worth 5650.00 and keeps the parent id
		// in jdorderid.
		JDOrderUtil.updateJdChildOrder();
		String notebookChild = childOf(parentId, "100001");
		DynamicObject child = jdOrder(notebookChild);
		assertEquals(parentId, child.getString("jdorderid"));
		assertEquals(1, child.getDynamicObjectCollection("entryentity").size());
		assertAmount("5650.00", child.getBigDecimal("taxamount"));
		// The child's payment code is a remittance link that ends with the parent id, not the
		// child id.
		assertTrue(child.getString("paycode").endsWith("/remit/" + parentId));
		DynamicObjectCollection rows = load("mal_order", mal.getPkValue()).getDynamicObjectCollection("entryentity");
		// The mall rows keep their order, notebook first, so row 0 must now point at the notebook
		// child and row 1 at the mice child.
		assertEquals(notebookChild, rows.get(0).getString("jdorder.number"));
		assertEquals(childOf(parentId, "100002"), rows.get(1).getString("jdorder.number"));
	}

	@Test
	void v11OrderStatesSynced() {
		String parentId = submitAndRecord();
		mallOrder(parentId);
		JDOrderUtil.updateJdChildOrder();
		String child = childOf(parentId, "100002");
		// Only the mice child is delivered; after the state sync it reads jdstate "1" while the
		// undelivered notebook child stays at "0".
		jd.deliver(child);
		JDOrderUtil.updateJdStateInfo(null);
		assertEquals("1", jdOrder(child).getString("jdstate"));
		assertEquals("19", jdOrder(child).getString("jdchildorderstatus"));
		assertEquals("0", jdOrder(childOf(parentId, "100001")).getString("jdstate"));
	}

	/** A purchase-invoice bill (awaiting the JD invoice) over the child order's lines. */
	private DynamicObject invoiceBill(String child, String markId, BigDecimal qty, BigDecimal amount) {
		DynamicObject order = jdOrder(child);
		order.set("markid", markId);
		Store.save(new DynamicObject[] { order });
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
		bill.set("billno", "INV-" + child);
		bill.set("billstatus", "A");
		bill.set("sumtaxamount", amount);
		bill.set("sumamount", amount);
		bill.set("sumtax", BigDecimal.ZERO);
		DynamicObject row = bill.getDynamicObjectCollection("entryentity1").addNew();
		row.set("entryjdorder", jdOrder(child));
		row.set("goods1", goods("100002"));
		row.set("qty1", qty);
		row.set("taxamount1", amount);
		row.set("amount1", amount);
		row.set("tax1", BigDecimal.ZERO);
		Store.save(new DynamicObject[] { bill });
		return bill;
	}

	@Test
	void v12InvoicesSyncedIntoPurchaseInvoices() {
		String parentId = submitAndRecord();
		mallOrder(parentId);
		JDOrderUtil.updateJdChildOrder();
		String child = childOf(parentId, "100002");
		DynamicObject bill = invoiceBill(child, "MK-" + child, new BigDecimal("2"), new BigDecimal("226.00"));
		jd.applyInvoice("MK-" + child, child);
		// The first sync runs after the invoice is applied but before JD issues it, so the order
		// must keep invoicestate "0".
		JDOrderUtil.updateJdInvoiceInfo();
		// JD is still working on it: nothing to take over yet
		assertEquals("0", jdOrder(child).getString("invoicestate"));
		// The issued invoice covers both mice, 2 x 113.00 = 226.00, which the next sync copies
		// onto the child order together with the invoice id and date.
		JdVopServer.Invoice invoice = jd.issueInvoice("MK-" + child, "2", null);
		JDOrderUtil.updateJdInvoiceInfo();
		DynamicObject order = jdOrder(child);
		assertEquals("6", order.getString("invoicestate"));
		assertEquals(invoice.invoiceId, order.getString("invoiceid"));
		assertAmount("226.00", order.getBigDecimal("invoicetaxamount"));
		assertTrue(order.getDate("invoicedate") != null);
		DynamicObject saved = load("pur_invoice", bill.getPkValue());
		// The sync also completes the draft bill: status C, invoice number on the head and on each
		// entry row, and an invoice address ending in the invoice id plus ".pdf".
		assertEquals("C", saved.getString("billstatus"));
		assertEquals(invoice.invoiceId, saved.getString("invoiceno"));
		assertEquals(invoice.invoiceId, saved.getDynamicObjectCollection("entryentity").get(0).getString("invno"));
		assertTrue(saved.getString("invaddress").endsWith(invoice.invoiceId + ".pdf"));
	}

	@Test
	void v13OrderInvalidMessagesCancelMallOrders() {
		String parentId = submitAndRecord();
		DynamicObject mal = mallOrder(parentId);
		jd.cancel(parentId);
		// Reads JD's invalid-order messages; the parent becomes jdorderstate "0", and the mall
		// order and purchase order that point at it are closed.
		JDOrderUtil.updateJdValidStatus();
		assertEquals("0", jdOrder(parentId).getString("jdorderstate"));
		DynamicObject cancelled = load("mal_order", mal.getPkValue());
		assertEquals("E", cancelled.getString("billstatus"));
		assertEquals("已失效", cancelled.getString("jdorderstatus"));
		assertEquals("Z", cancelled.getDynamicObjectCollection("entryentity").get(0).getString("erpbillstatus"));
		DynamicObject po = BusinessDataServiceHelper.load("pur_order", "id", new QFilter[] { new QFilter("billno", "=", "PO-1") })[0];
		assertEquals("E", po.getString("billstatus"));
		assertTrue(MessageCenterServiceHelper.getSentMessages().stream()
				.anyMatch(m -> "mal_order_invalid_notice".equals(m.getTag()) && m.getUserIds().contains(7L)));
		// The server's message list is expected to be empty once the sync has handled the
		// cancellation.
		assertTrue(jd.getMessages().isEmpty());
	}

	/** The child order of the mice, delivered, with one return request (2 mice) waiting for JD. */
	private DynamicObject returnRequest(String child) {
		jd.deliver(child);
		DynamicObject req = BusinessDataServiceHelper.newDynamicObject("mal_returnreq");
		req.set("billno", "RR-" + child);
		req.set("billstatus", "C");
		req.set("cfmstatus", "A");
		req.set("platform", "2");
		req.set("billdate", new Date());
		DynamicObject row = req.getDynamicObjectCollection("entryentity").addNew();
		row.set("ecorder", jdOrder(child));
		row.set("goods", goods("100002"));
		row.set("qty", new BigDecimal("2"));
		row.set("poentryid", "PE-100002");
		req.getDynamicObjectCollection("aftersaleentry");
		Store.save(new DynamicObject[] { req });
		return req;
	}

	/**
	 * Builds a return request DTO for SKU 100002 on the given child order; num is the quantity of
	 * mice to return.
	 */
	private static AfterSaleDto returnOf(String child, int num) {
		AfterSaleDto dto = new AfterSaleDto();
		dto.setJdOrderId(Long.valueOf(child));
		dto.setCustomerExpect(AfterSaleServiceTypeEnum.RETURN.getVal());
		dto.setPickwareType(40);
		dto.setSkuId(100002L);
		dto.setSkuNum(num);
		return dto;
	}

	@Test
	void v14AfterSaleAppliedAndSynced() {
		String parentId = submitAndRecord();
		DynamicObject mal = mallOrder(parentId);
		JDOrderUtil.updateJdChildOrder();
		String child = childOf(parentId, "100002");
		DynamicObject req = returnRequest(child);
		// For a delivered child, JD offers return and exchange, in that order.
		assertEquals(List.of(AfterSaleServiceTypeEnum.RETURN, AfterSaleServiceTypeEnum.EXCHANGE),
				JdApiUtil.getCustomerExpectComp(child, "100002", null));
		// Applying for both mice uses up the line, so the available quantity then drops to
		// BigDecimal.ZERO.
		assertTrue(JdApiUtil.createAfsApply(returnOf(child, 2), null).isSuccess());
		assertEquals(BigDecimal.ZERO, JdApiUtil.getAvailableNumberComp(child, "100002", null));
		// Services 1001 and 1002 are the ones the two-mice application produced; both are moved to
		// the same step before the sync reads them back.
		jd.setServiceStep(1001, 50);
		jd.setServiceStep(1002, 50);
		AfterSaleUtil.updateJdAfterSaleStateInPurOder();
		DynamicObject synced = load("mal_returnreq", req.getPkValue());
		// The sync pulls one aftersale row per JD service into the return request, moves cfmstatus
		// from A to D, and writes a return amount of 2 x 113.00 = 226.00 to the mice row of the
		// mall order.
		assertEquals("D", synced.getString("cfmstatus"));
		DynamicObjectCollection services = synced.getDynamicObjectCollection("aftersaleentry");
		assertEquals(2, services.size());
		assertEquals("京东售后", services.get(0).getString("afservicebill.returncontact"));
		DynamicObjectCollection malRows = load("mal_order", mal.getPkValue()).getDynamicObjectCollection("entryentity");
		assertAmount("226.00", malRows.get(1).getBigDecimal("returnamount"));
	}

	@Test
	void secondRequestOnAnOrderLineKeepsTheLineReturnAmount() {
		String parentId = submitAndRecord();
		DynamicObject mal = mallOrder(parentId);
		JDOrderUtil.updateJdChildOrder();
		String child = childOf(parentId, "100002");
		// Two requests now exist on the same order line; the line's return amount must stay 226.00
		// after the sync instead of being counted per request, which would give 452.00.
		returnRequest(child);
		DynamicObject second = returnRequest(child);
		second.set("billno", "RR-2");
		Store.save(new DynamicObject[] { second });
		assertTrue(JdApiUtil.createAfsApply(returnOf(child, 2), null).isSuccess());
		jd.setServiceStep(1001, 50);
		jd.setServiceStep(1002, 50);
		AfterSaleUtil.updateJdAfterSaleStateInPurOder();
		DynamicObjectCollection malRows = load("mal_order", mal.getPkValue()).getDynamicObjectCollection("entryentity");
		assertAmount("226.00", malRows.get(1).getBigDecimal("returnamount"));
	}

	@Test
	void v15BillAttachments(@TempDir Path dir) throws Exception {
		// a JD invoice file fetched over HTTP and stored in the file service as an attachment of the bill
		String child = jd.getOrder(submitAndRecord()).children.get(0);
		jd.applyInvoice("MK-" + child, child);
		JdVopServer.Invoice invoice = jd.issueInvoice("MK-" + child, "2", null);
		String fileUrl = jd.getUrl() + "/file/invoice/" + invoice.invoiceId + ".pdf";
		byte[] pdf = AttachmentUtil.getFile(fileUrl).readAllBytes();
		// uploadFile builds the stored path from uid, name and simpleName, so "u9", "inv" and
		// "pdf" give a URL ending in "/pur/u9/inv.pdf".
		Map<String, Object> attach = new HashMap<>(Map.of("name", "inv", "simpleName", "pdf", "uid", "u9", "sizeInByte", pdf.length));
		String url = AttachmentUtil.uploadFile(new ByteArrayInputStream(pdf), attach);
		assertTrue(url.endsWith("/pur/u9/inv.pdf"));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		FileServiceFactory.getAttachmentFileService().download(url, stored, "httpclient");
		// Downloading through the file service must give back the same bytes, checked by the
		// leading "%PDF" marker.
		assertTrue(stored.toString(StandardCharsets.UTF_8).startsWith("%PDF"));
		// id and url are added only now because createAttachmentData needs the stored URL from the
		// upload above.
		attach.put("id", "u9");
		attach.put("url", url);
		DynamicObject bill = save("pur_invoice", "billno", "ATT-1");
		Store.save(new DynamicObject[] { AttachmentUtil.createAttachmentData(bill, attach) });
		// Copies the bill's attachment panel onto pur_order 88, which exists only as a key; the
		// copy keeps the file name "inv.pdf" and points at the same stored URL.
		AttachmentUtil.copyAttachment("pur_invoice", (Long) bill.getPkValue(), "attachmentpanel", "pur_order", 88L, "attachmentpanel");
		DynamicObjectCollection copied = AttachmentUtil.getAttachements("pur_order", 88L, "attachmentpanel", "fattachmentname,ffileid");
		assertEquals("inv.pdf", copied.get(0).getString("fattachmentname"));
		assertEquals(url, copied.get(0).getString("ffileid"));
		AttachmentUtil.deleteAttachements("pur_order", 88L, "attachmentpanel");
		assertTrue(AttachmentUtil.getAttachements("pur_order", 88L, "attachmentpanel", "id").isEmpty());
		// getFileAndOut keeps a copy in the folder setting and still returns a readable stream
		System.setProperty("kd.scm.attachment.outdir", dir.toString());
		byte[] kept = AttachmentUtil.getFileAndOut(fileUrl, Map.of("name", "inv", "simpleName", "pdf")).readAllBytes();
		assertEquals(new String(pdf, StandardCharsets.UTF_8), new String(kept, StandardCharsets.UTF_8));
		assertEquals(new String(pdf, StandardCharsets.UTF_8), Files.readString(dir.resolve("inv.pdf")));
		// Binds a file with uid "u10" to pur_order 89, then deletes it by uid, after which the
		// panel list is empty.
		AttachmentUtil.bindAttachmentFileNew("pur_order", "attachmentpanel", 89L, "u10", "inv.pdf", kept.length, url);
		assertEquals("u10", AttachmentUtil.getAttachmentFile("pur_order", 89L, "attachmentpanel").get(0).get("uid"));
		AttachmentUtil.deleteAttachmentFile("pur_order", 89L, List.of("u10"));
		assertTrue(AttachmentUtil.getAttachmentFile("pur_order", 89L, "attachmentpanel").isEmpty());
		// the EIP download link of an ERP attachment carries a fresh portal token
		EipPortalServer portal = EipPortalServer.start();
		portal.addUser("srm", "pwd");
		Map.of("host", portal.getHost(), "port", portal.getPort(), "user", "srm", "password", "pwd")
				.forEach((k, v) -> System.setProperty("scm.eip." + k, v));
		// The link is built while the portal runs, since fetching the token needs it; stopping the
		// portal afterwards does not affect the already built string.
		String link = AttachmentUtil.getUrl("A1");
		portal.stop();
		assertTrue(link.startsWith(portal.getHost() + ":" + portal.getPort() + "/easportal/eip/getAttachment?id=A1&token="));
	}

	@Test
	void apiErrorAnswersAndUnknownOrders() {
		// The request names only an unknown SKU, so JD answers with success false and a message
		// naming 999999 instead of a Java exception.
		Map<String, String> params = new HashMap<>();
		params.put("sku", "[{\"skuId\":999999,\"num\":1}]");
		JSONObject answer = JSON.parseObject(JdApiUtil.submitJdOrder(params, null));
		assertFalse(answer.getBooleanValue("success"));
		assertEquals("商品999999不存在", answer.getString("resultMessage"));
		assertFalse(JDOrderUtil.checkJdOrderStatus(JDAccessTokenUtil.getAccessTokenByKD("tenant"), "999"));
		// Unknown order ids do not throw here: the status check returns false and the available
		// quantity is zero, while the service-list page call raises KDBizException.
		assertEquals(BigDecimal.ZERO, JdApiUtil.getAvailableNumberComp("999", "100002", null));
		assertThrows(KDBizException.class, () -> JdApiUtil.getServiceListPage("999", "1", "20", null));
		// JD refuses the credentials: no token, no API call, and a call without a token is refused
		String parentId = submitAndRecord();
		System.setProperty(JDAccessTokenUtil.CLIENT_SECRET, "wrong");
		assertEquals(null, JDAccessTokenUtil.getAccessTokenByKD("tenant"));
		assertThrows(EcApiException.class, () -> JdApiUtil.getJdPriceBySku("100001"));
		// With no token the remittance-code query yields an empty string, where v9 with valid
		// credentials got a non-empty one.
		assertEquals("", JdApiUtil.selectRemittanceCode(2, 0, parentId, 0, 1, "", 0, BigDecimal.ONE));
		// JD cannot be reached
		System.setProperty(JDAccessTokenUtil.CLIENT_SECRET, "kd-secret");
		jd.stop();
		assertThrows(EcApiException.class, () -> JdApiUtil.getSelectJdOrder(parentId));
	}

	@Test
	void rejectedInvoiceDeletesTheBillAndPartialInvoiceCutsLines() {
		String parentId = submitAndRecord();
		mallOrder(parentId);
		JDOrderUtil.updateJdChildOrder();
		String child = childOf(parentId, "100002");
		DynamicObject bill = invoiceBill(child, "MK-" + child, new BigDecimal("3"), new BigDecimal("100"));
		// A second line for the notebook brings the bill to 100 + 50 = 150, while JD will invoice
		// only mice.
		DynamicObject row = bill.getDynamicObjectCollection("entryentity1").addNew();
		row.set("entryjdorder", jdOrder(child));
		row.set("goods1", goods("100001"));
		row.set("qty1", BigDecimal.ONE);
		row.set("taxamount1", new BigDecimal("50"));
		bill.set("sumtaxamount", new BigDecimal("150"));
		Store.save(new DynamicObject[] { bill });
		jd.applyInvoice("MK-" + child, child);
		// 2 of the 3 mice invoiced: the line is rescaled (rounded to cents), the uninvoiced line removed
		jd.issueInvoice("MK-" + child, "2", Map.of("100002", 2));
		// JD invoiced 2 of the 3 mice, so the mice line is rescaled by 2/3: 100 x 2 / 3 =
		// 66.666... rounded to 66.67; the notebook line, absent from the invoice, is removed and
		// the head total follows the one remaining line.
		JDOrderUtil.updateJdInvoiceInfo();
		DynamicObject saved = load("pur_invoice", bill.getPkValue());
		assertEquals(1, saved.getDynamicObjectCollection("entryentity1").size());
		assertAmount("66.67", saved.getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("taxamount1"));
		assertAmount("66.67", saved.getBigDecimal("sumtaxamount"));

		String other = childOf(parentId, "100001");
		DynamicObject rejected = invoiceBill(other, "MK-" + other, BigDecimal.ONE, new BigDecimal("5650"));
		jd.applyInvoice("MK-" + other, other);
		// A rejected invoice sets invoicestate "3" on the child order, stores JD's reason in
		// invoiceresult, and deletes the waiting bill, so loading it returns null.
		jd.rejectInvoice("MK-" + other, "抬头有误");
		JDOrderUtil.updateJdInvoiceInfo();
		assertEquals("3", jdOrder(other).getString("invoicestate"));
		assertEquals("抬头有误", jdOrder(other).getString("invoiceresult"));
		assertEquals(null, load("pur_invoice", rejected.getPkValue()));
	}

	/**
	 * Starts without any server orders: one purchase line reserving 3 and two unsaved requests of
	 * 1 each on the same poentryid.
	 */
	@Test
	void cancelledRequestsOnOneOrderLineReleaseBothQuantities() {
		DynamicObject po = BusinessDataServiceHelper.newDynamicObject("pur_order");
		DynamicObject line = po.getDynamicObjectCollection("materialentry").addNew();
		line.set("poentryid", "PE-7");
		line.set("sumreturnreqqty", new BigDecimal("3"));
		Store.save(new DynamicObject[] { po });
		DynamicObjectCollection cancelled = new DynamicObjectCollection();
		for (int i = 0; i < 2; i++) {
			DynamicObject req = BusinessDataServiceHelper.newDynamicObject("mal_returnreq");
			DynamicObject row = req.getDynamicObjectCollection("entryentity").addNew();
			row.set("poentryid", "PE-7");
			row.set("qty", BigDecimal.ONE);
			cancelled.add(req);
		}
		// Both cancelled quantities are released from the same line, 3 - 1 - 1 = 1; taking off
		// only one request's quantity would leave 2.
		AfterSaleUtil.writeBackMalOrderAndPurOrder(cancelled);
		assertAmount("1", load("pur_order", po.getPkValue()).getDynamicObjectCollection("materialentry").get(0).getBigDecimal("sumreturnreqqty"));
	}

	@Test
	void refusedAfterSaleReleasesTheReturnQuantity() {
		String parentId = submitAndRecord();
		DynamicObject mal = mallOrder(parentId);
		JDOrderUtil.updateJdChildOrder();
		String child = childOf(parentId, "100002");
		DynamicObject req = returnRequest(child);
		// Only two mice were bought, so an application for three fails while one for a single
		// mouse succeeds.
		assertFalse(JdApiUtil.createAfsApply(returnOf(child, 3), null).isSuccess());
		assertTrue(JdApiUtil.createAfsApply(returnOf(child, 1), null).isSuccess());
		jd.setServiceStep(1001, 20);
		// Cancelling service 1001 at this step is refused with KDBizException, and the after-sale
		// sync then sets the request's cfmstatus to C.
		assertThrows(KDBizException.class, () -> JdApiUtil.auditCancel(new java.util.ArrayList<>(List.of(1001L)), "", null));
		AfterSaleUtil.updateJdAfterSaleStateInPurOder();
		assertEquals("C", load("mal_returnreq", req.getPkValue()).getString("cfmstatus"));
		DynamicObject po = BusinessDataServiceHelper.load("pur_order", "id", new QFilter[] { new QFilter("billno", "=", "PO-1") })[0];
		// The mice purchase line started at 1 from mallOrder; the sync releases it to 0 on both
		// the purchase row and the mall row.
		assertAmount("0", po.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("sumreturnreqqty"));
		DynamicObjectCollection malRows = load("mal_order", mal.getPkValue()).getDynamicObjectCollection("entryentity");
		assertAmount("0", malRows.get(1).getBigDecimal("sumreturnreqqty"));
	}
}
