/*
 * Carries one check request: an invoice serial number and a bill id.
 */
package kd.scm.common.invcloud.bean;

/**
 * 查验请求参数
 */
public class ValidateInvocieReqParam {
    private String serialNo;
    /**
     * Boxed, so it stays null until set.
     */
    private Long realBillId;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getRealBillId() {
        return realBillId;
    }

    public void setRealBillId(Long realBillId) {
        this.realBillId = realBillId;
    }
}
