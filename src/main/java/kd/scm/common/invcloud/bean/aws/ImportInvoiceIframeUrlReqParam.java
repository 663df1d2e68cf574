/*
 * Carries the request parameters for the invoice-selection page; a plain bean with no logic.
 */
package kd.scm.common.invcloud.bean.aws;

/**
 * 选发票页面的请求参数
 */
public class ImportInvoiceIframeUrlReqParam {
    // 发票云中的组织id
    private Long invoiceCompanyId;
    /**
     * Kept as text, so the caller decides its format.
     */
    private String timestamp;
    private String gridParam;
    private String optMode;
    /**
     * userKey and linkKey share their names with fields of InvoiceCloudResp.
     */
    private String userKey;
    /**
     * Free text; this class checks no value of it or of optMode.
     */
    private String sourceType;
    private String linkKey;

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getGridParam() {
        return gridParam;
    }

    public void setGridParam(String gridParam) {
        this.gridParam = gridParam;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getLinkKey() {
        return linkKey;
    }

    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }
}
