/*
 * Read-only config for one data service: related entity, link field, value field, trigger field
 * and the accepted trigger values. HandleServiceConfigProxy builds it from a config row, and a
 * plugin receives it through setContext. Fields missing from the row are null. The value set is
 * the only mutable part.
 */
package kd.scm.common.helper.scdatahandle.handleplugin;

import java.util.Set;

/**
 * 协同数据服务配置：关联单据实体、关联字段、查询字段和触发条件
 */
public class ScDataServiceInfo {

    private final String serviceId;
    private final String entityKey;
    private final String linkProperty;
    private final String valueProperty;
    private final String handleProperty;
    /**
     * Held by reference and returned live, so any value a plugin adds is seen by every reader of
     * this object.
     */
    private final Set<String> handleValuesSet;

    public ScDataServiceInfo(String serviceId, String entityKey, String linkProperty, String valueProperty,
            String handleProperty, Set<String> handleValuesSet) {
        this.serviceId = serviceId;
        this.entityKey = entityKey;
        this.linkProperty = linkProperty;
        this.valueProperty = valueProperty;
        this.handleProperty = handleProperty;
        this.handleValuesSet = handleValuesSet;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getLinkProperty() {
        return linkProperty;
    }

    public String getValueProperty() {
        return valueProperty;
    }

    public String getHandleProperty() {
        return handleProperty;
    }

    /**
     * 触发条件处理值，每次初始化新建，插件可向其中添加
     */
    public Set<String> getHandleValuesSet() {
        return handleValuesSet;
    }
}
