// Stand-in for the vendor module's reconciliation relations: the sales-side rows (deliveries, sales returns) of the order lines of in-stock and return rows.
package kd.scm.common.util.check;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

public class CheckRelationUtil {
    /**
     * For the order lines (poentryid) of these scp_instock / scp_return rows, the audited rows of the supplier's
     * deliveries (scp_saloutstock) and sales returns (scp_salreturn, counted negative): poentryid, outbillno,
     * outentryid, outqty, outtaxamount.
     */
    public static DynamicObjectCollection getRelationData(List<String> detailEntryIds) {
        DynamicObjectCollection relations = new DynamicObjectCollection();
        Set<String> orderLines = new LinkedHashSet<>();
        for (String entity : new String[] {"scp_instock", "scp_return"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.poentryid poentryid",
                    new QFilter[] {new QFilter("materialentry.id", "in", detailEntryIds)})) {
                if (!row.getString("poentryid").trim().isEmpty()) {
                    orderLines.add(row.getString("poentryid"));
                }
            }
        }
        if (orderLines.isEmpty()) {
            return relations;
        }
        for (String entity : new String[] {"scp_saloutstock", "scp_salreturn"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "billno outbillno,materialentry.id outentryid,"
                    + "materialentry.poentryid poentryid,materialentry.qty outqty,materialentry.taxamount outtaxamount",
                    new QFilter[] {new QFilter("materialentry.poentryid", "in", orderLines), new QFilter("billstatus", "=", "C")})) {
                if ("scp_salreturn".equals(entity)) {
                    row.set("outqty", CommonUtil.getBigDecimalPro(row.get("outqty")).abs().negate());
                    row.set("outtaxamount", CommonUtil.getBigDecimalPro(row.get("outtaxamount")).abs().negate());
                }
                relations.add(row);
            }
        }
        return relations;
    }
}
