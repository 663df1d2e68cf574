// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    /** The type of the entry's rows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }
}
