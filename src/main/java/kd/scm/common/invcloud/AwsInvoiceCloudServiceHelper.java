/*
 * Wraps the invoice cloud APIs used by purchase invoices: every remote call goes through
 * callWebApi, which passes an API number and a parameter map to the platform dispatch service.
 * Each reply is serialized and parsed with fastjson into InvoiceCloudResp or
 * AwsCheckInvoiceCloudResp. The two page methods get a link key and a user key, sync the
 * bill-to-invoice relation, then open the pur_awsinvoice_page modal with those keys in its custom
 * parameters. The save, status, delete, query, token and check methods build signed requests from
 * the org's cloud config. Exceptions inside their try blocks are rethrown as KDBizException with a
 * localized message.
 */
package kd.scm.common.invcloud;

import com.alibaba.fastjson.JSON;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.invcloud.bean.AwsCheckInvoiceCloudResp;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.bean.aws.InvoiceCloudCfg;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AwsMD5Util;

/**
 * 发票云接口业务类
 */
public class AwsInvoiceCloudServiceHelper {

    /**
     * API numbers passed to callWebApi, one per remote operation; each must match an API defined
     * on the integration side, or the dispatch call has nothing to run.
     */
    private static final String KD_SRM_AWS_CACHE = "KD_SRM_AWS_CACHE";
    private static final String KD_SRM_AWS_GETLINKKEY = "KD_SRM_AWS_GETLINKKEY";
    private static final String KD_SRM_AWS_GETUSERKEY = "KD_SRM_AWS_GETUSERKEY";
    private static final String KD_SRM_AWS_INVOICE_SAVE = "KD_SRM_AWS_INVOICE_SAVE";
    private static final String KD_SRM_AWS_UPDATESTATUS = "KD_SRM_AWS_UPDATESTATUS";
    private static final String KD_SRM_AWS_DELETEINVOICE = "KD_SRM_AWS_DELETEINVOICE";
    private static final String KD_SRM_AWS_INVOICE_QUERY = "KD_SRM_AWS_INVOICE_QUERY";
    private static final String KD_SRM_AWS_GETTOKEN = "KD_SRM_AWS_GETTOKEN";
    private static final String KD_SRM_AWS_CHECKINVOICE = "KD_SRM_AWS_CHECKINVOICE";

    /**
     * Prefix for the bill's unique key (bxd_key): the page methods and deleteInvoice append the
     * bill's primary key, so id 42 becomes "pur_invoice_42".
     */
    public static final String BXD_KEY_SUFFIX = "pur_invoice_";

    /**
     * Shared SecureRandom, used for the "random" request parameter and for the three-digit tail of
     * getRequestId.
     */
    private static final Random rand = new SecureRandom();

    /**
     * Also the action id of the close callback in showImportInvoice, so the plugin's close handler
     * can tell which form returned.
     */
    private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";
    private static Log logger = LogFactory.getLog(AwsInvoiceCloudServiceHelper.class);
    /**
     * Key and value names read by the invoice page from its custom parameters; actionType chooses
     * what the page does.
     */
    private static final String INVOICE_PAGE_ON_PC = "onPC";
    private static final String INVOICE_PAGE_ACTION_TYPE = "actionType";

    // 采购发票移动端/PC端
    private static final String PUR_AWSINVOICE_PAGE = "pur_awsinvoice_page";

    /**
     * 判断组织是否有发票云配置
     *
     * @param org 入参：组织
     *
     * @return boolean 是否有相应配置
     */
    public static boolean hasInvCloudConfig(DynamicObject org) {
        // The cast requires org to be non-null and to have a Long primary key. Both the per-org
        // config and the global API config must exist for the result to be true.
        Long orgId = (Long) org.getPkValue();
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        return config != null && ApiConfigUtil.hasInvCloudConfig();
    }

