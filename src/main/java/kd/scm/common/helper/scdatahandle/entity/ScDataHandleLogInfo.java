/*
 * Carries one processing-log record as a plain serializable bean, which ScDataHandleLog publishes
 * whole to the log queue. It holds who and when (userName, creator, modifier, createTime,
 * modifyTime) and what was handled (entityDesc, operateDesc, config, params, result, each with a
 * tag field). It also holds the outcome (logType, state, retry) and the links traceId,
 * scDataHandle and failDataHandle. Every field is a String, primitive or Date, so the object
 * serializes without extra work. No setter checks its input, and any String or Date field may be
 * null.
 */
package kd.scm.common.helper.scdatahandle.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 协同数据处理日志：successlog 只记日志，faillog 另生成失败数据（可重试）
 */
public class ScDataHandleLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id is a String, while creator and modifier are long values. The two longs default to 0 when
     * never set, so 0 rather than null marks them as unset.
     */
    private String id;
    private String logDim;
    private String traceId;
    private String userName;
    private long creator;
    private String logAppId;
    private String logType;
    private String state;
    private String config;
    private String configTag;
    private String entityDesc;
    private String operateDesc;
    private String params;
    private String paramsTag;
    private String result;
    private String resultTag;
    /**
     * A primitive count that starts at 0. Nothing in this class changes it, so callers must set
     * the value to record.
     */
    private int retry;
    private String scDataHandle;
    private String failDataHandle;
    private String definescene;
    /**
     * getCreateTime and getModifyTime return the stored Date objects themselves, so a caller that
     * changes one changes this record too.
     */
    private Date createTime;
    private long modifier;
    private Date modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogDim() {
        return logDim;
    }

    public void setLogDim(String logDim) {
        this.logDim = logDim;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public String getLogAppId() {
        return logAppId;
    }

    public void setLogAppId(String logAppId) {
        this.logAppId = logAppId;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public String getOperateDesc() {
        return operateDesc;
    }

    public void setOperateDesc(String operateDesc) {
        this.operateDesc = operateDesc;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getParamsTag() {
        return paramsTag;
    }

    public void setParamsTag(String paramsTag) {
        this.paramsTag = paramsTag;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultTag() {
        return resultTag;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public String getScDataHandle() {
        return scDataHandle;
    }

    public void setScDataHandle(String scDataHandle) {
        this.scDataHandle = scDataHandle;
    }

    public String getFailDataHandle() {
        return failDataHandle;
    }

    public void setFailDataHandle(String failDataHandle) {
        this.failDataHandle = failDataHandle;
    }

    public String getDefinescene() {
        return definescene;
    }

    public void setDefinescene(String definescene) {
        this.definescene = definescene;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Prints eight of the fields, quoting the strings and leaving retry bare; a null prints as the
     * text null. For example, a record with only id "7", logType "faillog" and retry 2 set gives
     * ScDataHandleLogInfo{id='7', logType='faillog', state='null', entityDesc='null',
     * operateDesc='null', result='null', retry=2, failDataHandle='null'}. params, config, traceId
     * and the user and time fields are never printed.
     */
    @Override
    public String toString() {
        return "ScDataHandleLogInfo{id='" + id + "', logType='" + logType + "', state='" + state + "', entityDesc='" + entityDesc
                + "', operateDesc='" + operateDesc + "', result='" + result + "', retry=" + retry + ", failDataHandle='" + failDataHandle + "'}";
    }
}
