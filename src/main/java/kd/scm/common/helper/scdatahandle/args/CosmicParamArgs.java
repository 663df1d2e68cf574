/*
 * Carries the target for a call to a service on the same platform: cloud, app, service and method
 * names. initTemplate reads the lowercase keys cloudid, appid, servicename and methodname. The
 * template also holds the EAS keys, which this class ignores. Each call overwrites all four
 * fields, so a key with no value sets its field to null.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.util.Map;

/**
 * 同平台渠道参数：调用平台内的微服务
 */
public class CosmicParamArgs extends ScDataHandleArgs {

    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;

    @Override
    public void initTemplate(Map<String, String> template) {
        this.cloudId = template.get("cloudid");
        this.appId = template.get("appid");
        this.serviceName = template.get("servicename");
        this.methodName = template.get("methodname");
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
