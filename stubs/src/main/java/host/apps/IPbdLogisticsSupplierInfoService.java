// Stand-in for the logistics app's carrier service: the stored logistics supplier whose number a logistics bill number starts with.
package host.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPbdLogisticsSupplierInfoService {
    /** The id of the logistics supplier (pbd_logisticssupplier) whose number is the longest start of the logistics bill number; null when none. */
    public Long matchFullLogisticsSupplierId(String logisticsNum) {
        DynamicObject match = null;
        for (DynamicObject supplier : QueryServiceHelper.query("pbd_logisticssupplier", "id,number", null)) {
            String number = supplier.getString("number");
            if (!number.isEmpty() && logisticsNum.toUpperCase().startsWith(number.toUpperCase())
                    && (match == null || number.length() > match.getString("number").length())) {
                match = supplier;
            }
        }
        return match == null ? null : match.getLong("id");
    }
}
