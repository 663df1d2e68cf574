/*
 * Immutable value object that ties a main entity number to a dependent scene entity number through
 * a linking property name. All three fields are set once in the constructor. equals and hashCode
 * compare all three, so it can serve as a map key or set element.
 */
package kd.scm.common.helper.multisystemjoint.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * <p>单据级别的配置规则</p>
 *
 */
public final class MultiEntityConfigInfo implements Serializable {

    /**
     * <p>主单的单据标识</p>
     */
    private final String executeEntityNumber;

    /**
     * <p>连接的字段</p>
     */
    private final String linkProperty;

    /**
     * <p>附属单据单据标识</p>
     */
    private final String sceneEntityNumber;

    /**
     * No argument is checked. Null values are kept, and equals treats a null as equal to another
     * null.
     */
    public MultiEntityConfigInfo(String executeEntityNumber, String linkProperty, String sceneEntityNumber) {
        this.executeEntityNumber = executeEntityNumber;
        this.linkProperty = linkProperty;
        this.sceneEntityNumber = sceneEntityNumber;

    }

    public String getExecuteEntityNumber() {
        return executeEntityNumber;
    }

    public String getSceneEntityNumber() {
        return sceneEntityNumber;
    }

    public String getLinkProperty() {
        return linkProperty;
    }

    @Override
    public String toString() {
        // Each string field is printed inside quotes, so a null shows as 'null' with the quotes.
        return "MultiEntityConfigInfo{" +
                "executeEntityNumber='" + executeEntityNumber + '\'' +
                ", linkProperty='" + linkProperty + '\'' +
                ", sceneEntityNumber='" + sceneEntityNumber + '\'' +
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
        MultiEntityConfigInfo that = (MultiEntityConfigInfo) o;
        return Objects.equals(executeEntityNumber, that.executeEntityNumber)
                && Objects.equals(linkProperty, that.linkProperty)
                && Objects.equals(sceneEntityNumber, that.sceneEntityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(executeEntityNumber, linkProperty, sceneEntityNumber);
    }
}
