// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's query: one flat row per bill, or per entry row when a selected, filtered or sorted path goes
 * into an entry. Select items are "path" or "path alias"; basedata values come out as their id.
 */
public final class Query {
    private Query() {
    }

    /** A select item that is a quoted text, null, or arithmetic (+ - * /, abs()) over paths and numbers. */
    static boolean isExpression(String item) {
        return item.startsWith("'") || "null".equalsIgnoreCase(item) || item.matches(".*[-+*/()].*|\\d.*");
    }

    /** Evaluates an expression select item in a row context; paths read as numbers (empty as 0). */
    private static final class Expr {
        private final Map<String, DynamicObject> ctx;
        private final String text;
        private int pos;

        Expr(Map<String, DynamicObject> ctx, String text) {
            this.ctx = ctx;
            this.text = text.replace(" ", "");
        }

        Object value() {
            if (text.startsWith("'")) {
                return text.substring(1, text.endsWith("'") && text.length() > 1 ? text.length() - 1 : text.length());
            }
            return "null".equalsIgnoreCase(text) ? null : sum();
        }

        private java.math.BigDecimal sum() {
            java.math.BigDecimal v = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                v = text.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
            }
            return v;
        }

        private java.math.BigDecimal product() {
            java.math.BigDecimal v = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                v = text.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), 10, java.math.RoundingMode.HALF_UP);
            }
            return v;
        }

        private java.math.BigDecimal factor() {
            if (text.charAt(pos) == '-') {
                pos++;
                return factor().negate();
            }
            boolean abs = text.regionMatches(true, pos, "abs(", 0, 4);
            if (abs || text.charAt(pos) == '(') {
                pos += abs ? 4 : 1;
                java.math.BigDecimal v = sum();
                pos++;
                return abs ? v.abs() : v;
            }
            int start = pos;
            while (pos < text.length() && "+-*/()".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (Character.isDigit(token.charAt(0))) {
                return new java.math.BigDecimal(token);
            }
            Object v = read(ctx, token);
            return v == null || v.toString().isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(v.toString());
        }
    }

    /** One select item: the path read and the name it is given in the row. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return items;
        }
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length >= 2 ? parts[1] : parts[0];
            items.add(new String[] {parts[0], alias});
        }
        return items;
    }

    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = parseSelect(selectFields);
        List<Map<String, DynamicObject>> rows = find(entity, paths(select, filters, orderBy), filters);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : rows) {
            DynamicObject row = new DynamicObject(type);
            for (String[] item : select) {
                Object v = isExpression(item[0]) ? new Expr(ctx, item[0]).value() : read(ctx, item[0]);
                row.set(item[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(row);
        }
        sort(result, orderBy, rows);
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** The bills (as saved) that a filter over bill fields or entry fields lets through. */
    public static List<DynamicObject> bills(String entity, QFilter[] filters) {
        return new ArrayList<>(billRows(entity, filters).keySet());
    }

    /**
     * The bills (as saved) that a filter lets through, each with the rows it lets through of the entries
     * ("entry", "entry.subentry") whose fields the filter reads.
     */
    public static Map<DynamicObject, Map<String, java.util.Set<DynamicObject>>> billRows(String entity, QFilter[] filters) {
        Map<DynamicObject, Map<String, java.util.Set<DynamicObject>>> bills = new LinkedHashMap<>();
        List<String> paths = paths(new ArrayList<>(), filters, null);
        for (Map<String, DynamicObject> ctx : find(entity, paths, filters)) {
            Map<String, java.util.Set<DynamicObject>> rows = bills.computeIfAbsent(ctx.get(""), b -> new LinkedHashMap<>());
            ctx.forEach((path, row) -> {
                if (!path.isEmpty()) {
                    rows.computeIfAbsent(path, p -> new java.util.HashSet<>()).add(row);
                }
            });
        }
        return bills;
    }

    private static List<String> paths(List<String[]> select, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        for (String[] item : select) {
            if (isExpression(item[0])) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][\\w.]*").matcher(item[0]);
                while (m.find()) {
                    paths.add(m.group());
                }
            } else {
                paths.add(item[0]);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                paths.add(o.trim().split("\\s+")[0]);
            }
        }
        return paths;
    }

    private static List<Map<String, DynamicObject>> find(String entity, List<String> paths, QFilter[] filters) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        for (DynamicObject bill : Store.rows(entity)) {
            List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
            Map<String, DynamicObject> root = new LinkedHashMap<>();
            root.put("", bill);
            ctxs.add(root);
            for (String entry : entries(bill, paths)) {
                List<Map<String, DynamicObject>> expanded = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : ctxs) {
                    int dot = entry.lastIndexOf('.');
                    DynamicObject owner = dot < 0 ? ctx.get("") : ctx.get(entry.substring(0, dot));
                    Object coll = owner == null ? null : owner.get(entry.substring(dot + 1));
                    if (coll instanceof DynamicObjectCollection && !((DynamicObjectCollection) coll).isEmpty()) {
                        for (DynamicObject row : (DynamicObjectCollection) coll) {
                            Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                            c.put(entry, row);
                            expanded.add(c);
                        }
                    } else {
                        expanded.add(ctx);
                    }
                }
                ctxs = expanded;
            }
            for (Map<String, DynamicObject> ctx : ctxs) {
                boolean ok = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    if (f != null && !f.test(p -> read(ctx, p))) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    out.add(ctx);
                }
            }
        }
        return out;
    }

    /** The entry paths ("entry", "entry.subentry") that the paths go into, outermost first. */
    private static List<String> entries(DynamicObject bill, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String[] segs = path.toLowerCase().split("\\.");
            Object cur = bill;
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && cur instanceof DynamicObject; i++) {
                Object v = ((DynamicObject) cur).get(segs[i]);
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (v instanceof DynamicObjectCollection) {
                    if (!entries.contains(prefix)) {
                        entries.add(prefix);
                    }
                    DynamicObjectCollection c = (DynamicObjectCollection) v;
                    cur = c.isEmpty() ? null : c.get(0);
                } else {
                    cur = v;
                    if (!(v instanceof DynamicObject)) {
                        break;
                    }
                }
            }
        }
        entries.sort(Comparator.comparingInt(e -> e.split("\\.").length));
        return entries;
    }

    /** Reads a path in a row context: through expanded entries, basedata (read fresh from its entity), "_id". */
    public static Object read(Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.toLowerCase().split("\\.");
        Object cur = ctx.get("");
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) cur;
            String seg = segs[i];
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            Object v = obj.get(seg);
            if (v == null && seg.endsWith("_id")) {
                v = obj.get(seg);
            }
            if (v == null && i == 0 && !obj.containsProperty(seg)) {
                v = fromEntries(ctx, seg);
            }
            if (v instanceof DynamicObjectCollection) {
                v = ctx.get(prefix);
                if (v == null && i == segs.length - 1) {
                    return null;
                }
            } else if (v instanceof DynamicObject && i < segs.length - 1) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject fresh = Store.saved(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (fresh != null && !ref.containsProperty(segs[i + 1])) {
                    v = fresh;
                }
            }
            cur = v;
        }
        return cur;
    }

    /** A field named without its entry: read from the expanded entry row that has it. */
    private static Object fromEntries(Map<String, DynamicObject> ctx, String seg) {
        for (Map.Entry<String, DynamicObject> e : ctx.entrySet()) {
            if (!e.getKey().isEmpty() && e.getValue() != null && e.getValue().containsProperty(seg)) {
                return e.getValue().get(seg);
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> result, String orderBy, List<Map<String, DynamicObject>> ctxs) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            idx.add(i);
        }
        Comparator<Integer> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Integer> c = (a, b) -> {
                Object x = read(ctxs.get(a), p[0]);
                Object y = read(ctxs.get(b), p[0]);
                if (x instanceof DynamicObject) {
                    x = ((DynamicObject) x).getPkValue();
                }
                if (y instanceof DynamicObject) {
                    y = ((DynamicObject) y).getPkValue();
                }
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return ((Comparable) x).compareTo(y);
            };
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        idx.sort(cmp);
        List<DynamicObject> sorted = new ArrayList<>();
        List<Map<String, DynamicObject>> sortedCtx = new ArrayList<>();
        for (int i : idx) {
            sorted.add(result.get(i));
            sortedCtx.add(ctxs.get(i));
        }
        result.clear();
        result.addAll(sorted);
        ctxs.clear();
        ctxs.addAll(sortedCtx);
    }
}
