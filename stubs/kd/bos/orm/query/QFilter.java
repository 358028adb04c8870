// Stand-in for the host platform's query filter: field, operator, value, with the filters joined to it;
// the stand-in store evaluates it on stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + format(value));
        for (Object[] join : joined) {
            text.insert(0, "(").append(" ").append(join[0]).append(" ").append(((QFilter) join[1]).toSerializedString()).append(")");
        }
        return text.toString();
    }

    /** Joined filters apply from left to right: ((this and a) or b) ... */
    public boolean test(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        if (property.matches("\\d+")) {
            found.add(property);
        } else {
            collect(obj, property, found);
        }
        boolean result = found.stream().anyMatch(this::matches);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(obj);
            result = "AND".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The values a path reaches: through references, and through every row of an entry. */
    private static void collect(Object target, String path, List<Object> found) {
        if (target instanceof Collection) {
            ((Collection<?>) target).forEach(row -> collect(row, path, found));
            return;
        }
        if (!(target instanceof DynamicObject)) {
            found.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) target;
        int dot = path.indexOf('.');
        if (dot < 0) {
            found.add(obj.get(path));
        } else {
            collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), found);
        }
    }

    private boolean matches(Object stored) {
        switch (cp) {
            case "=":
                return compare(stored, value) == 0;
            case "!=":
            case "<>":
                return compare(stored, value) != 0;
            case ">":
                return stored != null && compare(stored, value) > 0;
            case ">=":
                return stored != null && compare(stored, value) >= 0;
            case "<":
                return stored != null && compare(stored, value) < 0;
            case "<=":
                return stored != null && compare(stored, value) <= 0;
            case "in":
                return items(value).stream().anyMatch(v -> compare(stored, v) == 0);
            case "not in":
                return items(value).stream().noneMatch(v -> compare(stored, v) == 0);
            // Only % is a wildcard here; under SQL LIKE an underscore also matches any one
            // character, while in this stub it matches only itself.
            case "like":
                return stored != null && stored.toString().matches(Arrays.stream(value.toString().split("%", -1))
                    .map(Pattern::quote).collect(Collectors.joining(".*")));
            // Operators outside this list, such as is null and is not null, throw here, while the
            // platform's filter accepts them.
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    /** The values of a collection or an array. */
    private static Collection<?> items(Object value) {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    /** References by id, booleans as "1"/"0", numbers by value; null equals only null. */
    public static int compare(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            try {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            } catch (NumberFormatException e) {
                return left.toString().compareTo(right.toString());
            }
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    private static String format(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            return items(value).stream().map(QFilter::format).collect(Collectors.joining(",", "(", ")"));
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
