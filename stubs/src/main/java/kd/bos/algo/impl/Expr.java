// Part of the platform stand-in: the one expression evaluator behind DataSet/DataSetX filter, select, addField and QFilter.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Parses and evaluates the data-set expression dialect: names (dotted, resolved by the caller), literals ('s', 12, 1.5,
 * 12L, true, false, null), + - * /, comparisons (= == != <> < > <= >=, "= null" meaning "is null"), and/or/not,
 * [not] in (...), is [not] null, [not] like, case when ... then ... else ... end and the functions concat, substring,
 * abs, trim, isnull, to_date and PreRowValue. A comparison with a null operand is false. PreRowValue(c) asks the
 * resolver for the name "PreRowValue(c)".
 */
public final class Expr {
    interface Node {
        Object eval(Function<String, Object> names);
    }

    static final class Name implements Node {
        final String name;

        Name(String name) {
            this.name = name;
        }

        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }
    }

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> ITEMS = new ConcurrentHashMap<>();
    private static final Node NULL = n -> null;

    final Node root;

    private Expr(Node root) {
        this.root = root;
    }

    public static Expr parse(String text) {
        return CACHE.computeIfAbsent(text, t -> {
            Parser p = new Parser(t);
            Node n = p.or();
            p.expectEnd();
            return new Expr(n);
        });
    }

    /** A select item "expr [as] [alias]": {Expr, alias or null, the plain field name or null}. */
    static Object[] parseItem(String text) {
        return ITEMS.computeIfAbsent(text, t -> {
            Parser p = new Parser(t);
            Node n = p.or();
            p.accept("as");
            String alias = p.peekKind() == 'n' ? p.next().text : null;
            p.expectEnd();
            return new Object[]{new Expr(n), alias, n instanceof Name ? ((Name) n).name : null};
        });
    }

    public Object eval(Function<String, Object> names) {
        return root.eval(names);
    }

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return v != null;
    }

    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a), y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean looseEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** The value as a BigDecimal when it is a number or a numeric string, else null. */
    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = num(a), y = num(b);
        if (x == null || y == null) {
            throw new IllegalArgumentException("Not a number in arithmetic: " + (x == null ? a : b));
        }
        BigDecimal r;
        switch (op) {
            case '+': r = x.add(y); break;
            case '-': r = x.subtract(y); break;
            case '*': r = x.multiply(y); break;
            default:
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, MathContext.DECIMAL128);
        }
        return integral(a) && integral(b) ? (Object) r.longValue() : r;
    }

    private static Node cmp(String op, Node l, Node r) {
        if (l == NULL || r == NULL) {
            Node other = l == NULL ? r : l;
            boolean eq = op.equals("=") || op.equals("==");
            return n -> (other.eval(n) == null) == eq;
        }
        return n -> {
            Object a = l.eval(n), b = r.eval(n);
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            switch (op) {
                case "=": case "==": return c == 0;
                case "!=": case "<>": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                default: return c >= 0;
            }
        };
    }

    private static Node function(String name, List<Node> args) {
        switch (name.toLowerCase()) {
            case "concat":
                return n -> {
                    StringBuilder sb = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(n);
                        sb.append(v == null ? "" : v);
                    }
                    return sb.toString();
                };
            case "substring":
                return n -> {
                    Object s = args.get(0).eval(n);
                    if (s == null) {
                        return null;
                    }
                    String str = s.toString();
                    int from = Math.max(0, Math.min(str.length(), num(args.get(1).eval(n)).intValue() - 1));
                    int to = args.size() > 2 ? Math.min(str.length(), from + num(args.get(2).eval(n)).intValue()) : str.length();
                    return str.substring(from, Math.max(from, to));
                };
            case "abs":
                return n -> {
                    Object v = args.get(0).eval(n);
                    return v == null ? null : arith('*', v, num(v).signum() < 0 ? -1 : 1);
                };
            case "trim":
                return n -> {
                    Object v = args.get(0).eval(n);
                    return v == null ? null : v.toString().trim();
                };
            case "isnull":
                return n -> {
                    Object v = args.get(0).eval(n);
                    return v != null ? v : args.get(1).eval(n);
                };
            case "to_date":
                return n -> {
                    Object v = args.get(0).eval(n);
                    try {
                        return v == null ? null : new SimpleDateFormat(args.get(1).eval(n).toString()).parse(v.toString());
                    } catch (ParseException e) {
                        throw new IllegalArgumentException("Bad date: " + v, e);
                    }
                };
            case "prerowvalue":
                String key = "PreRowValue(" + ((Name) args.get(0)).name + ")";
                return n -> n.apply(key);
            default:
                throw new IllegalArgumentException("Unknown function: " + name);
        }
    }

    /** Tokens: kind 'n' name, 's' string, 'd' number, 'o' operator, 'e' end. */
    private static final class Token {
        final char kind;
        final String text;
        final Object value;

        Token(char kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    private static final class Parser {
        private final String src;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;

        Parser(String src) {
            this.src = src;
            int i = 0, len = src.length();
            while (i < len) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= len) {
                            throw error("unterminated string");
                        }
                        if (src.charAt(j) == '\'') {
                            if (j + 1 < len && src.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(src.charAt(j++));
                    }
                    tokens.add(new Token('s', sb.toString(), sb.toString()));
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < len && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                        j++;
                    }
                    String t = src.substring(i, j);
                    Object v;
                    if (j < len && (src.charAt(j) == 'L' || src.charAt(j) == 'l')) {
                        v = Long.valueOf(t);
                        j++;
                    } else if (t.indexOf('.') >= 0) {
                        v = new BigDecimal(t);
                    } else {
                        long l = Long.parseLong(t);
                        v = l == (int) l ? (Object) (int) l : (Object) l;
                    }
                    tokens.add(new Token('d', t, v));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < len && (Character.isLetterOrDigit(src.charAt(j)) || "_.$".indexOf(src.charAt(j)) >= 0)) {
                        j++;
                    }
                    tokens.add(new Token('n', src.substring(i, j), null));
                    i = j;
                } else {
                    String two = i + 1 < len ? src.substring(i, i + 2) : "";
                    String op = two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")
                            ? two : String.valueOf(c);
                    if (op.length() == 1 && "=<>+-*/(),".indexOf(c) < 0) {
                        throw error("unexpected '" + c + "'");
                    }
                    tokens.add(new Token('o', op, null));
                    i += op.length();
                }
            }
            tokens.add(new Token('e', "", null));
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Expression " + msg + ": " + src);
        }

        char peekKind() {
            return tokens.get(pos).kind;
        }

        Token next() {
            return tokens.get(pos++);
        }

        boolean is(String word) {
            Token t = tokens.get(pos);
            return t.kind != 's' && t.kind != 'd' && t.text.equalsIgnoreCase(word);
        }

        boolean accept(String word) {
            if (is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw error("expects '" + word + "' at '" + tokens.get(pos).text + "'");
            }
        }

        void expectEnd() {
            if (peekKind() != 'e') {
                throw error("has extra text at '" + tokens.get(pos).text + "'");
            }
        }

        Node or() {
            Node l = and();
            while (accept("or")) {
                Node a = l, b = and();
                l = n -> truth(a.eval(n)) || truth(b.eval(n));
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (accept("and")) {
                Node a = l, b = not();
                l = n -> truth(a.eval(n)) && truth(b.eval(n));
            }
            return l;
        }

        Node not() {
            if (accept("not")) {
                Node a = not();
                return n -> !truth(a.eval(n));
            }
            return comparison();
        }

        Node comparison() {
            Node l = additive();
            Token t = tokens.get(pos);
            if (t.kind == 'o' && "= == != <> < > <= >=".contains(t.text)) {
                pos++;
                return cmp(t.text, l, additive());
            }
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                return n -> (l.eval(n) == null) != negate;
            }
            boolean negate = accept("not");
            if (accept("in")) {
                expect("(");
                List<Node> items = new ArrayList<>();
                while (!accept(")")) {
                    items.add(additive());
                    accept(",");
                }
                return n -> {
                    Object v = l.eval(n);
                    if (v == null) {
                        return false;
                    }
                    for (Node i : items) {
                        if (looseEquals(v, i.eval(n))) {
                            return !negate;
                        }
                    }
                    return negate;
                };
            }
            if (accept("like")) {
                Node r = additive();
                return n -> {
                    Object v = l.eval(n), p = r.eval(n);
                    if (v == null || p == null) {
                        return false;
                    }
                    StringBuilder re = new StringBuilder();
                    for (char c : p.toString().toCharArray()) {
                        re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                    }
                    return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches() != negate;
                };
            }
            if (negate) {
                throw error("expects in or like after not");
            }
            return l;
        }

        Node additive() {
            Node l = multiplicative();
            while (is("+") || is("-")) {
                char op = next().text.charAt(0);
                Node a = l, b = multiplicative();
                l = n -> arith(op, a.eval(n), b.eval(n));
            }
            return l;
        }

        Node multiplicative() {
            Node l = unary();
            while (is("*") || is("/")) {
                char op = next().text.charAt(0);
                Node a = l, b = unary();
                l = n -> arith(op, a.eval(n), b.eval(n));
            }
            return l;
        }

        Node unary() {
            if (accept("-")) {
                Node a = unary();
                return n -> arith('*', a.eval(n), -1);
            }
            return primary();
        }

        Node primary() {
            Token t = next();
            if (t.kind == 's' || t.kind == 'd') {
                Object v = t.value;
                return n -> v;
            }
            if (t.kind == 'o' && t.text.equals("(")) {
                Node inner = or();
                expect(")");
                return inner;
            }
            if (t.kind != 'n') {
                throw error("unexpected '" + t.text + "'");
            }
            String w = t.text.toLowerCase();
            if (w.equals("null")) {
                return NULL;
            }
            if (w.equals("true") || w.equals("false")) {
                Boolean b = Boolean.valueOf(w);
                return n -> b;
            }
            if (w.equals("case")) {
                List<Node[]> whens = new ArrayList<>();
                while (accept("when")) {
                    Node c = or();
                    expect("then");
                    whens.add(new Node[]{c, or()});
                }
                Node otherwise = accept("else") ? or() : NULL;
                expect("end");
                return n -> {
                    for (Node[] when : whens) {
                        if (truth(when[0].eval(n))) {
                            return when[1].eval(n);
                        }
                    }
                    return otherwise.eval(n);
                };
            }
            if (accept("(")) {
                List<Node> args = new ArrayList<>();
                while (!accept(")")) {
                    args.add(or());
                    accept(",");
                }
                return function(t.text, args);
            }
            return new Name(t.text);
        }
    }
}
