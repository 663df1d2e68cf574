/*
 * Reads entity and form metadata: the runtime form metadata for a form number, the plain column
 * keys of one entry, and a map from field key to caption for a whole bill. Entity types come from
 * EntityMetadataCache, and the class keeps no state of its own.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

/**
 * 元数据工具类
 */
public final class MetaDataUtil {

    private static final String ID = "id";

    private MetaDataUtil() {
    }

    /**
     * 表单的运行时元数据
     *
     * @param formId 表单标识
     */
    public static FormMetadata getFormMetaData(String formId) {
        // The form number is first resolved to its metadata id, which is what readRuntimeMeta
        // takes.
        String formMetaId = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        return MetadataDao.readRuntimeMeta(formMetaId, MetaCategory.Form);
    }

    /**
     * 单据体的列标识：单据体的字段，不含主键和子单据体
     *
     * @param entityKey 单据标识
     * @param entryKey  单据体标识
     */
    public static List<String> getColumnKey(String entityKey, String entryKey) {
        List<String> columnKeys = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        IDataEntityProperty entryProp = type.findProperty(entryKey);
        // A key that is not an entry, or an entry without an item type, yields an empty list
        // rather than an exception.
        if (!(entryProp instanceof EntryProp) || ((EntryProp) entryProp).getItemType() == null) {
            return columnKeys;
        }
        for (IDataEntityProperty pro : ((EntryProp) entryProp).getItemType().getProperties()) {
            // Nested sub-entries and the id column are skipped; for example, an entry with id,
            // material, qty and a sub-entry gives [material, qty].
            if (pro instanceof DynamicCollectionProperty || ID.equalsIgnoreCase(pro.getName())) {
                continue;
            }
            columnKeys.add(pro.getName());
        }
        return columnKeys;
    }

    /**
     * 单据各字段的名称：key 为字段标识（单据体字段为 单据体标识.字段标识，prefix 为 true 时单据头字段也带 单据标识.），
     * value 为 实体名称.字段名称
     *
     * @param entityKey 单据标识
     * @param prefix    单据头字段是否带前缀
     */
    public static Map<String, String> getProMap(String entityKey, boolean prefix) {
        Map<String, String> proMap = new HashMap<>(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        for (EntityType entity : type.getAllEntities().values()) {
            // Identity comparison picks out the bill header among all the entities; every other
            // entity is an entry.
            boolean isMain = entity == type;
            String entityName = entity.getDisplayName().toString();
            for (IDataEntityProperty pro : entity.getProperties()) {
                if (pro instanceof DynamicCollectionProperty) {
                    continue;
                }
                // With prefix false, a header field qty keys as "qty" and an entry field price as
                // "entryentity.price", with a value like "Entry caption.Price caption"; a repeated
                // key overwrites the earlier value.
                String key = isMain && !prefix ? pro.getName() : entity.getName() + "." + pro.getName();
                proMap.put(key, entityName + "." + pro.getDisplayName());
            }
        }
        return proMap;
    }
}
