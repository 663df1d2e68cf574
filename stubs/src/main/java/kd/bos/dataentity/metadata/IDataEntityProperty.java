// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The stand-in's store keeps every property that is set, so none is left out of the database. */
    default boolean isDbIgnore() {
        return false;
    }
}
