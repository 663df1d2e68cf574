/*
 * Names one sort key: a field, an optional nested path and a direction. Constructors without a
 * boolean keep ascending order, and those without a path leave it null.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;

public class EsSortField implements Serializable {
    private String name;

    private String path;    //空为顶级索引字段

    /**
     * Only the two constructors with a boolean, or setAsc, make this false.
     */
    private boolean asc = true;

    /**
     * 默认按照升序排列
     */
    public EsSortField(String name) {
        this.name = name;
    }

    public EsSortField(String name, boolean asc) {
        this.name = name;
        this.asc = asc;
    }

    /**
     * 默认按照升序排列
     */
    public EsSortField(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public EsSortField(String name, String path, boolean asc) {
        this.name = name;
        this.path = path;
        this.asc = asc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
