// Stand-in for the vendor module's message sending to suppliers: records the notice sent.
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import host.Outside;

public class MessageSendUtil {
    public static void supplierSend(DynamicObject bill, Map<String, String> extra) {
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("billno", bill.getString("billno"));
        notice.put("supplier", bill.getString("supplier"));
        notice.putAll(extra);
        Outside.record("message service", "supplierSend", notice);
    }
}
