// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;

public class ConvertMetaServiceHelper {
    /** The bill's link set, read from its type: each entity that has a "<entity>_lk" link subentry. */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        LinkSetElement linkSet = new LinkSetElement();
        for (EntityType type : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().values()) {
            IDataEntityProperty lk = type.getProperties().get(type.getName() + "_lk");
            if (lk != null) {
                linkSet.getItems().add(new LinkSetItemElement(type.getName(), lk.getName()));
            }
        }
        return linkSet;
    }
}
