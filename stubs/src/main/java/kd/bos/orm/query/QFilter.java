// Host stand-in: QFilter, a condition on an entity's fields, combined with and/or; the host's store
// evaluates it on rows (host.Filters).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Holds one condition (property, operator, value) plus the filters joined to it with AND or OR, in
 * order; the store evaluates it on rows. Operators are trimmed and lowercased, a null operator is
 * read as =, and an Object[] value is kept as a list. of parses "field op value" text with one
 * pattern: of("status in ('A', 'B')") gives operator in with value [A, B], and of("qty > price")
 * compares two fields of the same row. Text that does not match becomes an equals-null filter on
 * the whole text. Serialization writes the property, operator, value, express flag, hint and nests
 * as JSON with short keys. toString wraps each joined filter in parentheses.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false, null);
    }

    /** With isExpressValue the value names another field of the same row. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value, isExpressValue, null);
    }

    public QFilter(String property, String cp, Object value, QFilterHint hint) {
        this(property, cp, value, false, hint);
    }

    private QFilter(String property, String cp, Object value, boolean expressValue, QFilterHint hint) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        this.expressValue = expressValue;
        this.hint = hint;
    }

    /**
     * A condition written as "field op value" (op: = <> != > >= < <= in not in like is null is not
     * null), ? for a parameter; an unquoted name on the right is another field of the same row.
     */
    public static QFilter of(String expression, Object... params) {
        Matcher m = Pattern.compile("^\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|not in|in|not like|like|is not null|is null)\\s*(.*)$",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(expression);
        if (!m.matches()) {
            return new QFilter(expression.trim(), "=", null);
        }
        String right = m.group(3).trim();
        Object v;
        if ("?".equals(right) && params != null && params.length > 0) {
            v = params[0];
        } else if (right.startsWith("(") && right.endsWith(")")) {
            List<Object> items = new ArrayList<>();
            for (String item : right.substring(1, right.length() - 1).split(",")) {
                items.add(item.trim().replaceAll("^'(.*)'$", "$1"));
            }
            v = items;
        } else if (right.matches("[A-Za-z_][\\w.]*") && !right.matches("(?i)true|false|null")) {
            return new QFilter(m.group(1), m.group(2), right, true);
        } else {
            v = right.replaceAll("^'(.*)'$", "$1");
        }
        return new QFilter(m.group(1), m.group(2), v);
    }

    /** Rows whose two fields hold the same value. */
    public static QFilter join(String property, String otherProperty) {
        return new QFilter(property, "=", otherProperty, true);
    }

    /** A condition comparing a field with a database column of the same row. */
    public static QFilter sqlExpress(String property, String cp, String column) {
        return new QFilter(property, cp, column, true);
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject j) {
        Object v = j.get("v");
        if (v instanceof JSONArray) {
            v = new ArrayList<Object>((JSONArray) v);
        }
        QFilter f = new QFilter(j.getString("p"), j.getString("cp"), v, j.getBooleanValue("x"),
                j.getString("h") == null ? null : QFilterHint.valueOf(j.getString("h")));
        JSONArray n = j.getJSONArray("n");
        if (n != null) {
            for (Object o : n) {
                JSONObject nest = (JSONObject) o;
                f.nests.add(new QFilterNest(nest.getString("op"), fromJson(nest.getJSONObject("f"))));
            }
        }
        return f;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject(true);
        j.put("p", property);
        j.put("cp", cp);
        j.put("v", value instanceof Collection ? new JSONArray(new ArrayList<Object>((Collection<?>) value)) : value);
        j.put("x", expressValue);
        if (hint != null) {
            j.put("h", hint.name());
        }
        JSONArray n = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject o = new JSONObject(true);
            o.put("op", nest.getOp());
            o.put("f", nest.getFilter().toJson());
            n.add(o);
        }
        j.put("n", n);
        return j;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    public boolean isExpressValue() {
        return expressValue;
    }

    public QFilterHint getHint() {
        return hint;
    }

    /** The filters joined to this one, in order; with recursive, those joined to them too. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (recursive) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(expressValue ? value : JSON.toJSONString(value));
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** A filter joined to another with AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }
}
