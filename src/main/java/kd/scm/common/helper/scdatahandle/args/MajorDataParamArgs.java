/*
 * Adds only the main bill's entity key to the base args. ScHandleParamProxy keeps this object
 * apart from its queue of args to send.
 */
package kd.scm.common.helper.scdatahandle.args;

/**
 * 整单参数：触发协同数据处理的主单据
 */
public class MajorDataParamArgs extends ScDataHandleArgs {

    private static final long serialVersionUID = 1L;

    /**
     * 主单据实体标识
     */
    private String entity;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
