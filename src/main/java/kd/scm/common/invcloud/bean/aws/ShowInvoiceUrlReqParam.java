/*
 * Carries the user key and invoice serial number for the invoice-viewing page.
 */
package kd.scm.common.invcloud.bean.aws;

/**
 * 查看发票页面的请求参数
 */
public class ShowInvoiceUrlReqParam {
    private String userKey;
    private String serialNo;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
