// Stand-in for the vendor core module's order available-quantity helpers (over the pur_order rows).
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

public class OrderAvailableStockQtyHelper {
    /** The order row fields every available-quantity calculation needs. */
    public static Collection<String> assmibleMustProperties() {
        List<String> list = new ArrayList<>();
        list.add("poentryid");
        list.add("material");
        list.add("unit");
        list.add("basicunit");
        list.add("basicqty");
        list.add("sumrefundbaseqty");
        list.add("sumoutstockbaseqty");
        return list;
    }

    /** The order rows matching the filter, each with its row id as "orderentryid". */
    public static List<DynamicObject> queryOrderData(QFilter filter, String selectFields, String orderBy, Map<String, String> customParam) {
        String fields = selectFields.contains("orderentryid") ? selectFields : "materialentry.id orderentryid," + selectFields;
        return new ArrayList<>(QueryServiceHelper.query("pur_order", fields, new QFilter[] {filter}, orderBy));
    }

    /** Per purchase order row (poentryid): basic quantity plus refunds less what was delivered, summed over the order rows. */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(List<DynamicObject> orderData) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (DynamicObject row : orderData) {
            BigDecimal available = CommonUtil.getBigDecimalPro(row.get("basicqty"))
                    .add(CommonUtil.getBigDecimalPro(row.get("sumrefundbaseqty")))
                    .subtract(CommonUtil.getBigDecimalPro(row.get("sumoutstockbaseqty")));
            map.merge(row.getString("poentryid"), available, BigDecimal::add);
        }
        return map;
    }

    /** The basic quantity of each order row, by its row id. */
    public static Map<Long, BigDecimal> assembleOrderBasicQty(List<DynamicObject> orderData, Map<String, String> customParam) {
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject row : orderData) {
            map.put(row.getLong("orderentryid"), CommonUtil.getBigDecimalPro(row.get("basicqty")));
        }
        return map;
    }

    /**
     * The base quantity still free on each order row (by its row id, "orderentryid"): basic quantity plus refunds
     * less the row's field named by "valueproperty" (what the target bill type, e.g. scp_saloutstock, already took).
     */
    public static Map<Long, BigDecimal> assembleOrderAvailableBasicCustomQty(List<DynamicObject> orderRows, Map<String, String> customParam) {
        String taken = customParam.getOrDefault("valueproperty", "sumoutstockbaseqty");
        Set<Long> ids = new HashSet<>();
        orderRows.forEach(row -> ids.add(row.getLong("orderentryid")));
        Map<Long, BigDecimal> takenQty = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.id id,materialentry." + taken + " taken",
                new QFilter[] {new QFilter("materialentry.id", "in", ids)})) {
            takenQty.put(row.getLong("id"), CommonUtil.getBigDecimalPro(row.get("taken")));
        }
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject row : orderRows) {
            Long id = row.getLong("orderentryid");
            map.put(id, CommonUtil.getBigDecimalPro(row.get("basicqty")).add(CommonUtil.getBigDecimalPro(row.get("sumrefundbaseqty")))
                    .subtract(takenQty.getOrDefault(id, BigDecimal.ZERO)));
        }
        return map;
    }
}
