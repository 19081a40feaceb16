// Stand-in for the purchase-management app's order service: promise dates of the buyer's purchase order rows.
package host.apps;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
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
    /** {batchBills: [{orderBillId, billEntry: [{entryId, promiseDate}]}]}: sets billentry.promisedate and saves; fails for an order it doesn't hold. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> changeOrderBillPromiseDate(Map<String, Object> param) {
        Outside.record("purchase management", "changeOrderBillPromiseDate", param);
        List<Map<String, Object>> items = (List<Map<String, Object>>) param.get("batchBills");
        List<Object> missing = new ArrayList<>();
        for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
            DynamicObject order = BusinessDataServiceHelper.loadSingleFromCache(item.get("orderBillId"), "pm_purorderbill");
            if (order == null) {
                missing.add(item.get("orderBillId"));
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
        result.put("succed", items != null && !items.isEmpty() && missing.isEmpty());
        if (items == null || items.isEmpty()) {
            result.put("message", "no order given");
        } else if (!missing.isEmpty()) {
            result.put("message", "no purchase order " + missing);
        }
        return result;
    }

    /**
     * {orderBillId, type A (add) or B (remove), attachmentList}: the buyer's order in the outside ERP takes or drops
     * the attachments; answers JSON {success, message}, failing for an order it doesn't hold.
     */
    @SuppressWarnings("unchecked")
    public String changeOrderBillAttachment(String param) {
        Map<String, Object> request = JSON.parseObject(param);
        Outside.record("purchase management", "changeOrderBillAttachment", request);
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) request.get("attachmentList");
        if (Store.id(request.get("orderBillId")) == null || attachments == null || attachments.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no order or no attachment given");
            return JSON.toJSONString(result);
        }
        if (!Store.exists("pm_purorderbill", request.get("orderBillId"))) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no purchase order " + request.get("orderBillId"));
            return JSON.toJSONString(result);
        }
        List<Map<String, Object>> held = Outside.held("purchase management", "attachment " + request.get("orderBillId"));
        for (Map<String, Object> attachment : attachments) {
            held.removeIf(a -> String.valueOf(a.get("url")).equals(String.valueOf(attachment.get("url"))));
            if ("A".equals(request.get("type"))) {
                held.add(attachment);
            }
        }
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        return JSON.toJSONString(result);
    }
}
