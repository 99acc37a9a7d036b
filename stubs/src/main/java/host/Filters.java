// Host stand-in: evaluates QFilters on store rows: = != <> > >= < <= in, not in, like, is null,
// is not null, and/or in the order they were joined; a path through an entry matches when any of
// its rows matches.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;

/**
 * Rows are tested one by one in Java, whereas the platform's ORM turns QFilters into SQL that the
 * database runs, so type conversion, null handling and text matching here follow the code below
 * rather than a database's rules.
 */
public final class Filters {
    private Filters() {
    }

    public static boolean test(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject row) {
        boolean result = self(f, row);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            result = n.isAnd() ? result && test(n.getFilter(), row) : result || test(n.getFilter(), row);
        }
        return result;
    }

    private static boolean self(QFilter f, DynamicObject row) {
        String p = f.getProperty();
        if (p == null) {
            return true;
        }
        Object expected = f.getValue();
        if (f.isExpressValue()) {
            List<Object> others = values(row, column(row, String.valueOf(expected)));
            expected = others.isEmpty() ? null : others.get(0);
        }
        List<Object> actuals = p.trim().matches("-?\\d+") ? Collections.singletonList(Long.valueOf(p.trim()))
                : values(row, column(row, p.trim()));
        if (actuals.isEmpty()) {
            actuals = Collections.singletonList(null);
        }
        for (Object actual : actuals) {
            if (compare(actual, f.getCP(), expected, f.getHint())) {
                return true;
            }
        }
        return false;
    }

    /** A database column name (fmasterid) becomes the name of the field stored under it. */
    private static String column(DynamicObject row, String name) {
        if (row.containsProperty(name) || name.contains(".")) {
            return name;
        }
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            if (name.equalsIgnoreCase(prop.getAlias())) {
                return prop.getName();
            }
        }
        return name;
    }

    /** The values a path reaches on a row: several when it passes through an entry. */
    private static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path, out);
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) node) {
                collect(item, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            return;
        }
        DynamicObject row = (DynamicObject) node;
        if (row.containsProperty(path) || !path.contains(".") || reference(row, path) != null) {
            Object v = read(row, path);
            if (v instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) v);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        Object head = row.get(path.substring(0, dot));
        if (head != null) {
            collect(head, path.substring(dot + 1), out);
        }
    }

    /** The reference field a path names, itself or by its ".id"; null for other paths. */
    private static String reference(DynamicObject row, String path) {
        String ref = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        return row.getDynamicObjectType().getProperty(ref) instanceof DynamicComplexProperty ? ref : null;
    }

    /** What a query reads on a row: a reference field as the id it stores (0 stays 0), else the value. */
    static Object read(DynamicObject row, String path) {
        String ref = reference(row, path);
        return ref != null ? Store.key(row.get(ref + "_id")) : row.get(path);
    }

    private static boolean compare(Object actual, String cp, Object expected, QFilterHint hint) {
        actual = plain(actual);
        switch (cp) {
            case "=":
                return expected instanceof QEmptyValue ? empty(actual) : same(actual, expected);
            case "!=":
            case "<>":
                return expected instanceof QEmptyValue ? !empty(actual) : !same(actual, expected);
            case ">":
                return order(actual, expected) > 0;
            case ">=":
                return order(actual, expected) >= 0;
            case "<":
                return order(actual, expected) < 0;
            case "<=":
                return order(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return like(actual, expected, hint);
            case "not like":
                return !like(actual, expected, hint);
            case "is null":
                return empty(actual);
            case "is not null":
                return !empty(actual);
            default:
                return false;
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v.toString().trim()) || Long.valueOf(0).equals(Store.key(v)) && v instanceof Number;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return a.toString().equals(b.toString());
    }

    /** A yes/no value: true, "true" or "1" is yes. */
    static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    static int order(Object a, Object b) {
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static boolean in(Object actual, Object expected) {
        Collection<?> items = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? java.util.Arrays.asList((Object[]) expected)
                : expected instanceof long[] ? java.util.Arrays.stream((long[]) expected).boxed().collect(java.util.stream.Collectors.toList())
                : Collections.singletonList(expected);
        for (Object item : items) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern is matched with exact case over the whole text and has no escape character,
     * while a SQL LIKE leaves case to the database's collation.
     */
    private static boolean like(Object actual, Object expected, QFilterHint hint) {
        if (actual == null || expected == null) {
            return false;
        }
        String pattern = expected.toString();
        if (hint == QFilterHint.CONTAINS && !pattern.contains("%")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return actual.toString().matches(regex.toString());
    }
}
