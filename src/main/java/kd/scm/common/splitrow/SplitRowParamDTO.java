/*
 * Carries the input of ISplitRowParamService.calSplitRowFields. It holds the bill, the key of its
 * entry collection, the index of the row that was split, the indexes of the rows added by the
 * split, and the per-field settings as SplitRowModel. It is a plain mutable bean with no checks,
 * and the lists stay null until set.
 */
package kd.scm.common.splitrow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拆分行插件的参数
 */
public class SplitRowParamDTO {

    /** 当前单据 */
    private DynamicObject dataEntity;
    /** 单据体标识 */
    private String entryKey;
    /** 被拆分行的索引 */
    private int srcRowIndex;
    /** 新增行的索引 */
    private List<Integer> newRowIndex;
    /** 拆分字段配置 */
    private List<SplitRowModel> pbdSplitRowModels;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /**
     * Defaults to 0 when never set, which is also the first row's index, so an unset value looks
     * like a real one.
     */
    public int getSrcRowIndex() {
        return srcRowIndex;
    }

    public void setSrcRowIndex(int srcRowIndex) {
        this.srcRowIndex = srcRowIndex;
    }

    public List<Integer> getNewRowIndex() {
        return newRowIndex;
    }

    public void setNewRowIndex(List<Integer> newRowIndex) {
        this.newRowIndex = newRowIndex;
    }

    public List<SplitRowModel> getPbdSplitRowModels() {
        return pbdSplitRowModels;
    }

    public void setPbdSplitRowModels(List<SplitRowModel> pbdSplitRowModels) {
        this.pbdSplitRowModels = pbdSplitRowModels;
    }
}
