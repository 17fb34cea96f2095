/* Stand-in for the host platform's ORM. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            // Stores the object itself, unlike the platform's database save.
            BusinessDataServiceHelper.rows(row.entity).addIfAbsent(row);
        }
    }
}
