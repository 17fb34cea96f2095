/* Stand-in for the host platform's ORM: in memory, each account's rows apart. */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.utils.RequestContextUtils;

public class BusinessDataServiceHelper {
    private static final Map<String, CopyOnWriteArrayList<DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static CopyOnWriteArrayList<DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(RequestContextUtils.getAccountId() + "/" + entity, k -> new CopyOnWriteArrayList<>());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /**
     * selectProperties is ignored here, so every set property comes back, whereas the platform's
     * load fills only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return rows(entity).stream().filter(row -> Stream.of(filters).allMatch(f -> f.test(row))).toArray(DynamicObject[]::new);
    }
}
