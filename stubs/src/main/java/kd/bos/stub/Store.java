// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * The stand-in's database: one map of saved objects per entity name, kept as copies. Loading gives copies too,
 * with basedata references refreshed from their own entity's saved objects.
 */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private Store() {
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity.toLowerCase(), MainEntityType::new);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Removes every saved object and type (for tests). */
    public static void clear() {
        DATA.clear();
        TYPES.clear();
    }

    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(), k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Saves copies of the objects under their type's name, giving ids (and entry seq) where none is set. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            obj.setFromDatabase(true);
            Map<Object, DynamicObject> table = table(obj.getDynamicObjectType().getName());
            DynamicObject copy = copy(obj, 0);
            DynamicObject old = table.get(key(obj.getPkValue()));
            if (old != null) {
                merge(obj, copy, old);
            }
            table.put(key(obj.getPkValue()), copy);
        }
        return objects;
    }

    /** The saved rows that a load left out of an entry stay beside the rows saved now (matched by id). */
    private static void merge(DynamicObject obj, DynamicObject copy, DynamicObject old) {
        for (String name : obj.names()) {
            if (!(obj.get(name) instanceof DynamicObjectCollection) || !(old.get(name) instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(name);
            DynamicObjectCollection copies = copy.getDynamicObjectCollection(name);
            Map<Object, DynamicObject> olds = new LinkedHashMap<>();
            for (DynamicObject row : (DynamicObjectCollection) old.get(name)) {
                olds.put(key(row.getPkValue()), row);
            }
            Map<Object, DynamicObject> merged = new LinkedHashMap<>();
            if (!rows.getLeftOut().isEmpty()) {
                // in the saved order: rows left out of the load stay, loaded rows are replaced below (or dropped if removed)
                java.util.Set<Object> now = new java.util.HashSet<>();
                copies.forEach(row -> now.add(key(row.getPkValue())));
                olds.forEach((k, row) -> {
                    if (rows.getLeftOut().contains(k) || now.contains(k)) {
                        merged.put(k, row);
                    }
                });
            }
            for (int i = 0; i < copies.size(); i++) {
                DynamicObject prior = olds.get(key(copies.get(i).getPkValue()));
                if (prior != null) {
                    merge(rows.get(i), copies.get(i), prior);
                }
                merged.put(key(copies.get(i).getPkValue()), copies.get(i));
            }
            copies.clear();
            merged.values().forEach(copies::add);
        }
    }

    /** Gives the object, and its entry rows, an id where none is set (and the rows their seq). */
    public static void assignIds(DynamicObject obj) {
        Object pk = obj.get("id");
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", newId());
        }
        for (String name : new ArrayList<>(obj.names())) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject saved = table(entity).get(key(pk));
        return saved == null ? null : load(saved);
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** The saved objects themselves, for reading only. */
    public static List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    /** A saved object with this type name and pk, or null. */
    public static DynamicObject saved(String entity, Object pk) {
        Map<Object, DynamicObject> t = DATA.get(entity.toLowerCase());
        return t == null ? null : t.get(key(pk));
    }

    /** A copy to hand out, with basedata references read again from their own entity. */
    public static DynamicObject load(DynamicObject saved) {
        DynamicObject obj = copy(saved, 0);
        obj.setFromDatabase(true);
        return obj;
    }

    public static DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (String name : src.names()) {
            dst.set(name, copyValue(src.get(name), depth));
        }
        dst.setFromDatabase(src.isFromDatabase());
        return dst;
    }

    private static Object copyValue(Object v, int depth) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                dst.add(copy(row, depth));
            }
            return dst;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (depth > 3) {
                return ref;
            }
            DynamicObject fresh = saved(ref.getDynamicObjectType().getName(), ref.getPkValue());
            return copy(fresh != null && fresh != ref ? fresh : ref, depth + 1);
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).clone();
        }
        return v;
    }

    /** The saved object of a basedata entity with this id, else one holding only the id; null for an empty id. */
    public static DynamicObject reference(String entity, Object pk) {
        if (pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString().trim())) {
            return null;
        }
        DynamicObject saved = get(entity, pk);
        return saved != null ? saved : new DynamicObject(type(entity), key(pk));
    }

    /**
     * Declares, as the host's metadata would, that a field ("field" or "entry.field") of an entity refers to a
     * basedata entity, so that setting an id there sets the referred object (examples and tests call it).
     */
    public static void declareBasedata(String entity, String path, String baseEntity) {
        DynamicObjectType t = type(entity);
        String[] segs = path.toLowerCase().split("\\.");
        for (int i = 0; i < segs.length - 1; i++) {
            DynamicObjectType item = t.newEntryType(segs[i]);
            if (t.getProperty(segs[i]) == null) {
                kd.bos.entity.property.EntryProp entry = new kd.bos.entity.property.EntryProp();
                entry.setName(segs[i]);
                entry.setItemType(item);
                t.registerProperty(entry);
            }
            t = item;
        }
        if (!(t.getProperty(segs[segs.length - 1]) instanceof kd.bos.entity.property.BasedataProp)) {
            kd.bos.entity.property.BasedataProp prop = new kd.bos.entity.property.BasedataProp();
            prop.setName(segs[segs.length - 1]);
            prop.setBaseEntityId(baseEntity);
            t.getProperties().remove(t.getProperty(segs[segs.length - 1]));
            t.registerProperty(prop);
        }
    }
}
