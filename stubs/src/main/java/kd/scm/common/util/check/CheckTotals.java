// Stand-in for the vendor module's reconciliation totals: what stored check bills hold, recomputed on the source and order rows they point at.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

public final class CheckTotals {
    private CheckTotals() {
    }

    /**
     * Sets sumcheckqty / sumcheckamount (and ischeckorinvoice) of the source bill's rows to the sums of
     * qty1 / taxamount1 over the stored check rows (scp_check.entryentity1, srcentryid1) pointing at them,
     * leaving out the check bills named in excluded.
     */
    public static void recompute(String srcBillType, Collection<Long> rowIds, Set<Long> excluded) {
        if (srcBillType == null || srcBillType.trim().isEmpty() || rowIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("scp_check", "id,entryentity1.srcentryid1 srcentryid,entryentity1.qty1 qty,"
                + "entryentity1.taxamount1 taxamount", new QFilter[] {new QFilter("entryentity1.srcentryid1", "in", rowIds)})) {
            if (excluded.contains(r.getLong("id"))) {
                continue;
            }
            BigDecimal[] s = sums.computeIfAbsent(r.getLong("srcentryid"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            s[0] = s[0].add(CommonUtil.getBigDecimalPro(r.get("qty")));
            s[1] = s[1].add(CommonUtil.getBigDecimalPro(r.get("taxamount")));
        }
        Set<Long> wanted = new HashSet<>(rowIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcBillType, "id", new QFilter[] {new QFilter("materialentry.id", "in", rowIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                long id = row.getLong("id");
                if (!wanted.contains(id)) {
                    continue;
                }
                BigDecimal[] s = sums.getOrDefault(id, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                row.set("sumcheckqty", s[0]);
                row.set("sumcheckamount", s[1]);
                row.set("ischeckorinvoice", s[0].signum() != 0);
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** The source rows of the check bills' rows, by source bill type. */
    public static Map<String, Set<Long>> sources(DynamicObject[] checks, String entryKey, String suffix) {
        Map<String, Set<Long>> map = new LinkedHashMap<>();
        for (DynamicObject check : checks) {
            for (DynamicObject row : check.getDynamicObjectCollection(entryKey)) {
                String id = row.getString("srcentryid" + suffix);
                if (!id.trim().isEmpty()) {
                    map.computeIfAbsent(row.getString("srcbilltype" + suffix), k -> new HashSet<>()).add(Long.valueOf(id.trim()));
                }
            }
        }
        return map;
    }

    public static Set<Long> ids(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject b : bills) {
            ids.add(host.Store.id(b.getPkValue()));
        }
        return ids;
    }
}
