// Stand-in for the vendor module's automatic push of confirmed collaborative orders to delivery bills (scp_order to scp_saloutstock).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AutoPushSalOutUtil {
    /**
     * Pushes the rows of audited, confirmed (cfmstatus B or E) orders that are not fully delivered
     * (qty > sumoutstockqty) to delivery bills through the host's conversion, one bill per order, each row for
     * what is left to deliver (by the conversion rule), and saves them. A supplier user pushes only the orders of its suppliers.
     * As the order's push check does, rows that have a draft delivery bill (not from a delivery schedule) are left out,
     * unless the delivery bill's parameter verifydraftbill is on.
     */
    public static void autoPushToSalOut() {
        QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("cfmstatus", "in", new String[] {"B", "E"}))
                .and(QFilter.of("materialentry.qty > materialentry.sumoutstockqty"));
        Set<Long> partners = BizPartnerUtil.getBizPartnerIds();
        if (!partners.isEmpty()) {
            filter.and(new QFilter("supplier.bizpartner", "in", partners));
        }
        Set<String> drafted = new HashSet<>();
        if (!Boolean.parseBoolean(String.valueOf(ParamUtil.getBillParam("scp_saloutstock", "verifydraftbill")))) {
            for (DynamicObject d : QueryServiceHelper.query("scp_saloutstock", "materialentry.srcentryid srcentryid",
                    new QFilter[] {new QFilter("billstatus", "=", "A").and(new QFilter("materialentry.dsentryid", "=", " "))})) {
                drafted.add(d.getString("srcentryid"));
            }
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("scp_order", "id,materialentry.id entryid", new QFilter[] {filter})) {
            if (drafted.contains(r.getString("entryid"))) {
                continue;
            }
            ListSelectedRow row = new ListSelectedRow(r.get("id"));
            row.setEntryEntityKey("materialentry");
            row.setEntryPrimaryKeyValue(r.get("entryid"));
            rows.add(row);
        }
        if (rows.isEmpty()) {
            return;
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("scp_order");
        args.setTargetEntityNumber("scp_saloutstock");
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            return;
        }
        List<DynamicObject> bills = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType("scp_saloutstock"));
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                row.set("sumoutstockqty", null);
                row.set("sumoutstockbaseqty", null);
            }
        }
        OperationServiceHelper.executeOperate("save", "scp_saloutstock", bills.toArray(new DynamicObject[0]), OperateOption.create());
    }
}
