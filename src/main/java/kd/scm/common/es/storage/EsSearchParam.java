/*
 * Bundles the inputs of a search: filter conditions, page number and size, fields to return, sort
 * order and a DynamicObject. These match the arguments of EsStorage.query apart from index and
 * type names. Fields start null or 0 and setters store values without checks.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EsSearchParam implements Serializable {

    private List<EsFilterField> esFilterFields;
    /**
     * pageNum and pageSize default to 0; nothing here checks that they are positive.
     */
    private int pageNum;
    private int pageSize;
    private String[] selectFields;
    private EsSortField[] esSortFields;

    private DynamicObject targetDyn;

    public DynamicObject getTargetDyn() {
        return targetDyn;
    }

    public void setTargetDyn(DynamicObject targetDyn) {
        this.targetDyn = targetDyn;
    }

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String[] selectFields) {
        this.selectFields = selectFields;
    }

    public EsSortField[] getEsSortFields() {
        return esSortFields;
    }

    public void setEsSortFields(EsSortField[] esSortFields) {
        this.esSortFields = esSortFields;
    }

    @Override
    public String toString() {
        // targetDyn is left out of the printed form.
        return "EsSearchParam{" +
                "esFilterFields=" + esFilterFields +
                ", pageNum=" + pageNum +
                ", pageSize=" + pageSize +
                ", selectFields=" + Arrays.toString(selectFields) +
                ", esSortFields=" + Arrays.toString(esSortFields) +
                '}';
    }
}
