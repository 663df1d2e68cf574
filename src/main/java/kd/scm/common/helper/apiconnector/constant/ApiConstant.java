/*
 * Holds the string keys and identifiers that API connector code shares, as public static final
 * constants with no methods and no mutable state. The constants fall into three kinds: lower or
 * camelCase field keys such as "skuIds" or "resultCode", identifiers that begin with SRM_ followed
 * by a prefix segment and an action, and four Integer positions for region levels. Every String
 * here is a compile-time constant, so Java inlines its value into each class that reads it.
 * Changing a value therefore only takes effect in callers after they are recompiled too. All
 * string matching against these values is case-sensitive.
 */
package kd.scm.common.helper.apiconnector.constant;

/**
 * api 相关常数对象
 */
public class ApiConstant {

	// api通用参数
	public static final String COMMON_PARAMS = "common_params";
	// 商品skuIds
	public static final String SKUIDS = "skuIds";
	// 商品数量
	public static final String SKUNUMS = "skuNums";
	/**
	 * Singular quantity key, a different string from SKUNUMS above, so a map written under
	 * "skuNums" returns nothing for "num" and the reverse.
	 */
	public static final String NUM = "num";
	// 省份id
	public static final String PROVINCE = "province";
	// 城市id
	public static final String CITY = "city";
	// 县/区id
	public static final String COUNTY = "county";
	// 镇id
	public static final String TOWN = "town";

	/**
	 * Lowercase key like the region keys above; because lookups compare exactly, "Address" or
	 * "ADDRESS" would not match this value.
	 */
	public static final String ADDRESS = "address";

	/**
	 * Region keys with an Id suffix, distinct strings from CITY, COUNTY and TOWN above; for
	 * example a map filled under "city" yields null when read with "cityId", so writer and reader
	 * must use the same constant.
	 */
	public static final String CITYID = "cityId";
	public static final String COUNTYID = "countyId";
	public static final String TOWNID = "townId";
	/**
	 * CamelCase key; the capital T is part of the value and must match exactly.
	 */
	public static final String PAYMENTTYPE = "paymentType";

	/**
	 * Key kept separate from ADDRESS; the two strings never match each other.
	 */
	public static final String ADDRDETAIL = "addrDetail";

