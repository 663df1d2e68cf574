/*
 * Builds a comma-separated select list covering every stored field of a bill and its entries, for
 * use in a query. It starts from a fixed id and entry-id pair, then walks the entities in the
 * bill's metadata. Each field that has a database column is appended, with entry fields prefixed
 * by their entry key and aliased back to the bare field name. Basedata fields select their id, and
 * multi-basedata fields select the id inside fbasedataid.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public final class MultiJointEntityTypeHelper {

    public static String getAllEntityFields(String entityNumber) {
        StringBuilder entityFields = new StringBuilder();
        // The fixed start selects the bill id and the id of the entry named materialentry as
        // entryid. Because the builder is never empty after this line, the length check below
        // always adds a comma before each field.
        entityFields.append("id,materialentry.id entryid");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> entityTypeAllEntities =
                mainEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : entityTypeAllEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType entityType = entry.getValue();
            // This compares the exact class, so only entities whose runtime class is
            // BillEntityType or EntryType are read. Subclasses of either, and every other entity
            // kind, are skipped.
            if (!BillEntityType.class.equals(entityType.getClass()) &&
                    !EntryType.class.equals(entityType.getClass())) {
                continue;
            }
            Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityTypeFields.entrySet()) {
                String propertyEntryKey = propertyEntry.getKey();
                IDataEntityProperty dataEntityProperty = propertyEntry.getValue();
                // Fields without a database column are left out of the select list.
                if (dataEntityProperty.isDbIgnore()) {
                    continue;
                }
                if (entityFields.length() > 0) {
                    entityFields.append(',');
                }
                // This is also an exact class match, so a subclass of BasedataProp takes the
                // plain-field branch. Example: a header field supplier becomes "supplier.id
                // supplier", and the same field on entry materialentry becomes
                // "materialentry.supplier.id supplier".
                if (dataEntityProperty.getClass().equals(BasedataProp.class)) {
                    if (entryKey.equalsIgnoreCase(entityNumber)) {
                        entityFields.append(propertyEntryKey).append(".id").append(' ').append(propertyEntryKey);
                    } else {
                        entityFields.append(entryKey).append('.').append(propertyEntryKey).append(".id").append(' ').append(propertyEntryKey);
                    }
                } else if (dataEntityProperty.getClass().equals(MulBasedataProp.class)) {
                    if (entryKey.equalsIgnoreCase(entityNumber)) {
                        entityFields.append(propertyEntryKey).append(".fbasedataid.id")
                                .append(' ').append(propertyEntryKey);
                    } else {
                        entityFields.append(entryKey).append('.').append(propertyEntryKey)
                                .append(".fbasedataid.id").append(' ').append(propertyEntryKey);
                    }
                } else {
                    // Header fields are written bare. Entry fields are written as "entry.field
                    // field", so every column is named by its field key whichever entity it comes
                    // from.
                    if (entryKey.equalsIgnoreCase(entityNumber)) {
                        entityFields.append(propertyEntryKey);
                    } else {
                        entityFields.append(entryKey).append('.').append(propertyEntryKey).append(' ')
                                .append(propertyEntryKey);
                    }
                }
            }
        }
        return entityFields.toString();
    }
}
