/*
 * Stand-in for the host platform's kd.bos.orm.query.QFilter. The real class is turned into SQL;
 * here the stand-in store tests each row with test(). Only the comparisons the project uses are
 * known: "=", "in" (a collection or an array) and "is not null"; any other throws.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equals(cp) && !"is not null".equals(cp)) {
            throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object rowValue = row.get(property);
        if ("=".equals(cp)) {
            return Objects.equals(rowValue, value);
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.contains(rowValue);
        }
        return rowValue != null;
    }
}
