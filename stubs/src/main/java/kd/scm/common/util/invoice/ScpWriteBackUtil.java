// Stand-in for the vendor module's write-back of audited invoice quantities to the source bills and purchase orders.
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

public class ScpWriteBackUtil {
    public static final String SAVE_OP = "save";
    public static final String DEL_OP = "delete";
    public static final boolean UN_NEED_CLEAN_DATA = false;

    /**
     * Sets suminvoiceqty / suminvoiceamount of the source rows (srcbilltype1, srcentryid1) and of the order
     * rows (scp_order, poentryid1) of the invoices' rows to the sums over the audited invoices pointing at them.
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, String op, boolean needCleanData) {
        Map<String, Set<Long>> rows = new LinkedHashMap<>();
        for (DynamicObject invoice : invoices) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                add(rows, row.getString("srcbilltype1"), row.getString("srcentryid1"));
                add(rows, "scp_order", row.getString("poentryid1"));
            }
        }
        for (Map.Entry<String, Set<Long>> e : rows.entrySet()) {
            String link = "scp_order".equals(e.getKey()) ? "poentryid1" : "srcentryid1";
            Map<Long, BigDecimal[]> sums = new HashMap<>();
            for (DynamicObject r : QueryServiceHelper.query("scp_invoice", "entryentity1." + link + " link,entryentity1.qty1 qty,"
                    + "entryentity1.taxamount1 taxamount", new QFilter[] {new QFilter("entryentity1." + link, "in", e.getValue())
                            .and(new QFilter("billstatus", "=", "C"))})) {
                BigDecimal[] s = sums.computeIfAbsent(r.getLong("link"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                s[0] = s[0].add(CommonUtil.getBigDecimalPro(r.get("qty")));
                s[1] = s[1].add(CommonUtil.getBigDecimalPro(r.get("taxamount")));
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(e.getKey(), "id",
                    new QFilter[] {new QFilter("materialentry.id", "in", e.getValue())});
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    if (e.getValue().contains(row.getLong("id"))) {
                        BigDecimal[] s = sums.getOrDefault(row.getLong("id"), new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                        row.set("suminvoiceqty", s[0]);
                        row.set("suminvoiceamount", s[1]);
                    }
                }
            }
            SaveServiceHelper.save(bills);
        }
    }

    private static void add(Map<String, Set<Long>> rows, String entity, String id) {
        if (!entity.trim().isEmpty() && !id.trim().isEmpty()) {
            rows.computeIfAbsent(entity, k -> new HashSet<>()).add(Long.valueOf(id.trim()));
        }
    }
}
