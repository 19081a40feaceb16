// Stand-in for the host platform's delete service: plain store deletes.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import host.Query;
import host.Store;

public class DeleteServiceHelper {
    public static int delete(String entityNumber, QFilter[] filters) {
        int n = 0;
        for (Object[] row : Query.run(entityNumber, "id", filters, null, 0).rows) {
            n += Store.delete(entityNumber, row[0]) ? 1 : 0;
        }
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
