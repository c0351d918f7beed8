/*
 * Stand-in for the host platform's kd.hr.hbp.business.servicehelper.HRBaseServiceHelper. The real
 * helper reads and writes the platform's database; here one in-memory store, shared by every
 * helper, holds the rows of each entity keyed by their id. Queries give the stored rows that pass
 * every filter, whole, whatever fields are selected.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Empties the whole store.
     */
    public static void clearStore() {
        STORE.clear();
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : STORE.getOrDefault(entityName, new HashMap<>()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public void save(DynamicObject[] rows) {
        Map<Object, DynamicObject> table = STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
        for (DynamicObject row : rows) {
            table.put(row.get("id"), row);
        }
    }
}
