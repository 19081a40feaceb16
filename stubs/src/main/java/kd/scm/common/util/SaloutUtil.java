// Stand-in for the vendor module's delivery bill helpers.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaloutUtil {
    /** The delivered quantity of each purchase order row (poentryid), summed over the delivery bills' rows. */
    public static Map<String, Object> getPoEntryIdQtyMap(DynamicObject[] bills) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (poEntryId == null || poEntryId.trim().isEmpty()) {
                    continue;
                }
                BigDecimal qty = CommonUtil.getBigDecimalPro(row.get("qty"));
                map.put(poEntryId, CommonUtil.getBigDecimalPro(map.get(poEntryId)).add(qty));
            }
        }
        return map;
    }
}
