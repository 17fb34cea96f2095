/* Stand-in for the host platform's ORM: one row of an entity. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DynamicObject {
    public final String entity;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return Objects.toString(values.get(name), null);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }
}
