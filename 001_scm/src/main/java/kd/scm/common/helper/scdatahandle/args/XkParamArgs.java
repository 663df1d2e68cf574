package kd.scm.common.helper.scdatahandle.args;

import java.util.Map;

/**
 * 星空渠道参数：经集成服务调用星空的接口方法
 */
public class XkParamArgs extends ScDataHandleArgs {

    private static final long serialVersionUID = 1L;

    private String facade;
    private String method;
    private String action;

    public XkParamArgs() {
    }

    @Override
    public void initTemplate(Map<String, String> template) {
        this.facade = template.get("facade");
        this.method = template.get("method");
        this.action = template.get("action");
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
}
