// Stand-in for the vendor module's order reconciliation data (scp_ordercheck): checked quantities of the order rows.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

public class OrderCheckUtil {
    /**
     * Sets checkqty of the order reconciliation rows (entryentity, by poentryid) of these purchase orders to
     * the sum of qty1 over the audited check rows of the order row; status D (checked) when not zero, else A.
     */
    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String op) {
        if (poBillNos == null || poBillNos.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> checked = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("scp_check", "entryentity1.poentryid1 poentryid,entryentity1.qty1 qty",
                new QFilter[] {new QFilter("entryentity1.pobillno1", "in", poBillNos).and(new QFilter("billstatus", "=", "C"))})) {
            checked.merge(r.getString("poentryid"), CommonUtil.getBigDecimalPro(r.get("qty")), BigDecimal::add);
        }
        DynamicObject[] orderChecks = BusinessDataServiceHelper.load("scp_ordercheck", "id",
                new QFilter[] {new QFilter("entryentity.pobillno", "in", poBillNos)});
        for (DynamicObject bill : orderChecks) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (!poBillNos.contains(row.getString("pobillno"))) {
                    continue;
                }
                BigDecimal qty = checked.getOrDefault(row.getString("poentryid"), BigDecimal.ZERO);
                row.set("checkqty", qty);
                row.set("status", qty.signum() == 0 ? "A" : "D");
            }
        }
        SaveServiceHelper.save(orderChecks);
    }
}