    /**
     * Makes three remote calls in order (link key, user key, relation cache) before opening the
     * modal; any of them throwing stops the form from opening.
     */
    public static void showImportInvoice(AbstractFormPlugin plugin, DynamicObject bill, Collection<String> serialNos) {
        FormShowParameter parameter = new FormShowParameter();

        // 调用前端打开选取界面
        Long pkValue = (Long)bill.getPkValue();
        // With pk 1001, invId is "pur_invoice_1001"; the same value is sent as bxd_key to
        // getUserKey, to cacheRelation and to the page.
        String invId = BXD_KEY_SUFFIX + String.valueOf(pkValue);
        String billNo = bill.getString("billNo");
        // One timestamp is shared by getUserKey, cacheRelation and the iframe parameters, so the
        // signs in those requests are all computed from the same value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // May be null when the service answers without success; the null is then passed on to the
        // page as is.
        String linkKey = getLinkKey();
        DynamicObject org = bill.getDynamicObject("org");
        Long invoiceOrgId = (Long)org.getPkValue();// 发票云中的组织id
        String userKey = getUserKey(invoiceOrgId, null, invId, billNo, timestamp);
        String gridParam = KingdeeInvoiceCloudConfig.gridParam();

        // 同步单据-发票关系
        AwsInvoiceCloudServiceHelper.cacheRelation(invoiceOrgId, serialNos, invId, billNo, timestamp);

        Map<String, Object> customParam = new HashMap<>(8);
        // 操作类型及是否PC端标识
        customParam.put(INVOICE_PAGE_ACTION_TYPE, INVOICE_PAGE_SELECT_INVOICE);
        customParam.put(INVOICE_PAGE_ON_PC, Boolean.TRUE);
        customParam.put("linkKey", linkKey);
        customParam.put("userKey", userKey);
        customParam.put("bxd_key", invId);
        customParam.put("billNumber", billNo);

        Map<String, Object> param = new HashMap<>(8);

        // 导入发票界面中自定义栏位url参数的编码后请求参数
        param.put("gridParam", gridParam);
        param.put("linkKey", linkKey);
        param.put("userKey", userKey);
        param.put("sourceType", "socket");
        param.put("timestamp", timestamp);
        // 导入发票选择的优惠模式
        param.put("optMode", "0");
        // 组织id
        param.put("invoiceCompanyId", invoiceOrgId);
        // The iframe parameters are serialized to a JSON string here, whereas viewInvoiceList
        // stores its URL parameters as a parsed JSON object.
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(param));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800");
        styleCss.setHeight("530");

        // The selection result comes back through the plugin's closedCallBack under the key
        // "selectInvoice".
        CloseCallBack closeCallBack = new CloseCallBack(plugin, INVOICE_PAGE_SELECT_INVOICE);
        parameter.setFormId(PUR_AWSINVOICE_PAGE);
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().putAll(customParam);
        parameter.setShowTitle(false);
        parameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * 查看发票列表
     */
    public static void viewInvoiceList(AbstractFormPlugin formPlugin, DynamicObject bill,
            Collection<String> serialNos, String actionType){
        FormShowParameter parameter = new FormShowParameter();
        Long pkValue = (Long) bill.getPkValue();
        String invId = BXD_KEY_SUFFIX + String.valueOf(pkValue);
        String billNo = bill.getString("billNo");
        String timestamp = String.valueOf(System.currentTimeMillis());

        // serialNos must be non-null here, because String.join below fails on a null collection;
        // for ["A","B"] the joined value is "A,B".
        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + invId + ", serialNos:" + serialNos);

        Map<String, Object> customParam = new HashMap<>();
        customParam.put(AwsInvoiceCloudServiceHelper.INVOICE_PAGE_ACTION_TYPE, actionType);
        customParam.put("serialNo", String.join(",", serialNos));
        Map<String, Object> showInvoiceParam = new HashMap<>();
        showInvoiceParam.put("serialNo", String.join(",", serialNos));

        // urlReqParam
        DynamicObject org = bill.getDynamicObject("org");
        Long invoiceOrgId = (Long)org.getPkValue();// 发票云中的组织id
        // Unlike the import page, no link key is fetched and no relation is cached; only the user
        // key is requested, with the serial numbers included.
        String userKey = getUserKey(invoiceOrgId, serialNos, invId,billNo,timestamp);
        customParam.put("userKey", userKey);
        showInvoiceParam.put("userKey", userKey);
        // JSON.toJSON yields a JSON object rather than a string, so the page receives a structured
        // value.
        customParam.put("showInvoiceUrlReqParam", JSON.toJSON(showInvoiceParam));

        parameter.setFormId(PUR_AWSINVOICE_PAGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption("");
        parameter.setShowTitle(false);
        parameter.getCustomParams().putAll(customParam);
        formPlugin.getView().showForm(parameter);
    }

