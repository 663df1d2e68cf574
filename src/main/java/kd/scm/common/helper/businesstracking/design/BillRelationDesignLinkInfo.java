/*
 * Pairs a source and a target relation side under one link definition, and gathers the link values
 * and entry values found for that pair. Equality and hashing depend only on the two sides, so the
 * link definition does not tell two links apart.
 */
package kd.scm.common.helper.businesstracking.design;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public final class BillRelationDesignLinkInfo {

    private final BillRelationDesignInfo sourceInfo;

    private final BillRelationDesignInfo targetInfo;

    /**
     * 关联链路
     */
    private final String defineLink;

    /**
     * Grows only through setLinkValues, and a HashSet drops repeated values.
     */
    private final Collection<Object> linkValues = new HashSet<>(1024);

    private Collection<Object> linkEntryValues;

    public BillRelationDesignLinkInfo(BillRelationDesignInfo sourceInfo, BillRelationDesignInfo targetInfo, String defineLink) {
        this.sourceInfo = sourceInfo;
        this.targetInfo = targetInfo;
        this.defineLink = defineLink;
    }

    public BillRelationDesignInfo getSourceInfo() {
        return sourceInfo;
    }

    public BillRelationDesignInfo getTargetInfo() {
        return targetInfo;
    }

    public String getDefineLink() {
        return defineLink;
    }

    public Collection<Object> getLinkValues() {
        return linkValues;
    }

    /**
     * Adds to the existing values instead of replacing them; a null or empty argument does
     * nothing, so repeated calls pile up values across passes.
     */
    public void setLinkValues(Collection<Object> linkValues) {
        if(linkValues!=null && !linkValues.isEmpty()){
            this.linkValues.addAll(linkValues);
        }
    }

    public Collection<Object> getLinkEntryValues() {
        return linkEntryValues;
    }

    /**
     * Unlike setLinkValues, stores the given reference as is, replacing any earlier value, and may
     * store null.
     */
    public void setLinkEntryValues(Collection<Object> linkEntryValues) {
        this.linkEntryValues = linkEntryValues;
    }

    /**
     * Relies on BillRelationDesignInfo.equals for each side, so it compares executing entity and
     * field keys rather than object identity; defineLink and the collected values are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BillRelationDesignLinkInfo that = (BillRelationDesignLinkInfo) o;
        return Objects.equals(sourceInfo, that.sourceInfo) &&
                Objects.equals(targetInfo, that.targetInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceInfo, targetInfo);
    }

}
