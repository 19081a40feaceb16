/*
 * On the "confirm" operation, before its transaction runs, collects the selected requirement bills
 * whose cfmstatus is not "B". It finds their source bills through the conversion tracker and asks
 * the "PmSupColService" business service to set status "B" on the sources of type
 * pm_purrefundapplybill. Selected bills already at "B" are left out, so their sources are not
 * updated again. The service receives a single map holding the id list and the status.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 需求单确认时更新来源退货申请单的确认状态
 */
public class ScpRequestConfirmPlugin extends AbstractOperationServicePlugIn {

    private static final String CONFIRM = "confirm";
    private static final String CFMSTATUS = "cfmstatus";
    private static final String PUR_REQUEST = "pur_request";
    private static final String PM_PURREFUNDAPPLYBILL = "pm_purrefundapplybill";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (CONFIRM.equals(operationKey)) {
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            List<Long> list = new ArrayList<>(8);
            List<Long> id = new ArrayList<>(8);
            for (ExtendedDataEntity extendedDataEntity : selectedRows) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                id.add((Long) dataEntity.getPkValue());
            }
            QFilter qFilter = new QFilter("id","in",id);
            // Only bills not yet at "B" are kept; for example, selecting three bills of which one
            // is at "B" passes two ids on.
            qFilter.and(CFMSTATUS, "!=", "B");
            DynamicObjectCollection dynamicObject = QueryServiceHelper.query(PUR_REQUEST, "id,cfmstatus", new QFilter[]{qFilter});
            for (DynamicObject dy: dynamicObject) {
                list.add(dy.getLong("id"));
            }
            // The result maps each source entity name to the ids of its source bills.
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(PUR_REQUEST,list.toArray(new Long[0]));
            Set<Long> idSet = (map == null ? null : map.get(PM_PURREFUNDAPPLYBILL));
            // With no tracker result, or no source of that type, no service call is made.
            if(null != idSet) {
                Map<Object, Object> params = new HashMap();
                params.put("ids", new ArrayList(idSet));
                params.put("status", "B");
                // The ids travel as a list inside one parameter map, passed as the service's only
                // argument.
                DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upRefundConfirmStatus", new Object[]{params});
            }
        }
    }
}
