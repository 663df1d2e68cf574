// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The model over one data entity. A basedata field set with an id holds the basedata loaded by that id. */
public class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = dataEntity;
        // Only the header and its direct entries are searched for the field, and a row index out
        // of range sets nothing; no change event is raised here, unlike the host's model, which
        // notifies its plugins when a value is set.
        if (dataEntity.getDynamicObjectType().getProperty(key) == null) {
            for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    target = getEntryRowEntity(p.getName(), row);
                    break;
                }
            }
        }
        if (target != null) {
            setField(target, key, value);
        }
    }

    /** Adds rows at the end of the entry with the setter's values; answers the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[valueSetter.getCount()];
        for (int i = 0; i < valueSetter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (java.util.Map.Entry<String, Object> field : valueSetter.getRow(i).entrySet()) {
                setField(row, field.getKey(), field.getValue());
            }
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    private static void setField(DynamicObject target, String key, Object value) {
        IDataEntityProperty p = target.getDynamicObjectType().getProperty(key);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        }
        target.set(key, value);
    }
}
