/* Stand-in for the host platform's ORM: a condition, "=" or "not in" (a collection), on one property. */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object v = row.getString(property);
        return "not in".equals(cp) ? !((Collection<?>) value).contains(v) : Objects.equals(v, value);
    }
}
