/*
 * Holds facade, method, action and api for the EAS channel, filled from the template keys of the
 * same names. action has only a getter, so the template is its only source. Each initTemplate call
 * overwrites all four fields, and a key with no value gives null.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.util.Map;

/**
 * EAS渠道参数：经集成服务调用EAS的facade方法
 */
public class EASParamArgs extends ScDataHandleArgs {

    private static final long serialVersionUID = 1L;

    private String facade;
    private String method;
    private String action;
    private String api;

    @Override
    public void initTemplate(Map<String, String> template) {
        this.facade = template.get("facade");
        this.method = template.get("method");
        this.action = template.get("action");
        this.api = template.get("api");
    }

    public String getFacade() {
        return facade;
    }

    public void setFacade(String facade) {
        this.facade = facade;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getAction() {
        return action;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
