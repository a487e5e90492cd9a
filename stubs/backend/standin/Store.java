// Stand-in backend (not the real service): the in-memory store behind StandInServer.
// Each table holds rows (maps of field -> value) under increasing ids; nothing is kept on disk.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class Store {
    private final Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new ConcurrentHashMap<>();
    private final Map<String, Long> sequences = new ConcurrentHashMap<>();

    private LinkedHashMap<Long, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Adds a row, gives it the next id of its table and the creation time; returns the row. */
    public synchronized Map<String, Object> insert(String name, Map<String, Object> fields) {
        long id = sequences.merge(name, 1L, Long::sum);
        Map<String, Object> row = new LinkedHashMap<>(fields);
        row.put("id", id);
        row.putIfAbsent("createdAt", Api.now());
        table(name).put(id, row);
        return row;
    }

    public synchronized Map<String, Object> get(String name, long id) {
        return table(name).get(id);
    }

    public synchronized List<Map<String, Object>> where(String name, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(name).values()) if (test.test(row)) out.add(row);
        return out;
    }

    public List<Map<String, Object>> all(String name) {
        return where(name, r -> true);
    }

    /** Rows whose field equals the value (numbers compare by their long value). */
    public List<Map<String, Object>> by(String name, String field, Object value) {
        return where(name, r -> same(r.get(field), value));
    }

    public Map<String, Object> first(String name, String field, Object value) {
        List<Map<String, Object>> rows = by(name, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized boolean delete(String name, long id) {
        return table(name).remove(id) != null;
    }

    public synchronized int deleteWhere(String name, Predicate<Map<String, Object>> test) {
        int before = table(name).size();
        table(name).values().removeIf(test);
        return before - table(name).size();
    }

    public static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }
}
