// Stand-in for the platform class kd.bos.orm.query.QFilter: a filter on property paths, printed in the data-set expression dialect.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * "property cp value", with nested filters joined by and/or in the order they were added. toString() gives the
 * expression that kd.bos.algo.impl.Expr evaluates, both on data-set rows and (by the store) on records.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    /** Made by of(): property holds the whole expression. */
    private boolean expression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, QCP cp, Object value) {
        this(property, cp.op, value);
    }

    /** An expression filter; each "?" outside quotes takes the next parameter as a literal. */
    public static QFilter of(String expression, Object... params) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int next = 0;
        for (char c : expression.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted && params != null && next < params.length) {
                sb.append(literal(params[next++]));
            } else {
                sb.append(c);
            }
        }
        QFilter f = new QFilter(sb.toString(), "", null);
        f.expression = true;
        return f;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(String property, QCP cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expression = expression;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return f;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested filters; with recursive, also those nested in them (depth first). */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (recursive) {
                all.addAll(n.filter.getNests(true));
            }
        }
        return all;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) SerializationUtils.deSerializeFromBase64(text);
    }

    @Override
    public String toString() {
        String s = condition();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter + ")";
        }
        return s;
    }

    private String condition() {
        if (expression) {
            return property;
        }
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        String p = property;
        if (value instanceof QEmptyValue) {
            return op.contains("!") || op.contains("<>") || op.contains("not")
                    ? "(" + p + " is not null and " + p + " <> '' and " + p + " <> ' ')"
                    : "(" + p + " is null or " + p + " = '' or " + p + " = ' ')";
        }
        if (op.equals("is null") || op.equals("is not null")) {
            return p + " " + op;
        }
        List<Object> list = items(value);
        if (op.equals("in") || op.equals("not in") || (value != null && list.size() != 1 && op.equals("="))) {
            boolean in = !op.equals("not in");
            if (list.isEmpty()) {
                return in ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(p).append(in ? " in (" : " not in (");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i > 0 ? "," : "").append(literal(list.get(i)));
            }
            return sb.append(')').toString();
        }
        Object v = list.isEmpty() ? null : list.get(0);
        if (op.equals("==")) {
            op = "=";
        }
        if (v == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return p + (op.equals("=") ? " is null" : " is not null");
        }
        return p + " " + op + " " + literal(v);
    }

    /** The value as a list: the elements of a collection or array, else the value itself. */
    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            return Collections.singletonList(value);
        }
        return list;
    }

    static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            String f = "yyyy-MM-dd HH:mm:ss";
            return "to_date('" + new SimpleDateFormat(f).format((Date) v) + "','" + f + "')";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** One nested filter and the word (and/or) that joins it. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
