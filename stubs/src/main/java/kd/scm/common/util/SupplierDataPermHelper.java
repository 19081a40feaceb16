// Stand-in for the vendor module's supplier data permission: a bill is open to the users of its supplier's business partner.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SupplierDataPermHelper {
    /** {succed, message}: a new bill (no id) passes; a stored one when its supplier is one of the current user's. */
    public static Map<String, Object> verifySupplierDataPerm(String entityKey, Object pkId) {
        Map<String, Object> result = new HashMap<>();
        result.put("succed", Boolean.TRUE);
        result.put("message", "");
        if (host.Store.id(pkId) == null) {
            return result;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(entityKey, "supplier", new QFilter[] {new QFilter("id", "=", host.Store.id(pkId))});
        if (bill == null || !BizPartnerUtil.getSupplierByUserOfBizPartner().contains(bill.getLong("supplier"))) {
            result.put("succed", Boolean.FALSE);
            result.put("message", bill == null ? "bill " + pkId + " of " + entityKey + " does not exist"
                    : "no data permission on bill " + pkId + " of " + entityKey);
        }
        return result;
    }
}
