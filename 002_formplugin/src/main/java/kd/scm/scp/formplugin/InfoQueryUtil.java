package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.ORMUtil;

/**
 * 描述: 【物流】物流信息查询工具：按单据查询其物流行
 */
public final class InfoQueryUtil {

    private InfoQueryUtil() {
    }

    /**
     * Select list of a bill together with its logistics lines, one row per logistics line. The
     * aliases equal the field names of the query form's grid, so rows bind to it by name. The
     * purchase org is aliased purorg and the receiving org rcvorg, whatever the bill calls them.
     *
     * @param entityKey bill key: scp_order, scp_saloutstock, scp_receive or scp_invoice
     * @return the select list, or null for any other key
     */
    public static String assembleSelectFlied(String entityKey) {
        // The logistics fields are the same for every bill. Only the head aliases differ, so each
        // bill's org lands in the same grid column.
        String logFields = "logentryentity.id logentryid,logentryentity.logsupplier.id logsupplier,"
                + "logentryentity.logbillno logbillno,logentryentity.logdate logdate,"
                + "logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
        // A switch on a null String throws NullPointerException, so a null key fails here instead
        // of returning null.
        switch (entityKey) {
            case "scp_order":
                // The order selects no rcvorg alias, so its rows leave the receiving org empty.
                return "id billid,billno,billdate,org.id purorg,supplier.id supplier," + logFields;
            case "scp_saloutstock":
            case "scp_invoice":
                return "id billid,billno,billdate,purorg.id purorg,org.id rcvorg,supplier.id supplier," + logFields;
            case "scp_receive":
                return "id billid,billno,billdate,org.id purorg,rcvorg.id rcvorg,supplier.id supplier," + logFields;
            default:
                return null;
        }
    }

    /**
     * Queries the bills matching the filter and keeps only rows that carry a logistics number,
     * so a bill without logistics lines adds nothing.
     *
     * @param entityKey    bill key
     * @param selectFields select list, usually from {@link #assembleSelectFlied(String)}
     * @param filterMap    field → (operator → value), as ORMUtil takes it
     * @return the logistics rows, in query order
     */
    public static List<DynamicObject> queryDynamicData(String entityKey, String selectFields,
            Map<String, Map<String, Object>> filterMap) {
        List<DynamicObject> rows = new ArrayList<>();
        // An unknown bill key gives a null select list, which yields an empty result and no query.
        if (entityKey == null || selectFields == null) {
            return rows;
        }
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(entityKey, selectFields, filterMap);
        if (cols == null) {
            return rows;
        }
        for (DynamicObject row : cols) {
            String logBillNo = row.getString("logbillno");
            // A number made only of spaces counts as missing, the same as null.
            if (logBillNo != null && !logBillNo.trim().isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }
}
