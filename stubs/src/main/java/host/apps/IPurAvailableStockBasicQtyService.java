// Stand-in for the purchase app's available-quantity service: the quantity of the stored source rows still to be invoiced.
package host.apps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPurAvailableStockBasicQtyService {
    /** {source bill type: [row ids]} to {row id: qty - suminvoiceqty} of those source rows (materialentry): the invoiceable quantity. */
    public Map<String, BigDecimal> getAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> param) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (Map.Entry<String, Collection<Long>> e : checkData.entrySet()) {
            for (DynamicObject r : QueryServiceHelper.query(e.getKey(), "materialentry.id id,materialentry.qty - materialentry.suminvoiceqty qty",
                    new QFilter[] {new QFilter("materialentry.id", "in", e.getValue())})) {
                map.put(r.getString("id"), r.getBigDecimal("qty"));
            }
        }
        return map;
    }
}
