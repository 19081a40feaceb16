// Stand-in for the vendor module's paper-invoice service: records the print or cancel asked for and answers from it.
package kd.scm.common.piaozone;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Outside;

public class PiaoZoneApiUtil {
    /** Prints a paper invoice (fpdm code, fphm number): 5011 when issued. */
    public static Object invoicePaperPrint(Map<String, Object> param) {
        Outside.record("paper invoice service", "invoicePaperPrint", param);
        if (blank(param)) {
            return answer("5001", "发票代码或号码为空");
        }
        Outside.held("paper invoice service", "paper").add(new LinkedHashMap<>(param));
        return answer("5011", "issued");
    }

    /** Cancels a printed paper invoice: 6011 when it was issued here, else refused. */
    public static Object invoicePaperCancel(Map<String, Object> param) {
        Outside.record("paper invoice service", "invoicePaperCancel", param);
        if (blank(param)) {
            return answer("6001", "发票代码或号码为空");
        }
        List<Map<String, Object>> paper = Outside.held("paper invoice service", "paper");
        boolean removed = paper.removeIf(p -> String.valueOf(p.get("fpdm")).equals(String.valueOf(param.get("fpdm")))
                && String.valueOf(p.get("fphm")).equals(String.valueOf(param.get("fphm"))));
        return removed ? answer("6011", "cancelled") : answer("6002", "invoice " + param.get("fphm") + " was not printed");
    }

    private static boolean blank(Map<String, Object> param) {
        return param.get("fpdm") == null || param.get("fphm") == null || param.get("fpdm").toString().trim().isEmpty()
                || param.get("fphm").toString().trim().isEmpty();
    }

    private static Map<String, Object> answer(String errcode, String description) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("errcode", errcode);
        map.put("description", description);
        return map;
    }
}
