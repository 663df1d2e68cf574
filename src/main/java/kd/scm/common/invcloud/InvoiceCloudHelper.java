/*
 * Routes the invoice-cloud operations of a purchase invoice bill (import page, list view, save,
 * delete, check, sign, unsign) to one of two backend helpers. The choice is made on each call by
 * KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud(): true selects InvoiceCloudServiceHelper,
 * false selects AwsInvoiceCloudServiceHelper. Save, delete, check, sign and unsign first require
 * hasInvCloudConfig on the bill's "org" to be true. Without it they return null, nothing, an empty
 * list or true. The check path converts each backend's reply into a common list of
 * ValidateInvocieRespParam.
 */
package kd.scm.common.invcloud;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.invcloud.bean.AwsCheckInvoiceCloudResp;
import kd.scm.common.invcloud.bean.InvocieReqParam;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.bean.ValidateInvocieReqParam;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.invcloud.bean.aws.AwsCheckInvoiceData;
import kd.scm.common.invcloud.enums.InvSourceEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ParamUtil;

public class InvoiceCloudHelper {

    
    /**
     * Form keys handed only to the xh-side helper: the first opens the invoice import page, the
     * second the invoice list view.
     */
    private static final String RIM_FPZS_MAIN = "rim_fpzs_main";
    private static final String RIM_VIEW_INVOICE = "rim_view_invoice";
    /**
     * @Description: 展示选择发票页
     * @param serialNos    前面已经挑选的发票
     */
    public static void showSelectedInvoicePage(AbstractFormPlugin plugin, IDataModel model, String closeCallBackKey,
                                               Set<String> serialNos) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject org = dataEntity.getDynamicObject("org");

