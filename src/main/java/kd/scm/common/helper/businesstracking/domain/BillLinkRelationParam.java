/*
 * Relation parameters that join two bills through named fields: a field key on the source, a field
 * key on the target, and a field for the joint query. The class name is written into its JSON so
 * it can be read back as this subtype.
 */
package kd.scm.common.helper.businesstracking.domain;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * 关联关系完整信息
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class BillLinkRelationParam extends BillRelationParam implements Serializable {
    /**
     * 源实体主键
     */
    private String originLinkFiledKey;

    /**
     * 目标实体主键
     */
    private String targetLinkFiledKey;

    /**
     * 联查标识
     */
    private String jointChannelIdFiled;

    /**
     * Read by BusinessTrackingDataService, which stores it under sourceFiledKey and turns it into
     * a full path through the source entity's metadata.
     */
    public final String getOriginLinkFiledKey() {
        return originLinkFiledKey;
    }


    public final void setOriginLinkFiledKey(String originLinkFiledKey) {
        this.originLinkFiledKey = originLinkFiledKey;
    }

    /**
     * Stored under targetLinkFiledKey and turned into a full path through the target entity's
     * metadata.
     */
    public final String getTargetLinkFiledKey() {
        return targetLinkFiledKey;
    }


    public final void setTargetLinkFiledKey(String targetLinkFiledKey) {
        this.targetLinkFiledKey = targetLinkFiledKey;
    }


    public final String getJointChannelIdFiled() {
        return jointChannelIdFiled;
    }


    public final void setJointChannelIdFiled(String jointChannelIdFiled) {
        this.jointChannelIdFiled = jointChannelIdFiled;
    }
}
