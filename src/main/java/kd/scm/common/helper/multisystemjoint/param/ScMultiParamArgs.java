/*
 * Abstract base for all request argument types, holding a service type and two Class references.
 * With @JsonTypeInfo(use = Id.CLASS), Jackson writes the concrete class name into the JSON, so a
 * serialized subclass deserializes back to that same subclass. The accessors are final, so
 * subclasses cannot change how these three fields are read or written.
 */
package kd.scm.common.helper.multisystemjoint.param;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.scm.common.helper.multisystemjoint.param.engine.AbstractMultiPushHandler;

/**
 * @Title ScMultiParamArgs
 * @Description
 * 抽象的请求参数模板
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class ScMultiParamArgs {
    protected String serviceType;
    protected Class<ScMultiParamArgs> multiParamArgsClass;
    protected Class<AbstractMultiPushHandler> multiPushHandlerClass;

    public final String getServiceType() {
        return serviceType;
    }

    public final void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public final Class<ScMultiParamArgs> getMultiParamArgsClass() {
        return multiParamArgsClass;
    }

    public final void setMultiParamArgsClass(Class<ScMultiParamArgs>  multiParamArgsClass) {
        this.multiParamArgsClass = multiParamArgsClass;
    }

    public final Class<AbstractMultiPushHandler> getMultiPushHandlerClass() {
        return multiPushHandlerClass;
    }

    public final void setMultiPushHandlerClass(Class<AbstractMultiPushHandler> multiPushHandlerClass) {
        this.multiPushHandlerClass = multiPushHandlerClass;
    }

}
