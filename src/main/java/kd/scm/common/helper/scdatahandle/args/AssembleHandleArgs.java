/*
 * Holds the rows passed to a plugin's assemble methods. The array is stored and returned by
 * reference, not copied.
 */
package kd.scm.common.helper.scdatahandle.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组装协同数据处理参数时传给插件的单据：插件加载了关联单据时为关联单据，否则为主单据
 */
public class AssembleHandleArgs {

    private final DynamicObject[] dynamicObjects;

    public AssembleHandleArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
