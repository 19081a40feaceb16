// Stand-in for the vendor module's write-back of reconciled quantities to the source bills.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.common.util.check.CheckTotals;

public class BatchCheckUtil {
    public static void writeBackSrcBill(String srcBillType, List<Long> billIds, List<Long> entryIds, Map<Long, BigDecimal> qtyMap,
            Map<Long, BigDecimal> amtMap, String op, boolean isConvert, List<Long> negativeBillIds) {
        writeBackSrcBill(srcBillType, billIds, entryIds, qtyMap, amtMap, op, negativeBillIds);
    }

    /**
     * Recomputes the source rows of this source bill type that entryIds and the quantity map name from the stored
     * check bills on them (the ones being written back among them), as on delete.
     */
    public static void writeBackSrcBill(String srcBillType, List<Long> billIds, List<Long> entryIds, Map<Long, BigDecimal> qtyMap,
            Map<Long, BigDecimal> amtMap, String op, List<Long> negativeBillIds) {
        Set<Long> rows = new HashSet<>(entryIds);
        rows.retainAll(qtyMap.keySet());
        CheckTotals.recompute(srcBillType, rows, new HashSet<>());
    }
}
