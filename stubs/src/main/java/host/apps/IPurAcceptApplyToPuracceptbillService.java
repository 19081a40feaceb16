// Stand-in for the purchase app's acceptance service: makes and deletes the buyer's acceptance bills (pm_puracceptbill) from order rows.
package host.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ScmcUtil;
import host.Outside;

public class IPurAcceptApplyToPuracceptbillService {
    /** Pushes the order rows to acceptance bills, then writes their numbers on the delivery rows. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> acceptApplyToPuracceptbill(Map<String, Object> param) {
        Outside.record("purchase", "acceptApplyToPuracceptbill", param);
        Map<String, Object> result = new HashMap<>();
        String source = String.valueOf(param.get("sourceEntity"));
        String target = String.valueOf(param.get("targetEntity"));
        ConvertRuleElement rule = null;
        for (ConvertRuleElement r : ConvertMetaServiceHelper.loadRules(source, target)) {
            if (r.isEnabled() && (rule == null || r.isDefRule())) {
                rule = r;
            }
        }
        if (rule == null) {
            result.put("succed", Boolean.FALSE);
            result.put("message", "no conversion rule from " + source + " to " + target);
            return result;
        }
        Map<Long, Collection<Long>> pushOrderData = (Map<Long, Collection<Long>>) param.get("pushOrderData");
        Object row = param.get("rowSalOutInfoMap");
        if (pushOrderData == null || pushOrderData.isEmpty()) {
            // nothing to accept (a delivery pass that sent no row of this bill)
            result.put("succed", Boolean.TRUE);
            return result;
        }
        result.putAll(row != null ? ScmcUtil.pushStockBill(rule, pushOrderData, (LinkedHashMap<String, List<Map<String, String>>>) row)
                : ScmcUtil.pushStockBill(rule, pushOrderData, (Map<String, String>) param.get("salOutInfoMap")));
        Map<String, String> numbers = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query(target, "billno,billentry.soubillentryid soubillentryid",
                new QFilter[] {new QFilter("billentry.soubillentryid", "in", (Collection<?>) param.get("salOutEntryIds"))})) {
            numbers.put(r.getString("soubillentryid"), r.getString("billno"));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_saloutstock", "id",
                new QFilter[] {new QFilter("materialentry.id", "in", numbers.keySet())});
        for (DynamicObject bill : bills) {
            for (DynamicObject r : bill.getDynamicObjectCollection("materialentry")) {
                if (numbers.containsKey(r.getString("id"))) {
                    r.set("autorecbillno", numbers.get(r.getString("id")));
                }
            }
        }
        SaveServiceHelper.save(bills);
        return result;
    }

    /** Deletes the acceptance bills {imReceiveBillIds, imReceiveBillNo} and blanks their numbers on the delivery rows. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> acceptApplyDelPuracceptbill(Map<String, Object> param) {
        Outside.record("purchase", "acceptApplyDelPuracceptbill", param);
        Map<String, Object> result = new HashMap<>();
        result.put("succed", Boolean.TRUE);
        result.put("message", "");
        Collection<Object> ids = (Collection<Object>) param.get("imReceiveBillIds");
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        OperationResult deleted = OperationServiceHelper.executeOperate("delete", "pm_puracceptbill", new ArrayList<>(ids).toArray(),
                OperateOption.create());
        if (!deleted.isSuccess()) {
            result.put("succed", Boolean.FALSE);
            result.put("message", deleted.getMessage());
            return result;
        }
        Set<String> numbers = (Set<String>) param.get("imReceiveBillNo");
        if (numbers != null && !numbers.isEmpty()) {
            new IBillGenericService().clearSaloutEntryAutoRecBillno(numbers);
        }
        return result;
    }
}
