/*
 * Relation parameters for BOTP-linked bills, adding the executing entity for each side to the base
 * source, target and entry fields. Jackson writes the concrete class name into its JSON so the
 * subtype is restored on reading.
 */
package kd.scm.common.helper.businesstracking.domain;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * BOTP关联数据
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class BillBotpRelationParam extends BillRelationParam implements Serializable {

    /**
     * 源实体执行实体
     */
    private String executeSourceEntity;

    /**
     * 目标实体执行实体
     */
    private String executeTargetEntity;

    /**
     * Final, like every accessor here, so a further subclass cannot change how the value is read.
     */
    public final String getExecuteSourceEntity() {
        return executeSourceEntity;
    }

    public final void setExecuteSourceEntity(String executeSourceEntity) {
        this.executeSourceEntity = executeSourceEntity;
    }

    public final String getExecuteTargetEntity() {
        return executeTargetEntity;
    }

    public final void setExecuteTargetEntity(String executeTargetEntity) {
        this.executeTargetEntity = executeTargetEntity;
    }
}
