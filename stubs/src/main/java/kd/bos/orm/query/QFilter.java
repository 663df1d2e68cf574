// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/** A filter evaluated in memory against a row, through a function that reads a property path. */
public class QFilter implements Serializable {
    /**
     * Each filter is tested here in memory against each row through a property reader, while the
     * platform's QFilter is turned into an SQL condition; only the compare types listed in matches
     * work, and any other throws UnsupportedOperationException when tested.
     */
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** "1=1", or a comparison of sums of fields and numbers, e.g. "e.qty > e.sumqty" or "e.a < (e.b + e.c)". */
    public static QFilter of(String expression, Object... params) {
        if ("1=1".equals(expression.replace(" ", ""))) {
            return new QFilter(null, "true", null);
        }
        // The params argument is never read, and only "1=1" or a comparison of sums of fields and
        // numbers is accepted; anything else throws here, while the platform's QFilter.of takes an
        // SQL expression with its params.
        if (!EXPR.matcher(expression).matches()) {
            throw new UnsupportedOperationException("QFilter.of: " + expression);
        }
        return new QFilter(null, "expr", expression.replaceAll("[()\\s]", ""));
    }

    private static final Pattern EXPR = Pattern.compile("[\\w.+()\\s]+(>=|<=|<>|!=|>|<|=)[\\w.+()\\s]+");

    private static BigDecimal sum(String side, Function<String, Object> reader) {
        BigDecimal total = BigDecimal.ZERO;
        for (String term : side.split("\\+")) {
            Object v = term.matches("-?\\d+(\\.\\d+)?") ? term : reader == null ? null : reader.apply(term);
            BigDecimal n = v == null ? BigDecimal.ZERO : number(v);
            total = total.add(n == null ? BigDecimal.ZERO : n);
        }
        return total;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter and its nested ones read. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        if (property != null) {
            names.add(property);
        }
        if ("expr".equals(cp)) {
            for (String term : value.toString().split("(>=|<=|<>|!=|>|<|=|\\+)")) {
                if (!term.matches("-?\\d+(\\.\\d+)?")) {
                    names.add(term);
                }
            }
        }
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).properties());
        }
        return names;
    }

    public boolean test(Function<String, Object> reader) {
        boolean result = property == null ? !"expr".equals(cp) || exprMatches(reader) : matches(reader.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(reader);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matches(Object left) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        switch (cp) {
            case "true":
                return true;
            case "=":
                return compare(left, value) == 0;
            case "!=":
            case "<>":
                return compare(left, value) != 0;
            case ">":
                return left != null && compare(left, value) > 0;
            case ">=":
                return left != null && compare(left, value) >= 0;
            case "<":
                return left != null && compare(left, value) < 0;
            case "<=":
                return left != null && compare(left, value) <= 0;
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            case "like":
            case "ftlike":
                return like(left);
            case "not like":
                return !like(left);
            case "is null":
                return left == null || "".equals(left.toString().trim());
            case "is not null":
                return left != null && !"".equals(left.toString().trim());
            default:
                throw new UnsupportedOperationException("QFilter compare type: " + cp);
        }
    }

    private boolean exprMatches(Function<String, Object> reader) {
        java.util.regex.Matcher m = Pattern.compile("(>=|<=|<>|!=|>|<|=)").matcher(value.toString());
        m.find();
        int c = sum(value.toString().substring(0, m.start()), reader).compareTo(sum(value.toString().substring(m.end()), reader));
        switch (m.group()) {
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case "=": return c == 0;
            default: return c != 0;
        }
    }

    private boolean in(Object left) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            values = list;
        } else {
            values = java.util.Collections.singletonList(value);
        }
        for (Object v : values) {
            if (compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object left) {
        if (left == null || value == null) {
            return false;
        }
        String pattern = value.toString();
        if ("ftlike".equals(cp) && !pattern.contains("%")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    /** Compares as the database would: numbers by value, a missing value as the other side's default. */
    static int compare(Object left, Object right) {
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            left = right instanceof Number ? BigDecimal.ZERO : right instanceof Boolean ? Boolean.FALSE : "";
        }
        if (right == null) {
            right = left instanceof Number ? BigDecimal.ZERO : left instanceof Boolean ? Boolean.FALSE : "";
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return bool(left) == bool(right) ? 0 : bool(left) ? 1 : -1;
        }
        return left.toString().trim().compareTo(right.toString().trim());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) o).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property == null ? ("expr".equals(cp) ? value.toString() : "1=1") : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
