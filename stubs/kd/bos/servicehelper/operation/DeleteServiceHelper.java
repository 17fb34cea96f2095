/* Stand-in for the host platform's ORM. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        BusinessDataServiceHelper.rows(entity).removeAll(List.of(BusinessDataServiceHelper.load(entity, null, filters)));
    }
}
