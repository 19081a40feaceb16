// Stand-in for the vendor module's hand-check helpers: write-back of check bills to their source rows.
package kd.scm.common.util.check;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HandCheckUtil {
    /** Recomputes the source rows of the check bills; on delete or unaudit the bills passed no longer count. */
    public static void writeBackSrcBill(DynamicObject[] checkBills, String op, String entryKey, String suffix) {
        Set<Long> excluded = "delete".equals(op) || "unaudit".equals(op) ? CheckTotals.ids(checkBills) : new HashSet<>();
        for (Map.Entry<String, Set<Long>> e : CheckTotals.sources(checkBills, entryKey, suffix).entrySet()) {
            CheckTotals.recompute(e.getKey(), e.getValue(), excluded);
        }
    }
}
