/*
 * Base parameter type for a bill relation, naming the source and target entities and, where set,
 * their entries. Subtypes add how the two sides join, and the class name in the JSON lets a stored
 * config be read back as the right subtype. All accessors are final, so subclasses add fields
 * without changing these.
 */
package kd.scm.common.helper.businesstracking.domain;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * 关联关系描述信息
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class BillRelationParam implements Serializable {

    /**
     * 源实体
     */
    private String sourceEntity;

    /**
     * 目标实体
     */
    private String targetEntity;

    /**
     * 源分录
     */
    private String sourceEntry;

    /**
     * 目标分录
     */
    private String targetEntry;

    /**
     * Not read in BusinessTrackingDataService, which takes the source entity from the config
     * object's sourceentity.id instead.
     */
    public final String getSourceEntity() {
        return sourceEntity;
    }

    public final void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public final String getTargetEntity() {
        return targetEntity;
    }

    public final void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * May stay null when the relation is at bill level rather than entry level; nothing shown
     * checks it.
     */
    public final String getSourceEntry() {
        return sourceEntry;
    }

    public final void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public final String getTargetEntry() {
        return targetEntry;
    }

    public final void setTargetEntry(String targetEntry) {
        this.targetEntry = targetEntry;
    }
}