	/**
	 * Four result field keys declared as final static, which Java treats exactly like static
	 * final; RESULT ("result") is a distinct string from RESULTCODE and RESULTMESSAGE.
	 */
	public final static String SUCCESS = "success";
	public final static String RESULTMESSAGE = "resultMessage";
	public final static String RESULTCODE = "resultCode";
	public final static String RESULT = "result";
	/**
	 * From here to the EC group, each value is the constant's own name spelled identically in
	 * capitals, in the form SRM_<prefix>_<kind>_<action>, so the name can be read as the stored
	 * string.
	 */
	public static final String SRM_JD_GOODS_INIT = "SRM_JD_GOODS_INIT";
	public static final String SRM_JD_ADDRESS_INIT = "SRM_JD_ADDRESS_INIT";
	public static final String SRM_JD_PRICE_UPDATE = "SRM_JD_PRICE_UPDATE";
	public static final String SRM_JD_GOODS_UPDATE = "SRM_JD_GOODS_UPDATE";
	public static final String SRM_JD_GOODS_INIT_SUB = "SRM_JD_GOODS_INIT_SUB";
	public static final String SRM_SN_GOODS_INIT = "SRM_SN_GOODS_INIT";
	/**
	 * The SN message identifiers put MESSAGE before the kind of change, unlike the SN_GOODS_INIT
	 * form above; the order of segments is part of the value.
	 */
	public static final String SRM_SN_MESSAGE_GOODS_UPDATE = "SRM_SN_MESSAGE_GOODS_UPDATE";
	public static final String SRM_SN_MESSAGE_PRICE_UPDATE = "SRM_SN_MESSAGE_PRICE_UPDATE";
	public static final String SRM_SN_MESSAGE_ORDERS_UPDATE = "SRM_SN_MESSAGE_ORDERS_UPDATE";
	/**
	 * The value repeats UPDATE just as the name does, so only the full string
	 * "SRM_SN_GOODS_UPDATE_UPDATE" matches it, not a shorter "SRM_SN_GOODS_UPDATE".
	 */
	public static final String SRM_SN_GOODS_UPDATE_UPDATE = "SRM_SN_GOODS_UPDATE_UPDATE";
	public static final String SRM_SN_GOODS_INIT_SUB = "SRM_SN_GOODS_INIT_SUB";
	public static final String SRM_SN_PRICE_UPDATE = "SRM_SN_PRICE_UPDATE";
	public static final String SRM_XY_PRICE_UPDATE = "SRM_XY_PRICE_UPDATE";
	public static final String SRM_XY_GOODS_UPDATE = "SRM_XY_GOODS_UPDATE";
	public static final String SRM_XY_GOODS_INIT_SUB = "SRM_XY_GOODS_INIT_SUB";
	public static final String SRM_CG_GOODS_UPDATE = "SRM_CG_GOODS_UPDATE";
	public static final String SRM_CG_GOODS_INIT_SUB = "SRM_CG_GOODS_INIT_SUB";
	public static final String SRM_CG_PRICE_UPDATE = "SRM_CG_PRICE_UPDATE";
	public static final String SRM_DL_GOODS_UPDATE = "SRM_DL_GOODS_UPDATE";
	public static final String SRM_DL_GOODS_INIT_SUB = "SRM_DL_GOODS_INIT_SUB";
	public static final String SRM_DL_PRICE_UPDATE = "SRM_DL_PRICE_UPDATE";
	public static final String SRM_XFS_GOODS_UPDATE = "SRM_XFS_GOODS_UPDATE";
	public static final String SRM_XFS_GOODS_INIT_SUB = "SRM_XFS_GOODS_INIT_SUB";
	public static final String SRM_ZKH_GOODS_UPDATE = "SRM_ZKH_GOODS_UPDATE";
	public static final String SRM_ZKH_GOODS_INIT_SUB = "SRM_ZKH_GOODS_INIT_SUB";
	/**
	 * The EC identifiers have only one segment after SRM_EC_, with no kind segment between prefix
	 * and action, and their values again equal their names.
	 */
	public static final String SRM_EC_GETPRICE = "SRM_EC_GETPRICE";
	public static final String SRM_EC_GETSKUSTATE = "SRM_EC_GETSKUSTATE";
	public static final String SRM_EC_GETFREIGHT = "SRM_EC_GETFREIGHT";
	public static final String SRM_EC_GETIMGPATH = "SRM_EC_GETIMGPATH";
	public static final String SRM_EC_GETSTOCK = "SRM_EC_GETSTOCK";
	public static final String SRM_EC_ADDINVOICE = "SRM_EC_ADDINVOICE";
	public static final String SRM_EC_QUERYAFTERSERVICE = "SRM_EC_QUERYAFTERSERVICE";
	public static final String SRM_EC_QUERYINVOICE = "SRM_EC_QUERYINVOICE";
	public static final String SRM_EC_QUERYEINVOICE = "SRM_EC_QUERYEINVOICE";
	public static final String SRM_EC_QUERYINVOICELOGIST = "SRM_EC_QUERYINVOICELOGIST";
	public static final String SRM_EC_GETPRODDETAIL = "SRM_EC_GETPRODDETAIL";
	public static final String SRM_EC_GETORDERTRACK = "SRM_EC_GETORDERTRACK";
	public static final String SRM_EC_CONFIRMORDER = "SRM_EC_CONFIRMORDER";
	public static final String SRM_EC_CANCELORDER = "SRM_EC_CANCELORDER";
	/**
	 * Here underscores also appear inside the action part, e.g. CONFIRM_RECEIVED versus
	 * CONFIRMORDER above; each spelling is its own string.
	 */
	public static final String SRM_EC_CONFIRM_RECEIVED = "SRM_EC_CONFIRM_RECEIVED";
	public static final String SRM_EC_ORDER_DETAIL = "SRM_EC_ORDER_DETAIL";
	public static final String SRM_EC_ORDER_STATUS = "SRM_EC_ORDER_STATUS";
	/**
	 * From this line on, most names are all capitals while the value keeps its action in
	 * camelCase, e.g. SRM_JD_ADDRESS_CHECKAREA holds "SRM_JD_ADDRESS_checkArea"; an upper-cased
	 * string built from the name would not equal the value.
	 */
	public static final String SRM_JD_ADDRESS_CHECKAREA = "SRM_JD_ADDRESS_checkArea";
	public static final String SRM_JD_ADDRESS_GETCITY = "SRM_JD_ADDRESS_getCity";
	public static final String SRM_JD_ADDRESS_GETCOUNTY = "SRM_JD_ADDRESS_getCounty";
	public static final String SRM_JD_ADDRESS_GETJDADDRESSFROMADDRESS = "SRM_JD_ADDRESS_getJDAddressFromAddress";
	public static final String SRM_JD_ADDRESS_GETPROVINCE = "SRM_JD_ADDRESS_getProvince";
	public static final String SRM_JD_ADDRESS_GETTOWN = "SRM_JD_ADDRESS_getTown";
	public static final String SRM_JD_GOODS_CHECK = "SRM_JD_GOODS_check";
	public static final String SRM_JD_GOODS_CHECKAREALIMIT = "SRM_JD_GOODS_checkAreaLimit";
	public static final String SRM_JD_GOODS_GETCATEGORYS = "SRM_JD_GOODS_getCategorys";
	public static final String SRM_JD_GOODS_GETDETAIL = "SRM_JD_GOODS_getDetail";
	public static final String SRM_JD_GOODS_GETNEWSTOCKBYID = "SRM_JD_GOODS_getNewStockById";
	public static final String SRM_JD_GOODS_GETPAGENUM = "SRM_JD_GOODS_getPageNum";
	public static final String SRM_JD_GOODS_GETPROMISETIPS = "SRM_JD_GOODS_getPromiseTips";
	public static final String SRM_JD_GOODS_GETSELLPRICE = "SRM_JD_GOODS_getSellPrice";
	public static final String SRM_JD_GOODS_GETSIMILARSKU = "SRM_JD_GOODS_getSimilarSku";
	public static final String SRM_JD_GOODS_GETSKUBYPAGE = "SRM_JD_GOODS_getSkuByPage";
	public static final String SRM_JD_GOODS_SEARCH = "SRM_JD_GOODS_search";
	public static final String SRM_JD_GOODS_SKUIMAGE = "SRM_JD_GOODS_skuImage";
	public static final String SRM_JD_GOODS_SKUSTATE = "SRM_JD_GOODS_skuState";
	public static final String SRM_JD_GOODS_TOTALCHECK = "SRM_JD_GOODS_totalCheck";
	public static final String SRM_JD_INVOICE_GETINVOICELIST = "SRM_JD_INVOICE_getInvoiceList";
	public static final String SRM_JD_INVOICE_QUERYDELIVERYNO = "SRM_JD_INVOICE_queryDeliveryNo";
	public static final String SRM_JD_INVOICE_QUERYLOGISTICSBYINVOICENUMBER = "SRM_JD_INVOICE_queryLogisticsByInvoiceNumber";
	public static final String SRM_JD_INVOICE_SELECT = "SRM_JD_INVOICE_select";
	public static final String SRM_JD_INVOICE_SUBMIT = "SRM_JD_INVOICE_submit";
	public static final String SRM_JD_INVOICE_WAYBILL = "SRM_JD_INVOICE_waybill";
	public static final String SRM_JD_MESSAGE_DEL = "SRM_JD_MESSAGE_del";
	public static final String SRM_JD_MESSAGE_GET = "SRM_JD_MESSAGE_get";
	public static final String SRM_JD_ORDER_CANCEL = "SRM_JD_ORDER_cancel";
	public static final String SRM_JD_ORDER_CHECKCOMPLETEORDER = "SRM_JD_ORDER_checkCompleteOrder";
	public static final String SRM_JD_ORDER_CHECKDLOKORDER = "SRM_JD_ORDER_checkDlokOrder";
	public static final String SRM_JD_ORDER_CHECKNEWORDER = "SRM_JD_ORDER_checkNewOrder";
	public static final String SRM_JD_ORDER_CONFIRMORDER = "SRM_JD_ORDER_confirmOrder";
	public static final String SRM_JD_ORDER_CONFIRMRECEIVED = "SRM_JD_ORDER_confirmReceived";
	public static final String SRM_JD_ORDER_GETFREIGHT = "SRM_JD_ORDER_getFreight";
	public static final String SRM_JD_ORDER_ORDERTRACK = "SRM_JD_ORDER_orderTrack";
	public static final String SRM_JD_ORDER_SELECTJDORDER = "SRM_JD_ORDER_selectJdOrder";
	public static final String SRM_JD_ORDER_SUBMITORDER = "SRM_JD_ORDER_submitOrder";
	public static final String SRM_JD_ORDER_SELECTREMITTANCECODE = "SRM_JD_ORDER_selectRemittanceCode";
	/**
	 * JDPRO constants differ from their JD counterparts only in the prefix segment, e.g.
	 * "SRM_JDPRO_ORDER_selectRemittanceCode" versus "SRM_JD_ORDER_selectRemittanceCode", so the
	 * two never compare equal.
	 */
	public static final String SRM_JDPRO_ORDER_SELECTREMITTANCECODE = "SRM_JDPRO_ORDER_selectRemittanceCode";
	public static final String SRM_JDPRO_GOODS_CHECK = "SRM_JDPRO_GOODS_check";
	public static final String SRM_JDPRO_ADDRESS_GETJDADDRESSFROMADDRESS = "SRM_JDPRO_ADDRESS_getJDAddressFromAddress";
	public static final String SRM_JDPRO_GOODS_GETPROMISETIPS = "SRM_JDPRO_GOODS_getPromiseTips";
	public static final String SRM_JDPRO_GOODS_GETSIMILARSKU = "SRM_JDPRO_GOODS_getSimilarSku";
	/**
	 * After-sale identifiers follow the same camelCase action form; CREATEAFSAPPLYFORINVOKE and
	 * CREATEAFSAPPLY share a prefix but are separate, non-equal strings.
	 */
	public static final String SRM_JD_AFTERSALE_CREATEAFSAPPLYFORINVOKE = "SRM_JD_AFTERSALE_createAfsApplyForInvoke";
	public static final String SRM_JD_AFTERSALE_GETORDERPAYBYORDERID = "SRM_JD_AFTERSALE_getOrderPayByOrderId";
	public static final String SRM_JD_AFTERSALE_AUDITCANCEL = "SRM_JD_AFTERSALE_auditCancel";
	public static final String SRM_JD_AFTERSALE_GETSERVICEDETAILINFO = "SRM_JD_AFTERSALE_getServiceDetailInfo";
	public static final String SRM_JD_AFTERSALE_GETSERVICELISTPAGE = "SRM_JD_AFTERSALE_getServiceListPage";
	public static final String SRM_JD_AFTERSALE_CREATEAFSAPPLY = "SRM_JD_AFTERSALE_createAfsApply";
	public static final String SRM_JD_AFTERSALE_GETWARERETURNJDCOMP = "SRM_JD_AFTERSALE_getWareReturnJdComp";
	public static final String SRM_JD_AFTERSALE_GETCUSTOMEREXPECTCOMP = "SRM_JD_AFTERSALE_getCustomerExpectComp";
	public static final String SRM_JD_AFTERSALE_GETAVAILABLENUMBERCOMP = "SRM_JD_AFTERSALE_getAvailableNumberComp";
	/**
	 * SN identifiers keep their action casing in the value, so copying a value means copying it
	 * character for character, not rebuilding it from the capitalised constant name.
	 */
	public static final String SRM_SN_ADDRESS_GETCITY = "SRM_SN_ADDRESS_getCity";
	public static final String SRM_SN_ADDRESS_GETCOUNTY = "SRM_SN_ADDRESS_getCounty";
	public static final String SRM_SN_ADDRESS_GETFULLADDRESS = "SRM_SN_ADDRESS_getFullAddress";
	public static final String SRM_SN_ADDRESS_GETPROVINCE = "SRM_SN_ADDRESS_getProvince";
	public static final String SRM_SN_ADDRESS_GETTOWN = "SRM_SN_ADDRESS_getTown";
	public static final String SRM_SN_GOODS_GETBATCHPRODSALESTATUS = "SRM_SN_GOODS_getBatchProdSaleStatus";
	public static final String SRM_SN_GOODS_GETCATEGORY = "SRM_SN_GOODS_getCategory";
	/**
	 * Several SN actions capitalise only the first letter after get, as in "getGetproductcluster",
	 * "getJudgefacproduct" and "getProdextend"; the all-capitals constant names hide this casing.
	 */
	public static final String SRM_SN_GOODS_GETGETPRODUCTCLUSTER = "SRM_SN_GOODS_getGetproductcluster";
	public static final String SRM_SN_GOODS_GETINVENTORY = "SRM_SN_GOODS_getInventory";
	public static final String SRM_SN_GOODS_GETJUDGEFACPRODUCT = "SRM_SN_GOODS_getJudgefacproduct";
	public static final String SRM_SN_GOODS_GETPRODDETAIL = "SRM_SN_GOODS_getProdDetail";
	public static final String SRM_SN_GOODS_GETPRODEXTEND = "SRM_SN_GOODS_getProdextend";
	public static final String SRM_SN_GOODS_QUERYMPSTOCK = "SRM_SN_GOODS_queryMpStock";
	public static final String SRM_SN_GOODS_QUERYPRICE = "SRM_SN_GOODS_queryPrice";
	public static final String SRM_SN_GOODS_QUERYPRODIMAGE = "SRM_SN_GOODS_queryProdImage";
	public static final String SRM_SN_GOODS_QUERYPRODPOOL = "SRM_SN_GOODS_queryProdPool";
	public static final String SRM_SN_GOODS_QUERYPRODUCTAREASALESTATUS = "SRM_SN_GOODS_queryProductareasalestatus";
	public static final String SRM_SN_INVOICE_CONFIRMINVOICE = "SRM_SN_INVOICE_confirmInvoice";
	public static final String SRM_SN_INVOICE_GETELEINVOICE = "SRM_SN_INVOICE_getEleinvoice";
	public static final String SRM_SN_INVOICE_GETINVOICELOGIST = "SRM_SN_INVOICE_getInvoicelogist";
	public static final String SRM_SN_INVOICE_QUERYGETINVOICE = "SRM_SN_INVOICE_queryGetinvoice";
	public static final String SRM_SN_MESSAGE_DELETEMESSAGE = "SRM_SN_MESSAGE_deleteMessage";
	public static final String SRM_SN_MESSAGE_GETMESSAGE = "SRM_SN_MESSAGE_getMessage";
	public static final String SRM_SN_MESSAGE_QUERYPRICEMESSAGE = "SRM_SN_MESSAGE_queryPricemessage";
	public static final String SRM_SN_ORDER_ADDMIXCONFIRMORDER = "SRM_SN_ORDER_addMixconfirmorder";
	public static final String SRM_SN_ORDER_ADDMIXPAYORDER = "SRM_SN_ORDER_addMixpayorder";
	public static final String SRM_SN_ORDER_CONFIRMFACPRODUCT = "SRM_SN_ORDER_confirmFacProduct";
	public static final String SRM_SN_ORDER_DELETEREJECTORDER = "SRM_SN_ORDER_deleteRejectOrder";
	public static final String SRM_SN_ORDER_GETLOGISTDETAIL = "SRM_SN_ORDER_getLogistdetail";
	public static final String SRM_SN_ORDER_GETORDERDETAIL = "SRM_SN_ORDER_getOrderDetail";
	public static final String SRM_SN_ORDER_GETSERVICERATES = "SRM_SN_ORDER_getServicerates";
	public static final String SRM_SN_ORDER_GETSHIPCARRIAGE = "SRM_SN_ORDER_getShipCarriage";
	public static final String SRM_SN_ORDER_GETSHIPTIME = "SRM_SN_ORDER_getShipTime";
	public static final String SRM_SN_ORDER_QUERYGETBILL = "SRM_SN_ORDER_queryGetbill";
	public static final String SRM_SN_ORDER_QUERYORDERITEM = "SRM_SN_ORDER_queryOrderitem";
	public static final String SRM_SN_ORDER_GETORDERSTATUS = "SRM_SN_ORDER_getOrderStatus";
	/**
	 * The action here is spelled "querysServiceSchedule" with an s after query, and it must be
	 * matched exactly as stored.
	 */
	public static final String SRM_SN_AFTERSALE_QUERYSSERVICESCHEDULE = "SRM_SN_AFTERSALE_querysServiceSchedule";
	public static final String SRM_SN_AFTERSALE_CANCELREPAIRGOODS = "SRM_SN_AFTERSALE_cancelRepairGoods";
	public static final String SRM_SN_AFTERSALE_CREATEAPPLYREPAIRGOODS = "SRM_SN_AFTERSALE_createApplyRepairGoods";
	public static final String SRM_SN_AFTERSALE_QUERYREPAIRMETHOD = "SRM_SN_AFTERSALE_queryRepairMethod";
	public static final String SRM_SN_AFTERSALE_CANCELRETCHGGOODS = "SRM_SN_AFTERSALE_cancelRetchggoods";
	public static final String SRM_SN_AFTERSALE_CREATEAPPLYEXCHANGEGOODS = "SRM_SN_AFTERSALE_createApplyexchangegoods";
	public static final String SRM_SN_AFTERSALE_ADDLOGNUMSUBMIT = "SRM_SN_AFTERSALE_addLognumSubmit";
	public static final String SRM_SN_AFTERSALE_ADDRETURNPARTORDER = "SRM_SN_AFTERSALE_addReturnPartOrder";
	public static final String SRM_SN_AFTERSALE_QUERYAFTERSERVICE = "SRM_SN_AFTERSALE_queryAfterservice";
	/**
	 * XY order identifiers; "qrySubOrder" and "package" are kept exactly as shown.
	 */
	public static final String SRM_XY_ORDER_SUBMITORDER = "SRM_XY_ORDER_submitOrder";
	public static final String SRM_XY_ORDER_QRYSUBORDER = "SRM_XY_ORDER_qrySubOrder";
	public static final String SRM_XY_ORDER_PACKAGE = "SRM_XY_ORDER_package";
	/**
	 * The V2 suffix is part of the value, so "SRM_DL_ORDER_submitOrder" would be a different
	 * string.
	 */
	public static final String SRM_DL_ORDER_SUBMITORDERV2 = "SRM_DL_ORDER_submitOrderV2";
	/**
	 * Plain field keys resume here; HTTPURL holds "httpURL", with capitals only in its last three
	 * letters.
	 */
	public static final String SOURCE = "source";
	public static final String PATH = "path";
	public static final String ORDERSORT = "orderSort";
	public static final String HTTPURL = "httpURL";
	/**
	 * Singular key, a different string from SKUIDS ("skuIds") near the top.
	 */
	public static final String SKUID = "skuId";
	/**
	 * Price-related field keys; each is only a string, and nothing here derives one value from
	 * another.
	 */
	public static final String TAXPRICE = "taxPrice";
	public static final String PRICE = "price";
	public static final String TAXRATE = "taxRate";
	public static final String TAX = "tax";
	public static final String ECPRICE = "ecPrice";
	public static final String DISCOUNTRATE = "discountRate";
	public static final String STATE = "state";
	public static final String FREIGHT = "freight";
	/**
	 * Zero-based positions of the four region levels, ordered province, city, county, town; with a
	 * list [p, c, co, t], get(CITY_INDEX) unboxes to 1 and returns c. They are boxed Integer, so
	 * passing one to List.remove selects remove(Object), not remove(int).
	 */
	public static final Integer PROVINCE_INDEX = 0;
	public static final Integer CITY_INDEX = 1;
	public static final Integer COUNTY_INDEX = 2;
	public static final Integer TOWN_INDEX = 3;
	/**
	 * Area and stock state keys; STOCKSTATEID and STOCKSTATEDESC differ only in their suffix.
	 */
	public static final String AREAID = "areaId";
	public static final String STOCKSTATEID = "stockStateId";
	public static final String STOCKSTATEDESC = "stockStateDesc";
	/**
	 * SKUPRICE ("skuPrice") is a separate key from PRICE and ECPRICE above.
	 */
	public static final String SKUPRICE = "skuPrice";
	public static final String ORDERID = "orderId";
	public static final String AMOUNT = "amount";
	/**
	 * Product detail keys follow; MAINPIC's value "mainpic" is all lowercase while most neighbours
	 * use camelCase, so the casing must be copied as shown.
	 */
	public final static String NAME = "name";
	public final static String MAINPIC = "mainpic";
	public final static String CATEGORY = "category";
	public final static String BRAND = "brand";
	public final static String MODEL = "model";
	public final static String INTRODUCTION = "introduction";
	public final static String PACKLIST = "packList";
	public final static String PARAM = "param";
	public final static String ISSELF = "isSelf";
	public final static String ISRETURN = "isReturn";
	public final static String STOCK = "stock";
	/**
	 * CamelCase key "minOrderQty", written with the abbreviation Qty rather than a full word.
	 */
	public final static String MINORDERQTY = "minOrderQty";
	public final static String UPC = "upc";
	/**
	 * Three keys share the "character" stem and differ only in their suffix, so each must be used
	 * exactly.
	 */
	public final static String CHARACTERNAME = "characterName";
	public final static String CHARACTERVALUEID = "characterValueId";
	public final static String CHARACTERVALUENAME = "characterValueName";

