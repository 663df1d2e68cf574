/*
 * Connects the purchase-invoice bill to the invoice cloud service "imc"/"rim" FpzsService through
 * DispatchServiceHelper, and opens invoice-cloud pages from a form plugin. Each service wrapper
 * builds a request tagged with the fixed entity id and logs it. It then invokes the remote method,
 * converts the untyped result to JSON text and parses it into a response bean, judging success by
 * comparing errcode with OK_CODE. The two form methods pass the bill's id into the page's custom
 * params so the page can link invoices to the bill. hasInvCloudConfig gates the feature by
 * checking local configuration before asking the service for the organization's permission.
 */
package kd.scm.common.invcloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.invcloud.bean.InvocieReqParam;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.bean.ValidateInvocieCloudResp;
import kd.scm.common.invcloud.bean.ValidateInvocieReqParam;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.util.ApiConfigUtil;

// 发票云：发票云相关接口
public class InvoiceCloudServiceHelper {
    /**
     * Shared logger; every remote call logs its request and the raw result as JSON.
     */
    private static Log logger = LogFactory.getLog(InvoiceCloudServiceHelper.class);

    // 成功标志
    public static final String OK_CODE = "0000";
    // 单据类型
    private static final String ENTITYID = "pur_invoice";

    // appid
    private static final String APPID =  "pur";

    /**
     * 星瀚发票云导入发票
     *
     * @param formPlugin
     * @param model
     * @param formId
     * @param orgId
     * @param callBackKey
     */
    public static void showImportInvoice(AbstractFormPlugin formPlugin, IDataModel model, String formId, Long orgId, String callBackKey) {
        // Builds the import page's parameters from the current bill and opens it as a modal with a
        // close callback, so the page's result comes back to formPlugin under callBackKey.
        Map<String, Object> customParam = new HashMap<>(16);
        DynamicObject dataEntity = model.getDataEntity(true);
        // An unsaved bill has no primary key; billId is then put as null rather than left out,
        // unlike viewInvoiceList, which omits it.
        Object pkValue = dataEntity.getPkValue();

        // billType, entityId and viewPage all carry the same entity id, and resource "4" is the
        // same literal that save sends.
        customParam.put("billType", ENTITYID);
        customParam.put("billNo", model.getValue("billno"));//单据编码
        customParam.put("billId", pkValue != null ? pkValue.toString() : null);
        customParam.put("entityId", ENTITYID);
        customParam.put("viewPage", ENTITYID);
        customParam.put("orgId", orgId);
        customParam.put("resource", "4");

        // The bill's org is read without a null check, so the bill must have an org before this is
        // called.
        DynamicObject org = dataEntity.getDynamicObject("org");
        String purname = org.getString("ffirmname");
        String purtaxno = org.getString("ftaxregnum");
        // companyInfo is a list with one entry holding the buying org's tax number and name, taken
        // from its ffirmname and ftaxregnum fields.
        List<Map<String,Object>> companyInfo = new ArrayList<>(16);
        Map<String,Object> mapCompany = new HashMap<>();
        mapCompany.put("taxNo",purtaxno);
        mapCompany.put("name",purname);
        companyInfo.add(mapCompany);
        customParam.put("companyInfo",companyInfo);

        FormShowParameter param = new FormShowParameter();
        logger.info("星瀚发票云导入发票，customParam: {}", JSONObject.toJSONString(customParam));
        param.setCustomParams(customParam);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(formId);
        param.setCloseCallBack(new CloseCallBack(formPlugin, callBackKey));
        formPlugin.getView().showForm(param);
    }

    /**
     * 查看发票
     *
     * @param formPlugin
     * @param model
     * @param formId
     * @param serialNos
     */
    public static void viewInvoiceList(AbstractFormPlugin formPlugin, IDataModel model, String formId, Collection<String> serialNos) {
        // Opens the invoice view page in a new window with no close callback, so nothing is
        // returned to the caller.
        FormShowParameter param = new FormShowParameter();
        Map<String,Object> customParams = new HashMap<>(16);
        // 保存单标识
        Object pkId = model.getDataEntity().getPkValue();
        if (pkId != null) {
            customParams.put("billId", pkId.toString());
        }
        customParams.put("entityId", ENTITYID);
        // The serial numbers are copied into a new list; when none are given, the serialNos key is
        // left out entirely.
        if (serialNos != null && !serialNos.isEmpty()) {
            List<String> serialNoList = new ArrayList<>(serialNos.size());
            serialNoList.addAll(serialNos);
            customParams.put("serialNos", serialNoList);
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.NewWindow);
        param.setFormId(formId);
        logger.info("查看发票，参数customParams为：{}", customParams);
        formPlugin.getView().showForm(param);
    }

