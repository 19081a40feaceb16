// Stand-in for the purchase app's available-quantity service: what of each received row is not yet reconciled.
package host.apps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

public class IPurAvailableStockBasicQtyService {
    /** {source bill type: row ids}: per row id (as text), its quantity less what was checked (sumcheckqty). */
    public Map<String, BigDecimal> getAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParam) {
        Map<String, BigDecimal> available = new HashMap<>();
        checkData.forEach((entity, ids) -> {
            for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.id id,materialentry.qty qty,materialentry.sumcheckqty checked",
                    new QFilter[] {new QFilter("materialentry.id", "in", ids)})) {
                available.put(row.getString("id"),
                        CommonUtil.getBigDecimalPro(row.get("qty")).abs().subtract(CommonUtil.getBigDecimalPro(row.get("checked")).abs()));
            }
        });
        return available;
    }
}
