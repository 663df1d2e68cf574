/*
 * Builds comma-separated field lists from entity metadata and indexes rows by a field.
 * getSelectfields lists the header's non-collection properties after id. getEntrySelectfields
 * appends the entry name and the entry's properties, each prefixed with the entry name. With
 * isQuery, base-data fields end in .id.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * DynamicObject集合的处理
 */
public class DynamicObjectUtil {

    /**
     * 集合按某字段的值转为Map，值相同时后者覆盖前者
     */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection cols, String keyField) {
        Map<String, DynamicObject> map = new HashMap<>(cols.size());
        for (DynamicObject row : cols) {
            // Rows whose key is null all share the null key, so only the last such row survives.
            map.put(row.getString(keyField), row);
        }
        return map;
    }

    /**
     * 实体表头的字段（不含分录），逗号分隔，id在前；isQuery为true时基础资料取其id（查询用）
     */
    public static String getSelectfields(String entity, boolean isQuery) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        // Properties named id, in any letter case, are skipped here, so id appears once, at the
        // front.
        addFields(fields, "", EntityMetadataCache.getDataEntityType(entity), isQuery);
        return String.join(",", fields);
    }

    /**
     * 在已选字段后加上分录及其字段（分录.字段）
     */
    public static String getEntrySelectfields(String fields, String entity, String entry, boolean isQuery) {
        List<String> entryFields = new ArrayList<>();
        entryFields.add(entry);
        // If the name is missing or is not a collection property, only the name itself is
        // appended.
        IDataEntityProperty entryProp = EntityMetadataCache.getDataEntityType(entity).findProperty(entry);
        if (entryProp instanceof DynamicCollectionProperty) {
            addFields(entryFields, entry + ".", ((DynamicCollectionProperty) entryProp).getDynamicCollectionItemPropertyType(), isQuery);
        }
        // For example, fields "id,billno" and entry "entry" holding qty and base-data material,
        // with isQuery true, give "id,billno,entry,entry.qty,entry.material.id".
        return fields + "," + String.join(",", entryFields);
    }

    private static void addFields(List<String> fields, String prefix, DynamicObjectType type, boolean isQuery) {
        for (IDataEntityProperty p : type.getProperties()) {
            // Nested collections are left out, so only one level of fields is listed.
            if (!(p instanceof DynamicCollectionProperty) && !"id".equalsIgnoreCase(p.getName())) {
                fields.add(prefix + p.getName() + (isQuery && p instanceof BasedataProp ? ".id" : ""));
            }
        }
    }
}
