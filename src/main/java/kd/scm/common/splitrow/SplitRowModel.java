/*
 * Holds one field's split settings: its name and key, a default value, and three flags for
 * splitting, copying or assigning the default. It is a plain mutable bean with no checks. The
 * flags are Boolean objects, so they stay null until set.
 */
package kd.scm.common.splitrow;

/**
 * 拆分行配置（pbd_splitrow 分录）中的一个字段
 */
public class SplitRowModel {

    /** 字段名称 */
    private String currentMetadata;
    /** 字段标识 */
    private String currentMetadataKey;
    /** 默认值 */
    private String defaultValue;
    /** 拆分 */
    private Boolean splitRow;
    /** 复制 */
    private Boolean copyRow;
    /** 赋默认值 */
    private Boolean defaultRow;

    public String getCurrentMetadata() {
        return currentMetadata;
    }

    public void setCurrentMetadata(String currentMetadata) {
        this.currentMetadata = currentMetadata;
    }

    public String getCurrentMetadataKey() {
        return currentMetadataKey;
    }

    public void setCurrentMetadataKey(String currentMetadataKey) {
        this.currentMetadataKey = currentMetadataKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns null when never set, so unboxing it directly, as in if (getSplitRow()), throws
     * NullPointerException.
     */
    public Boolean getSplitRow() {
        return splitRow;
    }

    public void setSplitRow(Boolean splitRow) {
        this.splitRow = splitRow;
    }

    public Boolean getCopyRow() {
        return copyRow;
    }

    public void setCopyRow(Boolean copyRow) {
        this.copyRow = copyRow;
    }

    public Boolean getDefaultRow() {
        return defaultRow;
    }

    public void setDefaultRow(Boolean defaultRow) {
        this.defaultRow = defaultRow;
    }
}
