// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Excel-style formulas: numbers, 'text' or "text", TRUE/FALSE, variables (a.b), comparisons (= == <> != > >= < <=),
 * + and -, AND / OR / NOT as words or as functions AND(..), OR(..), NOT(..), and parentheses.
 */
public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"[^\"]*\"|'[^']*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|!=|>=|<=|==|[=<>+\\-(),])");

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> params;
    private int pos;

    private FormulaEngine(String formula, Map<String, Object> params) {
        Matcher m = TOKEN.matcher(formula);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!formula.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("formula: " + formula);
        }
        this.params = params;
    }

    public static Object execExcelFormula(String formula, Map<String, Object> params) {
        FormulaEngine engine = new FormulaEngine(formula, params);
        Object value = engine.or();
        if (engine.pos != engine.tokens.size()) {
            throw new IllegalArgumentException("formula: " + formula);
        }
        return value;
    }

    /** The variables a formula reads. */
    public static Set<String> getVars(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        FormulaEngine engine = new FormulaEngine(formula, null);
        for (int i = 0; i < engine.tokens.size(); i++) {
            String t = engine.tokens.get(i);
            boolean call = i + 1 < engine.tokens.size() && "(".equals(engine.tokens.get(i + 1));
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                if (!call && !isWord(t)) {
                    vars.add(t);
                }
            }
        }
        return vars;
    }

    private static boolean isWord(String t) {
        return "and".equalsIgnoreCase(t) || "or".equalsIgnoreCase(t) || "not".equalsIgnoreCase(t)
                || "true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String t) {
        if (t.equalsIgnoreCase(String.valueOf(peek()))) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object left = and();
        while (accept("or")) {
            boolean right = truth(and());
            left = truth(left) || right;
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (accept("and")) {
            boolean right = truth(not());
            left = truth(left) && right;
        }
        return left;
    }

    private Object not() {
        if ("not".equalsIgnoreCase(peek()) && !"(".equals(pos + 1 < tokens.size() ? tokens.get(pos + 1) : null)) {
            pos++;
            return !truth(not());
        }
        return comparison();
    }

    private Object comparison() {
        Object left = sum();
        String op = peek();
        if (op != null && op.matches("=|==|<>|!=|>|>=|<|<=")) {
            pos++;
            int c = compare(left, sum());
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }
        return left;
    }

    private Object sum() {
        Object left = primary();
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = "+".equals(tokens.get(pos++));
            BigDecimal r = number(primary());
            BigDecimal l = number(left);
            left = plus ? l.add(r) : l.subtract(r);
        }
        return left;
    }

    private Object primary() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("formula ends too early");
        }
        pos++;
        if ("(".equals(t)) {
            Object v = or();
            expect(")");
            return v;
        }
        if ("-".equals(t)) {
            return number(primary()).negate();
        }
        if (t.startsWith("\"") || t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t.toLowerCase());
        }
        if ("(".equals(peek())) {
            pos++;
            List<Object> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return call(t, args);
        }
        Object v = params == null ? null : params.get(t);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Object call(String name, List<Object> args) {
        switch (name.toUpperCase()) {
            case "AND":
                return args.stream().allMatch(FormulaEngine::truth);
            case "OR":
                return args.stream().anyMatch(FormulaEngine::truth);
            case "NOT":
                return !truth(args.get(0));
            default:
                throw new IllegalArgumentException("formula function " + name);
        }
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("formula: " + t + " expected");
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return number(v).signum() != 0;
        }
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private static int compare(Object l, Object r) {
        if (isNumber(l) && isNumber(r)) {
            return number(l).compareTo(number(r));
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return truth(l) == truth(r) ? 0 : 1;
        }
        return String.valueOf(l == null ? "" : l).compareTo(String.valueOf(r == null ? "" : r));
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"));
    }
}
