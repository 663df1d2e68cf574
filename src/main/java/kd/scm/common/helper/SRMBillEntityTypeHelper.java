package kd.scm.common.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Field lookups on a bill's entity type.
 */
public final class SRMBillEntityTypeHelper {

    private SRMBillEntityTypeHelper() {
    }

    /**
     * Select list for a query of the bill: "id" first, then each field; a field of an entry is
     * selected by its path and aliased back to its key ("materialentry.poentryid poentryid"), so
     * the result columns carry the keys the caller gave.
     */
    public static String getEntityFields(String entityNumber, Collection<String> fieldKeys) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The LinkedHashSet keeps "id" first and the callers' order, and drops repeats, so "id" or
        // a key given twice appears once.
        Set<String> selectFields = new LinkedHashSet<>(fieldKeys.size() + 1);
        selectFields.add("id");
        for (String fieldKey : fieldKeys) {
            IDataEntityProperty property = entityType.getAllFields().get(fieldKey);
            // Keys not found on the entity, and header fields, are passed through unchanged.
            if (property != null && property.getParent() instanceof EntryType) {
                selectFields.add(property.getParent().getName() + '.' + fieldKey + ' ' + fieldKey);
            } else {
                selectFields.add(fieldKey);
            }
        }
        return String.join(",", selectFields);
    }
}
