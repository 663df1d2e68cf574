/*
 * Holds one pair of an invoice title and its tax number.
 */
package kd.scm.common.invcloud.bean.aws;

/**
 * 集团模式下一条配置的发票抬头及其税号
 */
public class InvoiceTitleTax {
    private String firmname;
    /**
     * Spelled taxregnum here, while InvoiceCloudCfg uses taxRegnum.
     */
    private String taxregnum;

    /**
     * Leaves both fields null.
     */
    public InvoiceTitleTax() {
    }

    public InvoiceTitleTax(String firmname, String taxregnum) {
        this.firmname = firmname;
        this.taxregnum = taxregnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getTaxregnum() {
        return taxregnum;
    }

    public void setTaxregnum(String taxregnum) {
        this.taxregnum = taxregnum;
    }
}
