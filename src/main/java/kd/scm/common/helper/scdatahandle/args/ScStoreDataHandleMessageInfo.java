/*
 * Bundles a failure-log id with the args and config to resend. ScDataHandleTaskHelper publishes it
 * to the retry queue. The id is fixed at construction, while args and config are set afterwards
 * and stay null until then. The args' rows are transient and do not survive the trip.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.io.Serializable;

/**
 * 失败重试消息：失败日志id、发送参数和配置
 */
public class ScStoreDataHandleMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String scDataHandleFailId;
    private ScDataHandleArgs scDataHandleArgs;
    private ScDataHandleConfig scDataHandleConfig;

    public ScStoreDataHandleMessageInfo(String scDataHandleFailId) {
        this.scDataHandleFailId = scDataHandleFailId;
    }

    public String getScDataHandleFailId() {
        return scDataHandleFailId;
    }

    public ScDataHandleArgs getScDataHandleArgs() {
        return scDataHandleArgs;
    }

    public void setScDataHandleArgs(ScDataHandleArgs scDataHandleArgs) {
        this.scDataHandleArgs = scDataHandleArgs;
    }

    public ScDataHandleConfig getScDataHandleConfig() {
        return scDataHandleConfig;
    }

    public void setScDataHandleConfig(ScDataHandleConfig scDataHandleConfig) {
        this.scDataHandleConfig = scDataHandleConfig;
    }
}
