/*
 * Holds the invoice cloud's check answer: a success flag or error code, a description, and one
 * AwsCheckInvoiceData per checked invoice.
 */
package kd.scm.common.invcloud.bean;

import java.util.List;

import kd.scm.common.invcloud.bean.aws.AwsCheckInvoiceData;

/**
 * 发票云查验接口返回
 */
public class AwsCheckInvoiceCloudResp {
    /**
     * Boxed so that an absent flag stays null and isSuccess falls back to the error code.
     */
    private Boolean success;
    private String errcode;
    private String description;
    private List<AwsCheckInvoiceData> data;

    public boolean isSuccess() {
        // An explicit flag wins; without it a null errcode counts as failure.
        return success != null ? success : "0000".equals(errcode);
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AwsCheckInvoiceData> getData() {
        return data;
    }

    public void setData(List<AwsCheckInvoiceData> data) {
        this.data = data;
    }
}
