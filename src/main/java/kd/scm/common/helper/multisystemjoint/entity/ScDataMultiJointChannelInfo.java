/*
 * Serializable snapshot of one data channel. It holds the channel's id and number, the linked
 * connection and data source with their ids and numbers, the database type, the channel type with
 * its joint system type, and the default and enable flags. ScDataMultiJointChannelMetaHelper fills
 * it from a channel record and can store it as JSON in the application cache. Equality rests on
 * channelId and iscDataSource only.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * <p>通道连接缓存</p>
 *
 */
public final class ScDataMultiJointChannelInfo implements Serializable {


    /**
     * 通道Id
     */
    private String channelId;
    /**
     * 同步通道
     */
    private String channelNumber;
    /**
     * 通道类
     */
    @Deprecated
    private String channelClass;
    /**
     * 通道连接
     */
    private Long iscLink;
    /**
     * 通道连接编码
     */
    private String iscLinkNumber;
    /**
     * 数据库类型
     */
    private String databaseType;

    /**
     * 对接ERP
     */
    @Deprecated
    private String connecterp;
    /**
     * 数据源
     */
    private Long iscDataSource;

    /**
     * 数据源编码
     */
    private String iscDataSourceNumber;

    /**
     * 通道类型Id
     */
    private String channelTypeId;
    /**
     * 通道类型编码
     */
    private String channelTypeNumber;

    /**
     * 通道工厂类
     */
    private String channelTypeFactoryClass;

    /**
     * 对接系统
     */
    private String jointSystemType;
    /**
     * 默认通道
     */
    private Boolean isDefault;
    /**
     * 启用
     */
    private Boolean enable;

    /**
     * The channel id is one of the two values that equals and hashCode use. Changing it on an
     * object already in a hash-based set or map breaks lookups there.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    @Deprecated
    public void setChannelClass(String channelClass) {
        this.channelClass = channelClass;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    @Deprecated
    public String getChannelClass() {
        return channelClass;
    }


    /**
     * Returns the boxed id of the connection record, or null when the channel has no connection.
     * Unboxing a null into a long throws NullPointerException.
     */
    public Long getIscLink() {
        return iscLink;
    }

    public void setIscLink(Long iscLink) {
        this.iscLink = iscLink;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    @Deprecated
    public String getConnecterp() {
        return connecterp;
    }

    @Deprecated
    public void setConnecterp(String connecterp) {
        this.connecterp = connecterp;
    }

    /**
     * Holds the data source record id or null. Together with channelId, it decides equality.
     */
    public Long getIscDataSource() {
        return iscDataSource;
    }

    public void setIscDataSource(Long iscDataSource) {
        this.iscDataSource = iscDataSource;
    }

    /**
     * convertScDataChannelInfoCache never sets this flag. On objects it builds, the value is null
     * even though only enabled channels are loaded, so callers reading it as a boolean must handle
     * null.
     */
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public void setIscLinkNumber(String iscLinkNumber) {
        this.iscLinkNumber = iscLinkNumber;
    }

    public String getIscDataSourceNumber() {
        return iscDataSourceNumber;
    }

    public void setIscDataSourceNumber(String iscDataSourceNumber) {
        this.iscDataSourceNumber = iscDataSourceNumber;
    }

    public String getChannelTypeNumber() {
        return channelTypeNumber;
    }

    public void setChannelTypeNumber(String channelTypeNumber) {
        this.channelTypeNumber = channelTypeNumber;
    }

    public String getChannelTypeId() {
        return channelTypeId;
    }

    public void setChannelTypeId(String channelTypeId) {
        this.channelTypeId = channelTypeId;
    }

    /**
     * convertScDataChannelInfoCache does not set this value, so it stays null unless some caller
     * sets it.
     */
    public String getChannelTypeFactoryClass() {
        return channelTypeFactoryClass;
    }

    public void setChannelTypeFactoryClass(String channelTypeFactoryClass) {
        this.channelTypeFactoryClass = channelTypeFactoryClass;
    }

    /**
     * Comes from the channel type's jointsystemtype property. The converter reloads the full type
     * when that property is absent, so on converted objects the value reflects the loaded type.
     */
    public String getJointSystemType() {
        return jointSystemType;
    }

    public void setJointSystemType(String jointSystemType) {
        this.jointSystemType = jointSystemType;
    }

    @Override
    public String toString() {
        return "ScDataChannelInfo{" +
                "channelId='" + channelId + '\'' +
                ", channelNumber='" + channelNumber + '\'' +
                ", channelClass='" + channelClass + '\'' +
                ", iscLink=" + iscLink +
                ", iscLinkNumber='" + iscLinkNumber + '\'' +
                ", databaseType='" + databaseType + '\'' +
                ", connecterp='" + connecterp + '\'' +
                ", iscDataSource=" + iscDataSource +
                ", iscDataSourceNumber='" + iscDataSourceNumber + '\'' +
                ", channelTypeId='" + channelTypeId + '\'' +
                ", channelTypeNumber='" + channelTypeNumber + '\'' +
                ", channelTypeFactoryClass='" + channelTypeFactoryClass + '\'' +
                ", jointSystemType='" + jointSystemType + '\'' +
                ", isDefault=" + isDefault +
                ", enable=" + enable +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScDataMultiJointChannelInfo that = (ScDataMultiJointChannelInfo) o;
        // Only channelId and iscDataSource are compared, so two snapshots of the same channel and
        // data source are equal even if number, type or flags differ. For example, id "A" with
        // source 5 equals another id "A" with source 5 regardless of enable.
        return Objects.equals(channelId, that.channelId)
                && Objects.equals(iscDataSource, that.iscDataSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelId, iscDataSource);
    }
}
