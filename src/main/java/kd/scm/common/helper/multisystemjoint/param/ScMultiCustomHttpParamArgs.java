/*
 * Holds the settings for a custom HTTP push: the request method, an action, the integration link
 * number and a map of named custom data. MultiCustomHttpPushHandler reads the map, the method and
 * the link number when it sends the request.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title ScMultiCustomHttpParamArgs
 */
public final class ScMultiCustomHttpParamArgs extends ScMultiParamArgs {
    //请求格式
    private String method;
    //请求action
    private String action;
    //请求链接编号
    private String iscLinkNumber;
    //自定义参数
    private final Map<String,Object> paramMap = new HashMap<>(16);

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public void setIscLinkNumber(String iscLinkNumber) {
        this.iscLinkNumber = iscLinkNumber;
    }


    /**
     * Stores customData under paramMapKey. A repeated key replaces the earlier value.
     */
    public void putCustomConfigMap(String paramMapKey,Map<String,Object> customData){
        this.paramMap.put(paramMapKey,customData);
    }

    /**
     * Returns the live map, which the HTTP handler passes as the first argument to doExec.
     */
    public Map<String, Object> getCustomMap() {
        return paramMap;
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Object getCustomMapValue(String paramMapKey) {
       return this.paramMap.get(paramMapKey);
    }

    @Override
    public String toString() {
        return "ScMultiCustomHttpParamArgs{" +
                "method='" + method + '\'' +
                ", action='" + action + '\'' +
                ", iscLinkNumber='" + iscLinkNumber + '\'' +
                ", paramMap=" + paramMap +
                ", serviceType='" + serviceType + '\'' +
                ", multiParamArgsClass=" + multiParamArgsClass +
                ", multiPushHandlerClass=" + multiPushHandlerClass +
                '}';
    }
}
