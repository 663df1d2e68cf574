// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * A type built from what is set: each new property name gets a property class chosen by the value's class
 * (BigDecimal: DecimalProp, DynamicObject: BasedataProp, collection: EntryProp, Date: DateProp, Boolean:
 * BooleanProp, Long: LongProp, other: TextProp).
 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** The property of that name, made from the value's class when the type has none yet. */
    public DynamicProperty ensureProperty(String propName, Object value) {
        DynamicProperty p = getProperty(propName);
        if (p != null || value == null) {
            return p;
        }
        if (value instanceof BigDecimal) {
            p = new DecimalProp();
        } else if (value instanceof DynamicObject) {
            BasedataProp bp = new BasedataProp();
            bp.setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
            p = bp;
        } else if (value instanceof Collection) {
            EntryProp ep = new EntryProp();
            DynamicObjectType itemType = value instanceof DynamicObjectCollection
                    ? ((DynamicObjectCollection) value).getDynamicObjectType() : null;
            ep.setItemType(itemType != null ? itemType : newEntryType(propName));
            p = ep;
        } else if (value instanceof Date) {
            p = new DateProp();
        } else if (value instanceof Boolean) {
            p = new BooleanProp();
        } else if (value instanceof Long) {
            p = new LongProp();
        } else {
            p = new TextProp();
        }
        p.setName(propName.toLowerCase());
        registerProperty(p);
        return p;
    }

    /** The item type of an entry (collection) property of this type, made when absent. */
    public DynamicObjectType newEntryType(String entryName) {
        DynamicProperty p = getProperty(entryName);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        return new EntryType(entryName.toLowerCase());
    }

    @Override
    public String toString() {
        return name;
    }
}
