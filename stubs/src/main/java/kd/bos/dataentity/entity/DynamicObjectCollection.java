// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private transient Object parent;
    private transient java.util.Set<Object> leftOut = new java.util.HashSet<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    /** The ids of the saved rows a load left out of this entry (a save keeps those rows). */
    public java.util.Set<Object> getLeftOut() {
        return leftOut;
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