    /**
     * 获取 LinkKey
     *
     * @return linkKey，失败时为null
     */
    private static String getLinkKey() {
        // Result contract: returns the link key on success and null when the call returns nothing
        // or reports failure; any exception during the call or parsing becomes a KDBizException.
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        Map<String, Object> param = new HashMap<>(8);
        param.put("uri", uri);
        try {
            Object response = callWebApi(KD_SRM_AWS_GETLINKKEY, param);
            if (response == null) {
                return null;
            }

            // The response is written to a JSON string and parsed back, so whatever object the
            // dispatch service returns is bound onto the bean's fields.
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                String linkKey = invoiceDetailReturnVO.getLinkKey();
                logger.info("getLinkKey is success!");
                return linkKey;
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云获取linkKey接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_0", "scm-sccore-common", new Object[] {}));
        }
        return null;
    }

    /**
     * 获取UserKey
     * 
     * @return userKey，失败时为null
     */
    private static String getUserKey(Long invoiceOrgId, Collection<String> serialNos, String invId, String  billNo, String timestamp) {
        // A missing org config stops the flow with a business error before any request is built.
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未发票云权限，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_1", "scm-sccore-common", new Object[] {}));
        }
        // 获取公共参数
        Map<String, Object> param = getInvoicePCPageCommonParams(config, timestamp);
        // 业务单据的单据编号
        param.put("billNumber", billNo);
        // 唯一业务单据的识别单号(“业务单据前缀_”+id)
        param.put("bxd_key", invId);
        // 秘钥信息
        param.put("ticketParam", config.genTicketParam());
        // 本公司的名称
        String companyName = invoiceOrgId != null ? config.getFirmname() : "No company name";
        // A null org id sends a fixed placeholder instead of the firm name from the config.
        param.put("ghf_mc", companyName);
        String gridParam = KingdeeInvoiceCloudConfig.gridParam();
        param.put("gridParam", gridParam);

