/*
 * Collects the purchaser order ids that the given bills' entry rows point to, and asks the
 * purchaser-side service to set their confirmation status in one call. Bills whose logistics
 * status is not allowed are skipped, and nothing is sent when no id remains.
 */
package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 采购方订单状态同步
 */
public final class ScpPmStatusUtil {

    private ScpPmStatusUtil() {
    }

    /**
     * 更新采购方订单确认状态
     *
     * @param bills                订单或发货单
     * @param cfmStatus            确认状态
     * @param allowLogisticsStatus 允许更新的物流状态，为空时不限
     */
    public static void updatePmStatus(DynamicObject[] bills, String cfmStatus, List<String> allowLogisticsStatus) {
        // The LinkedHashSet drops ids shared by several rows and keeps the order in which they
        // were first seen.
        Set<Long> poBillIds = new LinkedHashSet<>(16);
        for (DynamicObject bill : bills) {
            String logStatus = bill.getString("logstatus");
            // A null status counts as "". For example, an allowed list of ["B"] skips a bill whose
            // logstatus is null or "C", while a null or empty list admits every bill.
            if (allowLogisticsStatus != null && !allowLogisticsStatus.isEmpty() && !allowLogisticsStatus.contains(logStatus == null ? "" : logStatus.trim())) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poBillId = row.getString("pobillid");
                if (poBillId != null && !poBillId.trim().isEmpty()) {
                    poBillIds.add(Long.parseLong(poBillId.trim()));
                }
            }
        }
        if (poBillIds.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put("status", cfmStatus);
        param.put("ids", new ArrayList<>(poBillIds));
        DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upOrderConfirmStatus", param);
    }
}
