// Stand-in for the vendor module's write-back of reconciled quantities to the source bills.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchCheckUtil {
    public static void writeBackSrcBill(String srcBillType, List<Long> billIds, List<Long> entryIds, Map<Long, BigDecimal> qtyMap,
            Map<Long, BigDecimal> amtMap, String op, boolean isConvert, List<Long> negativeBillIds) {
        writeBackSrcBill(srcBillType, billIds, entryIds, qtyMap, amtMap, op, negativeBillIds);
    }

    /**
     * Writes the handed (absolute) checked quantity and amount onto the source rows of this source bill type that
     * entryIds and the quantity map name; rows of the bills in negativeBillIds take them negative.
     */
    public static void writeBackSrcBill(String srcBillType, List<Long> billIds, List<Long> entryIds, Map<Long, BigDecimal> qtyMap,
            Map<Long, BigDecimal> amtMap, String op, List<Long> negativeBillIds) {
        Set<Long> rows = new HashSet<>(entryIds);
        rows.retainAll(qtyMap.keySet());
        if (srcBillType == null || srcBillType.trim().isEmpty() || rows.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcBillType, "id", new QFilter[] {new QFilter("materialentry.id", "in", rows)});
        for (DynamicObject bill : bills) {
            BigDecimal sign = negativeBillIds.contains(host.Store.id(bill.getPkValue())) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                long id = row.getLong("id");
                if (rows.contains(id)) {
                    BigDecimal qty = CommonUtil.getBigDecimalPro(qtyMap.get(id)).multiply(sign);
                    row.set("sumcheckqty", qty);
                    row.set("sumcheckamount", CommonUtil.getBigDecimalPro(amtMap.get(id)).multiply(sign));
                    row.set("ischeckorinvoice", qty.signum() != 0);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
