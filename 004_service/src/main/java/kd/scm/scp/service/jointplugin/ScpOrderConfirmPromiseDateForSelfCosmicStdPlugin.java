/*
 * Sends supplier-promised delivery dates back to purchase orders when confirmation requires them.
 * getProperty loads each material entry's order id, entry id and promise date under short aliases.
 * assembleJointParam groups the entries by order id, and each group becomes an
 * orderBillId/billEntry map. The result goes as "batchBills" to the order service's promise-date
 * change method in GATHERMAP mode.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.DateUtil;

/**
 * <p>确认时必填承诺交货时间时集成服务</p>
 */
public final class ScpOrderConfirmPromiseDateForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        // One string carries three comma-separated "path alias" pairs, and the code below reads
        // their aliases.
        propertys.add("materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.promiseday promiseday");
        return propertys;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("PurOrderService");
        scMultiParamArgs.setMethodName("changeOrderBillPromiseDate");
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        // 按照orderBillId分组
        Map<Long, List<Map<String, Object>>> structdata = new HashMap<>();
        // Rows with a null or blank order id are skipped. For the others, poentryid must also be
        // numeric, or Long.valueOf throws.
        for (DynamicObject bill : dynamicObjects) {
            String poBillId = bill.getString("pobillid");
            if (poBillId != null && !poBillId.trim().isEmpty()) {
                Long pmBillId = Long.parseLong(poBillId);
                List<Map<String, Object>> batchBills = structdata.get(pmBillId);
                if (batchBills == null) {
                    batchBills = new ArrayList<>(16);
                }
                Map<String, Object> billEntryMap = new HashMap<>(2);
                billEntryMap.put("entryId", Long.valueOf(bill.getString("poentryid")));
                // The promise date is sent as a yyyy-MM-dd string, not a Date object.
                billEntryMap.put("promiseDate", DateUtil.date2str(bill.getDate("promiseday"), "yyyy-MM-dd"));
                batchBills.add(billEntryMap);
                // Putting the list back is required for a newly created list; for an existing one
                // it only stores the same reference again.
                structdata.put(pmBillId, batchBills);
            }
        }
        Map<String, Object> params = new HashMap<>(1);
        List<Map<String, Object>> batchBills = new ArrayList<>(structdata.size());
        // Example: rows (100, entry 1), (100, entry 2) and (200, entry 3) give two batches:
        // orderBillId 100 with two billEntry maps and 200 with one. Batch order follows HashMap
        // iteration, so it is unspecified.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : structdata.entrySet()) {
            Map<String, Object> batchBillsMap = new HashMap<>();
            batchBillsMap.put("orderBillId", entry.getKey());
            batchBillsMap.put("billEntry", entry.getValue());
            batchBills.add(batchBillsMap);
        }
        params.put("batchBills", batchBills);
        scMultiParamArgs.setParamMap(params);
        return scMultiParamArgs;
    }
}
