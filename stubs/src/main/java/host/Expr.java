// Part of the host platform stand-in: parses and evaluates the filter and select expressions that the code writes (QFilter.of, "a + b alias", DataSet.filter).
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Turns expression text into a tree of lambdas that is evaluated later against a resolver of field
 * paths. The constructor tokenizes the whole text first: quoted strings keep a leading quote as a
 * marker and turn doubled quotes into one, while identifiers may contain dots and dollar signs.
 * The parser then descends in a fixed order: or, and, not, comparison, additive, multiplicative,
 * unary, primary. That order gives the operator precedence, and each "?" takes the next element of
 * params in order of appearance. Bare identifiers are collected as the field paths reported by
 * parse, and splitItems and itemAlias work on the raw text apart from the parser.
 */
public final class Expr {
    /** A parsed expression, evaluated against a resolver of field paths. */
    public interface Node {
        Object eval(Function<String, Object> fields);
    }

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;
    private final Set<String> fields = new LinkedHashSet<>();

    private Expr(String text, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        tokenize(text);
    }

    /** Parses a whole expression; the field paths it reads are added to {@code fieldsOut} when given. */
    public static Node parse(String text, Object[] params, Set<String> fieldsOut) {
        Expr e = new Expr(text, params);
        Node n = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("cannot parse expression: " + text);
        }
        if (fieldsOut != null) {
            fieldsOut.addAll(e.fields);
        }
        return n;
    }

    /** Splits a select list on the commas outside parentheses and quotes. */
    public static List<String> splitItems(String s) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(s.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** Splits a select item into its expression and its name: "f alias", "f as alias", or the expression itself. */
    public static String[] itemAlias(String item) {
        String t = item.trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][A-Za-z0-9_]*)$").matcher(t);
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        m = java.util.regex.Pattern.compile("(?s)^(.*[A-Za-z0-9_)'])\\s+([A-Za-z_][A-Za-z0-9_]*)$").matcher(t);
        if (m.matches() && !m.group(1).trim().toLowerCase().matches(".*\\b(and|or|not|is|in|like)$")) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {t, t};
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                StringBuilder b = new StringBuilder("'");
                while (j < s.length()) {
                    if (s.charAt(j) == '\'' && j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                        b.append('\'');
                        j += 2;
                    } else if (s.charAt(j) == '\'') {
                        break;
                    } else {
                        b.append(s.charAt(j++));
                    }
                }
                tokens.add(b.toString());
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && (s.startsWith("<=", i) || s.startsWith(">=", i) || s.startsWith("!=", i) || s.startsWith("<>", i) || s.startsWith("==", i))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("expected " + t + " at " + peek() + " in " + tokens);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = f -> Values.truth(l.eval(f)) || Values.truth(r.eval(f));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left;
            Node r = not();
            left = f -> Values.truth(l.eval(f)) && Values.truth(r.eval(f));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return f -> !Values.truth(n.eval(f));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String t = peek().toLowerCase();
        switch (t) {
            case "=":
            case "==":
            case "!=":
            case "<>":
            case "<":
            case ">":
            case "<=":
            case ">=":
            case "like": {
                pos++;
                Node right = additive();
                return f -> Values.test(left.eval(f), t, right.eval(f));
            }
            case "in": {
                pos++;
                Node list = list();
                return f -> Values.in(left.eval(f), list.eval(f));
            }
            case "is": {
                pos++;
                boolean negate = accept("not");
                expect("null");
                return f -> Values.test(left.eval(f), negate ? "is not null" : "is null", null) ;
            }
            case "not": {
                pos++;
                if (accept("in")) {
                    Node list = list();
                    return f -> !Values.in(left.eval(f), list.eval(f));
                }
                expect("like");
                Node right = additive();
                return f -> !Values.like(left.eval(f), right.eval(f));
            }
            default:
                return left;
        }
    }

    private Node list() {
        expect("(");
        List<Node> items = new ArrayList<>();
        if (!accept(")")) {
            do {
                items.add(additive());
            } while (accept(","));
            expect(")");
        }
        return f -> {
            List<Object> values = new ArrayList<>();
            for (Node n : items) {
                Object v = n.eval(f);
                if (v instanceof java.util.Collection) {
                    values.addAll((java.util.Collection<?>) v);
                } else if (v != null && v.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                        values.add(java.lang.reflect.Array.get(v, i));
                    }
                } else {
                    values.add(v);
                }
            }
            return values;
        };
    }

    private Node additive() {
        Node left = multiplicative();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node l = left;
            Node r = multiplicative();
            left = f -> {
                Object a = l.eval(f);
                Object b = r.eval(f);
                if ("+".equals(op) && (a instanceof String && Values.toDecimal(a) == null || b instanceof String && Values.toDecimal(b) == null)) {
                    return String.valueOf(a == null ? "" : a) + (b == null ? "" : b);
                }
                BigDecimal x = num(a);
                BigDecimal y = num(b);
                return "+".equals(op) ? x.add(y) : x.subtract(y);
            };
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(pos++);
            Node l = left;
            Node r = unary();
            left = f -> {
                BigDecimal x = num(l.eval(f));
                BigDecimal y = num(r.eval(f));
                if ("*".equals(op)) {
                    return x.multiply(y);
                }
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
            };
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            Node n = unary();
            return f -> num(n.eval(f)).negate();
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("unexpected end of expression " + tokens);
        }
        pos++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.equals("?")) {
            Object v = params[param++];
            return f -> v;
        }
        if (t.startsWith("'")) {
            String v = t.substring(1);
            return f -> v;
        }
        if (Character.isDigit(t.charAt(0))) {
            BigDecimal v = new BigDecimal(t);
            Object value = t.contains(".") ? v : (Object) v.longValue();
            return f -> value;
        }
        String lower = t.toLowerCase();
        if (lower.equals("null")) {
            return f -> null;
        }
        if (lower.equals("true") || lower.equals("false")) {
            Boolean v = Boolean.valueOf(lower);
            return f -> v;
        }
        if (peek().equals("(")) {
            pos++;
            List<Node> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return function(lower, args);
        }
        fields.add(t);
        return f -> f.apply(t);
    }

    private static Node function(String name, List<Node> args) {
        switch (name) {
            case "abs":
                return f -> num(args.get(0).eval(f)).abs();
            case "isnull":
            case "coalesce":
            case "ifnull":
                return f -> {
                    for (Node n : args) {
                        Object v = n.eval(f);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                };
            case "round":
                return f -> num(args.get(0).eval(f)).setScale(args.size() > 1 ? num(args.get(1).eval(f)).intValue() : 0, RoundingMode.HALF_UP);
            case "upper":
                return f -> String.valueOf(args.get(0).eval(f)).toUpperCase();
            case "lower":
                return f -> String.valueOf(args.get(0).eval(f)).toLowerCase();
            default:
                throw new IllegalArgumentException("function not supported: " + name);
        }
    }

    private static BigDecimal num(Object v) {
        BigDecimal d = Values.toDecimal(v);
        return d == null ? BigDecimal.ZERO : d;
    }
}
