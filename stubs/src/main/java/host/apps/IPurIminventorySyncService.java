// Stand-in for the purchase app's VMI stock sync: the buyer side refreshes a supplier's stock rows (pur_iminventory).
package host.apps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Outside;

public class IPurIminventorySyncService {
    /** Stamps the supplier's stock rows with the sync time (their quantities are the buyer's, kept as stored). */
    public Map<String, Object> syncSupplierIminventory(Long supplierId) {
        Outside.record("purchase", "syncSupplierIminventory", supplierId);
        DynamicObject[] rows = BusinessDataServiceHelper.load("pur_iminventory", "id,updatetime",
                new QFilter[] {new QFilter("supplier", "=", supplierId)});
        for (DynamicObject row : rows) {
            row.set("updatetime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rows);
        Map<String, Object> result = new HashMap<>();
        result.put("succed", rows.length > 0);
        result.put("count", rows.length);
        if (rows.length == 0) {
            result.put("message", "no stock rows of supplier [" + supplierId + "]");
        }
        return result;
    }
}
