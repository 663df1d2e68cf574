/*
 * Finds which field on the scene entity links it to the execute entity, then leaves loading the
 * scene entity's rows to subclasses through getRefDynamicObjects. The link field is set only by
 * initEntityLinkInfoVar or setLinkProperty, so initEntityLinkInfoVar must run before
 * getLinkProperty returns a useful value. When no config row is found, the field keeps whatever it
 * held before, which is null on a new instance.
 */
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiEntityLinkConfigHelper;
import kd.scm.common.helper.multisystemjoint.entity.MultiEntityConfigInfo;

/**
 * 关联表单的自定义参数插件：执行表单与场景表单不同时，先按关联字段取场景表单的数据，再构造请求参数。
 */
public abstract class AbstractLinkEntityCustomParamPlugin extends AbstractCustomParamPlugin {

    // 场景表单上关联执行表单的字段
    private String linkProperty;

    /**
     * Takes the link property from the pbd_linkentityconfig row with this id, or, without an id,
     * from the row configured for the execute and scene entities.
     */
    public void initEntityLinkInfoVar(String linkConfigId) {
        // A non-blank id takes priority: the entity-pair lookup below is skipped even when no row
        // with that id exists. The id is trimmed and must parse as a long, or Long.valueOf throws
        // NumberFormatException.
        if (linkConfigId != null && !linkConfigId.trim().isEmpty()) {
            DynamicObject linkConfig = BusinessDataServiceHelper.loadSingleFromCache("pbd_linkentityconfig",
                    new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(linkConfigId.trim()))});
            if (linkConfig != null) {
                this.linkProperty = linkConfig.getString("linkproperty");
            }
            return;
        }
        // Without an id, the link comes from the config matched by the execute and scene entity
        // numbers from the superclass. A null result leaves linkProperty unchanged.
        MultiEntityConfigInfo entityLinkInfo = MultiEntityLinkConfigHelper.getEntityLinkInfo(this.getExecuteEntityNumber(),
                this.getSceneEntityNumber());
        if (entityLinkInfo != null) {
            this.linkProperty = entityLinkInfo.getLinkProperty();
        }
    }

    public String getLinkProperty() {
        return linkProperty;
    }

    public void setLinkProperty(String linkProperty) {
        this.linkProperty = linkProperty;
    }

    /**
     * Public entry point that only forwards to the subclass's getRefDynamicObjects and returns its
     * list as is.
     */
    public List<DynamicObject> getCallRefDynamicObjects(List<DynamicObject> dynamicObjects) {
        return this.getRefDynamicObjects(dynamicObjects);
    }

    /**
     * 按执行表单的数据取场景表单的关联数据
     */
    public abstract List<DynamicObject> getRefDynamicObjects(List<DynamicObject> dynamicObjects);
}
