// Part of the host platform stand-in: the other ERP and the cloud ERP reached through integration flows; records each call, keeps what it creates, answers from the request.
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class Erp {
    private Erp() {
    }

    /** Whether the script enables a joint channel ("jointchannels": "self,eas,xk"; self only by default). */
    public static boolean channelEnabled(String channel) {
        Object v = Session.params.get("jointchannels");
        String enabled = v == null ? "self" : v.toString();
        return channel == null || java.util.Arrays.asList(enabled.split("\\s*,\\s*")).contains(channel);
    }

    public static String linkNumber() {
        Object v = Session.params.get("isclinknumber");
        return v == null ? "ISC_LINK" : v.toString();
    }

    public static String sourceNumber() {
        Object v = Session.params.get("iscdatasource");
        return v == null ? "ISC_SOURCE" : v.toString();
    }

    /** Sends a call to an outside ERP and gives its answer as JSON text. */
    @SuppressWarnings("unchecked")
    public static String call(String system, String method, Object request, Object payload) {
        Outside.record(system, method, request);
        Map<String, Object> data = payload instanceof Map ? (Map<String, Object>) payload : new LinkedHashMap<>();
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (method) {
            case "doIerp2Receive":
                answer.putAll(receive(system, data));
                break;
            case "doAddPurchaseOrder_VMI": {
                List<Map<String, Object>> orders = Outside.held(system, "purchaseorder");
                String number = "P" + (orders.size() + 1);
                Map<String, Object> order = new LinkedHashMap<>(data);
                order.put("number", number);
                orders.add(order);
                answer.put("IsSuccess", Boolean.TRUE);
                answer.put("KDBillNO", number);
                break;
            }
            case "doDeletePurchaseOrder_VMI": {
                List<String> numbers = new ArrayList<>();
                collectNumbers(data.get("Numbers"), numbers);
                boolean found = false;
                Iterator<Map<String, Object>> it = Outside.held(system, "purchaseorder").iterator();
                while (it.hasNext()) {
                    if (numbers.contains(String.valueOf(it.next().get("number")))) {
                        it.remove();
                        found = true;
                    }
                }
                answer.put("IsSuccess", found);
                if (!found) {
                    answer.put("KDMsg", "no purchase order " + numbers);
                }
                break;
            }
            default:
                answer.put("IsSuccess", namesBill(data));
                answer.put("action", data.get("action"));
                if (!namesBill(data)) {
                    answer.put("KDMsg", "no bill named in " + method);
                }
        }
        return JSON.toJSONString(answer);
    }

    /** Creates one receipt per delivery row sent (rows are the list values of data.data) and answers per delivery row id. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> receive(String system, Map<String, Object> param) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Object inner = param.get("data");
        if (!(inner instanceof Map)) {
            return answer;
        }
        Map<String, Object> grouped = (Map<String, Object>) inner;
        Object status = grouped.get("billstatus");
        List<Map<String, Object>> receipts = Outside.held(system, "receipt");
        for (Map.Entry<String, Object> e : grouped.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                continue;
            }
            for (Object row : (List<Object>) e.getValue()) {
                if (!(row instanceof Map)) {
                    continue;
                }
                Map<String, Object> r = (Map<String, Object>) row;
                String number = "R" + (receipts.size() + 1);
                Map<String, Object> receipt = new LinkedHashMap<>(r);
                receipt.put("billnumber", number);
                receipts.add(receipt);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("billstatus", status == null || status.toString().isEmpty() ? "A" : status);
                result.put("billnumber", number);
                answer.put(String.valueOf(r.get("srcEntryId")), result);
            }
        }
        return answer;
    }

    /** Whether a request's "data" names a bill: a non-empty number or id in any of its bill lists ("billno", "billid", "partialReciptBillid", ...). */
    public static boolean namesBill(Map<String, Object> request) {
        Object inner = request.get("data");
        List<String> named = new ArrayList<>();
        if (inner instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) inner).entrySet()) {
                String key = String.valueOf(e.getKey()).toLowerCase();
                if (key.endsWith("billno") || key.endsWith("billid")) {
                    collectNumbers(e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).keySet() : e.getValue(), named);
                }
            }
        }
        return named.stream().anyMatch(n -> !n.trim().isEmpty());
    }

    private static void collectNumbers(Object v, List<String> numbers) {
        if (v instanceof Map) {
            ((Map<?, ?>) v).values().forEach(x -> collectNumbers(x, numbers));
        } else if (v instanceof java.util.Collection) {
            ((java.util.Collection<?>) v).forEach(x -> collectNumbers(x, numbers));
        } else if (v != null) {
            numbers.add(v.toString());
        }
    }

    /**
     * The conversion rules an outside ERP has from one bill type to another: the script's parameter
     * "<system>.rules" ("other ERP.rules" or "cloud ERP.rules") as "id[:default],...".
     */
    public static List<kd.scm.common.service.botp.entity.BotpRule> rules(String system, String srcType, String targetType,
            Map<String, Object> customParam) {
        Map<String, Object> request = new LinkedHashMap<>(customParam);
        request.put("srcType", srcType);
        request.put("targetType", targetType);
        Outside.record(system, "getRuleList", request);
        List<kd.scm.common.service.botp.entity.BotpRule> rules = new ArrayList<>();
        Object v = Session.params.get(system + ".rules");
        if (v != null) {
            for (String r : v.toString().split(",")) {
                String[] p = r.trim().split(":");
                rules.add(new kd.scm.common.service.botp.entity.BotpRule(p[0], p.length > 1 && "default".equals(p[1])));
            }
        }
        return rules;
    }

    /** Removes the receipts an outside ERP holds for these delivery bills. */
    public static List<Map<String, Object>> deleteReceipts(String system, List<Object> deliveryIds) {
        List<Map<String, Object>> removed = new ArrayList<>();
        Iterator<Map<String, Object>> it = Outside.held(system, "receipt").iterator();
        while (it.hasNext()) {
            Map<String, Object> r = it.next();
            if (deliveryIds.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(r.get("srcBillId"))))) {
                removed.add(r);
                it.remove();
            }
        }
        return removed;
    }
}
