/*
 * Holds one side of a bill relation: the main entity, the executing entity, the field key and its
 * full path, and the set of bill ids found for it. Equality and hashing use only the executing
 * entity, field key and full field key, so two instances with different main entities or bill ids
 * count as the same relation.
 */
package kd.scm.common.helper.businesstracking.design;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * 单据关联信息
 */
public final class BillRelationDesignInfo {

    /**
     * 主实体
     */
    private final String majorEntityNumber;
    /**
     * 关联执行实体
     */
    private String executeEntityNumber;

    /**
     * 主键
     */
    private final String filedKey;

    /**
     * 全路径主键
     */
    private String fullFiledKey;

    /**
     * 执行实体主键类型
     */
    private Class<?> fieldKeyClass;

    /**
     * 是否为维度信息
     */
    private Boolean isEntryDim = Boolean.FALSE;

    /**
     * Set through setEntryNumber and never read by equals, hashCode or toString, so it does not
     * change which relation an instance stands for.
     */
    private String entryNumber;

    /**
     * 实体数据
     */
    private final Collection<Long> billIds = new HashSet<>(1024);

    /**
     * Only the main entity and field key are fixed here; the executing entity and full field key
     * start as null and must be set before equals or hashCode give their final result.
     */
    public BillRelationDesignInfo(String majorEntityNumber, String filedKey) {
        this.majorEntityNumber = majorEntityNumber;
        this.filedKey = filedKey;
    }

    public String getMajorEntityNumber() {
        return majorEntityNumber;
    }

    public String getExecuteEntityNumber() {
        return executeEntityNumber;
    }

    public void setExecuteEntityNumber(String executeEntityNumber) {
        this.executeEntityNumber = executeEntityNumber;
    }

    public String getFullFiledKey() {
        return fullFiledKey;
    }

    public void setFullFiledKey(String fullFiledKey) {
        this.fullFiledKey = fullFiledKey;
    }

    public String getFiledKey() {
        return filedKey;
    }

    public Class<?> getFieldKeyClass() {
        return fieldKeyClass;
    }

    public void setFieldKeyClass(Class<?> fieldKeyClass) {
        this.fieldKeyClass = fieldKeyClass;
    }

    public Boolean getEntryDim() {
        return isEntryDim;
    }

    public void setEntryDim(Boolean entryDim) {
        isEntryDim = entryDim;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    /**
     * Returns the live internal set, not a copy, so callers that add or remove through it change
     * this instance directly.
     */
    public Collection<Long> getBillIds() {
        return billIds;
    }

    /**
     * Duplicate ids collapse because the backing collection is a HashSet.
     */
    public void addBillId(Long billId) {
        this.billIds.add(billId);
    }

    /**
     * Adds every id from the given collection; a null collection throws NullPointerException from
     * HashSet.addAll.
     */
    public void addAllBillIds(Collection<Long> billIds) {
        this.billIds.addAll(billIds);
    }

    /**
     * Leaves out majorEntityNumber, billIds and the entry fields, and the fields it does compare
     * can be changed by setters, so an instance should not be changed while it is stored in a
     * hashed set or used as a map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BillRelationDesignInfo that = (BillRelationDesignInfo) o;
        return Objects.equals(executeEntityNumber, that.executeEntityNumber) &&
                Objects.equals(filedKey, that.filedKey) && Objects.equals(fullFiledKey, that.fullFiledKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(executeEntityNumber, filedKey, fullFiledKey);
    }

    @Override
    public String toString() {
        // Prints only the three fields used by equals and labels the result BillRelationInfo.
        return "BillRelationInfo{" +
                "executeEntity='" + executeEntityNumber + '\'' +
                ", filedKey='" + filedKey + '\'' +
                ", fullFiledKey='" + fullFiledKey + '\'' +
                '}';
    }
}
