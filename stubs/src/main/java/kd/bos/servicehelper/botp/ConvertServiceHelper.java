// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.stub.Links;
import kd.bos.stub.Store;

/**
 * Bill conversion: one target bill a source bill, copying same-named header fields and, for each source entry
 * that the target type also has (or whose rows were selected), the selected rows into the same-named entry;
 * each copied row is recorded as a link. A target type with no entry of that name takes the rows into its first
 * entry. A target row names its source row (srcbillentity, srcbillid, srcbillentryid).
 */
public class ConvertServiceHelper {
    private static final java.util.Set<String> NOT_COPIED = java.util.Set.of("id", "billno", "billstatus", "seq");
    /** Where the in-stock bills keep the sales-out values that the push sends as custom params. */
    private static final Map<String, String> SALOUT_FIELDS = Map.of("saloutNo", "srcsysbillno", "saloutId", "srcsysbillid",
            "saloutEntryId", "srcsysbillentryid");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> bySource = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            bySource.computeIfAbsent(Store.key(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<Object, List<ListSelectedRow>> e : bySource.entrySet()) {
            DynamicObject source = Store.get(args.getSourceEntityNumber(), e.getKey());
            if (source == null) {
                result.setSuccess(false);
                result.getBillReports().add(new SourceBillReport(e.getKey(), "source bill not found: " + e.getKey() + ";"));
                continue;
            }
            result.targets().add(convert(source, e.getValue(), args));
        }
        if (!result.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            result.getBillReports().forEach(r -> sb.append(r.getFailMessage()));
            result.setMessage(sb.toString());
        }
        return result;
    }

    private static DynamicObject convert(DynamicObject source, List<ListSelectedRow> rows, PushArgs args) {
        DynamicObject target = new DynamicObject(Store.type(args.getTargetEntityNumber()));
        target.set("id", Store.newId());
        List<DynamicObject> links = new ArrayList<>();
        for (String name : source.names()) {
            Object v = source.get(name);
            if (NOT_COPIED.contains(name)) {
                continue;
            }
            if (!(v instanceof DynamicObjectCollection)) {
                target.set(name, v);
                continue;
            }
            DynamicObjectCollection srcRows = (DynamicObjectCollection) v;
            DynamicObjectCollection tgtRows = target.getDynamicObjectCollection(targetEntry(target, name));
            for (DynamicObject srcRow : srcRows) {
                if (!selected(rows, name, srcRow)) {
                    continue;
                }
                DynamicObject tgtRow = tgtRows.addNew();
                tgtRow.set("id", Store.newId());
                for (String f : srcRow.names()) {
                    if (!NOT_COPIED.contains(f) && !(srcRow.get(f) instanceof DynamicObjectCollection)) {
                        tgtRow.set(f, srcRow.get(f));
                    }
                }
                tgtRow.set("srcbillentity", args.getSourceEntityNumber());
                tgtRow.set("srcbillid", source.getPkValue());
                tgtRow.set("srcbillentryid", srcRow.getPkValue());
                for (DynamicObject made : applyCustomParams(tgtRows, tgtRow, srcRow, args)) {
                    Links.add(new Links.Link(args.getSourceEntityNumber(), (Long) Store.key(source.getPkValue()),
                            (Long) Store.key(srcRow.getPkValue()), args.getTargetEntityNumber(), (Long) Store.key(target.getPkValue()),
                            (Long) Store.key(made.getPkValue())));
                    links.add(made);
                }
            }
        }
        if (links.isEmpty()) {
            Links.add(new Links.Link(args.getSourceEntityNumber(), (Long) Store.key(source.getPkValue()), 0L,
                    args.getTargetEntityNumber(), (Long) Store.key(target.getPkValue()), 0L));
        }
        return target;
    }

    /**
     * What a rule's formulas do with the push's custom params: "field_<source entry id>" values go into the target
     * row made from that entry; a param named by the entry id alone holds a JSON list of such maps, one target row
     * each (split rows). Answers the target rows made from the source row.
     */
    private static List<DynamicObject> applyCustomParams(DynamicObjectCollection tgtRows, DynamicObject tgtRow,
            DynamicObject srcRow, PushArgs args) {
        String suffix = "_" + srcRow.getPkValue();
        List<Map<String, String>> values = new ArrayList<>();
        String split = args.getCustomParams().get(String.valueOf(srcRow.getPkValue()));
        if (split != null && split.trim().startsWith("[")) {
            for (Object o : com.alibaba.fastjson.JSON.parseArray(split)) {
                Map<String, String> m = new LinkedHashMap<>();
                ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), String.valueOf(v)));
                values.add(m);
            }
        } else {
            values.add(args.getCustomParams());
        }
        List<DynamicObject> made = new ArrayList<>();
        for (Map<String, String> map : values) {
            DynamicObject row = tgtRow;
            if (!made.isEmpty()) {
                row = Store.copy(tgtRow, 0);
                row.set("id", Store.newId());
                tgtRows.add(row);
            }
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getKey().endsWith(suffix) && e.getKey().length() > suffix.length()) {
                    String field = e.getKey().substring(0, e.getKey().length() - suffix.length());
                    field = SALOUT_FIELDS.getOrDefault(field, field);
                    Object old = tgtRow.get(field);
                    row.set(field, old instanceof java.math.BigDecimal ? new java.math.BigDecimal(e.getValue()) : e.getValue());
                }
            }
            made.add(row);
        }
        return made;
    }

    private static String targetEntry(DynamicObject target, String sourceEntry) {
        if (target.getDynamicObjectType().getProperty(sourceEntry) != null) {
            return sourceEntry;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                return p.getName();
            }
        }
        return sourceEntry;
    }

    private static boolean selected(List<ListSelectedRow> rows, String entry, DynamicObject srcRow) {
        boolean anyEntrySelected = false;
        for (ListSelectedRow r : rows) {
            if (r.getEntryPrimaryKeyValue() != null && (r.getEntryEntityKey() == null || r.getEntryEntityKey().equalsIgnoreCase(entry))) {
                anyEntrySelected = true;
                if (Store.key(r.getEntryPrimaryKeyValue()).equals(Store.key(srcRow.getPkValue()))) {
                    return true;
                }
            }
        }
        return !anyEntrySelected;
    }

    /** Pushes, then saves the target bills. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (result.isSuccess()) {
            Store.save(result.targets().toArray(new DynamicObject[0]));
        }
        return result;
    }
}
