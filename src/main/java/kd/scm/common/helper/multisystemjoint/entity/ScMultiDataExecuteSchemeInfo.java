/*
 * Serializable scheme for one entity and operation key under a developer identifier, holding its
 * execution entries keyed by entry id in insertion order. The entry map is created once and never
 * replaced: the bulk setter merges into it and the getter hands out the live map, so edits through
 * either change this object. equals and hashCode use only entityNumber, operateKey and isv, and
 * ignore the entries.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p>多系统业务数据对接方案模型的存放</p>
 *
 */
public final class ScMultiDataExecuteSchemeInfo implements Serializable {
    /**
     * 多系统业务对接配置方案的单据标识
     */
    private String entityNumber;
    /**
     * 操作标识
     */
    private String operateKey;
    /**
     * 开发商标识
     */
    private String isv;
    /**
     * 执行信息
     */
    private final Map<String, ScMultiExecuteSchemeEntryInfo> executeSchemeEntryInfoMap
            = new LinkedHashMap<>(16);

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Map<String, ScMultiExecuteSchemeEntryInfo> getExecuteSchemeEntryInfoMap() {
        return executeSchemeEntryInfoMap;
    }

    public void setExecuteSchemeEntryInfoMap(
            Map<String, ScMultiExecuteSchemeEntryInfo> executeSchemeEntryInfoMap) {
        // Merges rather than replaces: existing keys not in the argument stay, matching keys are
        // overwritten, and a null argument throws NullPointerException.
        this.executeSchemeEntryInfoMap.putAll(executeSchemeEntryInfoMap);
    }

    public ScMultiExecuteSchemeEntryInfo getExecuteSchemeEntryInfo(String entryId) {
        // Returns null for an unknown entry id, or when a null entry was stored under that id.
        return executeSchemeEntryInfoMap.get(entryId);
    }

    public void putExecuteSchemeEntryInfo(String entryId, ScMultiExecuteSchemeEntryInfo schemeEntryInfo) {
        // A repeated entry id replaces the previous entry but keeps its original position in
        // iteration order.
        this.executeSchemeEntryInfoMap.put(entryId, schemeEntryInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScMultiDataExecuteSchemeInfo that = (ScMultiDataExecuteSchemeInfo) o;
        return Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(operateKey, that.operateKey) && Objects.equals(isv, that.isv);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, operateKey, isv);
    }

    @Override
    public String toString() {
        return "ScMultiDataExecuteSchemeInfo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", operateKey='" + operateKey + '\'' +
                ", isv='" + isv + '\'' +
                '}';
    }
}
