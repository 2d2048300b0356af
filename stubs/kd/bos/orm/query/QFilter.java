/*
 * Stand-in for the host platform's query filter: property, compare operator and value, with "=",
 * "!=", "in" (a collection or an array) and "is null". and/or take another filter or a property
 * triple and join left to right. A property name that is a number ("1") is that number. Numbers
 * compare by value whatever their class, and a reference compared with a plain value compares its
 * key. "!=" holds when the value differs, a missing value included.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** Filters joined to this one, in order, each with "and" or "or". */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Tests one row, reading each property's value through the given function. */
    boolean test(Function<String, Object> values) {
        boolean result = testOwn(values);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(values);
            result = "and".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Adds the property paths this filter and the joined ones read. */
    void collectProperties(Collection<String> paths) {
        if (!isNumber(property)) {
            paths.add(property);
        }
        for (Object[] join : joined) {
            ((QFilter) join[1]).collectProperties(paths);
        }
    }

    private boolean testOwn(Function<String, Object> values) {
        Object left = isNumber(property) ? (Object) Long.valueOf(property) : values.apply(property);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return QueryRunner.sameValue(left, value);
            case "!=":
                return !QueryRunner.sameValue(left, value);
            case "is null":
                return left == null;
            case "in":
                Collection<?> candidates = value instanceof Object[]
                        ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                for (Object candidate : candidates) {
                    if (QueryRunner.sameValue(left, candidate)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new UnsupportedOperationException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean isNumber(String text) {
        return text.matches("-?\\d+");
    }
}
