// Stand-in for the purchase-management app's supplier-collaboration service: updates the buyer's purchase orders (pm_purorderbill).
package host.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Outside;
import host.Store;

public class PmSupColService {
    /** Sets the confirm status of the purchase orders {status, ids}. */
    public Map<String, Object> upOrderConfirmStatus(Map<String, Object> param) {
        return update("upOrderConfirmStatus", "cfmstatus", param);
    }

    /** Sets the logistics status of the purchase orders {status, ids}. */
    public Map<String, Object> upLogisticsStatus(Map<String, Object> param) {
        return update("upLogisticsStatus", "logstatus", param);
    }

    private static Map<String, Object> update(String method, String field, Map<String, Object> param) {
        Outside.record("purchase management", method, param);
        DynamicObject[] orders = BusinessDataServiceHelper.load("pm_purorderbill", "id," + field,
                new QFilter[] {new QFilter("id", "in", (Collection<?>) param.get("ids"))});
        for (DynamicObject order : orders) {
            order.set(field, param.get("status"));
        }
        SaveServiceHelper.save(orders);
        return result(param, orders, "no purchase order ");
    }

    /** Succeeds when ids were given and every one was found; else names the ids not found. */
    private static Map<String, Object> result(Map<String, Object> param, DynamicObject[] bills, String missing) {
        List<Object> notFound = new ArrayList<>();
        for (Object id : param.get("ids") == null ? new ArrayList<>() : (Collection<?>) param.get("ids")) {
            if (Arrays.stream(bills).noneMatch(b -> Store.id(b.getPkValue()).equals(Store.id(id)))) {
                notFound.add(id);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", bills.length > 0 && notFound.isEmpty());
        result.put("count", bills.length);
        if (bills.length == 0 || !notFound.isEmpty()) {
            result.put("message", missing + notFound);
        }
        return result;
    }

    /** Sets the confirm status of the refund applications (pm_purrefundapplybill) {status, ids}. */
    public Map<String, Object> upRefundConfirmStatus(Map<String, Object> param) {
        Outside.record("purchase management", "upRefundConfirmStatus", param);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purrefundapplybill", "id,cfmstatus",
                new QFilter[] {new QFilter("id", "in", (Collection<?>) param.get("ids"))});
        for (DynamicObject bill : bills) {
            bill.set("cfmstatus", param.get("status"));
        }
        SaveServiceHelper.save(bills);
        return result(param, bills, "no refund application ");
    }
}
