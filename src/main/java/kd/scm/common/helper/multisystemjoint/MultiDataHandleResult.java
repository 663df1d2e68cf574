/*
 * Serializable outcome of one multi-system joint push: when it started and finished, whether it
 * succeeded, the message, the success and failure log ids and any exception text.
 * ScMultiDataHandleServiceHelper returns one of these per channel from the operate path, and its
 * mergeResults folds several into one for the manual path.
 */
package kd.scm.common.helper.multisystemjoint;

import java.io.Serializable;
import java.util.Date;

/**
 * 多系统协同数据处理结果
 */
public class MultiDataHandleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * In a merged result this holds the earliest non-null start among the channels, or the merge
     * time if that is earlier.
     */
    private Date startTime;
    private Date finishedTime;
    // 协同返回信息（推送成功时为对端返回的JSON）
    private String message;
    /**
     * Boxed, so it may be null; mergeResults counts a null as not succeeded.
     */
    private Boolean success;
    // 成功日志Id
    private String scDataLogId;
    // 失败日志Id
    private String scDataFailId;
    /**
     * When channels are merged, each channel's text is appended followed by ';', e.g. "e1;e2;".
     */
    private String exceptionMessage;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getScDataLogId() {
        return scDataLogId;
    }

    public void setScDataLogId(String scDataLogId) {
        this.scDataLogId = scDataLogId;
    }

    public String getScDataFailId() {
        return scDataFailId;
    }

    public void setScDataFailId(String scDataFailId) {
        this.scDataFailId = scDataFailId;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "startTime=" + startTime +
                ", finishedTime=" + finishedTime +
                ", message='" + message + '\'' +
                ", success=" + success +
                ", scDataLogId='" + scDataLogId + '\'' +
                ", scDataFailId='" + scDataFailId + '\'' +
                ", exceptionMessage='" + exceptionMessage + '\'' +
                '}';
    }
}
