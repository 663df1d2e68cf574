// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** The data of an open form: one data entity and its entries. */
public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** The data entity, with its entries when includeEntry is true (the stand-in always holds them). */
    DynamicObject getDataEntity(boolean includeEntry);

    /** A header field's value. */
    Object getValue(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** Sets a field of the header, or of the given row of the entry that holds it. */
    void setValue(String key, Object value, int row);
}
