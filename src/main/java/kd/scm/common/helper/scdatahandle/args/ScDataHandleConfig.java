/*
 * Holds the descriptive strings that go with a retry message: channel, send handler, plugin info,
 * entity and operation descriptions, and the related-bill JSON. Every field is a String, so the
 * object serializes inside ScStoreDataHandleMessageInfo with no extra work. No setter checks its
 * input, so any field may be null.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.io.Serializable;

/**
 * 协同数据处理日志中的配置信息
 */
public class ScDataHandleConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 渠道服务类
     */
    private String channelInfo;
    /**
     * 发送处理类
     */
    private String scHandleDataInfo;
    /**
     * 插件信息
     */
    private String scPluginInfo;
    /**
     * Entity and operation descriptions; like the other fields they hold free text and are stored
     * unvalidated.
     */
    private String entityDesc;
    private String operateDesc;
    /**
     * 相关单据（数据服务标识、id、单据编号）
     */
    private String dataJson;

    public String getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    public String getScHandleDataInfo() {
        return scHandleDataInfo;
    }

    public void setScHandleDataInfo(String scHandleDataInfo) {
        this.scHandleDataInfo = scHandleDataInfo;
    }

    public String getScPluginInfo() {
        return scPluginInfo;
    }

    public void setScPluginInfo(String scPluginInfo) {
        this.scPluginInfo = scPluginInfo;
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
}
