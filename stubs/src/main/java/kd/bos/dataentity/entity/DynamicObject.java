// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A property bag over a type that grows with what is set. Names match without regard to case; "a.b" reads b of
 * the object in a; "xxx_id" reads the id of the object in xxx. Unset values read as the host's defaults (0, "",
 * false) through the typed getters.
 */
public class DynamicObject implements Serializable {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The names set on this object, lower case, in the order first set. */
    public java.util.Set<String> names() {
        return values.keySet();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase()) || type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (type.getProperty(key) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            return getDynamicObjectCollection(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            return null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection coll = new DynamicObjectCollection(type.newEntryType(key), this);
            for (Object o : (Collection<?>) value) {
                coll.add((DynamicObject) o);
            }
            value = coll;
        }
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            set(key.substring(0, key.length() - 3), value);
            return;
        }
        DynamicProperty p = type.ensureProperty(key, value);
        if (p instanceof kd.bos.entity.property.BasedataProp && value != null && !(value instanceof DynamicObject)) {
            // a basedata field set by id holds the referred object, as the host's metadata makes it
            value = kd.bos.stub.Store.reference(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) value;
            if (coll.getDynamicObjectType() == null && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                coll.setDynamicObjectType(((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            }
            coll.setParent(this);
        }
        values.put(key, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            return new BigDecimal(v.toString());
        }
        throw new ClassCastException(name + " is not a number");
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v == null && key.indexOf('.') > 0) {
            v = get(key);
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type.newEntryType(key), this);
        set(key, coll);
        return coll;
    }

    static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
