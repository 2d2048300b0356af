/*
 * Stand-in for the host platform's query engine, over the in-memory EntityStore. Paths are dotted.
 * A step into a DynamicObject goes on in it; a step into an entry collection gives one row per
 * entry row (one row of nulls when it is empty), and filters are tested per such row. A reference
 * that lacks the next property is completed from the stored record of its entity with the same
 * id, and "x.id" on a plain value is the value itself. A selected reference gives its key.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.EntityStore;

public final class QueryRunner {

    private QueryRunner() {
    }

    /**
     * Rows of the selected columns, one per record and entry-row combination that passes the
     * filters, sorted by orderBy ("field [asc|desc], ...") and cut to top rows when top > 0.
     */
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters,
                                                String orderBy, int top) {
        List<String[]> columns = parseList(fields);
        List<String[]> orders = parseList(orderBy);
        List<String> paths = paths(filters);
        columns.forEach(column -> paths.add(column[0]));
        orders.forEach(order -> paths.add(order[0]));

        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject record : EntityStore.loadAll(entityName)) {
            for (Map<String, DynamicObject> binding : bindings(record, paths)) {
                Function<String, Object> values = path -> resolve(record, path, binding);
                if (!accept(filters, values)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    row.set(column[1], plain(values.apply(column[0])));
                }
                matches.add(new Object[]{row, orders.stream().map(order -> values.apply(order[0])).toArray()});
            }
        }
        matches.sort((a, b) -> {
            for (int i = 0; i < orders.size(); i++) {
                int result = compareValues(((Object[]) a[1])[i], ((Object[]) b[1])[i]);
                if (result != 0) {
                    return "desc".equalsIgnoreCase(orders.get(i)[1]) ? -result : result;
                }
            }
            return 0;
        });
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] match : matches) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add((DynamicObject) match[0]);
        }
        return rows;
    }

    /** The whole records (copies) that have at least one row passing the filters. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        List<String> paths = paths(filters);
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : EntityStore.loadAll(entityName)) {
            for (Map<String, DynamicObject> binding : bindings(record, paths)) {
                if (accept(filters, path -> resolve(record, path, binding))) {
                    records.add(record);
                    break;
                }
            }
        }
        return records;
    }

    static boolean sameValue(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Number && right instanceof Number) {
            return decimal(left).compareTo(decimal(right)) == 0;
        }
        return left.equals(right);
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return decimal(left).compareTo(decimal(right));
        }
        return ((Comparable<Object>) left).compareTo(right);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static BigDecimal decimal(Object number) {
        return new BigDecimal(number.toString());
    }

    private static boolean accept(QFilter[] filters, Function<String, Object> values) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (!filter.test(values)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                filter.collectProperties(paths);
            }
        }
        return paths;
    }

    /** Splits "a.b as x, c y, d desc" into {path, second word or path}. */
    private static List<String[]> parseList(String text) {
        List<String[]> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        for (String part : text.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[]{words[0], words[words.length - 1]});
            }
        }
        return items;
    }

    /** Every choice of one row per entry collection that the paths step into. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject record, List<String> paths) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        expand(record, paths, new HashMap<>(), bindings);
        return bindings;
    }

    private static void expand(DynamicObject record, List<String> paths, Map<String, DynamicObject> bound,
                               List<Map<String, DynamicObject>> bindings) {
        for (String path : paths) {
            Object value = walk(record, path, bound);
            if (value instanceof Unbound) {
                Unbound open = (Unbound) value;
                List<DynamicObject> rows = open.rows.isEmpty() ? Collections.singletonList(null) : open.rows;
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> next = new HashMap<>(bound);
                    next.put(open.prefix, row);
                    expand(record, paths, next, bindings);
                }
                return;
            }
        }
        bindings.add(bound);
    }

    private static Object resolve(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        Object value = walk(record, path, bound);
        return value instanceof Unbound ? null : value;
    }

    private static Object walk(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        String[] steps = path.split("\\.");
        Object current = record;
        String prefix = null;
        for (int i = 0; i < steps.length; i++) {
            if (current == null) {
                return null;
            }
            if (!(current instanceof DynamicObject)) {
                return i == steps.length - 1 && "id".equals(steps[i]) ? current : null;
            }
            Object value = property((DynamicObject) current, steps[i]);
            prefix = prefix == null ? steps[i] : prefix + "." + steps[i];
            if (value instanceof DynamicObjectCollection) {
                if (!bound.containsKey(prefix)) {
                    return new Unbound(prefix, (DynamicObjectCollection) value);
                }
                value = bound.get(prefix);
            }
            current = value;
        }
        return current;
    }

    private static Object property(DynamicObject object, String name) {
        if (!object.containsProperty(name) && object.getPkValue() != null) {
            DynamicObject stored = EntityStore.load(object.getDataEntityType().getName(), object.getPkValue());
            if (stored != null && stored.containsProperty(name)) {
                return stored.get(name);
            }
        }
        return object.get(name);
    }

    /** An entry collection met on a path before a row of it was chosen. */
    private static final class Unbound {
        private final String prefix;
        private final DynamicObjectCollection rows;

        private Unbound(String prefix, DynamicObjectCollection rows) {
            this.prefix = prefix;
            this.rows = rows;
        }
    }
}
