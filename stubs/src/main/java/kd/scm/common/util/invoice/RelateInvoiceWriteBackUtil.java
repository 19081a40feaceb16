// Stand-in for the vendor module's write-back of invoiced quantities to the check bills the invoices came from.
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

public class RelateInvoiceWriteBackUtil {
    public static final String ADD_OP = "add";
    public static final String DEL_OP = "del";

    /**
     * Sets suminvqty1 / suminvamount1 of the check rows to the sums of qty1 / taxamount1 over the stored
     * invoices made from them (invoice checkbillno = check billno, same srcentryid1); the invoices passed
     * with DEL_OP no longer count. The bills passed are check bills or invoices.
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> bills, String op, String from) {
        Set<String> checkNos = new LinkedHashSet<>();
        Set<Long> excluded = new HashSet<>();
        for (DynamicObject bill : bills) {
            boolean invoice = bill.getDataEntityType().getName().contains("invoice");
            checkNos.add(bill.getString(invoice ? "checkbillno" : "billno"));
            if (invoice && DEL_OP.equals(op)) {
                excluded.add(host.Store.id(bill.getPkValue()));
            }
        }
        checkNos.remove("");
        if (checkNos.isEmpty()) {
            return;
        }
        Map<String, BigDecimal[]> sums = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("scp_invoice", "id,checkbillno,entryentity1.srcentryid1 srcentryid,"
                + "entryentity1.qty1 qty,entryentity1.taxamount1 taxamount", new QFilter[] {new QFilter("checkbillno", "in", checkNos)})) {
            if (excluded.contains(r.getLong("id"))) {
                continue;
            }
            BigDecimal[] s = sums.computeIfAbsent(r.getString("checkbillno") + "/" + r.getString("srcentryid"),
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            s[0] = s[0].add(CommonUtil.getBigDecimalPro(r.get("qty")));
            s[1] = s[1].add(CommonUtil.getBigDecimalPro(r.get("taxamount")));
        }
        DynamicObject[] checks = BusinessDataServiceHelper.load("scp_check", "id", new QFilter[] {new QFilter("billno", "in", checkNos)});
        for (DynamicObject check : checks) {
            for (DynamicObject row : check.getDynamicObjectCollection("entryentity1")) {
                BigDecimal[] s = sums.getOrDefault(check.getString("billno") + "/" + row.getString("srcentryid1"),
                        new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                row.set("suminvqty1", s[0]);
                row.set("suminvamount1", s[1]);
            }
        }
        SaveServiceHelper.save(checks);
    }
}