    /**
     * 查验发票
     *
     * @param request
     * @return
     */
    public static ValidateInvocieRespParam check(ValidateInvocieReqParam request) {
        // Asks the service to check the bill's invoice and flattens the first returned invoice
        // into a ValidateInvocieRespParam.
        Map<String, Object> param = new HashMap<>(2);
        param.put("entityId", ENTITYID);
        // 单据标识
        param.put("billId", String.valueOf(request.getRealBillId()));
        // 发票云关联标识
        if (!StringUtils.isEmpty(request.getSerialNo())) {
            param.put("serialNo", request.getSerialNo());
        }
        logger.info("查验发票，请求参数：{}", JSONObject.toJSONString(param));
        Object resultJson = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "check", new Object[]{param});
        logger.info("查验发票，请求参数：{}，返回结果：{}", JSONObject.toJSONString(param), JSONObject.toJSONString(resultJson));
        // Serializing and reparsing maps the service's untyped return, often a map, onto the typed
        // response bean.
        ValidateInvocieCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(resultJson), ValidateInvocieCloudResp.class);

        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        // Only the first invoice in the returned list is copied. Any further entries are ignored,
        // and a null data block or empty list leaves every invoice field unset.
        if (OK_CODE.equals(queryInvoiceResp.getErrcode())) {
            InvoiceCloudResp data = queryInvoiceResp.getData();
            if (data != null) {
                List<InvoiceData> invoiceDatas = data.getData();
                if (invoiceDatas != null && !invoiceDatas.isEmpty()) {
                    InvoiceData invoice = invoiceDatas.get(0);
                    if (invoice != null) {
                        result.setSerialNo(invoice.getSerialNo());
                        result.setInvoiceNo(invoice.getInvoiceNo());
                        // 不含税金额
                        result.setInvoiceAmount(invoice.getAmount());
                        result.setTotalTaxAmount(invoice.getTaxAmount());
                        // 金额-含税金额
                        result.setTotalAmount(invoice.getTotalAmount());
                        result.setBuyerName(invoice.getBuyerName());
                        result.setBuyerTaxNo(invoice.getBuyerTaxNo());
                        result.setSalerName(invoice.getSalerName());
                        result.setSalerTaxNo(invoice.getSalerTaxNo());
                        // 校验码
                        result.setCheckCode(invoice.getCheckCode());
                    }
                }
            }
        }
        // pass and msg are set whatever data came back. For example, errcode "0000" with an empty
        // list gives pass=true with blank invoice fields.
        result.setPass(OK_CODE.equals(queryInvoiceResp.getErrcode()));
        result.setMsg(queryInvoiceResp.getDescription());
        return result;
    }

    /**
     * 保存发票
     *
     * @param request
     * @return
     */
    public static InvoiceCloudResp save(InvocieReqParam request) {
        // Sends the invoice data to be bound to the bill, with fixed tags for entity, app and view
        // page, and status "1". The response bean is returned unchecked, so the caller must test
        // its errcode against OK_CODE.
        Map<String, Object> param = new HashMap<>(2);
        param.put("billType", ENTITYID);
        // 单据类型
        param.put("entityId", ENTITYID);
        // 应用编码
        param.put("appId", APPID);
        param.put("viewPage", ENTITYID);
        param.put("resource", "4");

        // 单据状态
        param.put("status", "1");
        // 单据编码
        param.put("billNo", request.getBillNo());
        // 单据标识
        param.put("billId", request.getBillId());
        // 组织信息
        param.put("orgId", request.getOrgId());
        // 单据提交人
        param.put("billUser", RequestContext.get().getCurrUserId());
        param.put("invoiceData", request.getInvoiceData());
        logger.info("保存报销单，请求参数：{}", JSONObject.toJSONString(param));
        Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{param});
        logger.info("保存报销单，返回参数：{}", JSONObject.toJSONString(result));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(result), InvoiceCloudResp.class);
        return queryInvoiceResp;
    }

    /**
     * 删除发票
     * @param billId
     */
    public static void delete(Object billId) {
        // Unbinds the invoices from the bill. billId must be non-null because toString is called
        // on it.
        Map<String, Object> param = new HashMap<>(2);
        param.put("billId", billId.toString());
        // 单据类型
        param.put("entityId", ENTITYID);
        logger.info("删除发票，请求参数：{}", JSONObject.toJSONString(param));
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "delete", new Object[]{param});
        logger.info("删除发票，请求参数：{},返回参数{}", JSONObject.toJSONString(result));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(result), InvoiceCloudResp.class);
        // A failed delete is only logged; nothing is thrown or returned, so callers cannot tell it
        // failed.
        if (!OK_CODE.equals(queryInvoiceResp.getErrcode())) {
            logger.info("删除发票异常，返回参数：{}", JSONObject.toJSONString(result));
        }
    }

    /**
     * 查看发票
     * @param serialNos
     * @return
     */
    public static List<InvoiceData> query(List<String> serialNos) {
        // The serial number list is passed as the bare argument, not wrapped in a map as
        // queryVerify does. The returned data list can be null when the response carries none.
        logger.info("查看发票，请求参数：{}", JSONObject.toJSONString(serialNos));
        Object resultJson = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[]{serialNos});
        logger.info("查看发票，返回参数：{}，返回结果：{}", JSONObject.toJSONString(serialNos), JSONObject.toJSONString(resultJson));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(resultJson), InvoiceCloudResp.class);
        return queryInvoiceResp.getData();
    }

    /**
     * 查询发票详情
     * @param serialNos
     * @return
     */
    public static List<InvoiceData> queryVerify(List<String> serialNos) {
        // Unlike query, the serial numbers are wrapped in a map under "serialNos" before being
        // sent to queryVerify.
        Map<String, Object> param = new HashMap<>(2);
        // 发票标识
        param.put("serialNos", serialNos);
        logger.info("查询发票详情，请求参数：{}", JSONObject.toJSONString(param));
        Object resultJson= DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryVerify", new Object[]{param});
        logger.info("查询发票详情，请求参数：{}，返回结果：{}", JSONObject.toJSONString(param), JSONObject.toJSONString(resultJson));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(resultJson), InvoiceCloudResp.class);
        return queryInvoiceResp.getData();
    }

    /**
     * 是否有配置
     * @param org
     * @return
     */
    public static boolean hasInvCloudConfig(DynamicObject org) {
        // The && order matters. A null org returns false before org.getLong is called, and the
        // remote permission query runs only when local invoice-cloud configuration exists.
        return org != null
                && ApiConfigUtil.hasInvCloudConfig()
                && queryPermissionByOrgId(org.getLong("id"));
    }

    /**
     * 查询收票权限
     * @param orgId
     */
    public static boolean queryPermissionByOrgId(Long orgId) {
        // The organization counts as allowed to receive invoices exactly when the service answers
        // with errcode "0000"; any other code or description is discarded.
        logger.info("查询收票权限，请求参数：{}", JSONObject.toJSONString(orgId));
        Object resultJson = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryPermissionByOrgId", new Object[]{orgId});
        logger.info("查询收票权限，请求参数：{}，返回结果", JSONObject.toJSONString(orgId), JSONObject.toJSONString(resultJson));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(resultJson), InvoiceCloudResp.class);

        return OK_CODE.equals(queryInvoiceResp.getErrcode());
    }

    /**
     * 发票签收
     * @param serialNos
     * @return
     */
    public static boolean signInvoice(List<String> serialNos) {
        // Marks the given invoices as received; returns true only when errcode equals OK_CODE.
        logger.info("发票签收，请求参数：{}", JSONObject.toJSONString(serialNos));
        Object resultJson = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "signInvoice", new Object[]{serialNos});
        logger.info("发票签收，请求参数：{}，返回结果", JSONObject.toJSONString(serialNos), JSONObject.toJSONString(resultJson));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(resultJson), InvoiceCloudResp.class);
        return OK_CODE.equals(queryInvoiceResp.getErrcode());
    }

    /**
     * 发票反签收
     * @param serialNos
     * @return
     */
    public static boolean unSignInvoice(List<String> serialNos) {
        // Reverses signInvoice for the given invoices, with the same raw list argument and the
        // same success test.
        logger.info("发票反签收，请求参数：{}", JSONObject.toJSONString(serialNos));
        Object resultJson = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "unSignInvoice", new Object[]{serialNos});
        logger.info("发票反签收，请求参数：{}，返回结果", JSONObject.toJSONString(serialNos), JSONObject.toJSONString(resultJson));
        InvoiceCloudResp queryInvoiceResp = JSONObject.parseObject(JSONObject.toJSONString(resultJson), InvoiceCloudResp.class);
        return OK_CODE.equals(queryInvoiceResp.getErrcode());
    }

}
