/*
 * Holds one row of an execution scheme as a mutable bean of strings. It carries the scheme, the
 * scene and its entity, the service with its type, class name, configuration and description, and
 * the failure strategy. Instances start empty and are filled through the setters. Equality and
 * hashing rest on the row id and the service id alone, so two rows can compare equal even when
 * their configuration or strategy differs.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * @Description :执行方案分录信息
 */
public final class ScMultiExecuteSchemeEntryInfo implements Serializable {

    private String executeSchemeId; // 执行方案Id

    private String executeSchemeNumber; // 执行方案编码

    private String executeSchemeName; // 执行方案名称

    /**
     * Together with executeServiceId, this is one of only two fields that equals and hashCode
     * read, so it must not change while the object sits in a hash-based set or map.
     */
    private String executeEntryId; // 执行方案行Id

    private String executeSceneId; // 执行场景Id

    private String executeSceneNumber; // 执行场景编码

    private String sceneEntityNumber; // 场景对象

    /**
     * The second identity field; a null here equals another null, because Objects.equals treats
     * two nulls as equal.
     */
    private String executeServiceId; // 执行业务Id

    private String executeServiceNumber; // 执行业务编码

    private String executeServiceType; // 业务执行类型

    private String executeServiceClassString; // 业务执行类

    private String executeServiceConfig; // 业务执行配置

    private String serviceDesc; // 服务描述

    private String failStrategy; // 异常策略

    /**
     * Leaves every field null; nothing is validated at construction or by any setter.
     */
    public ScMultiExecuteSchemeEntryInfo() {
    }

    public String getExecuteSchemeId() {
        return executeSchemeId;
    }

    public void setExecuteSchemeId(String executeSchemeId) {
        this.executeSchemeId = executeSchemeId;
    }

    public String getExecuteSchemeNumber() {
        return executeSchemeNumber;
    }

    public void setExecuteSchemeNumber(String executeSchemeNumber) {
        this.executeSchemeNumber = executeSchemeNumber;
    }

    public String getExecuteSchemeName() {
        return executeSchemeName;
    }

    public void setExecuteSchemeName(String executeSchemeName) {
        this.executeSchemeName = executeSchemeName;
    }

    public String getExecuteEntryId() {
        return executeEntryId;
    }

    public void setExecuteEntryId(String executeEntryId) {
        this.executeEntryId = executeEntryId;
    }

    public String getExecuteSceneId() {
        return executeSceneId;
    }

    public void setExecuteSceneId(String executeSceneId) {
        this.executeSceneId = executeSceneId;
    }

    public String getExecuteSceneNumber() {
        return executeSceneNumber;
    }

    public void setExecuteSceneNumber(String executeSceneNumber) {
        this.executeSceneNumber = executeSceneNumber;
    }

    public String getSceneEntityNumber() {
        return sceneEntityNumber;
    }

    public void setSceneEntityNumber(String sceneEntityNumber) {
        this.sceneEntityNumber = sceneEntityNumber;
    }

    public String getExecuteServiceId() {
        return executeServiceId;
    }

    public void setExecuteServiceId(String executeServiceId) {
        this.executeServiceId = executeServiceId;
    }

    public String getExecuteServiceNumber() {
        return executeServiceNumber;
    }

    public void setExecuteServiceNumber(String executeServiceNumber) {
        this.executeServiceNumber = executeServiceNumber;
    }

    public String getExecuteServiceType() {
        return executeServiceType;
    }

    public void setExecuteServiceType(String executeServiceType) {
        this.executeServiceType = executeServiceType;
    }

    public String getExecuteServiceClassString() {
        return executeServiceClassString;
    }

    public void setExecuteServiceClassString(String executeServiceClassString) {
        this.executeServiceClassString = executeServiceClassString;
    }

    public String getExecuteServiceConfig() {
        return executeServiceConfig;
    }

    public void setExecuteServiceConfig(String executeServiceConfig) {
        this.executeServiceConfig = executeServiceConfig;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public String getFailStrategy() {
        return failStrategy;
    }

    public void setFailStrategy(String failStrategy) {
        this.failStrategy = failStrategy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, the getClass check accepts exactly this type and rejects
        // null.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScMultiExecuteSchemeEntryInfo that = (ScMultiExecuteSchemeEntryInfo) o;
        // Only the row id and the service id are compared. For example, two entries with row "1"
        // and service "A" are equal even if one has a failure strategy and the other has none.
        return Objects.equals(executeEntryId, that.executeEntryId) && Objects.equals(executeServiceId, that.executeServiceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, which keeps equal objects in the same hash
        // bucket.
        return Objects.hash(executeEntryId, executeServiceId);
    }

    @Override
    public String toString() {
        // The scheme, scene, service type and failure strategy are left out of the text, so two
        // entries can print the same yet hold different values in those fields.
        return "ScMultiExecuteSchemeEntryInfo{" +
                "executeEntryId='" + executeEntryId + '\'' +
                ", executeServiceId='" + executeServiceId + '\'' +
                ", executeServiceNumber='" + executeServiceNumber + '\'' +
                ", executeServiceClass='" + executeServiceClassString + '\'' +
                ", executeServiceConfig='" + executeServiceConfig + '\'' +
                ", serviceDesc='" + serviceDesc + '\'' +
                '}';
    }
}
