// Stand-in for the vendor module's calls to the cloud ERP: records the request; bill queries and deletes work on the bills that ERP holds here.
package kd.scm.common.k3cloud.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import host.Outside;

public class K3CloudUtil {
    /**
     * ExecuteBillQuery answers rows of the asked FieldKeys for the held bills of FormId that match an
     * "F in ('a','b')" FilterString; Delete removes the held bills whose FID is in Ids and fails for an id it doesn't hold
     * or when Ids names none.
     */
    public static Object sendStandardRequest(Map<String, Object> param, String action, String formId) {
        Outside.record("cloud ERP", action + (formId == null ? "" : " " + formId), param);
        if ("ExecuteBillQuery".equals(action)) {
            List<Map<String, Object>> held = Outside.held("cloud ERP", String.valueOf(param.get("FormId")));
            String[] keys = String.valueOf(param.get("FieldKeys")).split(",");
            // Only a single "field in (...)" clause is read here; any other FilterString, or none,
            // matches every held bill, unlike the cloud ERP, which applies the whole filter.
            Matcher m = Pattern.compile("(\\w+)\\s+in\\s*\\((.*)\\)").matcher(String.valueOf(param.get("FilterString")));
            List<String> values = new ArrayList<>();
            String field = null;
            if (m.find()) {
                field = m.group(1);
                for (String v : m.group(2).split(",")) {
                    values.add(v.trim().replace("'", ""));
                }
            }
            List<List<Object>> rows = new ArrayList<>();
            for (Map<String, Object> bill : held) {
                if (field == null || values.contains(String.valueOf(bill.get(field)))) {
                    List<Object> row = new ArrayList<>();
                    for (String k : keys) {
                        row.add(bill.get(k.trim()));
                    }
                    rows.add(row);
                }
            }
            return JSON.toJSONString(rows);
        }
        Map<String, Object> status = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        if ("Delete".equals(action)) {
            List<String> ids = new ArrayList<>(Arrays.asList(String.valueOf(param.get("Ids")).split(",")));
            ids.removeIf(id -> id.trim().isEmpty() || "null".equals(id));
            if (ids.isEmpty()) {
                errors.add("no " + formId + " named");
            }
            List<String> removed = new ArrayList<>();
            Iterator<Map<String, Object>> it = Outside.held("cloud ERP", formId).iterator();
            while (it.hasNext()) {
                String id = String.valueOf(it.next().get("FID"));
                if (ids.contains(id)) {
                    it.remove();
                    removed.add(id);
                }
            }
            ids.stream().filter(id -> !removed.contains(id)).forEach(id -> errors.add("no " + formId + " " + id));
        }
        status.put("IsSuccess", errors.isEmpty());
        status.put("Errors", errors);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ResponseStatus", status);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Result", result);
        return JSON.toJSONString(answer);
    }
}