	/**
	 * XY after-sale identifiers follow the capital name and camelCase value form used above.
	 */
	public static final String SRM_XY_AFTERSALE_GETSERVICEDETAILINFO = "SRM_XY_AFTERSALE_getServiceDetailInfo";

	public static final String SRM_XY_AFTERSALE_SERVICEORDER = "SRM_XY_AFTERSALE_serviceOrder";

	/**
	 * XFS after-sale identifier, in the same name and camelCase value form.
	 */
	public static final String SRM_XFS_AFTERSALE_REFUNDAPPLY = "SRM_XFS_AFTERSALE_refundApply";

	/**
	 * CG order identifiers; SRM_CG_ORDER_STATUSQUERY ("statusQuery") and SRM_CG_ORDER_STATUS
	 * ("status") are distinct strings.
	 */
	public static final String SRM_CG_ORDER_ORDER = "SRM_CG_ORDER_order";

	public static final String SRM_CG_ORDER_QUERY = "SRM_CG_ORDER_query";

	public static final String SRM_CG_ORDER_STATUSQUERY = "SRM_CG_ORDER_statusQuery";

	public static final String SRM_CG_ORDER_STATUS = "SRM_CG_ORDER_status";

	/**
	 * CG after-sale identifiers for refund actions, following the same form.
	 */
	public static final String SRM_CG_AFTERSALE_REFUNDQUERY = "SRM_CG_AFTERSALE_refundQuery";

	public static final String SRM_CG_AFTERSALE_REFUNDCANCEL = "SRM_CG_AFTERSALE_refundCancel";

	/**
	 * DL after-sale identifiers, with actions "submitReturn" and "getReturn".
	 */
	public static final String SRM_DL_AFTERSALE_SUBMITRETURN = "SRM_DL_AFTERSALE_submitReturn";

	public static final String SRM_DL_AFTERSALE_GETRETURN = "SRM_DL_AFTERSALE_getReturn";
}
