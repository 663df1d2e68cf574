// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's app; the stand-in has no app metadata and reads it from the name's prefix (scp_order: scp). */
    public String getAppId() {
        String name = getName();
        int i = name.indexOf('_');
        return i > 0 ? name.substring(0, i) : name;
    }

    /** A property of this entity or, when it has none of that name, of one of its entries (any depth). */
    @Override
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = super.findProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType type : getAllEntities().values()) {
            if (type != this && type.findProperty(name) != null) {
                return type.findProperty(name);
            }
        }
        return null;
    }

    /** The primary keys ("id") of this entity and of its entries. */
    public java.util.List<kd.bos.dataentity.metadata.ISimpleProperty> getPkList() {
        java.util.List<kd.bos.dataentity.metadata.ISimpleProperty> pks = new java.util.ArrayList<>();
        for (EntityType type : getAllEntities().values()) {
            if (type.getProperty("id") != null) {
                pks.add(type.getProperty("id"));
            }
        }
        return pks;
    }
}
