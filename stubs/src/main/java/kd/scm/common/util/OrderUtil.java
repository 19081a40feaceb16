// Stand-in for the vendor module's purchase order (scp_order) helpers.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;
import host.Store;

public class OrderUtil {
    /** The orders holding any of the purchase order rows (poentryid). */
    public static DynamicObject[] getOrdersByPoEntryIdS(String selectFields, Set<String> poEntryIds) {
        return BusinessDataServiceHelper.load("scp_order", selectFields,
                new QFilter[] {new QFilter("materialentry.poentryid", "in", poEntryIds)});
    }

    /**
     * Recomputes the logistics status of the given rows (all rows when the list is empty) from their
     * delivered, received and stocked quantities, then the bill's status from its rows, and saves the orders.
     */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds) {
        for (DynamicObject order : orders) {
            BigDecimal[] sums = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal[] q = quantities(row);
                for (int i = 0; i < sums.length; i++) {
                    sums[i] = sums[i].add(q[i]);
                }
                if (poEntryIds == null || poEntryIds.isEmpty() || poEntryIds.contains(row.getString("poentryid"))) {
                    String status = status(q, row.getString("rowlogstatus"));
                    if (status != null) {
                        row.set("rowlogstatus", status);
                    }
                }
            }
            String status = status(sums, order.getString("logstatus"));
            if (status != null) {
                order.set("logstatus", status);
            }
            Store.save(order.getDataEntityType().getName(), order);
        }
    }

    private static BigDecimal[] quantities(DynamicObject row) {
        BigDecimal refund = CommonUtil.getBigDecimalPro(row.get("sumrefundqty"));
        return new BigDecimal[] {CommonUtil.getBigDecimalPro(row.get("qty")).add(refund),
                CommonUtil.getBigDecimalPro(row.get("sumoutstockqty")),
                CommonUtil.getBigDecimalPro(row.get("sumreceiptqty")),
                CommonUtil.getBigDecimalPro(row.get("suminstockqty"))};
    }

    /** Stocked, received or delivered (all or part) in that order of precedence; confirmed when nothing moved yet. */
    private static String status(BigDecimal[] q, String current) {
        String[][] steps = {{LogisticsStatusEnum.ALLINSTOCK.getVal(), LogisticsStatusEnum.PARTINSTOCK.getVal()},
                {LogisticsStatusEnum.ALLRECIPT.getVal(), LogisticsStatusEnum.PARTRECIPT.getVal()},
                {LogisticsStatusEnum.ALLOUTSTOCK.getVal(), LogisticsStatusEnum.PARTOUTSTOCK.getVal()}};
        for (int i = 3; i >= 1; i--) {
            if (q[i].signum() > 0) {
                return q[i].compareTo(q[0]) >= 0 ? steps[3 - i][0] : steps[3 - i][1];
            }
        }
        return current == null || current.trim().isEmpty() ? null : LogisticsStatusEnum.CONFIRM.getVal();
    }

    /** The purchase order ids (pobillid) of the orders fully delivered (true) or partly delivered (false). */
    public static Set<String> getPkValueSet(DynamicObject[] orders, boolean allOutStock) {
        String wanted = allOutStock ? LogisticsStatusEnum.ALLOUTSTOCK.getVal() : LogisticsStatusEnum.PARTOUTSTOCK.getVal();
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject order : orders) {
            if (wanted.equals(order.getString("logstatus"))) {
                for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                    String id = row.getString("pobillid");
                    if (id != null && !id.trim().isEmpty()) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /** The purchase order id (pobillid) of each order with the order's logistics status. */
    public static Map<String, String> getPKValueStr(DynamicObject[] orders) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String id = row.getString("pobillid");
                if (id != null && !id.trim().isEmpty()) {
                    map.put(id, order.getString("logstatus"));
                }
            }
        }
        return map;
    }
}
