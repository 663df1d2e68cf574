/*
 * Holds a general invoice cloud answer: a success flag or error code, a description, the link key,
 * user key and access token, and a list of InvoiceData. Every field is null until set.
 */
package kd.scm.common.invcloud.bean;

import java.util.List;

/**
 * 发票云接口通用返回
 */
public class InvoiceCloudResp {
    /**
     * Boxed so that an absent flag stays null and isSuccess uses the error code instead.
     */
    private Boolean success;
    private String errcode;
    private String description;
    private String linkKey;
    private String userKey;
    /**
     * The underscore in the name carries into the accessors getAccess_token and setAccess_token.
     */
    private String access_token;
    /**
     * Null when the answer holds no invoices; isSuccess does not look at it.
     */
    private List<InvoiceData> data;

    /**
     * An answer without a success flag counts as successful when its error code is "0000".
     */
    public boolean isSuccess() {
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

    public String getLinkKey() {
        return linkKey;
    }

    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public List<InvoiceData> getData() {
        return data;
    }

    public void setData(List<InvoiceData> data) {
        this.data = data;
    }
}