        // serialNos is null when called from showImportInvoice, so invoiceSerialNos is only sent
        // for the list view, as a comma-joined string.
        if (serialNos != null) {
            // 发票序号
            param.put("invoiceSerialNos", String.join(",", serialNos));
        }
        // 导入来源
        param.put("resoure", "4");
        // 业务单据特征
        param.put("billType", "");
        // The target domain travels as the "uri" entry of the parameter map; the dispatched API
        // reads it from there.
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        param.put("uri", uri);
        try {
            Object response = callWebApi(KD_SRM_AWS_GETUSERKEY, param);
            if (response == null) {
                return null;
            }
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                String userKey = invoiceDetailReturnVO.getUserKey();
                logger.info("getUserKey is success!");
                return userKey;
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云获取userKey接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_2", "scm-sccore-common", new Object[] {}));
        }
        return null;
    }

    /**
     * Registers the bill-to-invoice relation with the cloud using the same common signed
     * parameters as getUserKey. It returns the response's userKey, null on no or unsuccessful
     * response, and throws KDBizException on any exception.
     */
    private static String cacheRelation(Long invoiceOrgId, Collection<String> serialNos, String invId, String  billnumber, String timestamp) {
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // 获取公共参数
        Map<String, Object> param = getInvoicePCPageCommonParams(config, timestamp);
        // 业务单据的单据编号
        param.put("billnumber", billnumber);
        // 唯一业务单据的识别单号(“业务单据前缀_”+id)
        param.put("bxd_key", invId);
        // With serialNos ["A","B"] the payload becomes data = [{fid: ["A","B"]}]; a null
        // collection omits data entirely.
        if (serialNos != null) {
            // 发票信息
            Map<String, Object> fid = new HashMap<>(8);
            fid.put("fid", serialNos);
            param.put("data", new Object[] {fid});
        }
        // 业务单据特征
        param.put("billType", "");
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        param.put("uri", uri);
        try {
            Object response = callWebApi(KD_SRM_AWS_CACHE, param);
            if (response == null) {
                return null;
            }
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                String userKey = invoiceDetailReturnVO.getUserKey();
                logger.info("getUserKey is success!");
                return userKey;
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云获取关系同步单据发票关系接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_10", "scm-sccore-common", new Object[] {}));
        }
        return null;
    }

    /**
     * 获取发票云PC端的公共参数报文数据
     * 
     * @param config InvoiceCloudCfg配置参数
     * @param timestamp 时间戳
     * @return Map<String, Object> 发票云PC端公共参数报文数据
     */
    private static Map<String, Object> getInvoicePCPageCommonParams(InvoiceCloudCfg config, String timestamp) {
        // Needs a current RequestContext; the user id from it is sent as eid.
        RequestContext requestContext = RequestContext.get();
        // 用户id
        String userId = requestContext.getUserId();
        // 公司税号
        String taxRegNum = config.getTaxRegnum();
        // 客户id,由平台提供
        String client_id = config.getClientId();
        // 客户 secret,由平台提供
        String client_secret = config.getClientSecret();
        // 获取公共参数
        Map<String, Object> urlParams = new HashMap<>(8);
        // 当前请求的时间戳(毫秒级别)
        urlParams.put("timestamp", timestamp);
        // 客户id,由平台提供
        urlParams.put("client_id", client_id);
        // 公司税号
        urlParams.put("tin", taxRegNum);
        // md5算法:客户id 拼接 客户sercret 拼接 时间戳
        String rawSign = client_id + client_secret + timestamp;
        // 签名
        urlParams.put("sign", AwsMD5Util.md5crypt(rawSign));
        // 是否加密 0-否, 1-是
        urlParams.put("encType", 0);
        // 用户id
        urlParams.put("eid", userId);
        // 随机数
        urlParams.put("random", String.valueOf(rand.nextInt(Integer.MAX_VALUE)));
        // 请求id
        urlParams.put("reqid", AwsInvoiceCloudServiceHelper.getRequestId());
        return urlParams;
    }

    /**
     * 云发票保存接口
     *
     * @return 请求结果
     */
    public static InvoiceCloudResp saveInvoice(Long orgId, String billNo, String billId, Map<String, Object> data) {
        // 获取配置信息
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        // The cloud config is not null-checked here, so the org must have one or the first config
        // access fails.
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        // 当前请求的时间戳，毫秒级别
        long timestamp = new Date().getTime();
        Map<String, Object> param = new HashMap<>();
        param.put("uri", uri);
        // userKey
        param.put("userKey", "");
        // 用户id
        param.put("eid", userId);
        // 业务单据特征
        param.put("billTypeId", "");
        // 业务单据的单据编号与getUserKey接口中billNumber对应
        param.put("billnumber", billNo);
        // 唯一业务单据的识别单号，与getUserKey接口中bxd_key对应
        param.put("bxd_key", billId);
        // 客户id,由平台提供
        param.put("client_id", config.getClientId());
        // 公司税号
        param.put("tin", config.getTaxRegnum());
        param.put("timestamp", timestamp);
        String raw_sign = config.getClientId() + config.getClientSecret() + timestamp;
        param.put("sign", AwsMD5Util.md5crypt(raw_sign));
        // The single invoice map is wrapped in a one-element list, as the data field is a list.
        param.put("data", Collections.singletonList(data));
        try {
            // 请求云接口
            Object response = callWebApi(KD_SRM_AWS_INVOICE_SAVE, param);
            // Result contract, shared with updateInvoiceStatus and deleteInvoice: a successful
            // reply is returned; an unsuccessful reply is logged and still returned, so callers
            // must check isSuccess; an empty or unparsable reply gives null.
            if (response == null) {
                return null;
            }
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                logger.info("save is success!");
                return invoiceDetailReturnVO;
            } else if (invoiceDetailReturnVO != null) {
                logger.info("save is error! " + invoiceDetailReturnVO.getDescription() + "("
                        + invoiceDetailReturnVO.getErrcode() + ")");
            } else {
                return null;
            }
            // Reached only from the logged error branch, handing the failed reply back to the
            // caller.
            return invoiceDetailReturnVO;
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云保存接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_3", "scm-sccore-common", new Object[] {}));
        }
    }

    /**
     * Builds a signed status update for a bill. billId is sent as bxd_key exactly as passed, so
     * callers supply the full key, including any prefix.
     */
    public static InvoiceCloudResp updateInvoiceStatus(Long orgId, String billNo, String billId, String expenseStatus,
            List<Object> data, Map<String, Object> extendParam) {
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        // 当前请求的时间戳
        long timestamp = new Date().getTime();
        Map<String, Object> param = new HashMap<>();
        // 公司税号
        String taxNo = config.getTaxRegnum();
        param.put("uri", uri);
        // 由开票平台提供的用户userKey
        param.put("userKey", "");
        // 当前请求的时间戳
        param.put("timestamp", timestamp);
        // 纳税人识别号
        param.put("tin", taxNo);
        // 登录人id
        param.put("eid", userId);
        // 客户云平台下分配的 id
        param.put("client_id", config.getClientId());
        // 签名
        String raw_sign = config.getClientId() + config.getClientSecret() + timestamp;
        param.put("sign", AwsMD5Util.md5crypt(raw_sign));

        // 报销单的状态
        param.put("expenseStatus", expenseStatus);
        // The ticket parameter here comes from a static lookup by org id, while getUserKey uses
        // the config instance's genTicketParam.
        param.put("ticketParam", KingdeeInvoiceCloudConfig.getTicketParam(orgId));
        // 业务单据的单据编号
        param.put("billnumber", billNo);
        // 业务单据唯一标识
        param.put("bxd_key", billId);
        // 业务单据特征
        param.put("billTypeId", "");
        // 导入来源
        param.put("resource", "4");
        // Invoice data is sent only when ObjectUtils.isEmpty reports it non-empty.
        if (!ObjectUtils.isEmpty(data)) {
            param.put("invoiceData", data);
        }
        // Merged last, so any key in extendParam replaces a standard key of the same name, such as
        // userKey or expenseStatus.
        if (!ObjectUtils.isEmpty(extendParam)) {
            param.putAll(extendParam);
        }

        try {
            Object response = callWebApi(KD_SRM_AWS_UPDATESTATUS, param);
            if (response == null) {
                return null;
            }
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                logger.info("updateInvoiceStatus is success!");
                return invoiceDetailReturnVO;
            } else if (invoiceDetailReturnVO != null) {
                logger.info("updateInvoiceStatus is error! " + invoiceDetailReturnVO.getDescription() + "("
                        + invoiceDetailReturnVO.getErrcode() + ")");
            } else {
                return null;
            }
            return invoiceDetailReturnVO;
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云更新接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_4", "scm-sccore-common", new Object[] {}));
        }

    }

    /**
     * billId here is the raw id: this method adds the pur_invoice_ prefix itself, so "42" is sent
     * as "pur_invoice_42"; passing an already prefixed key would double it.
     */
    public static InvoiceCloudResp deleteInvoice(Long orgId, String billNo, String billId) {
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        // 当前请求的时间戳
        long timestamp = new Date().getTime();
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        String taxNo = config.getTaxRegnum();
        Map<String, Object> param = new HashMap<>(8);
        param.put("uri", uri);
        param.put("userKey", "");
        param.put("timestamp", timestamp);
        param.put("sign", AwsMD5Util.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        param.put("client_id", config.getClientId());
        // 单据编号
        param.put("billnumber", billNo);
        // 唯一业务单据的识别单号(“业务单据前缀_”+id)
        param.put("bxd_key", BXD_KEY_SUFFIX + billId);
        param.put("tin", taxNo);
        // eid is sent empty here, unlike save and update, which send the current user id.
        param.put("eid", "");
        param.put("billTypeId", "");
        try {
            Object response = callWebApi(KD_SRM_AWS_DELETEINVOICE, param);
            if (response == null) {
                return null;
            }
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                logger.info("deleteInvoice is success!");
                return invoiceDetailReturnVO;
            } else if (invoiceDetailReturnVO != null) {
                logger.info("deleteInvoice is error! " + invoiceDetailReturnVO.getDescription() + "("
                        + invoiceDetailReturnVO.getErrcode() + ")");
            } else {
                return null;
            }
            return invoiceDetailReturnVO;
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云删除接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_5", "scm-sccore-common", new Object[] {}));
        }
    }

    /**
     * 生成requestId
     *
     * @return 请求id
     */
    public static String getRequestId() {
        // 100-999随机一个三位正整数
        int randdom = rand.nextInt(900) + 100;
        // 当前时间戳+随机数 = 请求id
        String reqId = String.format("%d%d", System.currentTimeMillis(), randdom);
        return reqId;
    }

    public static List<InvoiceData> queryCloudInvoice(Long orgId, String serialNos) {
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        long timestamp = new Date().getTime();
        // A blank serialNos only logs a message; the request below is still built and sent.
        if (StringUtils.isBlank(serialNos)) {
            // 发票序号为空
            logger.info("查询数据为空");
        }
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);

        // 获取token
        String token = getToken(orgId, timestamp, uri);

        Map<String, Object> param = new HashMap<>();
        // 发票流水号
        param.put("serialNo", serialNos);
        // 税号
        param.put("taxNo", config.getTaxRegnum());
        // 公司名称
        param.put("companyName", config.getFirmname());
        param.put("ticketParam", config.genTicketParam());
        param.put("uri", uri);
        // token值
        param.put("access_token", token);
        // bxd_key is put explicitly as null, so the key is present in the map with no value.
        param.put("bxd_key", null);
        try {
            Object response = callWebApi(KD_SRM_AWS_INVOICE_QUERY, param);
            if (response == null) {
                return null;
            }
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                // Returns the invoice list on success; an unsuccessful reply falls through to null
                // without logging.
                return invoiceDetailReturnVO.getData();
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(ResManager.loadKDString("发票云查询接口交互失败，请检查相关配置。",
                "AwsInvoiceCloudServiceHelper_6", "scm-sccore-common", new Object[] {}));
        }
        return null;
    }

    /**
     * 获取token
     * 
     * @param orgId 组织id
     * @param timestamp 时间戳
     * @return 请求结果
     */
    public static String getToken(Long orgId, Long timestamp, String uri) {
        // Signs with the same client id, secret and timestamp scheme as the other calls, using the
        // caller's timestamp so the sign matches the timestamp sent.
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        String raw_sign = client_id + client_secret + timestamp;
        String sign = AwsMD5Util.md5crypt(raw_sign);

        Map<String, Object> param = new HashMap<>();
        param.put("client_id", client_id);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        param.put("uri", uri);
        String description = "";
        // No try block: exceptions from the dispatch call propagate as thrown. A null or
        // unsuccessful reply reaches the throw below, so the method never returns on failure.
        Object response = callWebApi(KD_SRM_AWS_GETTOKEN, param);
        if (response != null) {
            InvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), InvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                // access_token
                return invoiceDetailReturnVO.getAccess_token();
            } else if (invoiceDetailReturnVO != null) {
                // The failure reason stays empty when the reply is null or cannot be parsed, and
                // then appears blank in the message.
                description = invoiceDetailReturnVO.getDescription();
            }
        }
        throw new KDBizException(
                ResManager.loadKDString("获取token失败，公司id: {0}，失败原因: {1}。", "AwsInvoiceCloudServiceHelper_9",
                        "scm-sccore-common", new Object[] {orgId.toString(), description}));
    }

    public static AwsCheckInvoiceCloudResp checkInvoice(String billId, Long orgId, String checkBuyerName,
            String checkBuyerTaxNo, Object[] data) {
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        String uri = KingdeeInvoiceCloudConfig.getInvoiceDomain();
        Map<String, Object> param = new HashMap<>();
        param.put("uri", uri);
        param.put("clientId", config.getClientId());
        param.put("expenseId", billId);
        // Status is fixed at "1" for every check request.
        param.put("expenseStatus", "1");
        param.put("ticketParam", KingdeeInvoiceCloudConfig.getTicketParam(orgId));
        // 查验时发票上的购方名称及税号
        param.put("checkBuyerName", checkBuyerName);
        param.put("checkBuyerTaxNo", checkBuyerTaxNo);
        if (!ObjectUtils.isEmpty(data)) {
            param.put("invoiceData", data);
        }
        long timestamp = System.currentTimeMillis();
        // The token is requested after the other parameters are set, with a fresh timestamp, and
        // outside the try block, so its errors are not rewrapped.
        String token = getToken(orgId, timestamp, uri);
        param.put("access_token", token);
        try {
            Object response = callWebApi(KD_SRM_AWS_CHECKINVOICE, param);
            if (response == null) {
                return null;
            }
            AwsCheckInvoiceCloudResp invoiceDetailReturnVO =
                    JSON.parseObject(JSON.toJSONString(response), AwsCheckInvoiceCloudResp.class);
            if (invoiceDetailReturnVO != null && invoiceDetailReturnVO.isSuccess()) {
                logger.info("checkInvoice is success!");
                return invoiceDetailReturnVO;
            } else if (invoiceDetailReturnVO != null) {
                logger.info("checkInvoice is error! " + invoiceDetailReturnVO.getDescription() + "("
                        + invoiceDetailReturnVO.getErrcode() + ")");
                // This exception is caught by the catch below and rethrown as a new KDBizException
                // with the same message, so the reason reaches the caller unchanged.
                throw new KDBizException(
                        ResManager.loadKDString("发票云查验发票接口交互失败，原因：{0}。", "AwsInvoiceCloudServiceHelper_7",
                                "scm-sccore-common", new Object[] {invoiceDetailReturnVO.getDescription()}));
            } else {
                return null;
            }
        } catch (Exception e) {
            // Unlike the other methods, the original message is kept rather than replaced by a
            // generic configuration hint.
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    public static Object callWebApi(String platformapiNumber, Map<String, Object> params) {
        // Runs the integration script API named by platformapiNumber with params as its input; the
        // third argument is passed as null. The raw result is returned without interpretation;
        // callers turn it into their response beans.
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2",
                new Object[] {platformapiNumber, params, null});
        return result;
    }
}
