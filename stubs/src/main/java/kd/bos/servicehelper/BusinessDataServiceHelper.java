// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Loads bills (copies) from the in-memory store; the select list is not needed to give every field. As the host's
 * load does, an entry whose fields the filter reads holds only the rows that meet it.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map.Entry<DynamicObject, Map<String, Set<DynamicObject>>> saved : Query.billRows(entityName, filters).entrySet()) {
            DynamicObject bill = Store.load(saved.getKey());
            keepRows(saved.getKey(), bill, "", saved.getValue());
            out.add(bill);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<DynamicObject> ordered = Query.query(entityName, "id", filters, orderBy, -1);
            out.sort(java.util.Comparator.comparingInt(o -> indexOf(ordered, o.getPkValue())));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Of an entry whose fields the filter reads, the copy keeps only the rows it let through (a partly loaded entry). */
    private static void keepRows(DynamicObject saved, DynamicObject copy, String prefix, Map<String, Set<DynamicObject>> rows) {
        for (String name : saved.names()) {
            if (saved.get(name) instanceof DynamicObjectCollection) {
                String path = prefix.isEmpty() ? name : prefix + "." + name;
                DynamicObjectCollection src = (DynamicObjectCollection) saved.get(name);
                DynamicObjectCollection dst = copy.getDynamicObjectCollection(name);
                Set<DynamicObject> kept = rows.get(path);
                for (int i = src.size() - 1; i >= 0; i--) {
                    if (kept != null && !kept.contains(src.get(i))) {
                        dst.getLeftOut().add(Store.key(dst.remove(i).getPkValue()));
                    } else {
                        keepRows(src.get(i), dst.get(i), path, rows);
                    }
                }
            }
        }
    }

    private static int indexOf(List<DynamicObject> rows, Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (Store.key(rows.get(i).getPkValue()).equals(Store.key(pk))) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    /**
     * No cache is kept, so each call reads the store again and sees whatever was saved since an
     * earlier call, while the platform's cached loads may give back a copy held from before.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * The map is read without a cache, as loadSingleFromCache is; it is keyed by each object's
     * primary key in the order load returns them.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    /** Refreshes the basedata the objects refer to from their entities (the objects are given back as they are). */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
        for (Object o : dataEntities) {
            DynamicObject obj = (DynamicObject) o;
            for (String name : new ArrayList<>(obj.names())) {
                Object v = obj.get(name);
                if (v instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) v;
                    DynamicObject fresh = Store.get(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (fresh != null) {
                        obj.set(name, fresh);
                    }
                }
            }
        }
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
