// Stand-in for the purchase-management app's order service: promise dates of the buyer's purchase order rows.
package host.apps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Outside;
import host.Store;
import host.Values;

public class PurOrderService {
    /** {batchBills: [{orderBillId, billEntry: [{entryId, promiseDate}]}]}: sets billentry.promisedate and saves. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> changeOrderBillPromiseDate(Map<String, Object> param) {
        Outside.record("purchase management", "changeOrderBillPromiseDate", param);
        for (Map<String, Object> item : (List<Map<String, Object>>) param.get("batchBills")) {
            DynamicObject order = BusinessDataServiceHelper.loadSingleFromCache(item.get("orderBillId"), "pm_purorderbill");
            if (order == null) {
                continue;
            }
            for (Map<String, Object> entry : (List<Map<String, Object>>) item.get("billEntry")) {
                for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
                    if (Store.id(row.getPkValue()).equals(Store.id(entry.get("entryId")))) {
                        row.set("promisedate", Values.toDate(entry.get("promiseDate")));
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {order});
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", Boolean.TRUE);
        return result;
    }
}