        // The xh branch uses closeCallBackKey and ignores serialNos, while the other branch passes
        // serialNos and drops the callback key.
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            // Assumes the bill has an org whose primary key is a Long; the cast throws otherwise.
            Long orgId = (Long)org.getPkValue();
            InvoiceCloudServiceHelper.showImportInvoice(plugin, model, RIM_FPZS_MAIN, orgId, closeCallBackKey);
        } else {
            AwsInvoiceCloudServiceHelper.showImportInvoice(plugin, dataEntity, serialNos);
        }
    }

    /**
     * Returns false only when the stored parameter's string form is exactly "aws". A missing
     * parameter or any other value, such as "xh", yields true.
     */
    public static boolean isEnableXhInvoiceCloud() {
        Object isenableinvcloud = ParamUtil.getParamObj("eae607fb000143ac", "invoicecloudxh");
        if (isenableinvcloud != null) {
            String isenableinvcloudStr =  String.valueOf(isenableinvcloud);
                if ("aws".equals(isenableinvcloudStr)) {
                    return false;
                }
        }
        return true;
    }

    /**
     * 是否有发票云配置
     */
    public static boolean hasInvCloudConfig(DynamicObject org) {
        // A null org short-circuits to false before either backend is consulted, so callers need
        // no separate null check.
        if (org == null) {
            return false;
        }
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            return InvoiceCloudServiceHelper.hasInvCloudConfig(org);
        } else {
            return AwsInvoiceCloudServiceHelper.hasInvCloudConfig(org);
        }
    }

    /**
     * actionType reaches only the non-xh helper; the xh path opens RIM_VIEW_INVOICE with the
     * serial numbers alone.
     */
    public static void showInvoiceList(AbstractFormPlugin plugin, IDataModel model, Set<String> serialNos, String actionType) {
        DynamicObject dataEntity = model.getDataEntity(true);
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            InvoiceCloudServiceHelper.viewInvoiceList(plugin, model, InvoiceCloudHelper.RIM_VIEW_INVOICE, serialNos);
        } else {
            AwsInvoiceCloudServiceHelper.viewInvoiceList(plugin, dataEntity, serialNos, actionType);
        }
    }


    /**
     * Returns null both when the org has no invoice-cloud configuration and when the chosen save
     * path finds nothing to save.
     */
    public static InvoiceCloudResp invoiceSave(DynamicObject bill) {

        DynamicObject org = bill.getDynamicObject("org");
        if (! InvoiceCloudHelper.hasInvCloudConfig(org)) {
            return null;
        }
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            return invoiceCloudSave(bill, org);
        } else {
            return saveInvoice(bill);
        }
    }


    /**
     * Does nothing without an invoice-cloud configuration. The non-xh call identifies the bill by
     * org id, bill number and the bare primary key string, without the "pur_invoice_" prefix used
     * by saveInvoice and awsInvoiceCheck.
     */
    public static void deleteInvoice(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        if (! InvoiceCloudHelper.hasInvCloudConfig(org)) {
            return;
        }
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            InvoiceCloudServiceHelper.delete(bill.getPkValue());
        } else {
            String invBillId =  String.valueOf(bill.getPkValue());
            Long orgId = bill.getDynamicObject("org").getLong("id");
            String billno = bill.getString("billno");
            AwsInvoiceCloudServiceHelper.deleteInvoice(orgId, billno, invBillId);
        }
    }


    /**
     * Collects the invserialnum of every entry and sends them in one save call. For example, bill
     * 123 with serials A and B sends entryid "pur_invoice_123" and fid [A, B]. Returns null when
     * the bill has no entries.
     */
    private static InvoiceCloudResp saveInvoice(DynamicObject bill) {
        Map<String, Object> data = new HashMap<>(8);
        List<String> serialNos = new ArrayList<>(8);
        // This prefixed id is passed both as the request argument and as the "entryid" value in
        // the payload.
        String invBillId = "pur_invoice_" + bill.getPkValue();
        Long orgId = bill.getDynamicObject("org").getLong("id");
        String billno = bill.getString("billno");
        DynamicObjectCollection invEntries =  bill.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(invEntries)) {
            for (DynamicObject invEntry : invEntries) {
                String invserialnum = invEntry.getString("invserialnum");
                serialNos.add(invserialnum);
            }
        }
        if (!CollectionUtils.isEmpty(serialNos)) {
            data.put("entryid", invBillId);
            data.put("fid", serialNos.toArray());
            data.put("costTypeId", "");
            data.put("costTypeName", "");
            InvoiceCloudResp resp = AwsInvoiceCloudServiceHelper.saveInvoice(orgId, billno, invBillId, data);
            // The status update to "1" runs after the save call whatever the returned response
            // says, and its own result is not checked.
            AwsInvoiceCloudServiceHelper.updateInvoiceStatus (orgId, billno,invBillId,"1",null,null);
            return resp;
        }
        return null;
    }



    /**
     * @Description:校验
     * @return 每张发票的校验结果
     */
    public static List<ValidateInvocieRespParam> check(DynamicObject bill, List<DynamicObject> invoiceList) {
        // An empty or null invoice list returns an empty list before the org or backend is looked
        // at.
        if (CollectionUtils.isEmpty(invoiceList)) {
            return new ArrayList<>(8);
        }
        DynamicObject org = bill.getDynamicObject("org");
        if (! InvoiceCloudHelper.hasInvCloudConfig(org)) {
            return new ArrayList<>(8);
        }

        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            return xhInvoiceCheck(bill, invoiceList);
        } else {
            return  awsInvoiceCheck(bill, invoiceList, org);
        }
    }

    /**
     * Sends one remote check per invoice. The serial number is set only when non-empty, and the
     * bill's primary key is cast to Long for every request. The result list keeps the order of
     * invoiceList.
     */
    private static List<ValidateInvocieRespParam> xhInvoiceCheck(DynamicObject bill,
        List<DynamicObject> invoiceList) {
        List<ValidateInvocieRespParam> list = new ArrayList<>(8);
        for (DynamicObject dynamicObject : invoiceList) {
            String invserialnum = dynamicObject.getString("invserialnum");
            String invno = dynamicObject.getString("invno");
            ValidateInvocieReqParam request = new ValidateInvocieReqParam();
            if (StringUtils.isNotEmpty(invserialnum)) {
                request.setSerialNo(invserialnum);
            }
            Long pkValue = (Long)bill.getPkValue();
            request.setRealBillId(pkValue);
            ValidateInvocieRespParam check = InvoiceCloudServiceHelper.check(request);
          //界面上增加发票号信息，展示失败原因
            check.setInvoiceNo(invno);
            list.add(check);
        }
        return list;
    }

    /**
     * Sends all invoices in a single batch call. If the reply is null or not successful, the
     * returned list is empty. Otherwise it follows the order of the reply data, not of
     * invoiceList.
     */
    private static List<ValidateInvocieRespParam> awsInvoiceCheck(DynamicObject bill,
        List<DynamicObject> invoiceList, DynamicObject org) {
        List<ValidateInvocieRespParam> list = new ArrayList<>(8);
        Long orgId = org.getLong("id");

        // The org's firm name and tax registration number are sent as the expected buyer, so the
        // check compares them with the invoice's buyer.
        String checkBuyerName = org.getString("ffirmname");
        String checkBuyerTaxNo = org.getString("ftaxregnum");
        String invBillId = "pur_invoice_" + bill.getPkValue();
        Object[] paramlist = new Object[invoiceList.size()];
        for (int i = 0; i < invoiceList.size(); i++) {
            DynamicObject dynamicObject  = invoiceList.get(i);
            String invserialnum = dynamicObject.getString("invserialnum");
            String invcode = dynamicObject.getString("invcode");
            String invno = dynamicObject.getString("invno");
            /**
             * 此处授权码对应发票验证码，而不是对应token的授权码
             */
            String invid =  dynamicObject.getString("invid");
            Date invdate = dynamicObject.getDate("invdate");
            // For example, a date of 5 March in year 2021 becomes "2021-03-05".
            String invoiceDate = DateUtil.date2str (invdate,"yyyy-MM-dd");
            BigDecimal invoiceAmount = dynamicObject.getBigDecimal("invoiceamount");
            BigDecimal totalAmount = dynamicObject.getBigDecimal("invamount");
            Map<String,Object> invoiceCheckParam = new HashMap<>();
            // Both amounts must be present on every row; a null BigDecimal here throws
            // NullPointerException before any call is made.
            invoiceCheckParam.put("invoiceAmount",invoiceAmount.toString());
            invoiceCheckParam.put("totalAmount",totalAmount.toString());
            invoiceCheckParam.put("serialNo",invserialnum);
            invoiceCheckParam.put("invoiceCode",invcode);
            invoiceCheckParam.put("invoiceNo",invno);
            invoiceCheckParam.put("invoiceDate",invoiceDate);
            invoiceCheckParam.put("checkCode",invid);

            // Slot i holds the parameters of invoiceList entry i.
            paramlist[i] = invoiceCheckParam;
        }
        AwsCheckInvoiceCloudResp invoiceResp = AwsInvoiceCloudServiceHelper.checkInvoice(invBillId,orgId,checkBuyerName,checkBuyerTaxNo,paramlist);
        if (invoiceResp != null && invoiceResp.isSuccess()) {
            List<AwsCheckInvoiceData> invoiceData = invoiceResp.getData();
            for (AwsCheckInvoiceData invoice : invoiceData) {
                ValidateInvocieRespParam resp = new ValidateInvocieRespParam();
                // A failed invoice carries only pass=false, the backend's per-invoice description
                // and its invoice number; amounts and parties stay unset.
                if (!invoice.isSuccess()) {
                    resp.setPass(false);
                    resp.setMsg(invoice.getDescription());
                    //界面上增加发票号信息，展示失败原因
                    resp.setInvoiceNo(invoice.getInvoiceNo());
                    list.add(resp);
                } else  {
                    resp.setSerialNo(invoice.getSerialNo());
                    resp.setInvoiceNo(invoice.getInvoiceNo());
                    // invoiceAmount (net) is the total less the tax; a blank value leaves the field
                    // unset, and a non-numeric value throws NumberFormatException.
                    if (!StringUtils.isBlank(invoice.getTotalAmount()) && !StringUtils.isBlank(invoice.getTotalTaxAmount())) {
                        // For example, total "113.00" and tax "13.00" give an invoice amount of
                        // 100.00.
                        resp.setInvoiceAmount(new BigDecimal(invoice.getTotalAmount()).subtract(new BigDecimal(invoice.getTotalTaxAmount())));
                    }
                    if (!StringUtils.isBlank(invoice.getTotalTaxAmount())) {
                        resp.setTotalTaxAmount(new BigDecimal(invoice.getTotalTaxAmount()));
                    }
                    if (!StringUtils.isBlank(invoice.getTotalAmount())) {
                        resp.setTotalAmount(new BigDecimal(invoice.getTotalAmount()));
                    }
                    resp.setBuyerName(invoice.getBuyerName());
                    resp.setBuyerTaxNo(invoice.getBuyerTaxNo());
                    resp.setSalerName(invoice.getSalerName());
                    resp.setSalerTaxNo(invoice.getSalerTaxNo());
                    resp.setCheckCode(invoice.getCheckCode());
                    // The message is the batch-level description, not the per-invoice one used for
                    // failures.
                    resp.setMsg(invoiceResp.getDescription ());
                    // The batch reply was already required to be successful to reach this loop, so
                    // every passing invoice gets pass=true.
                    if (invoiceResp.isSuccess()) {
                        resp.setPass(true);
                    }
                    list.add(resp);
                }
            }
        }
        return list;
    }

    /**
     * Only the xh backend with a configured org performs a remote sign. Every other case reports
     * success without any call.
     */
    public static boolean signInvoice(DynamicObject bill, List<String> serialNos) {
        DynamicObject org = bill.getDynamicObject("org");
        if (InvoiceCloudHelper.hasInvCloudConfig(org)) {
            if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
                return InvoiceCloudServiceHelper.signInvoice(serialNos);
            } else {
               return true;
            }
        }  else {
            return true;
        }
    }


    /**
     * Mirrors signInvoice: a remote unsign happens only for the xh backend with a configured org,
     * otherwise true is returned.
     */
    public static boolean unsignInvoice(DynamicObject bill, List<String> serialNos) {
        DynamicObject org = bill.getDynamicObject("org");
        if (InvoiceCloudHelper.hasInvCloudConfig(org)) {
            if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
                return InvoiceCloudServiceHelper.unSignInvoice(serialNos);
            } else {
                return true;
            }
        }  else {
            return true;
        }
    }

    private static InvoiceCloudResp invoiceCloudSave(DynamicObject bill, DynamicObject org) {
        List<InvoiceData> invoiceDatas = new ArrayList<>();
        DynamicObjectCollection entryentityCol = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryentity : entryentityCol) {
            // Only entries whose invsource resolves to INVOICECLOUD are sent; entries from other
            // sources are left out of the save request.
            String invsource = InvSourceEnum.fromVal(entryentity.getString("invsource")).getVal();
            if(InvSourceEnum.INVOICECLOUD.getVal().equals(invsource)) {
                String invserialnum = entryentity.getString("invserialnum");
                InvoiceData invoiceData = new InvoiceData();
                invoiceData.setSerialNo(invserialnum);
                invoiceDatas.add(invoiceData);
            }
        }
        // When no entry qualifies, no request is made and null is returned.
        if(!invoiceDatas.isEmpty()){
            InvocieReqParam invocieReqParam = new InvocieReqParam();
            String billNo = bill.getString("billno");
            invocieReqParam.setBillNo(billNo);
            invocieReqParam.setBillId(bill.getPkValue().toString());
            invocieReqParam.setOrgId(org.getPkValue().toString());
            invocieReqParam.setInvoiceData(invoiceDatas);
            InvoiceCloudResp queryInvoiceResp = InvoiceCloudServiceHelper.save(invocieReqParam);
            // Any errcode other than "0000" counts as failure. The response is still returned,
            // with its description replaced by a localized message that names the bill number.
            if(!"0000".equals(queryInvoiceResp.getErrcode())){
                String desc = MessageFormat.format(
                    ResManager.loadKDString("开票单{0}审核时保持报销单关系异常。", "InvoiceCloudHelper_0", "scm-sccore-common", new Object[0]), billNo);
                queryInvoiceResp.setDescription(desc);
            }
            return queryInvoiceResp;
        }
        return null;
    }

}
