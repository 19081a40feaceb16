// Stand-in for the vendor module's calls to the other ERP (order and delivery sync): records the request and answers from it.
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Outside;

public class ApiUtil {
    private static String send(String method, Map<String, Object> param) {
        Outside.record("other ERP", method, param);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("IsSuccess", host.Erp.namesBill(param));
        if (!host.Erp.namesBill(param)) {
            answer.put("message", "no bill named in " + method);
        }
        answer.put("billtype", param.get("billtype"));
        answer.put("action", param.get("action"));
        answer.put("data", param.get("data"));
        return JSON.toJSONString(answer);
    }

    public static String purOrderConfirm(Map<String, Object> param) {
        return send("purOrderConfirm", param);
    }

    public static String purOrderUnConfirm(Map<String, Object> param) {
        return send("purOrderUnConfirm", param);
    }

    public static String purOrderReject(Map<String, Object> param) {
        return send("purOrderReject", param);
    }

    public static String purSaloutAudit(Map<String, Object> param) {
        return send("purSaloutAudit", param);
    }

    public static String purSaloutUnaudit(Map<String, Object> param) {
        return send("purSaloutUnaudit", param);
    }

    /** Puts the current user into a payload for the other ERP. */
    public static void putUserNUmberData(Map<String, Object> param, String entityNumber, kd.bos.dataentity.entity.DynamicObject[] bills) {
        param.put("usernumber", kd.bos.context.RequestContext.get().getUserId());
        param.put("username", kd.bos.context.RequestContext.get().getUserName());
    }
}
