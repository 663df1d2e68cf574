/*
 * Plain holder with no logic: the four name fields, the parameter mode, the values and the scheme
 * rows are filled and read only through the accessors, and both collections start empty rather
 * than null.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

/**
 * @Title ScMultiCosmicStdParamArgs
 * @Description
 * 同平台微服务请求参数：云、应用、服务、方法及服务参数
 */
public class ScMultiCosmicStdParamArgs extends ScMultiParamArgs {

    /**
     * No name is checked here, so null values pass through to whatever makes the call.
     */
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    /**
     * null means GATHERMAP: the whole map is passed as one argument.
     */
    private MServiceParamType paramType;
    /**
     * Ordered, so PARAMLIST passes the values in the order they were put.
     */
    private Map<String, Object> paramMap = new LinkedHashMap<>(16);
    /**
     * 方案配置的参数行 {paramname, paramtype, paramvalue}
     */
    private List<Map<String, String>> paramEntry = new ArrayList<>(16);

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

    public MServiceParamType getParamType() {
        return paramType;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }

    /**
     * Returns the live map, so callers can add values in place.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replacing the map with an unordered one loses the put order that PARAMLIST relies on.
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Returns the live list, so rows added through it are kept.
     */
    public List<Map<String, String>> getParamEntry() {
        return paramEntry;
    }

    public void setParamEntry(List<Map<String, String>> paramEntry) {
        this.paramEntry = paramEntry;
    }

    /**
     * Prints every field, the parameter values and rows included.
     */
    @Override
    public String toString() {
        return "ScMultiCosmicStdParamArgs{" +
                "cloudId='" + cloudId + '\'' +
                ", appId='" + appId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", paramType=" + paramType +
                ", paramMap=" + paramMap +
                ", paramEntry=" + paramEntry +
                '}';
    }
}
