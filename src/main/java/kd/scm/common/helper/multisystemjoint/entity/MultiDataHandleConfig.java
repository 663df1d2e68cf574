/*
 * Serializable holder for what receipt handling needs: the id of the handling log record, app and
 * channel ids, entity and operation descriptions, the concatenated business result in dataJson,
 * and the handler class to run. All fields are plain mutable properties with no validation, so any
 * of them may be null.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;

import kd.scm.common.helper.multisystemjoint.param.engine.AbstractMultiPushHandler;

/**
 * <p>回执处理需要的信息</p>
 *
 */
public final class MultiDataHandleConfig implements Serializable {

    /**
     * <p>记录用户同步处理的Id</p>
     */
    private String scHandleLogId;

    private String bizAppId;

    private String jointChannelId;

    /**
     * <p>单据描述</p>
     */
    private String entityDesc;
    /**
     * <p>操作描述</p>
     */
    private String operateDesc;

    /**
     * <p>业务的拼接结果</p>
     */
    private String dataJson;

    /**
     * <p>多系统业务数据对接接收回执的处理类</p>
     */
    private Class<AbstractMultiPushHandler> multiPushHandlerClass;


    public String getScHandleLogId() {
        return scHandleLogId;
    }

    public void setScHandleLogId(String scHandleLogId) {
        this.scHandleLogId = scHandleLogId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getJointChannelId() {
        return jointChannelId;
    }

    public void setJointChannelId(String jointChannelId) {
        this.jointChannelId = jointChannelId;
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

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public Class<AbstractMultiPushHandler> getMultiPushHandlerClass() {
        return multiPushHandlerClass;
    }

    /**
     * The parameter type is exactly Class of the base handler, so passing a subclass's Class
     * object needs an unchecked cast at the call site. The handler is kept as a class, not as an
     * instance.
     */
    public void setMultiPushHandlerClass(Class<AbstractMultiPushHandler> multiPushHandlerClass) {
        this.multiPushHandlerClass = multiPushHandlerClass;
    }
}
