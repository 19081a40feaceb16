// Stand-in for the purchase app's delivery schedule service: delivered quantities of the stored schedule rows and the delivery bills made from them.
package host.apps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import host.Store;

public class IPurDeliveryScheduleService {
    /** The list of the delivery bills made from a schedule row (their rows' dsentryid). */
    public FormShowParameter assembleShowParameter(Object entryId) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("scp_saloutstock");
        list.getListFilterParameter().getQFilters().add(new QFilter("materialentry.dsentryid", "=", String.valueOf(entryId)));
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return list;
    }

    /** Whether every row of the schedule is delivered: its delivered base quantity reaches the promised one. */
    public Boolean verifyIsDraw(Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "pur_deliveryschedule");
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            if (CommonUtil.getBigDecimalPro(row.get("sumoutstockbaseqty")).compareTo(CommonUtil.getBigDecimalPro(row.get("promisebasicqty"))) < 0) {
                return false;
            }
        }
        return true;
    }

    /** {schedule row id: {qty, basicqty}}: adds them to the rows' relateoutstockqty and relateoutstockbasicqty and stores the schedules. */
    public void updateRelateSalOutQty(Map<?, ? extends Map<String, ?>> paramMap) {
        Map<Long, Map<String, ?>> byRow = new HashMap<>();
        paramMap.forEach((id, qty) -> byRow.put(Store.id(id), qty));
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_deliveryschedule", "id",
                new QFilter[] {new QFilter("materialentry.id", "in", byRow.keySet())});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                Map<String, ?> qty = byRow.get(row.getLong("id"));
                if (qty != null) {
                    row.set("relateoutstockqty", CommonUtil.getBigDecimalPro(row.get("relateoutstockqty")).add(CommonUtil.getBigDecimalPro(qty.get("qty"))));
                    row.set("relateoutstockbasicqty", CommonUtil.getBigDecimalPro(row.get("relateoutstockbasicqty"))
                            .add(CommonUtil.getBigDecimalPro(qty.get("basicqty"))));
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
