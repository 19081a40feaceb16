package kd.scm.scp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * VMI 库存同步：请采购方按供应商重新同步即时库存（pur_iminventory）
 */
public class ScpIminventorySyncTaskUtil {

    /**
     * Asks the purchaser's inventory sync service to refresh the VMI stock rows of one supplier;
     * the purchaser side rewrites that supplier's pur_iminventory rows (quantities and
     * updatetime).
     *
     * @param supplierId supplier whose stock is refreshed
     * @return "code" "200" when the sync ran, or "500" with the reason under "error" (the service's message when it failed)
     */
    public Map<String, String> doTaskStart(Long supplierId) {
        Map<String, String> result = new HashMap<>(2);
        // A null or 0 supplier id is refused before any service call.
        if (supplierId == null || supplierId.longValue() == 0L) {
            result.put("code", "500");
            result.put("error", ResManager.loadKDString("未指定供应商，无法更新库存。", "ScpIminventorySyncTaskUtil_0", "scm-scp-common"));
            return result;
        }
        try {
            // The answer is checked only when it is a Map. Any other answer, null included, counts
            // as success.
            Object answer = DispatchServiceHelper.invokeBizService("scm", "pur", "IPurIminventorySyncService", "syncSupplierIminventory",
                    new Object[] { supplierId });
            // the service answers {succed, message}: a sync that failed is reported with its message
            if (answer instanceof Map && !Boolean.parseBoolean(String.valueOf(((Map<?, ?>) answer).get("succed")))) {
                result.put("code", "500");
                result.put("error", ResManager.loadKDString("库存同步失败：", "ScpIminventorySyncTaskUtil_1", "scm-scp-common")
                        + ((Map<?, ?>) answer).get("message") + System.lineSeparator());
                return result;
            }
            result.put("code", "200");
        } catch (RuntimeException exception) {
            result.put("code", "500");
            result.put("error", ResManager.loadKDString("库存同步失败：", "ScpIminventorySyncTaskUtil_1", "scm-scp-common")
                    + exception.getMessage() + System.lineSeparator());
        }
        return result;
    }
}
