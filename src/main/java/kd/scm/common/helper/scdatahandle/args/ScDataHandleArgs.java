/*
 * Holds one request: the data service id it belongs to, the integration link number, the request
 * parameter map and the rows it concerns. It is Serializable so it can travel in retry messages.
 * dynamicObjects is transient, so a deserialized copy has it as null. paramMap is sent only if the
 * map and its values are serializable. Subclasses override initTemplate to pick their own keys
 * from a channel template row.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协同数据处理参数：一次发送的请求，按数据服务标识排队
 */
public class ScDataHandleArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据服务标识
     */
    private String dataServiceId;
    /**
     * 集成连接编码
     */
    private String iscDataLinkNumber;
    /**
     * 请求参数
     */
    private Map<String, Object> paramMap;
    /**
     * 请求关联的单据，记录日志前置空
     */
    private transient DynamicObject[] dynamicObjects;

    /**
     * 由渠道配置的参数模板赋值（模板行的字段名为小写属性名），子类读取各自的字段
     */
    public void initTemplate(Map<String, String> template) {
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public String getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public String getIscDataLinkNumber() {
        return iscDataLinkNumber;
    }

    public void setIscDataLinkNumber(String iscDataLinkNumber) {
        this.iscDataLinkNumber = iscDataLinkNumber;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
