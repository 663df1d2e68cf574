/*
 * Holds one invoice cloud setting: ids, client credentials, the invoice title and tax number, five
 * check flags and a list of title/tax pairs. genTicketParam turns the flags into a five-character
 * string.
 */
package kd.scm.common.invcloud.bean.aws;

import java.util.List;

/**
 * 发票云配置（组织模式或集团模式）
 */
public class InvoiceCloudCfg {
    /**
     * Primitive, so an unset id reads as 0.
     */
    private long id;
    private String entityName;
    private Long invoiceOrgId;
    private String clientId;
    /**
     * Held as plain strings, as given.
     */
    private String clientSecret;
    private String encryptKey;
    // 发票抬头，集团模式下为各配置抬头以"="拼接
    private String firmname;
    // 税号，集团模式下为各配置税号以"="拼接
    private String taxRegnum;
    // 收到税控发票
    private Boolean reimedCi;
    // 抬头不匹配
    private Boolean nameNotMatchCi;
    // 税号不匹配
    private Boolean taxNumNotMatchCi;
    // 查验不通过
    private Boolean checkNotPassCi;
    // 购方名称不超过5个字
    private Boolean buyerNameLessEqual5Ci;
    /**
     * Kept apart from firmname and taxRegnum; nothing in this class keeps them in step.
     */
    private List<InvoiceTitleTax> titleTaxList;

    /**
     * The five check flags as "0"/"1" characters, in the order reimed, name not matching, tax
     * number not matching, check not passed, buyer name of five characters or less.
     */
    public String genTicketParam() {
        // Example: reimedCi and checkNotPassCi TRUE and the rest null give "10010".
        return flag(reimedCi) + flag(nameNotMatchCi) + flag(taxNumNotMatchCi) + flag(checkNotPassCi)
                + flag(buyerNameLessEqual5Ci);
    }

    /**
     * Null and FALSE both give "0", so an unset flag counts as off.
     */
    private static String flag(Boolean value) {
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public Boolean getReimedCi() {
        return reimedCi;
    }

    public void setReimedCi(Boolean reimedCi) {
        this.reimedCi = reimedCi;
    }

    public Boolean getNameNotMatchCi() {
        return nameNotMatchCi;
    }

    public void setNameNotMatchCi(Boolean nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public Boolean getTaxNumNotMatchCi() {
        return taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(Boolean taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public Boolean getCheckNotPassCi() {
        return checkNotPassCi;
    }

    public void setCheckNotPassCi(Boolean checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public Boolean getBuyerNameLessEqual5Ci() {
        return buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(Boolean buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    public List<InvoiceTitleTax> getTitleTaxList() {
        return titleTaxList;
    }

    public void setTitleTaxList(List<InvoiceTitleTax> titleTaxList) {
        this.titleTaxList = titleTaxList;
    }
}
