package kd.scm.common.helper.scdatahandle;

import java.io.Serializable;
import java.util.Date;

/**
 * 协同数据处理结果
 */
public class ScDataHandleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date startTime;
    private Date finishedTime;
    private Boolean success;
    private String message;
    private String scDataFailId;
    private String scDataLogId;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getScDataFailId() {
        return scDataFailId;
    }

    public void setScDataFailId(String scDataFailId) {
        this.scDataFailId = scDataFailId;
    }

    public String getScDataLogId() {
        return scDataLogId;
    }

    public void setScDataLogId(String scDataLogId) {
        this.scDataLogId = scDataLogId;
    }
}
